/*
 * Shows one MorphDoc bitmap through a matrix and draws that image's face features on top. In crop
 * mode it also lets the user drag the crop rectangle by a corner handle or by its body. Each touch
 * goes to processTouchEvent first. In crop mode, a press on a handle or inside the rectangle
 * claims the gesture; later moves are mapped through the inverted matrix into bitmap coordinates
 * and passed to MorphImage.editRect. Touches that are not claimed reach the pan and pinch-zoom
 * code, which keeps the image within the view through fixTrans. Hit testing reads the handle
 * rectangles that drawControl rebuilds on each draw.
 */
package com.calroren.facemorphing;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Point;
import android.graphics.PointF;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.util.Log;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.View;
import android.widget.ImageView;

import androidx.appcompat.widget.AppCompatImageView;

public class CropView extends AppCompatImageView {
    /**
     * Gates the whole overlay in drawFace; nothing in this class sets it to false.
     */
    boolean mDrawFace = true;
    /**
     * Shared by the pan/zoom code (NONE, DRAG, ZOOM) and the crop handler (TL through MOVE). The
     * crop values start at 3, so a value below STATE_TL means no handle or rectangle was grabbed.
     */
    int state;
    static final int STATE_NONE = 0;
    static final int STATE_DRAG = 1;
    static final int STATE_ZOOM = 2;
    /**
     * Pixel threshold: a touch that ends less than 3 px from its start on both axes counts as a
     * click.
     */
    static final int CLICK = 3;
    static final int STATE_TL = 3;
    static final int STATE_TR = STATE_TL + 1;
    static final int STATE_BL = STATE_TR + 1;
    static final int STATE_BR = STATE_BL + 1;
    static final int STATE_MOVE = STATE_BR + 1;

    /**
     * Maps bitmap pixels to view pixels. mInvertMatrix is captured from it at each crop press, to
     * map finger positions back into the bitmap.
     */
    Matrix mMatrix;
    Matrix mInvertMatrix;
    /**
     * Size of the fitted image in view pixels at zoom 1, set in onMeasure. Multiplied by
     * mSaveScale, it gives the current on-screen content size.
     */
    protected float mOrigWidth;
    protected float mOrigHeight;
    int mViewWidth, mViewHeight;
    boolean mOnlyCrop = true;
    private int mIndex;
    Activity mActivity;
    MorphImage mMi;

    /**
     * mLast is the previous point of a pan; mStart is where the gesture began, used for the click
     * test and as the origin of crop offsets.
     */
    PointF mLast = new PointF();
    PointF mStart = new PointF();
    float minScale = 1f;
    float maxScale = 3f;
    float[] mM;

    int mOldMeasuredWidth, mOldMeasuredHeight;

    /**
     * Zoom relative to the fit-to-screen size, clamped by onScale to minScale..maxScale. A value
     * of exactly 1 also lets onMeasure refit the image.
     */
    float mSaveScale = 1f;

    private GestureDetector mDoubleTapDetector;
    private ScaleGestureDetector mScaleDetector;

    public CropView(Context context, AttributeSet attrs) {
        super(context, attrs);
        construct(context);
    }

    public CropView(Context context) {
        super(context);
        construct(context);
    }

    public void setOnlyCrop(boolean OnlyCrop) {
        mOnlyCrop = OnlyCrop;
    }

    public void setActivity(Activity activity) {
        mActivity = activity;
    }

    public CropView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        construct(context);
    }

    /**
     * MATRIX scale type makes the ImageView draw through mMatrix instead of its own fitting. Being
     * clickable lets performClick fire on a short tap.
     */
    private void construct(Context context) {
        super.setClickable(true);
        mScaleDetector                                  = new ScaleGestureDetector(context, new ScaleListener());
        mMatrix                                         = new Matrix();
        mInvertMatrix                                   = new Matrix();
        mM                                              = new float[9];

        setImageMatrix                                  (mMatrix);
        setScaleType                                    (ImageView.ScaleType.MATRIX);

        this.setOnTouchListener(new OnTouchListener() {

            @Override
            public boolean onTouch(View v, MotionEvent event) {

                // The crop handler sees the event first. When it claims the event, the scale
                // detector and the pan logic never see it, so dragging a handle cannot also pan or
                // zoom the image.
                if (processTouchEvent(event))
                    return true;

                mScaleDetector.onTouchEvent(event);

                PointF curr = new PointF(event.getX(), event.getY());

                switch (event.getAction()) {
                    case MotionEvent.ACTION_DOWN:
                        mLast.set(curr);
                        mStart.set(mLast);
                        state = STATE_DRAG;
                        break;

                    case MotionEvent.ACTION_MOVE:
                        // A pinch sets ZOOM and a pointer lift sets NONE, so panning resumes only
                        // after a fresh ACTION_DOWN.
                        if (state == STATE_DRAG) {
                            float deltaX = curr.x - mLast.x;
                            float deltaY = curr.y - mLast.y;
                            // On an axis where the scaled image fits the view, the drag delta is
                            // dropped. fixTrans then removes any overshoot past the edges.
                            float fixTransX = getFixDragTrans(deltaX, mViewWidth, mOrigWidth * mSaveScale);
                            float fixTransY = getFixDragTrans(deltaY, mViewHeight, mOrigHeight * mSaveScale);
                            mMatrix.postTranslate(fixTransX, fixTransY);
                            fixTrans();
                            mLast.set(curr.x, curr.y);
                        }
                        break;

                    case MotionEvent.ACTION_UP:
                        state = STATE_NONE;
                        // Example: down at (100,100), up at (102,101) gives diffs of 2 and 1, both
                        // below 3, so the touch counts as a click.
                        int xDiff = (int) Math.abs(curr.x - mStart.x);
                        int yDiff = (int) Math.abs(curr.y - mStart.y);
                        if (xDiff < CLICK && yDiff < CLICK)
                            performClick();
                        break;

                    case MotionEvent.ACTION_POINTER_UP:
                        state = STATE_NONE;
                        break;
                }

                setImageMatrix(mMatrix);
                invalidate();
                return true; // indicate event was handled
            }

        });
    }

    /**
     * Reads the current translation and shifts it by the correction from getFixTrans, so the
     * scaled image stays within the view bounds.
     */
    void fixTrans() {
        mMatrix.getValues(mM);
        float transX = mM[Matrix.MTRANS_X];
        float transY = mM[Matrix.MTRANS_Y];

        float fixTransX = getFixTrans(transX, mViewWidth, mOrigWidth * mSaveScale);
        float fixTransY = getFixTrans(transY, mViewHeight, mOrigHeight * mSaveScale);

        if (fixTransX != 0 || fixTransY != 0)
            mMatrix.postTranslate(fixTransX, fixTransY);
    }

    /**
     * Returns the amount to add to trans. If the content fits, the allowed range is [0,
     * view-content], keeping the whole image inside the view. If the content is larger, the range
     * is [view-content, 0], so no gap shows at either edge. Example: view 1000, content 1500 gives
     * the range [-500, 0]; trans 50 returns -50 and trans -600 returns 100.
     */
    float getFixTrans(float trans, float viewSize, float contentSize) {
        float minTrans, maxTrans;

        if (contentSize <= viewSize) {
            minTrans = 0;
            maxTrans = viewSize - contentSize;

        } else {
            minTrans = viewSize - contentSize;
            maxTrans = 0;
        }

        if (trans < minTrans)
            return -trans + minTrans;
        if (trans > maxTrans)
            return -trans + maxTrans;
        return 0;
    }

    float getFixDragTrans(float delta, float viewSize, float contentSize) {
        if (contentSize <= viewSize) {
            return 0;
        }
        return delta;
    }

    /**
     * While unzoomed, scales the drawable to fit the view with its aspect ratio kept, then centers
     * it. Example: view 1080x1920, bitmap 2000x1000: scaleX 0.54, scaleY 1.92, so scale is 0.54.
     * The image becomes 1080x540, the vertical slack is (1920-540)/2=690, the image is translated
     * by (0,690), and mOrigWidth/mOrigHeight become 1080/540.
     */
    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        mViewWidth = MeasureSpec.getSize(widthMeasureSpec);
        mViewHeight = MeasureSpec.getSize(heightMeasureSpec);

        if (mOldMeasuredHeight == mViewWidth && mOldMeasuredHeight == mViewHeight || mViewWidth == 0 || mViewHeight == 0)
            return;
        mOldMeasuredHeight = mViewHeight;
        mOldMeasuredWidth = mViewWidth;

        if (mSaveScale == 1) {
            //Fit to screen.
            float scale;

            Drawable drawable = getDrawable();
            // Also keeps the two divisions below from dividing by a zero intrinsic size.
            if (drawable == null || drawable.getIntrinsicWidth() == 0 || drawable.getIntrinsicHeight() == 0)
                return;
            int bmWidth = drawable.getIntrinsicWidth();
            int bmHeight = drawable.getIntrinsicHeight();

            Log.d("bmSize", "bmWidth: " + bmWidth + " bmHeight : " + bmHeight);

            float scaleX = (float) mViewWidth / bmWidth;
            float scaleY = (float) mViewHeight / bmHeight;
            scale = Math.min(scaleX, scaleY);
            mMatrix.setScale(scale, scale);

            // Center the image
            float redundantYSpace = mViewHeight - scale * bmHeight;
            float redundantXSpace = mViewWidth - scale * bmWidth;
            redundantYSpace /= 2;
            redundantXSpace /= 2;

            mMatrix.postTranslate(redundantXSpace, redundantYSpace);

            // Equals the scaled bitmap size, scale*bmWidth by scale*bmHeight, derived back from
            // the slack.
            mOrigWidth = mViewWidth - 2 * redundantXSpace;
            mOrigHeight = mViewHeight - 2 * redundantYSpace;
            setImageMatrix(mMatrix);
        }
        // Runs when zoomed too, so a size change does not leave the image past the new edges.
        fixTrans();
    }

    public int getIndex() {
        return mIndex;
    }

    /**
     * Caches the MorphImage that the crop handler edits and shows its whole bitmap. A null bitmap
     * is reported through mActivity with the nomemoryforimage message, which needs setActivity to
     * have been called first.
     */
    public void setIndex(int index) {
        mIndex = index;
        mMi = MorphDoc.getInstance().getMorphImage(mIndex);

        Bitmap bm = MorphDoc.getInstance().getWholeBitmap(mIndex, getContext());
        if (bm == null) {
            Log.d("Diag", "BM == null ");
            Utils.showError(mActivity, R.string.nomemoryforimage);
            return;
        }

        setImageBitmap(bm);
    }

    /**
     * The overlay is drawn after the image so that it sits on top, in view coordinates.
     */
    @Override
    public void draw(Canvas canvas) {
        super.draw(canvas);
        drawFace(canvas);
    }

    /**
     * Maps each feature from bitmap coordinates through the image matrix and strokes it: the face
     * oval, the two eye ovals, and triangles for the lips and the nose. Crop mode uses thin blue
     * strokes; the other mode uses thick green ones.
     */
    private void drawFace(Canvas canvas) {
        if (!mDrawFace) {
            return;
        }

        MorphImage mi = MorphDoc.getInstance().getMorphImage(mIndex);
        if (mi == null)
            return;
        int color = Color.BLUE;
        if (!mOnlyCrop)
            color = Color.GREEN;
        int strokeWidth = 2;
        if (!mOnlyCrop)
            strokeWidth = 10;
        Paint paint = new Paint();

        paint.setStrokeWidth(3.0f);
        paint.setStyle(Paint.Style.STROKE);

        mi.getError();
        float[] pt = {0, 0, 0, 0};

        // Draw Oval
        Rect rc = mi.getRealOval();
        // Mapping just two corners works because this class only scales and translates mMatrix.
        // The mapped corners therefore still bound an axis-aligned rectangle.
        pt[0] = rc.left;
        pt[1] = rc.top;
        pt[2] = rc.right;
        pt[3] = rc.bottom;
        getImageMatrix().mapPoints(pt);
        paint.setColor(color);
        paint.setStrokeWidth(strokeWidth);
        canvas.drawOval(new RectF(pt[0], pt[1], pt[2], pt[3]), paint);

        // Draw Left Eye
        rc = mi.getRealLE();
        pt[0] = rc.left;
        pt[1] = rc.top;
        pt[2] = rc.right;
        pt[3] = rc.bottom;
        getImageMatrix().mapPoints(pt);
        paint.setColor(color);
        paint.setStrokeWidth(strokeWidth);
        canvas.drawOval(new RectF(pt[0], pt[1], pt[2], pt[3]), paint);

        // Draw Right Eye
        rc = mi.getRealRE();
        pt[0] = rc.left;
        pt[1] = rc.top;
        pt[2] = rc.right;
        pt[3] = rc.bottom;
        getImageMatrix().mapPoints(pt);
        paint.setColor(color);
        paint.setStrokeWidth(strokeWidth);
        canvas.drawOval(new RectF(pt[0], pt[1], pt[2], pt[3]), paint);

        // Draw Lips
        Point realLips[] = mi.getRealLips();
        float lips[] = new float[6];
        // Reads the first three lip points, so getRealLips must return at least three.
        for (int i = 0; i < 3; i++) {
            lips[2 * i] = realLips[i].x;
            lips[2 * i + 1] = realLips[i].y;
        }
        getImageMatrix().mapPoints(lips);
        paint.setColor(color);
        paint.setStrokeWidth(strokeWidth);

        Path path = new Path();
        path.moveTo(lips[4], lips[5]);
        for (int i = 0; i < 3; i++)
            path.moveTo(lips[2 * i], lips[2 * i + 1]);
        canvas.drawPath(path, paint);
        // Three segments close the triangle: point 0 to 1, 1 to 2, and 2 back to 0.
        canvas.drawLine(lips[0], lips[1], lips[2], lips[3], paint);
        canvas.drawLine(lips[2], lips[3], lips[4], lips[5], paint);
        canvas.drawLine(lips[4], lips[5], lips[0], lips[1], paint);

        // Draw Nose
        Point realNose[] = mi.getRealNose();
        float nose[] = new float[6];
        for (int i = 0; i < 3; i++) {
            nose[2 * i] = realNose[i].x;
            nose[2 * i + 1] = realNose[i].y;
        }
        getImageMatrix().mapPoints(nose);
        paint.setColor(color);
        paint.setStrokeWidth(strokeWidth);

        path = new Path();
        path.moveTo(nose[4], nose[5]);
        for (int i = 0; i < 3; i++)
            path.moveTo(nose[2 * i], nose[2 * i + 1]);
        canvas.drawPath(path, paint);
        canvas.drawLine(nose[0], nose[1], nose[2], nose[3], paint);
        canvas.drawLine(nose[2], nose[3], nose[4], nose[5], paint);
        canvas.drawLine(nose[4], nose[5], nose[0], nose[1], paint);

        // In crop mode the handles frame the image rectangle; otherwise they would frame the face
        // oval, but drawControl draws nothing outside crop mode.
        Rect controlRect = mOnlyCrop ? mi.getImageRect() : mi.getRealOval();
        drawControl(canvas, controlRect);
    }

    /**
     * Corner handle bitmaps, decoded once. rc* are their on-screen squares and editRect is the
     * rectangle body; all are refreshed on each draw and used for hit testing.
     */
    Bitmap bmTL = null, bmTR = null, bmBL = null, bmBR = null;
    Rect rcTL = null, rcTR = null, rcBL = null, rcBR = null;
    Rect editRect = null;

    int bmSize;
    /**
     * Handle size in dp. bmSize holds it in pixels, rounded: at density 2.75, 24*2.75+0.5=66.5
     * gives 66.
     */
    private final int BM_SIZE = 24;

    private void drawControl(Canvas canvas, Rect controlRect) {
        if (mOnlyCrop) {
            Paint paint = new Paint();
            paint.setStyle(Paint.Style.STROKE);
            float[] pt = {0, 0, 0, 0};

            pt[0] = controlRect.left;
            pt[1] = controlRect.top;
            pt[2] = controlRect.right;
            pt[3] = controlRect.bottom;

            getImageMatrix().mapPoints(pt);

            paint.setColor(Color.GREEN);
            paint.setStrokeWidth(10);

            canvas.drawLine(pt[0], pt[1], pt[2], pt[1], paint);
            canvas.drawLine(pt[2], pt[1], pt[2], pt[3], paint);
            canvas.drawLine(pt[2], pt[3], pt[0], pt[3], paint);
            canvas.drawLine(pt[0], pt[3], pt[0], pt[1], paint);

            // Runs once. The resource art serves the bottom-right handle, and rotations about its
            // center give TL (180), TR (270) and BL (90).
            if (bmBR == null) {
                bmBR = BitmapFactory.decodeResource(getContext().getResources(), R.drawable.edit_resize);
                Matrix matrix = new Matrix();
                int w = bmBR.getWidth();
                int h = bmBR.getHeight();

                float x = w / 2;
                float y = h / 2;
                matrix.postRotate(180, x, y);
                bmTL = Bitmap.createBitmap(bmBR, 0, 0, w, h, matrix, false);
                matrix.reset();

                matrix.postRotate(270, x, y);
                bmTR = Bitmap.createBitmap(bmBR, 0, 0, w, h, matrix, false);
                matrix.reset();

                matrix.postRotate(90, x, y);
                bmBL = Bitmap.createBitmap(bmBR, 0, 0, w, h, matrix, false);

                float density = getContext().getResources().getDisplayMetrics().density;
                bmSize = (int) (BM_SIZE * density + 0.5f);
                editRect = new Rect((int) pt[0], (int) pt[1], (int) pt[2], (int) pt[3]);
            }

            editRect.set((int) pt[0], (int) pt[1], (int) pt[2], (int) pt[3]);

            // Each handle is a bmSize square placed just outside its corner. Example: top-left
            // corner (200,300) with bmSize 66 gives rcTL (134,234,200,300).
            rcTL = new Rect((int) pt[0] - bmSize, (int) pt[1] - bmSize, (int) pt[0], (int) pt[1]);
            rcTR = new Rect((int) pt[2], (int) pt[1] - bmSize, (int) pt[2] + bmSize, (int) pt[1]);
            rcBL = new Rect((int) pt[0] - bmSize, (int) pt[3], (int) pt[0], (int) pt[3] + bmSize);
            rcBR = new Rect((int) pt[2], (int) pt[3], (int) pt[2] + bmSize, (int) pt[3] + bmSize);

            canvas.drawBitmap(bmTL, null, rcTL, null);
            canvas.drawBitmap(bmTR, null, rcTR, null);
            canvas.drawBitmap(bmBL, null, rcBL, null);
            canvas.drawBitmap(bmBR, null, rcBR, null);
        }
    }

    private boolean processTouchEvent(MotionEvent event) {
        if (mOnlyCrop)
            return processTouchEventCropRect(event);
        return processTouchEventWholeImage(event);
    }

    /**
     * Claims a gesture only when it starts on a handle or inside the rectangle. Handles are tested
     * before editRect.
     */
    private boolean processTouchEventCropRect(MotionEvent event) {
        int action = event.getAction();
        int maskedAction = action & MotionEvent.ACTION_MASK;

        switch (maskedAction) {
            case MotionEvent.ACTION_DOWN:
                if (rcTL.contains((int) event.getX(), (int) event.getY()))
                    state = STATE_TL;
                else if (rcTR.contains((int) event.getX(), (int) event.getY()))
                    state = STATE_TR;
                else if (rcBL.contains((int) event.getX(), (int) event.getY()))
                    state = STATE_BL;
                else if (rcBR.contains((int) event.getX(), (int) event.getY()))
                    state = STATE_BR;
                else if (editRect.contains((int) event.getX(), (int) event.getY()))
                    state = STATE_MOVE;

                else
                    state = STATE_NONE;

                if (state == STATE_NONE)
                    return false;

                // startEdit runs once per claimed gesture, before any editRect. Each editRect then
                // receives the offset from the press point, not a per-move step.
                mMi.startEdit(MorphImageView.WHAT_EDIT.EDIT_MODE_NONE);

                mStart = new PointF(event.getX(), event.getY());
                // The inverse is taken once per gesture. While the crop drag holds the events, the
                // pan and zoom code that changes mMatrix does not run.
                mMatrix.invert(mInvertMatrix);

                return true;

            case MotionEvent.ACTION_MOVE: {
                if (state < STATE_TL)
                    return false;

                // Both points go through the inverse, so the translation cancels and the
                // difference is in bitmap pixels. Example: at scale 0.5, a 40 px finger move
                // becomes an 80 px offset.
                float[] pt = {mStart.x, mStart.y, event.getX(), event.getY()};
                mInvertMatrix.mapPoints(pt);

                switch (state) {
                    case STATE_TL:
                        mMi.editRect(pt[2] - pt[0], pt[3] - pt[1], MorphImageView.WHAT_EDIT.EDIT_MODE_RECT_TL);
                        break;
                    case STATE_TR:
                        mMi.editRect(pt[2] - pt[0], pt[3] - pt[1], MorphImageView.WHAT_EDIT.EDIT_MODE_RECT_TR);
                        break;
                    case STATE_BL:
                        mMi.editRect(pt[2] - pt[0], pt[3] - pt[1], MorphImageView.WHAT_EDIT.EDIT_MODE_RECT_BL);
                        break;
                    case STATE_BR:
                        mMi.editRect(pt[2] - pt[0], pt[3] - pt[1], MorphImageView.WHAT_EDIT.EDIT_MODE_RECT_BR);
                        break;
                    case STATE_MOVE:
                        mMi.editRect(pt[2] - pt[0], pt[3] - pt[1], MorphImageView.WHAT_EDIT.EDIT_MODE_RECT_MOVE);
                        break;

                }
                invalidate();
            }
            return true;

            // Returning false hands the lift to the pan code, which resets state to NONE and runs
            // the click test.
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_POINTER_DOWN:
            case MotionEvent.ACTION_POINTER_UP:
                return false;
        }
        return false;
    }

    /**
     * Whole-image mode claims no touches, so every gesture reaches the pan and zoom code.
     */
    private boolean processTouchEventWholeImage(MotionEvent event) {
        return false;
    }

    /**
     * Clamps the total zoom by shrinking the step factor. Example: mSaveScale 2.5 with factor 1.4
     * gives 3.5, which is over 3, so the factor becomes 3/2.5=1.2. While either scaled dimension
     * still fits the view it zooms about the view center, otherwise about the pinch focus;
     * fixTrans then pulls the edges back.
     */
    private class ScaleListener extends ScaleGestureDetector.SimpleOnScaleGestureListener {
        @Override
        public boolean onScaleBegin(ScaleGestureDetector detector) {
            // ZOOM keeps the ACTION_MOVE pan branch from running during a pinch.
            state = STATE_ZOOM;
            return true;
        }

        @Override
        public boolean onScale(ScaleGestureDetector detector) {
            float scaleFactor = detector.getScaleFactor();
            float origScale = mSaveScale;
            mSaveScale *= scaleFactor;
            if (mSaveScale > maxScale) {
                mSaveScale = maxScale;
                scaleFactor = maxScale / origScale;
            } else if (mSaveScale < minScale) {
                mSaveScale = minScale;
                scaleFactor = minScale / origScale;
            }

            if (mOrigWidth * mSaveScale <= mViewWidth || mOrigHeight * mSaveScale <= mViewHeight)
                mMatrix.postScale(scaleFactor, scaleFactor, mViewWidth / 2, mViewHeight / 2);
            else
                mMatrix.postScale(scaleFactor, scaleFactor, detector.getFocusX(), detector.getFocusY());

            fixTrans();
            return true;
        }
    }
}
