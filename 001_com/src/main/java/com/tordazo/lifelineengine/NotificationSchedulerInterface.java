package com.tordazo.lifelineengine;

import java.util.List;

/**
 * Delivers story messages at their firetime while the player is away.
 */
public interface NotificationSchedulerInterface {
    void scheduleNotifications(List<LifeLineNotification> notifications);

    void cancelAllAlarms();

    void cancelAllNotifications();
}
