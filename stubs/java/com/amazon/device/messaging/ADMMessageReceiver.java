/* Stand-in for ADM's receiver: hands each ADM broadcast to the handler service it was made with. */
package com.amazon.device.messaging;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class ADMMessageReceiver extends BroadcastReceiver {
    private final Class<?> handler;

    public ADMMessageReceiver(Class<?> handler) {
        this.handler = handler;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        context.startService(new Intent(intent).setClass(context, handler));
    }
}
