package com.meldelix.LocalNotification.Badging;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;

/**
 * Badger implementation for HTC devices.
 *
 * Sends intents!
 *
 */
public class HTCBadger extends DefaultBadger {

    /**
     * Constructor.
     *
     */
    public HTCBadger(Context context) {
        super(context);
    }

    /**
     * Stores the badge count and updates it on the HTC launcher.
     *
     * @param newBadgeCount The new badge count.
     */
    @Override
    public void setBadgeCount(int newBadgeCount)
    {
        // Stores the count first, so the inherited preference-based getBadgeCount matches whatever
        // the broadcasts carry.
        super.setBadgeCount(newBadgeCount);

        //
        // Start the intent to update the badge count
        //
        Intent intentUpdateShortcut = new Intent("com.htc.launcher.action.UPDATE_SHORTCUT");
        intentUpdateShortcut.putExtra("packagename", _context.getPackageName());
        intentUpdateShortcut.putExtra("count", newBadgeCount);
        this._context.sendBroadcast(intentUpdateShortcut);

        // The same count is sent a second time, here keyed to the launcher component rather than
        // the package.
        Intent intentSetNotification = new Intent("com.htc.launcher.action.SET_NOTIFICATION");
        // Must name the launcher activity class exactly. Renaming MeldelixUnityActivity without
        // updating this string sends the count to a component that does not exist.
        final ComponentName componentName = new ComponentName(_context, "com.meldelix.MeldelixUnityActivity.MeldelixUnityActivity");
        intentSetNotification.putExtra("com.htc.launcher.extra.COMPONENT", componentName.flattenToShortString());
        intentSetNotification.putExtra("com.htc.launcher.extra.COUNT", newBadgeCount);
        this._context.sendBroadcast(intentSetNotification);
    }
}
