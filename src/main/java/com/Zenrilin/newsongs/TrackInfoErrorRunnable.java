package com.Zenrilin.newsongs;

import android.widget.Toast;

/**
 * Closes dialog 3 and reports the failure with a toast.
 */
final class TrackInfoErrorRunnable implements Runnable {
    final Audio549605 activity;

    TrackInfoErrorRunnable(Audio549605 activity) {
        this.activity = activity;
    }

    @Override
    public final void run() {
        activity.removeDialog(3);
        // A duration of 1 is Toast.LENGTH_LONG.
        Toast.makeText(activity, R.string.unable_to_get_track_info, 1).show();
    }
};
