/*
 * An image view that shows one face picture from the shared MorphDoc and draws the face outline,
 * both eyes, the nose and the lips over it. It also lets the user move, resize or rotate the part
 * chosen by whatEdit. Every shape is stored in bitmap coordinates; it is mapped to the screen
 * through the image matrix for drawing, and touch points go back through the inverted matrix.
 * drawControl runs during draw and leaves the handle rectangles in screen coordinates, and
 * onTouchEvent hit-tests against those, so a touch acts on the handles of the last frame drawn. A
 * drag calls startEdit on ACTION_DOWN, then scale, move or rotate on each ACTION_MOVE, and saves
 * the document on ACTION_UP.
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
import android.util.AttributeSet;
import android.view.MotionEvent;

import androidx.appcompat.widget.AppCompatImageView;

public class MorphImageView extends AppCompatImageView {

    boolean mDrawFace = true;
    /**
     * Handle icon size in density-independent pixels; mBmSize holds it in pixels once drawControl
     * has run.
     */
    private final int BM_SIZE = 24;
    int mBmSize;
    private Activity mActivity;

    /**
     * Screen-space bounding box of the part being edited; it stays null until the first handles
     * are drawn, and ACTION_DOWN ignores touches while it is null.
     */
    private RectF mEditRect=null;
    Bitmap mBmRotate = null;
    Bitmap mBmResize = null;
    Bitmap mBmMove = null;
    /**
     * Touch targets for the handles, in view coordinates, rebuilt on every drawControl;
     * mRotateRect is null for the oval parts, which have no rotate handle.
     */
    private Rect mResizeRect = null;
    private Rect mRotateRect = null;
    private Rect mMoveRect = null;
    public enum WHAT_EDIT {EDIT_MODE_NONE, EDIT_MODE_WHOLE_FACE, EDIT_MODE_OVAL, EDIT_MODE_LE, EDIT_MODE_RE, EDIT_MODE_NOSE, EDIT_MODE_LIPS,
        EDIT_MODE_RECT_TL, EDIT_MODE_RECT_TR, EDIT_MODE_RECT_BL, EDIT_MODE_RECT_BR, EDIT_MODE_RECT_MOVE};
    /**
     * Chooses which part is highlighted and edited; EDIT_MODE_NONE passes all touches to the base
     * view.
     */
    public WHAT_EDIT whatEdit = WHAT_EDIT.EDIT_MODE_NONE;

   private int mIndex;
   private enum STATE{STATE_NONE, STATE_MOVE, STATE_RESIZE, STATE_ROTATE};
   /**
    * Which handle the current drag grabbed, picked on ACTION_DOWN; it is not cleared on ACTION_UP,
    * but every new ACTION_DOWN sets it again.
    */
   private STATE state = STATE.STATE_NONE;
   /**
    * Angle in degrees, from getAngle, of the drag start around the box centre; rotation during the
    * drag is measured from it.
    */
   float mStartAngle;

    /**
     * Drag start values captured on ACTION_DOWN; initialCenter, initialDragPoint and the two
     * distances are in view coordinates.
     */
    PointF initialCenter;
    PointF initialCenterImg;
    PointF initialDragPoint;
    Rect initialRect;
    float initialDistX;
    float initialDistY;
    Point initialTriangle;

    public MorphImageView(Context context) {
        super(context);
    }

    public MorphImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public MorphImageView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    public void setActivity(Activity a) {
        mActivity = a;
    }

    public int getIndex(){
        return mIndex;
    }

    /**
     * Negative indexes are ignored. When the document returns no bitmap, an error is shown through
     * mActivity, so setActivity must come first; mIndex keeps the new value while the old image
     * stays on screen.
     */
    public void  setIndex(int index) {
        if (index < 0) return;
        mIndex = index;
        if (MorphDoc.getInstance().getBitmap(mIndex, getContext())==null){
            Utils.showError(mActivity, R.string.nomemoryforimage);
            return;
        }
        setImageBitmap(MorphDoc.getInstance().getBitmap(mIndex, getContext()));
    }

    @Override
    public void draw(Canvas canvas) {
        // The face overlay is drawn after the image so it sits on top.
        super.draw(canvas);
        drawFace(canvas);
    }

    public void setDrawFace(boolean draw) { mDrawFace = draw; }
    final private int NORMAL_STROKE_W =4;
    /**
     * Each shape follows the same steps: take its bitmap-space coordinates and map them with the
     * image matrix. It is drawn green at width 13 when it is the part being edited or the whole
     * face is, otherwise blue or red at NORMAL_STROKE_W depending on a bit of mi.getError().
     * Nothing is drawn when mDrawFace is off or the index has no MorphImage.
     */
    private void drawFace(Canvas canvas){
        if (!mDrawFace) return;
        MorphImage mi = MorphDoc.getInstance().getMorphImage(mIndex);
        if (mi==null) return;
        Paint paint = new Paint();
        paint.setStrokeWidth(3);
        paint.setStyle(Paint.Style.STROKE);
        int error = mi.getError();
        Rect rect = mi.getOval();
        float rc[]={rect.left, rect.top, rect.right, rect.bottom};
        Matrix mtx = getImageMatrix();
        // mapPoints treats the array as two points, so left/top and right/bottom become the mapped
        // corners; with a scale of 0.5 and a 10 pixel offset, a bitmap left of 200 lands at 110 on
        // screen.
        mtx.mapPoints(rc);
        if (whatEdit==WHAT_EDIT.EDIT_MODE_OVAL || whatEdit==WHAT_EDIT.EDIT_MODE_WHOLE_FACE){
            paint.setColor(Color.GREEN);
            paint.setStrokeWidth(13);
        } else {
            paint.setColor((error & MorphDoc.BAD_LE) == 0 ? Color.BLUE : Color.RED);
            paint.setStrokeWidth(NORMAL_STROKE_W);
        }
        canvas.drawOval(new RectF(rc[0], rc[1], rc[2], rc[3]), paint);

        Rect rectLE = mi.getLE();
        rc[0] = rectLE.left;
        rc[1] = rectLE.top;
        rc[2] = rectLE.right;
        rc[3] = rectLE.bottom;
        mtx.mapPoints(rc);
        if (whatEdit==WHAT_EDIT.EDIT_MODE_LE || whatEdit==WHAT_EDIT.EDIT_MODE_WHOLE_FACE){
            paint.setColor(Color.GREEN);
            paint.setStrokeWidth(13);
        } else {
            paint.setColor((error & MorphDoc.BAD_LE) == 0 ? Color.BLUE : Color.RED);
            paint.setStrokeWidth(NORMAL_STROKE_W);
        }
        canvas.drawOval(new RectF(rc[0], rc[1], rc[2], rc[3]), paint);

        Rect rectRE = mi.getRE();
        rc[0] = rectRE.left;
        rc[1] = rectRE.top;
        rc[2] = rectRE.right;
        rc[3] = rectRE.bottom;
        mtx.mapPoints(rc);
        if (whatEdit==WHAT_EDIT.EDIT_MODE_RE || whatEdit==WHAT_EDIT.EDIT_MODE_WHOLE_FACE){
            paint.setColor(Color.GREEN);
            paint.setStrokeWidth(13);
        } else {
            paint.setColor((error & MorphDoc.BAD_RE) == 0 ? Color.BLUE : Color.RED);
            paint.setStrokeWidth(NORMAL_STROKE_W);
        }
        canvas.drawOval(new RectF(rc[0], rc[1], rc[2], rc[3]), paint);

        Point pts[] = mi.getLips();
        // Three points packed as x,y pairs: the x of point i sits at 2*i and its y at 2*i+1.
        float rcl[] = new float[3*2];
        for (int i =0;i<3;++i) {
            rcl[i * 2 + 0] = pts[i].x;
            rcl[i * 2 + 1] = pts[i].y;
        }
        mtx.mapPoints(rcl);
        if (whatEdit==WHAT_EDIT.EDIT_MODE_LIPS || whatEdit==WHAT_EDIT.EDIT_MODE_WHOLE_FACE){
            paint.setColor(Color.GREEN);
            paint.setStrokeWidth(13);
        } else {
            paint.setColor((error & MorphDoc.BAD_LIPS) == 0 ? Color.BLUE : Color.RED);
            paint.setStrokeWidth(NORMAL_STROKE_W);
        }
        Path path = new Path();
        path.moveTo(rcl[4], rcl[5]);
        for (int i = 0; i < 3; ++i) {
            path.moveTo(rcl[i * 2 + 0], rcl[i * 2 + 1]);
        }
        canvas.drawPath(path, paint);
        // The three lines close the triangle: point 0 to 1, 1 to 2, and 2 back to 0.
        canvas.drawLine(rcl[0], rcl[1], rcl[2], rcl[3], paint);
        canvas.drawLine(rcl[2], rcl[3], rcl[4], rcl[5], paint);
        canvas.drawLine(rcl[4], rcl[5], rcl[0], rcl[1], paint);

        pts = mi.getNose();
        rcl = new float[3*2];
        for (int i =0;i<3;++i) {
            rcl[i * 2 + 0] = pts[i].x;
            rcl[i * 2 + 1] = pts[i].y;
        }
        mtx.mapPoints(rcl);
        if (whatEdit==WHAT_EDIT.EDIT_MODE_NOSE || whatEdit==WHAT_EDIT.EDIT_MODE_WHOLE_FACE) {
            paint.setColor(Color.GREEN);
            paint.setStrokeWidth(13);
        } else {
            paint.setColor((error & MorphDoc.BAD_NOSE) == 0 ? Color.BLUE : Color.RED);
            paint.setStrokeWidth(NORMAL_STROKE_W);
        }
        path = new Path();
        path.moveTo(rcl[4], rcl[5]);
        for (int i = 0; i < 3; ++i) {
            path.moveTo(rcl[i * 2 + 0], rcl[i * 2 + 1]);
        }
        canvas.drawPath(path, paint);
        canvas.drawLine(rcl[0], rcl[1], rcl[2], rcl[3], paint);
        canvas.drawLine(rcl[2], rcl[3], rcl[4], rcl[5], paint);
        canvas.drawLine(rcl[4], rcl[5], rcl[0], rcl[1], paint);

        // Handles are drawn only for the edited part; whole-face mode uses the outline's box.
        switch (whatEdit) {
            case EDIT_MODE_WHOLE_FACE:
            case EDIT_MODE_OVAL:
                drawOvalControl(canvas, mi.getOval());
                break;
            case EDIT_MODE_LE:
                drawOvalControl(canvas, mi.getLE());
                break;
            case EDIT_MODE_RE:
                drawOvalControl(canvas, mi.getRE());
                break;
            case EDIT_MODE_NOSE:
                drawTriangControl(canvas, mi.getNose());
                break;
            case EDIT_MODE_LIPS:
                drawTriangControl(canvas, mi.getLips());
                break;
            case EDIT_MODE_NONE:
                break;
        }
    }

    /**
     * Takes the bounding box of the three points as the handle box, with rotation enabled. The
     * starting bounds of 100000 and 0 assume coordinates inside that range, and pts needs at least
     * three points. Example: points (10,40), (30,5) and (20,60) give the box 10,5,30,60.
     */
    private void drawTriangControl(Canvas canvas, Point pts[]) {
        int left = 100000;
        int top = 100000;
        int right = 0;
        int bottom = 0;
        for (int i=0;i<3;++i) {
            if (pts[i].x < left) left = pts[i].x;
            if (pts[i].y < top) top = pts[i].y;
            if (pts[i].x > right) right = pts[i].x;
            if (pts[i].y > bottom) bottom = pts[i].y;
        }
        drawControl(canvas, left, top, right, bottom, true);
    }

    /**
     * Maps the bitmap-space box to the screen, stores it in mEditRect and draws the handles just
     * outside its corners: resize at bottom right, move at bottom left and, when withRotate is
     * set, rotate at top left. It also sets the handle rectangles that onTouchEvent later tests.
     */
    private void drawControl(Canvas canvas, int left, int top, int right, int bottom, boolean withRotate) {
        float rc[] = new float[]{left, top, right, bottom};
        Matrix mtx = getImageMatrix();
        mtx.mapPoints(rc);
        // The icons and their pixel size are loaded once, on the first call, together with
        // mEditRect.
        if (mEditRect == null) {
            mEditRect = new RectF();
            mBmRotate = BitmapFactory.decodeResource(getContext().getResources(), R.drawable.edit_rotate);
            mBmResize = BitmapFactory.decodeResource(getContext().getResources(), R.drawable.edit_resize);
            mBmMove = BitmapFactory.decodeResource(getContext().getResources(), R.drawable.edit_move);
            // Rounds dp to pixels; at a density of 2.625 this is 24*2.625+0.5 = 63.5, truncated to
            // 63.
            mBmSize = (int)(BM_SIZE * getContext().getResources().getDisplayMetrics().density + 0.5f);
        }
        mEditRect.left = rc[0];
        mEditRect.top = rc[1];
        mEditRect.right = rc[2];
        mEditRect.bottom = rc[3];
        // The rotate icon's size is used as the source rectangle for all three icons.
        final Rect rectW = new Rect(0, 0, mBmRotate.getWidth(), mBmRotate.getHeight());
        mResizeRect = new Rect((int) mEditRect.right, (int) mEditRect.bottom, (int) mEditRect.right + mBmSize, (int) mEditRect.bottom + mBmSize);
        canvas.drawBitmap(mBmResize, rectW, mResizeRect, null);
        mMoveRect = new Rect((int) mEditRect.left - mBmSize, (int) mEditRect.bottom, (int) mEditRect.left, (int) mEditRect.bottom + mBmSize);
        canvas.drawBitmap(mBmResize, rectW, mResizeRect, null);
        canvas.drawBitmap(mBmMove, rectW, mMoveRect, null);
        // Growing by half the width on each side doubles the touch target after the icon is drawn:
        // a 48 pixel handle becomes a 96 pixel square centred on the same spot.
        mResizeRect.inset(-mResizeRect.width() / 2, -mResizeRect.width() / 2);
        if (withRotate) {
            mRotateRect = new Rect((int) mEditRect.left - mBmSize, (int) mEditRect.top - mBmSize, (int) mEditRect.left, (int) mEditRect.top);
            canvas.drawBitmap(mBmRotate, rectW, mRotateRect, null);
            mRotateRect.inset(-mRotateRect.width() / 2, -mRotateRect.width() / 2);
        } else {
            mRotateRect = null;
        }
    }

    private void drawOvalControl(Canvas canvas, Rect rect){
        drawControl(canvas, rect.left, rect.top, rect.right, rect.bottom, false);
    }

    Matrix mInverseMatrix = new Matrix();
    public boolean canScrollHorizontallyFroyo(int direction) {
        return true;
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        // Touches go to the base view when nothing is being edited or the index has no MorphImage.
        if (whatEdit==WHAT_EDIT.EDIT_MODE_NONE) return super.onTouchEvent(ev);
        final int action = ev.getAction();
        MorphImage mi = MorphDoc.getInstance().getMorphImage(mIndex);
        if (mi==null) return super.onTouchEvent(ev);
        switch (action & MotionEvent.ACTION_MASK) {
            case MotionEvent.ACTION_DOWN: {
                if (mEditRect == null){
                    state = STATE.STATE_NONE;
                    return true;
                }
                // The finger's offset from the box centre is kept for resize, where it is the
                // divisor, and for rotate, where it gives the start angle.
                initialDragPoint = new PointF(ev.getX(), ev.getY());
                initialCenter = new PointF(mEditRect.centerX(), mEditRect.centerY());
                initialDistX = initialDragPoint.x - initialCenter.x;
                initialDistY = initialDragPoint.y - initialCenter.y;
                // The inverse matrix is refreshed on each ACTION_DOWN and reused by the move steps
                // of the same drag.
                getImageMatrix().invert(mInverseMatrix);
                RectF rcBitmap=new RectF();
                mInverseMatrix.mapRect(rcBitmap, mEditRect);
                initialCenterImg = new PointF(rcBitmap.centerX(), rcBitmap.centerY());
                // Handles are tested in the order resize, rotate, then move; since the enlarged
                // rectangles can overlap, resize wins a shared spot. Move accepts any point within
                // mBmSize of the box, so it covers the move icon and the box itself.
                if (mResizeRect.contains((int)initialDragPoint.x, (int)initialDragPoint.y)){
                    state = STATE.STATE_RESIZE;
                }
                else if (mRotateRect!=null && mRotateRect.contains((int)initialDragPoint.x, (int)initialDragPoint.y)){
                    state = STATE.STATE_ROTATE;
                    mStartAngle = getAngle(initialDistX, initialDistY);
                }
                else{
                    RectF rc = new RectF(mEditRect);
                    rc.inset(-mBmSize, -mBmSize);
                    if (rc.contains((int)initialDragPoint.x, (int)initialDragPoint.y)){
                        state = STATE.STATE_MOVE;
                    }
                    else {
                        state = STATE.STATE_NONE;
                    }
                }
                // startEdit is called once per drag, before any scale, move or rotate of that
                // drag; the ACTION_MOVE values are all measured from the drag start.
                if (state!=STATE.STATE_NONE) {
                    mi.startEdit(whatEdit);
                }
                return true;
            }
            case MotionEvent.ACTION_UP:
                if (state!=STATE.STATE_NONE) { // if something was modified
                    // Saving happens once per drag that grabbed a handle, not on every move.
                    MorphDoc.getInstance().save(getContext());
                }
                return false;
            case MotionEvent.ACTION_MOVE: {
                float x, y;
                switch (state) {
                    case STATE_RESIZE:
                        x = ev.getX();
                        y = ev.getY();
                        // The scale is the finger's current offset from the centre over its offset
                        // at the start: with the centre at x 100 and the drag started at 150, a
                        // finger at 200 gives kx = 2.
                        float kx = (x - initialCenter.x)/initialDistX;
                        float ky = (y - initialCenter.y)/initialDistY;
                        mi.scale(kx, ky, whatEdit);
                        invalidate();
                        break;
                    case STATE_MOVE:
                        float rcx[] = new float[4];
                        float rc1[] = new float[4];
                        rcx[0] = initialDragPoint.x;
                        rcx[1] = initialDragPoint.y;
                        x = ev.getX();
                        y = ev.getY();
                        rcx[2] = x;
                        rcx[3] = y;
                        // Both the start point and the current point go through the inverse
                        // matrix. Their difference is the total offset in bitmap pixels since the
                        // drag began, not the step since the last event.
                        mInverseMatrix.mapPoints(rc1, rcx);
                        mi.move(rc1[2]-rc1[0], rc1[3]-rc1[1], whatEdit);
                        invalidate();
                        break;
                    case STATE_ROTATE:
                        // Rotation is the angle now minus the angle at the start, both taken
                        // around the centre captured on ACTION_DOWN; it may be negative, e.g. 350
                        // - 10 = 340 but 10 - 350 = -340.
                        float ang = getAngle(ev.getX()-initialCenter.x, ev.getY()-initialCenter.y);
                        ang -= mStartAngle;
                        mi.rotate(ang, whatEdit);
                        invalidate();
                        break;
                }
                return true;
            }
        }
        return super.onTouchEvent(ev);
    }

    /**
     * Returns the direction of (dx, dy) in degrees, in the range 0 to 360, from the arcsine of dy
     * over the length, corrected per quadrant. Because screen y grows downward, angles increase
     * clockwise on screen. Example: dx = -1, dy = -1 is quadrant 3, asin gives -45, and the result
     * is 45 + 180 = 225. A zero vector divides zero by zero and yields NaN.
     */
    private float getAngle(float dx, float dy)
    {
        float resultAngle = 0;
        switch (getQuadrant(dx, dy))
        {
            case 1:
                resultAngle = (float)(180.0 / Math.PI * Math.asin (dy / Math.hypot(dx, dy)));
                break;
            case 2:
                resultAngle = (float)(180.0 - 180.0 / Math.PI * Math.asin (dy / Math.hypot(dx, dy)));
                break;
            case 3:
                resultAngle = (float)(180.0 / Math.PI * -1 * Math.asin (dy / Math.hypot(dx, dy)) + 180.0);
                break;
            case 4:
                resultAngle = (float)(180.0 / Math.PI * Math.asin (dy / Math.hypot(dx, dy)) + 360.0);
                break;
        }
        return resultAngle;
    }

    /**
     Return quadrant number 3|4
     2|1
     */
    private int getQuadrant(double x, double y){
        // Zero counts as positive, so (0, -5) is quadrant 4 and (0, 0) is quadrant 1.
        if ( x >= 0){
            return y >= 0 ? 1 : 4;
        }
        else{
            return y >= 0 ? 2 : 3;
        }
    }

}
