/*
 * Shows face-morph frames from the MorphDoc singleton, either by stepping through them on a
 * Handler loop with small renders or by rendering one full-size frame on demand. A single frame
 * index, mFrame, is split into a start image (index / NUM_FRAMES, modulo the image count) and a
 * frame within that transition. mCurFirst and mCurFullFirst record which renderer was started, and
 * resetSetFrame clears them so the next render starts a fresh renderer. Changes in play state are
 * reported through the StateListener given to setStateListener.
 */
package com.calroren.facemorphing;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Handler;
import android.util.AttributeSet;

import androidx.annotation.Nullable;
import androidx.appcompat.widget.AppCompatImageView;

import java.util.Timer;

public class ResultView extends AppCompatImageView {

    public ResultView(Context context) {
        super(context);
    }

    public ResultView(Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
    }

    public ResultView(Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    /**
     * Start image whose small renderer is running, or -1 for none, so setFrameSmall restarts
     * rendering only when the image changes.
     */
    int mCurFirst = -1;
    /**
     * Last value setFrame compared before rendering; -1 makes its next call start a renderer.
     */
    int mCurFullFirst = -1;

    boolean mOnPlay = false;

    public boolean isPlay(){
        return mOnPlay;
    }

    /**
     * Created on the thread that calls play or playToLastHalf; null while nothing is scheduled.
     */
    private Handler mHandler = null;

    /**
     * Drops pending runs of mRunnable and the handler itself, so the next play builds a new one.
     */
    private void stopHandler(){
        if(mHandler != null){
            mHandler.removeCallbacks(mRunnable);
            mHandler = null;
        }
    }


    /**
     * Global frame index across all transitions: with 16 frames per transition and 3 images, index
     * 37 is image 2, frame 5.
     */
    int mFrame;

    public void setStateListener(Activity activity, StateListener listener){
        mStateListener = listener;
        mActivity = activity;
    }

    Timer mTimer;

    /**
     * Synchronized on this so the playback loop and direct calls never render at once; false means
     * no images, no renderer or a null bitmap, which the loop reports as out of memory.
     */
    public boolean setFrameSmall(int frm){
        synchronized (this){
            if(MorphDoc.getInstance().numImages() == 0){
                return false;
            }
            // Example: 3 images and frm 37 give image 37 / 16 % 3 = 2 and frame 5; the modulo
            // wraps indexes past the last image back to image 0.
            int image = (frm / MorphDoc.NUM_FRAMES) % MorphDoc.getInstance().numImages();
            int frame = frm % MorphDoc.NUM_FRAMES;

            if(image != mCurFirst){
                MorphDoc.getInstance().stopRender();
                if (!MorphDoc.getInstance().startRenderSmall(image, getContext()))
                    return false;
                mCurFirst = image;
            }
            // The last argument is the blend fraction frame / NUM_FRAMES, so frame 8 of 16 gives
            // 0.5 and the fraction stays below 1.
            Bitmap bmp = MorphDoc.getInstance().renderSmall(frame, 17, (double) frame / MorphDoc.NUM_FRAMES);
            if(bmp == null) return false;
            setImageBitmap(bmp);
            invalidate();
        }
        return true;
    }


    /**
     * Renders one full-size frame, shows it and stops the renderer; used when playback stops and
     * when the user steps or restores.
     */
    public void setFrame(int frm){
        synchronized (this) {
            if(MorphDoc.getInstance().numImages() == 0){
                return;
            }
            int image = (frm / MorphDoc.NUM_FRAMES) % MorphDoc.getInstance().numImages();
            int frame = frm % MorphDoc.NUM_FRAMES;

            if(mCurFullFirst != frame){
                MorphDoc.getInstance().startRender(image, getContext());
            }
            mCurFullFirst = frame;
            Bitmap src = MorphDoc.getInstance().render(frame, 17, (double) frame / MorphDoc.NUM_FRAMES);

            setImageBitmap(src);
            MorphDoc.getInstance().stopRender();
            // The renderer is gone, so the next frame, small or full, starts a new one.
            resetSetFrame();
            invalidate();
        }
    }

    int mDirection = 1;
    boolean mRunToHalf = false;
    int mDelay = 50;

    /**
     * Each run draws mFrame small, then advances it and reposts itself after mDelay ms; an empty
     * document or a failed render ends playback and resets the direction.
     */
    Runnable mRunnable = new Runnable() {
        @Override
        public void run() {
            if(MorphDoc.getInstance().numImages() == 0){
                stopHandler();
                mOnPlay = false;
                mDirection = 1;
                return;
            }


            if(!setFrameSmall(mFrame)) {
                stopHandler();
                mOnPlay = false;
                mDirection = 1;
                Utils.showError(mActivity, R.string.nomemoryforimage);
                return;
            }

            // Run-to-half mode moves by mDirection and ends on the last start image, rendering it
            // full size and notifying the listener on the UI thread.
            if(mRunToHalf){
                mFrame += mDirection;
                // With n images the last start image begins at (n - 1) * 16, e.g. 32 for 3 images.
                // A start at or past that frame, or a single image, stops at it at once.
                int lastStart = (MorphDoc.getInstance().numImages() - 1) * MorphDoc.NUM_FRAMES;
                if(mFrame >= lastStart) {
                    mFrame = lastStart;
                    mDirection = -1;
                }
                else if(mFrame == 0) {
                    mDirection = 1;
                }
                if(mDirection == -1 && mFrame == lastStart){
                    stopHandler();
                    mOnPlay = false;
                    setFrame(mFrame);
                    mDirection = 1;
                    if(mActivity != null) {
                        mActivity.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                if (mStateListener != null) {
                                    mStateListener.playChanged();
                                }
                            }
                        });
                    }
                    return;
                }
                mHandler.postDelayed(this, mDelay);
            }
            else {
                // Plain mode loops without end: with 3 images, index 47 is followed by 0.
                mFrame++;
                mHandler.postDelayed(this, mDelay);
                if (mFrame == MorphDoc.getInstance().numImages() * MorphDoc.NUM_FRAMES) {
                    mFrame = 0;
                }
            }

        }
    };

    StateListener mStateListener = null;
    Activity mActivity = null;

    /**
     * Always restarts the handler, even during playback, and continues from the current mFrame.
     */
    public void playToLastHalf(){
        mDirection = 1;
        mRunToHalf = true;
        stopHandler();
        mHandler = new Handler();
        mHandler.postDelayed(mRunnable, 1);
        mOnPlay = true;
        if(mStateListener != null)
            mStateListener.playChanged();
    }

    /**
     * Clearing the cached render state makes the first tick start a new small renderer; the
     * listener is told even when already playing.
     */
    public void play(){
        resetSetFrame();
        if(!mOnPlay) {
            stopHandler();
            mRunToHalf = false;
            mHandler = new Handler();
            mHandler.postDelayed(mRunnable, 1);
            mOnPlay = true;
        }
        if(mStateListener != null)
            mStateListener.playChanged();
    }

    /**
     * Replaces the last small frame with a full-size render of the same index.
     */
    public void stop(){
        resetSetFrame();
        if(mOnPlay){
            stopHandler();
            mOnPlay = false;
            setFrame(mFrame);
        }
        if(mStateListener != null)
            mStateListener.playChanged();
    }

    /**
     * The listener is notified twice, once inside play or stop and once here.
     */
    public void switchPlay(){
        if(mOnPlay){
            stop();
        }
        else{
            play();
        }
        if(mStateListener != null)
            mStateListener.playChanged();
    }

    /**
     * Stepping back stops at 0, while next wraps from the last index to 0.
     */
    public void  prev(){
        mFrame--;
        if(mFrame < 0){
            mFrame = 0;
        }
        setFrame(mFrame);
    }

    public void  next(){
        mFrame++;
        if(mFrame == MorphDoc.getInstance().numImages() * MorphDoc.NUM_FRAMES){
            mFrame= 0;
        }
        setFrame(mFrame);
    }

    public void resetFrame(){
        mFrame = 0;
    }

    /**
     * Only the frame index is kept; restoreInstanceState renders it at full size at once.
     */
    public void saveInstanceState(Bundle state) {
        state.putInt("curframe", mFrame);
    }

    public void restoreInstanceState(Bundle state) {
        mFrame = state.getInt("curframe", 0);
        setFrame(mFrame);
    }

    /**
     * Makes the next setFrameSmall and setFrame start a new renderer.
     */
    public void resetSetFrame() {
        mCurFullFirst = -1;
        mCurFirst = -1;
    }
}
