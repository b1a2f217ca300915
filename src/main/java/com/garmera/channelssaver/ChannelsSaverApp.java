/*
 * Keeps one temporary Yuanbao cookie and its verified flag for the whole process. Each accessor
 * synchronizes on the instance, so a reader sees both fields from the same update, and clearing
 * resets both together.
 */
package com.garmera.channelssaver;

import android.app.Application;

public final class ChannelsSaverApp extends Application {
    private String temporaryYuanbaoCookie;
    private boolean yuanbaoSessionVerified;

    synchronized void setTemporaryYuanbaoSession(String cookie, boolean verified) {
        temporaryYuanbaoCookie = cookie;
        yuanbaoSessionVerified = verified;
    }

    synchronized String getTemporaryYuanbaoCookie() {
        return temporaryYuanbaoCookie;
    }

    synchronized boolean isYuanbaoSessionVerified() {
        return yuanbaoSessionVerified;
    }

    /**
     * Leaves the flag unchanged when no cookie is stored, so this path never marks an empty
     * session verified.
     */
    synchronized void markYuanbaoSessionVerified() {
        if (temporaryYuanbaoCookie != null) {
            yuanbaoSessionVerified = true;
        }
    }

    synchronized void clearTemporaryYuanbaoSession() {
        temporaryYuanbaoCookie = null;
        yuanbaoSessionVerified = false;
    }
}
