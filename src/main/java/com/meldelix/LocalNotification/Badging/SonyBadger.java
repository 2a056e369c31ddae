package com.meldelix.LocalNotification.Badging;

import android.content.Context;
import android.content.Intent;

/**
 * Badger implementation for Sony devices.
 *
 * Sends intents!
 *
 */
public class SonyBadger extends DefaultBadger {

    public SonyBadger(Context context) {
        super(context);
    }

    /**
     * Stores the badge count and updates it on the Sony launcher.
     *
     * @param newBadgeCount The new badge count.
     */
    @Override
    public void setBadgeCount(int newBadgeCount)
    {
        super.setBadgeCount(newBadgeCount);

        Intent intent = new Intent("com.sonyericsson.home.action.UPDATE_BADGE");
        intent.putExtra("com.sonyericsson.home.intent.extra.badge.ACTIVITY_NAME", "com.meldelix.MeldelixUnityActivity.MeldelixUnityActivity");
        intent.putExtra("com.sonyericsson.home.intent.extra.badge.SHOW_MESSAGE", newBadgeCount > 0);
        intent.putExtra("com.sonyericsson.home.intent.extra.badge.MESSAGE", String.valueOf(newBadgeCount));
        intent.putExtra("com.sonyericsson.home.intent.extra.badge.PACKAGE_NAME", _context.getPackageName());
        this._context.sendBroadcast(intent);
    }
}
