/*
 * Receives broadcasts for the keyboard pack but takes no action on any of them.
 */
package com.velnenor.languagepack.udmurt;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class KeyboardBroadcastReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
    }

}
