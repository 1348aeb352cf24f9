/*
 * Stand-in for the Facebook Android SDK's FacebookDialog (the share / message dialogs of the
 * Facebook app, a service that can't be reached here). By default the dialog can't be presented,
 * as on a device without the Facebook app; a test's or a run's own call to setStandInCanPresent
 * makes it presentable, and present() then only records that it was presented.
 */
package com.facebook.widget;

import android.app.Activity;

public class FacebookDialog {

    private static boolean sCanPresent = false;
    private static boolean sPresented = false;

    /** Whether dialogs can be presented from now on; also clears the presented flag. */
    public static void setStandInCanPresent(boolean canPresent) {
        sCanPresent = canPresent;
        sPresented = false;
    }

    /** Whether a dialog was presented since the last setStandInCanPresent call. */
    public static boolean wasStandInPresented() {
        return sPresented;
    }

    private FacebookDialog() {
    }

    /**
     * Returns nothing and starts nothing here; the SDK's present launches the Facebook app's
     * dialog and returns a PendingCall.
     */
    public void present() {
        sPresented = true;
    }

    /** Builder of a message dialog; what it is given is not sent anywhere. */
    public static class MessageDialogBuilder {

        public MessageDialogBuilder(Activity activity) {
        }

        /**
         * These setters drop their argument here; the SDK's builder keeps it for the dialog.
         */
        public MessageDialogBuilder setLink(String link) {
            return this;
        }

        public MessageDialogBuilder setName(String name) {
            return this;
        }

        public MessageDialogBuilder setPicture(String pictureUrl) {
            return this;
        }

        public MessageDialogBuilder setDescription(String description) {
            return this;
        }

        public boolean canPresent() {
            return sCanPresent;
        }

        /** Throws IllegalStateException when the dialog can't be presented. */
        public FacebookDialog build() {
            if (!sCanPresent) {
                throw new IllegalStateException("The Facebook message dialog can't be presented");
            }
            return new FacebookDialog();
        }
    }
}
