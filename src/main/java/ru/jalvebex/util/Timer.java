/*
 * Counts down a number of minutes and calls a Listener at the end, exposing the whole minutes
 * left, updated once a minute. start cancels any running countdown first, so one instance runs at
 * most one at a time.
 */
package ru.jalvebex.util;

import android.os.CountDownTimer;
import android.support.annotation.Nullable;

import java.util.concurrent.TimeUnit;

import timber.log.Timber;

public class Timer {
    private long mMinutesUntilFinished;
    @Nullable
    private CountDownTimer mTimer;
    private Listener mListener;

    public Timer(Listener mListener) {
        this.mListener = mListener;
    }

    public void start(long minutes) {
        stop();
        mTimer = new CountDownTimer(minutes * 60 * 1000, 60 *1000) {
            @Override
            public void onTick(long l) {
                // l is the milliseconds left, and toMinutes truncates, so 299,500 ms reads as 4;
                // before the first tick the value is 0.
                mMinutesUntilFinished = TimeUnit.MILLISECONDS.toMinutes(l);
                Timber.d("minutes until finished: %s", mMinutesUntilFinished);
            }

            @Override
            public void onFinish() {
                mListener.onFinish();
                // Cleared only after the listener runs, so isAlive still returns true inside
                // onFinish.
                mMinutesUntilFinished = 0;
                mTimer = null;
            }
        }.start();
    }

    public boolean isAlive() {
        return mTimer != null;
    }

    public void stop() {
        mMinutesUntilFinished = 0;
        if (isAlive()) {
            mTimer.cancel();
            mTimer = null;
        }
    }

    public long getMinutesUntilFinished() {
        return mMinutesUntilFinished;
    }

    public interface Listener {
        void onFinish();
    }

}
