/*
 * Stand-in for Google Play services' vision Landmark: one face feature found by the stand-in
 * FaceDetector. Sides are the subject's: the subject's left eye lies on the image's right.
 */
package com.google.android.gms.vision.face;

import android.graphics.PointF;

public class Landmark {
    /**
     * Values differ from Play services' constants; use the names.
     */
    public static final int LEFT_EYE = 0;
    public static final int RIGHT_EYE = 1;
    public static final int NOSE_BASE = 2;
    public static final int LEFT_MOUTH = 3;
    public static final int RIGHT_MOUTH = 4;
    public static final int BOTTOM_MOUTH = 5;

    private final PointF mPosition;
    private final int mType;

    Landmark(PointF position, int type) {
        mPosition = position;
        mType = type;
    }

    public PointF getPosition() {
        return mPosition;
    }

    public int getType() {
        return mType;
    }
}
