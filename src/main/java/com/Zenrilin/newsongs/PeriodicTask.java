package com.Zenrilin.newsongs;

import android.os.Handler;

/**
 * Runs an action every interval on the main thread while running is set. Callers start it by
 * posting task and stop it by removing task from handler.
 */
class PeriodicTask {
    final Handler handler = new Handler();
    final long interval = 500;
    boolean running;
    final Runnable task;

    PeriodicTask(final Runnable action) {
        task = new Runnable() {
            @Override
            public void run() {
                action.run();
                if (running) {
                    handler.postDelayed(this, interval);
                }
            }
        };
    }
}
