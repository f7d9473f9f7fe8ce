package com.telvator.lifelinesilentnight;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import com.tordazo.lifelineengine.EmailSenderInterface;

/**
 * Opens the mail composer addressed to the player when the story reaches <<sendemail>>.
 */
public class EmailSender implements EmailSenderInterface {

    Context context;

    public EmailSender(Context context) {
        this.context = context.getApplicationContext();
    }

    @Override
    public void sendEmail(String emailAddress) {
        Intent emailIntent = new Intent(Intent.ACTION_SENDTO, Uri.fromParts("mailto", emailAddress, null));
        // Started from the application context, so the chooser needs a task of its own.
        Intent chooser = Intent.createChooser(emailIntent, "Send email...");
        chooser.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(chooser);
    }
}
