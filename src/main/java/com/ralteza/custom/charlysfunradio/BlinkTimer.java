package com.ralteza.custom.charlysfunradio;

import android.os.Handler;

/**
 * Runs an action every interval while running; the owner posts task to start it and removes it
 * to stop it.
 */
final class BlinkTimer {
    final Handler handler = new Handler();
    final long interval = 500;
    boolean running;
    final Runnable task;

    BlinkTimer(final Runnable action) {
        task = new Runnable() {
            @Override
            public void run() {
                action.run();
                handler.postDelayed(this, interval);
            }
        };
    }
}
