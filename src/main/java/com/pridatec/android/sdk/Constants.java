/*
 * Defines the two categories, chat and notifications, as a nested enum.
 */
package com.pridatec.android.sdk;

public class Constants {

    public enum Category {
        CHAT, NOTIFICATIONS
    }
}
