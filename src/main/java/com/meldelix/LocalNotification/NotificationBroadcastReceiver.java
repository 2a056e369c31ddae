/*
 * Hands each received broadcast to NotificationService as queued background work; a null context
 * or intent is logged and dropped.
 */
package com.meldelix.LocalNotification;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

public class NotificationBroadcastReceiver extends BroadcastReceiver {
	private static final String TAG = "MeldelixNotificationBroadcastReceiver";
	
    @Override
    public void onReceive(Context context, Intent intent) {
    	if (null == context || null == intent) {
    		Log.e(TAG, "local notificatoin error : context/intent is null");
    		return;
    	}
    	
        // The component is rewritten to the service, while the extras that carry the notification
        // fields pass through unchanged.
        intent.setClass(context, NotificationService.class);
        Log.v(TAG,"onReceive (Context = " + context + ", intent = " + intent + ")");
        NotificationService.enqueueWork(context, intent);
    }
}
