package com.calroren.facemorphing;

import android.util.SparseArray;

import com.google.android.gms.vision.Frame;
import com.google.android.gms.vision.face.Face;
import com.google.android.gms.vision.face.FaceDetector;

/**
 * Wraps a FaceDetector: when the detector fails, no face is reported, so adding a photo goes on
 * to the no-face path instead of failing.
 */
public class SafeFaceDetector {
    private final FaceDetector mDelegate;

    public SafeFaceDetector(FaceDetector delegate) {
        mDelegate = delegate;
    }

    public SparseArray<Face> detect(Frame frame) {
        try {
            return mDelegate.detect(frame);
        } catch (Throwable throwable) {
            return new SparseArray<>();
        }
    }
}
