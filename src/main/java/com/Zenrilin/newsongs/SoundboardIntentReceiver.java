/*
 * Receives broadcasts but takes no action on any intent it is given.
 */
package com.Zenrilin.newsongs;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class SoundboardIntentReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
    }
}
