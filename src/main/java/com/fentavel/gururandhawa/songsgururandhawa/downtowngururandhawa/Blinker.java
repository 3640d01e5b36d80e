package com.fentavel.gururandhawa.songsgururandhawa.downtowngururandhawa;

import android.os.Handler;
import android.os.Looper;

/** Runs a task on the main thread every 500 ms between start() and stop(). */
public class Blinker {
    private static final long INTERVAL_MS = 500L;
    private final Handler handler = new Handler(Looper.getMainLooper());
    private final Runnable task;
    private boolean running;
    private final Runnable tick = new Runnable() {
        @Override
        public void run() {
            task.run();
            handler.postDelayed(this, INTERVAL_MS);
        }
    };

    public Blinker(Runnable task) {
        this.task = task;
    }

    /** Runs the task now and then every 500 ms; does nothing while already running. */
    public void start() {
        if (!running) {
            running = true;
            handler.post(tick);
        }
    }

    public void stop() {
        running = false;
        handler.removeCallbacks(tick);
    }
}
