/*
 * Stand-in for Google Play services' vision Face: a face found by the stand-in FaceDetector, its
 * position being the top left corner of the face rectangle.
 */
package com.google.android.gms.vision.face;

import android.graphics.PointF;

import java.util.List;

public class Face {
    private final PointF mPosition;
    private final float mWidth;
    private final float mHeight;
    private final List<Landmark> mLandmarks;

    Face(PointF position, float width, float height, List<Landmark> landmarks) {
        mPosition = position;
        mWidth = width;
        mHeight = height;
        mLandmarks = landmarks;
    }

    public PointF getPosition() {
        return mPosition;
    }

    public float getWidth() {
        return mWidth;
    }

    public float getHeight() {
        return mHeight;
    }

    public List<Landmark> getLandmarks() {
        return mLandmarks;
    }
}
