package com.tordazo.lifelineengine;

/**
 * Hands the address the player typed to the app, which sends the mail.
 */
public interface EmailSenderInterface {
    void sendEmail(String emailAddress);
}
