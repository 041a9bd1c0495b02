/*
 * Turns touches on a view into music-stream volume changes: a mostly horizontal drag sets volume
 * relative to the level at touch-down, and a double tap toggles mute. Each event goes first to a
 * gesture detector for the double tap, then to the down and move handling. Subclasses supply
 * getSize, the pixel length that maps to the full volume range. The level saved before muting is
 * static, so it is shared by all instances.
 */
package ru.jalvebex.util;

import android.content.Context;
import android.media.AudioManager;
import android.support.annotation.NonNull;
import android.support.v4.view.GestureDetectorCompat;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;

public abstract class VolumeTouchListener implements View.OnTouchListener {

    /**
     * A drag counts as horizontal only when its horizontal distance exceeds twice its vertical
     * distance.
     */
    private static final float MIN_COEFFICIENT = 2.0f;

    private static int sVolume;

    private AudioManager mAudioManager;
    private GestureDetectorCompat mGestureDetector;

    private float mTouchX;
    private float mTouchY;
    private int mTouchVolume;

    public VolumeTouchListener(Context context) {
        mGestureDetector = new GestureDetectorCompat(context, new GestureListener());
        mAudioManager = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
    }

    @Override
    public boolean onTouch(View v, @NonNull MotionEvent event) {
        // Handle possible double tap gesture
        if (mGestureDetector.onTouchEvent(event)) return true;

        switch (event.getAction()) {

            case MotionEvent.ACTION_DOWN:
                mTouchX = event.getRawX();
                mTouchY = event.getRawY();
                // Baseline for the drag: changeVolume adds offsets to this level rather than to
                // the current one, so successive move events don't compound.
                mTouchVolume = mAudioManager.getStreamVolume(AudioManager.STREAM_MUSIC);
                return true;

            case MotionEvent.ACTION_MOVE:
                float deltaX = event.getRawX() - mTouchX;
                float deltaY = event.getRawY() - mTouchY;
                // With deltaY at 0 the ratio is infinite and passes; with both deltas 0 it is NaN
                // and fails.
                if (Math.abs(deltaX / deltaY) > MIN_COEFFICIENT) {
                    changeVolume(deltaX);
                    return true;
                }
                break;
        }
        // Returning false for vertical moves and other actions lets the view handle them.
        return false;
    }

    public void changeVolume(float delta) {
        int max = mAudioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC);
        int size = getSize();
        if (size > 0) {
            // Example: size 1000, max 15 and a 200 px drag give 3 steps; drags shorter than
            // size/max pixels truncate to 0 and change nothing.
            int deltaVolume = (int) (delta / size * max);
            if (deltaVolume != 0) {
                // Clamped to the range 0 to max, so dragging past either end pins the volume
                // there.
                int volume = Math.min(Math.max(mTouchVolume + deltaVolume, 0), max);
                mAudioManager.setStreamVolume(AudioManager.STREAM_MUSIC, volume,
                        AudioManager.FLAG_SHOW_UI);
            }
        }
    }

    /**
     * Pixel span mapped to the whole volume range; zero or a negative value disables drag changes.
     */
    public abstract int getSize();

    private void toggleMute() {
        int volume = mAudioManager.getStreamVolume(AudioManager.STREAM_MUSIC);
        if (volume > 0) {
            mute();
        } else {
            unmute();
        }
    }

    private void mute() {
        // Saved so unmute can restore it; being static, a mute by one instance can be undone by
        // another.
        sVolume = mAudioManager.getStreamVolume(AudioManager.STREAM_MUSIC);
        mAudioManager.setStreamVolume(AudioManager.STREAM_MUSIC, 0, AudioManager.FLAG_SHOW_UI);
    }

    private void unmute() {
        int max = mAudioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC);
        // Clamped to the current maximum; if nothing was muted earlier, the saved level is 0 and
        // unmuting leaves the volume at 0.
        int volume = Math.min(sVolume, max);
        mAudioManager.setStreamVolume(AudioManager.STREAM_MUSIC, volume, AudioManager.FLAG_SHOW_UI);
    }

    private final class GestureListener extends GestureDetector.SimpleOnGestureListener {

        @Override
        public boolean onDoubleTap(MotionEvent event) {
            toggleMute();
            return true;
        }

    }

}
