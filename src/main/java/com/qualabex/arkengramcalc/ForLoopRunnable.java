/*
 * Spreads a loop over handler posts: each run calls next with the current index, then reposts
 * itself after the delay, and once the count is reached it calls finish. With a count of zero the
 * first run goes straight to finish. An exception is printed and ends the chain, since no repost
 * follows it.
 */
package com.qualabex.arkengramcalc;

import android.os.Handler;

public abstract class ForLoopRunnable implements Runnable {
    private final int count;
    private int i;
    private final Handler handler;
    private final long delay;

    public ForLoopRunnable(int count, Handler handler) {
        this(count, handler, 50);
    }
    public ForLoopRunnable(int count, Handler handler, long delay) {
        this.count = count;
        i = 0;
        this.handler = handler;
        this.delay = delay;
    }

    public abstract void next(int index) throws Exception;
    public void finish(int count) throws Exception {
    };

    @Override
    public void run() {
        try {
            if (i < count) {
                next(i);
                i++;
                handler.postDelayed(this, delay);
            } else {
                finish(count);
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }
}
