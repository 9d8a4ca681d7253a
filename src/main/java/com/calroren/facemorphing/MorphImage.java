/*
 * Holds one photo for a face morph: its Uri, a crop rectangle and face landmarks (oval, two eye
 * boxes, nose and lips triangles), all in the source bitmap's pixel coordinates. The bitmap
 * getters decode the photo, scale the crop rectangle to fit an output size read from MorphDoc, and
 * center it with padding. The landmark getters map landmarks into the same output space with that
 * scale and shift. An edit starts with startEdit, which snapshots every shape into the *Old
 * fields; scale, move, rotate and editRect then rebuild the current shapes from that snapshot, so
 * their arguments are totals since the gesture began. writeObject and readObject store the shapes
 * field by field in a fixed order.
 */
package com.calroren.facemorphing;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Point;
import android.graphics.PointF;
import android.graphics.Rect;
import android.graphics.RectF;
import android.net.Uri;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;

/**
 * Class for storing and processing single morph image data
 */

public class MorphImage implements Serializable{
    private static final long serialVersionUID = 0L;

    //points (in source bitmap):
    RectF mRect = null;
    /**
     * Face oval, in source bitmap coordinates like every shape below; correctFace and
     * correctCropRect keep the crop rectangle and this oval related.
     */
    RectF mOval = null;
    /**
     * Left and right eyes are stored as small squares around the eye centers, with a half side of
     * one thirty-second of the face width, but at least 1 pixel.
     */
    RectF mLE = null;
    RectF mRE = null;
    /**
     * Exactly three points each; every loop over these arrays assumes length 3.
     */
    PointF[] mNose = null;
    PointF[] mLips = null;

    /**
     * Snapshots taken by startEdit; scale, move, rotate and editRect read them, so those calls
     * need startEdit first. writeObject does not store them, so after reading they stay null until
     * the next startEdit.
     */
    RectF mRectOld = null;
    RectF mOvalOld = null;
    RectF mLEOld = null;
    RectF mREOld = null;
    PointF[] mNoseOld = null;
    PointF[] mLipsOld = null;


    /**
     * Saved by writeObject as the Uri's string form and parsed back in readObject.
     */
    transient Uri mFile;
    /**
     * Stays 0 when a stored object lacks the trailing int (see readObject); setDefaultFace sets
     * its own value.
     */
    int mFaceDetectionError = 0;

    //constructor with default positions of crop rect and face landmarks
    public MorphImage(Uri file, int width, int height){
        // With no detected face, the crop covers the whole image and the landmarks come from fixed
        // proportions of it.
        mFile = file;
        setDefaultFace(width, height);
    }

    //constructor with detected face landmarks; crop rect is calculated automatically
    MorphImage(Uri file, RectF rect, PointF leftEye, PointF rightEye, PointF[] nose, PointF[] lips, int faceDetectionError){
        mFile = file;
        // The crop starts from the face rect, grows by a quarter of its size on each side, then
        // grows along one axis to match the output aspect. Example with a 100x100 face at the
        // origin and a 300x400 output: inset gives (-25,-25,125,125), 150x150; 150*400 > 150*300
        // so it counts as wide, newHeight = 200, extendT = 25, giving (-25,-50,125,150), which is
        // 3:4.
        mRect = new RectF(rect);
        final int destWidth = MorphDoc.getInstance().getOutputWidth();
        final int destHeight = MorphDoc.getInstance().getOutputHeight();
        //expand original crop rect a bit
        mRect.inset(-mRect.width()/4, -mRect.height()/4);
        int extendT = 0;
        int extendR = 0;
        if (mRect.width()*destHeight > mRect.height()*destWidth) {
            //wide crop rect
            //extend image vertically so that its width to height ratio is the same as in dest bitmap
            float newHeight = (int) (mRect.width() * destHeight / destWidth);
            // Both extends are truncated to whole pixels, so the final aspect can be off by a
            // pixel or two.
            extendT = (int) ((newHeight - mRect.height())/2);
        }
        else{
            //narrow rect. extend it horizontally
            float newWidth = (int) (mRect.height() * destWidth / destHeight);
            extendR = (int) ((newWidth - mRect.width())/2);
        }
        mRect.inset(-extendR, -extendT);
        // The oval keeps the detected face rect exactly; only the crop is enlarged.
        mOval = new RectF(rect);

        // Eye size comes from the face rect width here, whereas setDefaultFace uses the oval
        // width, which is the same value in this constructor.
        final float eyeRadius = Math.max(rect.width() / 32, 1);

        mLE = new RectF(leftEye.x - eyeRadius, leftEye.y - eyeRadius, leftEye.x + eyeRadius, leftEye.y + eyeRadius);
        mRE = new RectF(rightEye.x - eyeRadius, rightEye.y - eyeRadius, rightEye.x + eyeRadius, rightEye.y + eyeRadius);
        // Points are copied so later edits never change the caller's PointF objects.
        mNose = new PointF[3];
        for (int i = 0; i < 3; i++){
            mNose[i] = new PointF(nose[i].x, nose[i].y);
        }
        mLips = new PointF[3];
        for (int i = 0; i < 3; i++){
            mLips[i] = new PointF(lips[i].x, lips[i].y);
        }
        mFaceDetectionError = faceDetectionError;
    }

    //construct default positions of crop rect and face landmarks
    private void setDefaultFace(int width, int height){
        // Example for a 400x800 image: ovalHalfHeight = 200 and ovalHalfWidth = 150, so the oval
        // is (50,200,350,600).
        mRect = new RectF(0, 0, width, height);
        float ovalHalfHeight = (float) height/4;
        float ovalHalfWidth = (3*ovalHalfHeight)/4;
        // width/2 and height/2 are integer divisions, so for odd sizes the oval sits half a pixel
        // left or up of center.
        mOval = new RectF(width/2 - ovalHalfWidth, height/2 - ovalHalfHeight, width/2 + ovalHalfWidth, height/2 + ovalHalfHeight);
        PointF leftEye = new PointF();
        PointF rightEye = new PointF();
        // Eyes sit on the oval's horizontal midline, a quarter of the oval width either side of
        // center; in the 400x800 example they are at (125,400) and (275,400).
        leftEye.y = (mOval.top + mOval.bottom) / 2;
        rightEye.y = (mOval.top + mOval.bottom) / 2;
        leftEye.x = (mOval.left + mOval.right) / 2 - mOval.width() / 4;
        rightEye.x = (mOval.left + mOval.right) / 2 + mOval.width() / 4;

        // nose[0] is the apex between the eyes and nose[1], nose[2] are the base corners, one
        // sixth of the oval height lower; in the example (200,400), (162.5,466.7) and
        // (237.5,466.7).
        PointF[] nose = new PointF[3];
        nose[0] = new PointF((leftEye.x + rightEye.x)/2, (leftEye.y + rightEye.y)/2);
        float noseFootHalfWidth = (rightEye.x - leftEye.x) / 4;
        PointF noseFootCenter = new PointF(nose[0].x, nose[0].y + mOval.height()/6);
        // noseFootCenter.x equals nose[0].x, so noseFootHalfRise is always 0 here and the two base points lie
        // level. The denominator is mOval.height()/6, which is non-zero for any positive image
        // height.
        float noseFootHalfRise = noseFootHalfWidth * (noseFootCenter.x - nose[0].x) / (noseFootCenter.y - nose[0].y);
        // Subtracting the rise on one side and adding it on the other tilts the base perpendicular
        // to the apex-to-base line.
        nose[1] = new PointF(noseFootCenter.x - noseFootHalfWidth, noseFootCenter.y + noseFootHalfRise);
        nose[2] = new PointF(noseFootCenter.x + noseFootHalfWidth, noseFootCenter.y - noseFootHalfRise);

        // Mouth corners lie under the eyes, halfway between the nose base and the oval bottom (y =
        // 533.3 in the example); the lips center is one twenty-fourth of the oval height lower (y
        // = 550).
        PointF mouthLeft = new PointF(leftEye.x, (noseFootCenter.y + mOval.bottom)/2);
        PointF mouthRight = new PointF(rightEye.x, (noseFootCenter.y + mOval.bottom)/2);
        PointF lipsCenter = new PointF((mouthLeft.x + mouthRight.x)/2, (mouthLeft.y + mouthRight.y)/2 + mOval.height() / 24);
        PointF[] lips = {new PointF(lipsCenter.x, lipsCenter. y), new PointF(mouthLeft.x, mouthLeft.y), new PointF(mouthRight.x, mouthRight.y)};

        // In the 400x800 example this is 300/32 = 9.375, so each eye box is about 18.75 pixels
        // wide.
        float eyeRadius = Math.max(mOval.width() / 32, 1);

        mLE = new RectF(leftEye.x - eyeRadius, leftEye.y - eyeRadius, leftEye.x + eyeRadius, leftEye.y + eyeRadius);
        mRE = new RectF(rightEye.x - eyeRadius, rightEye.y - eyeRadius, rightEye.x + eyeRadius, rightEye.y + eyeRadius);
        mNose = new PointF[3];
        for (int i = 0; i < 3; i++){
            mNose[i] = new PointF(nose[i].x, nose[i].y);
        }
        mLips = new PointF[3];
        for (int i = 0; i < 3; i++){
            mLips[i] = new PointF(lips[i].x, lips[i].y);
        }
        mFaceDetectionError = 15;
    }


    //returns bitmap to be used for morphing operation - all transformation are already applied
    public Bitmap getBitmap(Context context){
        // All three sizes follow one pattern: crop rect in source pixels, uniform fit scale, and
        // centered destination rect from the matching shift method.
        Rect srcRect = getImageRect();
        float scale = getScale();
        Rect dstRect;

        // The output is allocated before decoding, so a failed decode returns null after this
        // allocation.
        Bitmap dstBitmap = Bitmap.createBitmap(MorphDoc.getInstance().getOutputWidth(), MorphDoc.getInstance().getOutputHeight(), Bitmap.Config.ARGB_8888);
        // Decodes the full image on each call; nothing is cached between calls.
        Bitmap srcBitmap = Utils.decodeUri(mFile, context);
        if (srcBitmap == null){
            return null;
        }
        Paint paint = new Paint();
        paint.setFilterBitmap(true);

        // Example with a 300x400 output: a 150x200 crop scales by 2 to fill it exactly; a 200x200
        // crop scales by min(1.5, 2) = 1.5 to 300x300 with shift (0,50).
        int dstWidth = (int)(srcRect.width() * scale);
        int dstHeight = (int)(srcRect.height() * scale);
        Point shift = getShift();
        dstRect = new Rect(shift.x, shift.y, shift.x + dstWidth, shift.y + dstHeight);


        Canvas canvas = new Canvas(dstBitmap);
        // Areas the scaled crop does not cover stay black.
        canvas.drawColor(Color.BLACK);
        if (srcBitmap != null) {
            canvas.drawBitmap(srcBitmap, srcRect, dstRect, paint);
        }
        return dstBitmap;
    }

    //returns bitmap to be used for morphing operation - all transformation are already applied
    //the size of bitmap is smaller
    public Bitmap getSmallBitmap(Context context){
        // Same steps as getBitmap, but uses the small output size with getSmallScale and
        // getSmallShift.
        Rect srcRect = getImageRect();
        float scale = getSmallScale();
        Rect dstRect;

        Bitmap dstBitmap = Bitmap.createBitmap(MorphDoc.getInstance().getOutputWidthSmall(), MorphDoc.getInstance().getOutputHeightSmall(), Bitmap.Config.ARGB_8888);
        Bitmap srcBitmap = Utils.decodeUri(mFile, context);
        if (srcBitmap == null){
            return null;
        }
        Paint paint = new Paint();
        paint.setFilterBitmap(true);

        int dstWidth = (int)(srcRect.width() * scale);
        int dstHeight = (int)(srcRect.height() * scale);
        Point shift = getSmallShift();
        dstRect = new Rect(shift.x, shift.y, shift.x + dstWidth, shift.y + dstHeight);


        Canvas canvas = new Canvas(dstBitmap);
        canvas.drawColor(Color.BLACK);
        if (srcBitmap != null) {
            canvas.drawBitmap(srcBitmap, srcRect, dstRect, paint);
        }
        return dstBitmap;
    }

    //returns bitmap to be used for morphing operation - all transformation are already applied
    //the size of bitmap is smallest
    public Bitmap getSmallestBitmap(Context context){
        // Same steps as getBitmap, for the smallest output size.
        Rect srcRect = getImageRect();
        float scale = getSmallestScale();
        Rect dstRect;

        Bitmap dstBitmap = Bitmap.createBitmap(MorphDoc.getInstance().getOutputWidthSmallest(), MorphDoc.getInstance().getOutputHeightSmallest(), Bitmap.Config.ARGB_8888);
        Bitmap srcBitmap = Utils.decodeUri(mFile, context);
        if (srcBitmap == null){
            return null;
        }
        Paint paint = new Paint();
        paint.setFilterBitmap(true);

        int dstWidth = (int)(srcRect.width() * scale);
        int dstHeight = (int)(srcRect.height() * scale);
        Point shift = getSmallestShift();
        dstRect = new Rect(shift.x, shift.y, shift.x + dstWidth, shift.y + dstHeight);


        Canvas canvas = new Canvas(dstBitmap);
        // Unlike the other two sizes, uncovered areas here are filled white.
        canvas.drawColor(Color.WHITE);
        if (srcBitmap != null) {
            canvas.drawBitmap(srcBitmap, srcRect, dstRect, paint);
        }
        return dstBitmap;
    }

    //returns bitmap with source rect interpolated between the whole image (progress 0) and the crop rect (progress 1)
    public Bitmap getInitialBitmap(Context context, float progress){
        // Starts as the crop rect (the progress 1 end) and is overwritten below with the
        // interpolated rect.
        Rect srcRect1 = getImageRect();

        Bitmap srcBitmap = Utils.decodeUri(mFile, context);
        if (srcBitmap == null){
            return null;
        }
        final int destWidth = MorphDoc.getInstance().getOutputWidth();
        final int destHeight = MorphDoc.getInstance().getOutputHeight();

        // Builds the progress 0 rect: the whole image, widened or heightened to the output aspect
        // and centered. Example: a 1000x500 image with a 300x400 output is wide (400000 > 150000),
        // so the rect is 1000 wide and 1000*400/300 = 1333 tall, with top (500-1333)/2 = -416,
        // past the image edges.
        Point startSize = new Point(srcBitmap.getWidth(), srcBitmap.getHeight());
        int cropWidth;
        int cropHeight;
        if (startSize.x * destHeight > startSize.y * destWidth) {
            //wide image. extend it vertically
            cropWidth = startSize.x;
            cropHeight = startSize.x * destHeight / destWidth;
        }
        else{
            //narrow image. extend it horizontally
            cropWidth = startSize.y * destWidth / destHeight;
            cropHeight = startSize.y;
        }
        // Negative offsets mean this rect reaches outside the bitmap on that axis.
        int cropLeft = (startSize.x - cropWidth)/2;
        int cropTop = (startSize.y - cropHeight)/2;
        Rect srcRect2 = new Rect(cropLeft, cropTop, cropLeft + cropWidth, cropTop + cropHeight);

        // Each edge is interpolated linearly; at progress 0.5 every edge lies midway between the
        // expanded whole image and the crop, and the casts truncate to whole pixels.
        srcRect1.left = (int) (srcRect2.left * (1 - progress) + srcRect1.left * progress);
        srcRect1.top = (int) (srcRect2.top * (1 - progress) + srcRect1.top * progress);
        srcRect1.right = (int) (srcRect2.right * (1 - progress) + srcRect1.right * progress);
        srcRect1.bottom = (int) (srcRect2.bottom * (1 - progress) + srcRect1.bottom * progress);

        // The rect is fitted and centered as in getBitmap, but the shift is computed inline
        // because the source rect is not mRect.
        float scale = Math.min(destWidth / ((float) srcRect1.width()), destHeight / ((float) srcRect1.height()));

        Bitmap dstBitmap = Bitmap.createBitmap(destWidth, destHeight, Bitmap.Config.ARGB_8888);
        Paint paint = new Paint();
        paint.setFilterBitmap(true);

        int dstWidth = (int)(srcRect1.width() * scale);
        int dstHeight = (int)(srcRect1.height() * scale);
        int dX = (destWidth - dstWidth)/2;
        int dY = (destHeight - dstHeight)/2;
        Rect dstRect = new Rect(dX, dY, dX + dstWidth, dY + dstHeight);


        Canvas canvas = new Canvas(dstBitmap);
        canvas.drawColor(Color.BLACK);
        if (srcBitmap != null) {
            canvas.drawBitmap(srcBitmap, srcRect1, dstRect, paint);
        }
        return dstBitmap;
    }

    //returns bitmap of the whole original image
    public Bitmap getWholeBitmap(Context context){
        // Returns whatever Utils.decodeUri gives, so the result can be null.
        return Utils.decodeUri(mFile, context);
    }

    //returns paddings of output bitmap from left and top
    private Point getShift(){
        // Must use the same scale and integer truncation as getBitmap, so the landmark getters
        // land on the pixels drawn there.
        Rect srcRect = getImageRect();
        float scale = getScale();
        int destWidth = MorphDoc.getInstance().getOutputWidth();
        int destHeight = MorphDoc.getInstance().getOutputHeight();

        int dstWidth = (int)(srcRect.width() * scale);
        int dstHeight = (int)(srcRect.height() * scale);
        // Half the unused space on each axis; one of dX and dY is 0 up to rounding, because the
        // fit scale fills the other axis.
        int dX = (destWidth - dstWidth)/2;
        int dY = (destHeight - dstHeight)/2;
        return new Point(dX, dY);
    }

    //returns paddings of output bitmap from left and top (the case of small bitmap)
    private Point getSmallShift(){
        // Small-size counterpart of getShift; it must stay in step with getSmallScale and
        // getSmallBitmap.
        Rect srcRect = getImageRect();
        float scale = getSmallScale();
        int destWidth = MorphDoc.getInstance().getOutputWidthSmall();
        int destHeight = MorphDoc.getInstance().getOutputHeightSmall();

        int dstWidth = (int)(srcRect.width() * scale);
        int dstHeight = (int)(srcRect.height() * scale);
        int dX = (destWidth - dstWidth)/2;
        int dY = (destHeight - dstHeight)/2;
        return new Point(dX, dY);
    }

    //returns paddings of output bitmap from left and top (the case of smallest bitmap)
    private Point getSmallestShift(){
        // Smallest-size counterpart of getShift, used by getSmallestBitmap.
        Rect srcRect = getImageRect();
        float scale = getSmallestScale();
        int destWidth = MorphDoc.getInstance().getOutputWidthSmallest();
        int destHeight = MorphDoc.getInstance().getOutputHeightSmallest();

        int dstWidth = (int)(srcRect.width() * scale);
        int dstHeight = (int)(srcRect.height() * scale);
        int dX = (destWidth - dstWidth)/2;
        int dY = (destHeight - dstHeight)/2;
        return new Point(dX, dY);
    }


    //returns crop rect of the source image
    public Rect getImageRect(){
        // The casts truncate toward zero, so a crop edge at -25.5 becomes -25 and one at 10.9
        // becomes 10.
        return new Rect((int) mRect.left, (int) mRect.top, (int) mRect.right, (int) mRect.bottom);
    }

    //returns the scale of bitmap to be stretched on screen
    private float getScale(){
        // Fit scale: the smaller of the two axis ratios, so the whole crop fits inside the output
        // with its aspect kept. move also uses it to turn screen drags into source pixels.
        Rect srcRect = getImageRect();
        int destWidth = MorphDoc.getInstance().getOutputWidth();
        int destHeight = MorphDoc.getInstance().getOutputHeight();
        // A crop that is 0 pixels wide or tall gives an infinite ratio here.
        return Math.min(destWidth/((float)srcRect.width()), destHeight/((float)srcRect.height()));
    }

    //returns the scale of bitmap to be stretched on screen (the case of small bitmap)
    private float getSmallScale(){
        Rect srcRect = getImageRect();
        int destWidth = MorphDoc.getInstance().getOutputWidthSmall();
        int destHeight = MorphDoc.getInstance().getOutputHeightSmall();
        return Math.min(destWidth/((float)srcRect.width()), destHeight/((float)srcRect.height()));
    }

    //returns the scale of bitmap to be stretched on screen (the case of smallest bitmap)
    private float getSmallestScale(){
        Rect srcRect = getImageRect();
        int destWidth = MorphDoc.getInstance().getOutputWidthSmallest();
        int destHeight = MorphDoc.getInstance().getOutputHeightSmallest();
        return Math.min(destWidth/((float)srcRect.width()), destHeight/((float)srcRect.height()));
    }

    //returns face oval coordinates in the bitmap currently displayed on screen
    public Rect getOval(){
        // Maps source coordinates to the full-size output as scale * (p - crop corner) + shift.
        // Example: crop left -25, scale 2, shift 0, oval left 0 gives 2*25 = 50.
        Point shift = getShift();
        Rect imageRect = getImageRect();
        float scale = getScale();
        // Each coordinate is truncated after scaling and before the shift is added, as getBitmap
        // does.
        int left = (int) (scale * (mOval.left - imageRect.left)) + shift.x;
        int top = (int) (scale * (mOval.top - imageRect.top)) + shift.y;
        int right = (int) (scale * (mOval.right - imageRect.left)) + shift.x;
        int bottom = (int) (scale * (mOval.bottom - imageRect.top)) + shift.y;
        return new Rect(left, top, right, bottom);
    }

    //returns coordinates of the left eye in the bitmap currently displayed on screen
    public Rect getLE(){
        // Same source-to-output mapping as getOval, applied to the left-eye box.
        Point shift = getShift();
        Rect imageRect = getImageRect();
        float scale = getScale();
        int left = (int) (scale * (mLE.left - imageRect.left)) + shift.x;
        int top = (int) (scale * (mLE.top - imageRect.top)) + shift.y;
        int right = (int) (scale * (mLE.right - imageRect.left)) + shift.x;
        int bottom = (int) (scale * (mLE.bottom - imageRect.top)) + shift.y;
        return new Rect(left, top, right, bottom);
    }

    //returns coordinates of the right eye in the bitmap currently displayed on screen
    public Rect getRE(){
        // Same mapping as getOval, applied to the right-eye box.
        Point shift = getShift();
        Rect imageRect = getImageRect();
        float scale = getScale();
        int left = (int) (scale * (mRE.left - imageRect.left)) + shift.x;
        int top = (int) (scale * (mRE.top - imageRect.top)) + shift.y;
        int right = (int) (scale * (mRE.right - imageRect.left)) + shift.x;
        int bottom = (int) (scale * (mRE.bottom - imageRect.top)) + shift.y;
        return new Rect(left, top, right, bottom);
    }

    //returns coordinates of the nose triangle in the bitmap currently displayed on screen
    public Point[] getNose(){
        // Maps each nose point with the same formula as getOval and returns new Point objects,
        // leaving mNose unchanged.
        Point shift = getShift();
        Rect imageRect = getImageRect();
        float scale = getScale();
        Point[] nose = new Point[3];
        for (int i = 0; i < 3; i++){
            int x = (int) (scale * (mNose[i].x - imageRect.left)) + shift.x;
            int y = (int) (scale * (mNose[i].y - imageRect.top)) + shift.y;
            nose[i] = new Point(x, y);
        }
        return nose;
    }

    //returns coordinates of the lips triangle in the bitmap currently displayed on screen
    public Point[] getLips(){
        // Same per-point mapping as getNose, for the lips.
        Point shift = getShift();
        Rect imageRect = getImageRect();
        float scale = getScale();
        Point[] lips = new Point[3];
        for (int i = 0; i < 3; i++){
            int x = (int) (scale * (mLips[i].x - imageRect.left)) + shift.x;
            int y = (int) (scale * (mLips[i].y - imageRect.top)) + shift.y;
            lips[i] = new Point(x, y);
        }
        return lips;
    }

    //returns coordinates of the face oval of the small bitmap
    public Rect getSmallOval(){
        // Same mapping as getOval but with the small output's scale and shift, so results match
        // getSmallBitmap.
        Point shift = getSmallShift();
        Rect imageRect = getImageRect();
        float scale = getSmallScale();
        int left = (int) (scale * (mOval.left - imageRect.left)) + shift.x;
        int top = (int) (scale * (mOval.top - imageRect.top)) + shift.y;
        int right = (int) (scale * (mOval.right - imageRect.left)) + shift.x;
        int bottom = (int) (scale * (mOval.bottom - imageRect.top)) + shift.y;
        return new Rect(left, top, right, bottom);
    }

    //returns coordinates of the left eye of the small bitmap
    public Rect getSmallLE(){
        // Left eye mapped into the small output.
        Point shift = getSmallShift();
        Rect imageRect = getImageRect();
        float scale = getSmallScale();
        int left = (int) (scale * (mLE.left - imageRect.left)) + shift.x;
        int top = (int) (scale * (mLE.top - imageRect.top)) + shift.y;
        int right = (int) (scale * (mLE.right - imageRect.left)) + shift.x;
        int bottom = (int) (scale * (mLE.bottom - imageRect.top)) + shift.y;
        return new Rect(left, top, right, bottom);
    }

    //returns coordinates of the right eye of the small bitmap
    public Rect getSmallRE(){
        // Right eye mapped into the small output.
        Point shift = getSmallShift();
        Rect imageRect = getImageRect();
        float scale = getSmallScale();
        int left = (int) (scale * (mRE.left - imageRect.left)) + shift.x;
        int top = (int) (scale * (mRE.top - imageRect.top)) + shift.y;
        int right = (int) (scale * (mRE.right - imageRect.left)) + shift.x;
        int bottom = (int) (scale * (mRE.bottom - imageRect.top)) + shift.y;
        return new Rect(left, top, right, bottom);
    }

    //returns coordinates of the nose of the small bitmap
    public Point[] getSmallNose(){
        // Nose points mapped into the small output.
        Point shift = getSmallShift();
        Rect imageRect = getImageRect();
        float scale = getSmallScale();
        Point[] nose = new Point[3];
        for (int i = 0; i < 3; i++){
            int x = (int) (scale * (mNose[i].x - imageRect.left)) + shift.x;
            int y = (int) (scale * (mNose[i].y - imageRect.top)) + shift.y;
            nose[i] = new Point(x, y);
        }
        return nose;
    }

    //returns coordinates of the lips of the small bitmap
    public Point[] getSmallLips(){
        // Lips points mapped into the small output.
        Point shift = getSmallShift();
        Rect imageRect = getImageRect();
        float scale = getSmallScale();
        Point[] lips = new Point[3];
        for (int i = 0; i < 3; i++){
            int x = (int) (scale * (mLips[i].x - imageRect.left)) + shift.x;
            int y = (int) (scale * (mLips[i].y - imageRect.top)) + shift.y;
            lips[i] = new Point(x, y);
        }
        return lips;
    }

    /**
     * Returns the value stored at construction or read back by readObject; no edit method changes
     * it.
     */
    public int getError(){
        return mFaceDetectionError;
    }

    //manual serialization
    private void writeObject(ObjectOutputStream oos) throws IOException
    {
        // Every field is written as a presence flag followed by its data, so null shapes
        // round-trip as null. readObject must read in exactly this order.
        if (mFile != null) {
            oos.writeBoolean(true);
            oos.writeUTF(mFile.toString());
        }
        else{
            oos.writeBoolean(false);
        }

        // A rect is four floats in left, top, right, bottom order, matching the RectF constructor
        // used when reading.
        if (mRect != null) {
            oos.writeBoolean(true);
            oos.writeFloat(mRect.left);
            oos.writeFloat(mRect.top);
            oos.writeFloat(mRect.right);
            oos.writeFloat(mRect.bottom);
        }
        else{
            oos.writeBoolean(false);
        }

        if (mOval != null) {
            oos.writeBoolean(true);
            oos.writeFloat(mOval.left);
            oos.writeFloat(mOval.top);
            oos.writeFloat(mOval.right);
            oos.writeFloat(mOval.bottom);
        }
        else{
            oos.writeBoolean(false);
        }

        if (mLE != null) {
            oos.writeBoolean(true);
            oos.writeFloat(mLE.left);
            oos.writeFloat(mLE.top);
            oos.writeFloat(mLE.right);
            oos.writeFloat(mLE.bottom);
        }
        else{
            oos.writeBoolean(false);
        }

        if (mRE != null) {
            oos.writeBoolean(true);
            oos.writeFloat(mRE.left);
            oos.writeFloat(mRE.top);
            oos.writeFloat(mRE.right);
            oos.writeFloat(mRE.bottom);
        }
        else{
            oos.writeBoolean(false);
        }

        // Triangles are written as three x,y pairs; this assumes the array has three non-null
        // points.
        if (mNose != null) {
            oos.writeBoolean(true);
            for (int i = 0; i < 3; i++) {
                oos.writeFloat(mNose[i].x);
                oos.writeFloat(mNose[i].y);
            }
        }
        else{
            oos.writeBoolean(false);
        }

        if (mLips != null) {
            oos.writeBoolean(true);
            for (int i = 0; i < 3; i++) {
                oos.writeFloat(mLips[i].x);
                oos.writeFloat(mLips[i].y);
            }
        }
        else{
            oos.writeBoolean(false);
        }
        // Written last so that readObject can test for it with available().
        oos.writeInt(mFaceDetectionError);
    }

    /**
     * Mirrors writeObject step by step; a missing flag leaves that field at its default null, and
     * the *Old snapshots are never read.
     */
    private void readObject(ObjectInputStream ois) throws IOException, ClassNotFoundException {
        // The Uri is rebuilt from its string form with Uri.parse.
        if (ois.readBoolean()) {
            mFile = Uri.parse(ois.readUTF());
        }
        if (ois.readBoolean()) {
            mRect = new RectF(ois.readFloat(), ois.readFloat(), ois.readFloat(), ois.readFloat());
        }
        if (ois.readBoolean()) {
            mOval = new RectF(ois.readFloat(), ois.readFloat(), ois.readFloat(), ois.readFloat());
        }
        if (ois.readBoolean()) {
            mLE = new RectF(ois.readFloat(), ois.readFloat(), ois.readFloat(), ois.readFloat());
        }
        if (ois.readBoolean()) {
            mRE = new RectF(ois.readFloat(), ois.readFloat(), ois.readFloat(), ois.readFloat());
        }
        // Three points are read back in the order written.
        if (ois.readBoolean()) {
            mNose = new PointF[3];
            for (int i = 0; i < 3; i++) {
                mNose[i] = new PointF(ois.readFloat(), ois.readFloat());
            }
        }
        if (ois.readBoolean()) {
            mLips = new PointF[3];
            for (int i = 0; i < 3; i++) {
                mLips[i] = new PointF(ois.readFloat(), ois.readFloat());
            }
        }
        // Files saved before the error was written end here and keep 0.
        if (ois.available() > 0) {
            mFaceDetectionError = ois.readInt();
        }
    }

    /**
     * Takes deep copies, so later in-place edits such as moveOval never change the snapshot. The
     * edit mode argument is not used; every shape is copied. All current shapes must be non-null
     * here.
     */
    public void startEdit(MorphImageView.WHAT_EDIT what_edit) {
        //memorize face data before edit; edits are applied relative to it
        mRectOld = new RectF(mRect);
        // The copies are separate objects, so restoring from them in move or editRect discards any
        // earlier step of the same gesture.
        mOvalOld = new RectF(mOval);
        mLEOld = new RectF(mLE);
        mREOld = new RectF(mRE);
        mNoseOld = new PointF[3];
        mLipsOld = new PointF[3];
        for (int i = 0; i < 3; i++){
            mNoseOld[i] = new PointF(mNose[i].x, mNose[i].y);
            mLipsOld[i] = new PointF(mLips[i].x, mLips[i].y);
        }
    }

    //perform scale operation on face data
    public void scale(float scaleX, float scaleY, MorphImageView.WHAT_EDIT what_edit) {
        // Each mode rebuilds only its own shape from the snapshot; modes not listed leave the face
        // unchanged.
        switch (what_edit){
            case EDIT_MODE_WHOLE_FACE:
                scaleWhole(scaleX, scaleY);
                break;

            case EDIT_MODE_OVAL:
                scaleOval(scaleX, scaleY);
                break;

            case EDIT_MODE_LE:
                scaleLE(scaleX, scaleY);
                break;

            case EDIT_MODE_RE:
                scaleRE(scaleX, scaleY);
                break;

            case EDIT_MODE_NOSE:
                scaleNose(scaleX, scaleY);
                break;

            case EDIT_MODE_LIPS:
                scaleLips(scaleX, scaleY);
                break;
        }
    }

    /**
     * Scales a rect about its own center; Matrix.mapRect gives the bounding box of the mapped
     * rect, which for a pure scale is the scaled rect itself. Example: (100,100,200,300) with
     * scaleX 2 and scaleY 1 becomes (50,100,250,300).
     */
    private RectF scaleRect(RectF rectF, float scaleX, float scaleY){
        //center of scale
        float fx = rectF.centerX();
        float fy = rectF.centerY();

        Matrix matrix = new Matrix();
        matrix.postScale(scaleX, scaleY, fx, fy);
        RectF result = new RectF();
        matrix.mapRect(result, rectF);
        return result;

    }

    /**
     * Scales about a given pivot instead of the rect's own center, so the rect also moves relative
     * to that pivot.
     */
    private RectF scaleRect(RectF rectF, float scaleX, float scaleY, float fx, float fy){
        Matrix matrix = new Matrix();
        matrix.postScale(scaleX, scaleY, fx, fy);
        RectF result = new RectF();
        matrix.mapRect(result, rectF);
        return result;

    }

    /**
     * Scales three points about their centroid, the average of the three, so the triangle grows or
     * shrinks in place.
     */
    private PointF[] scaleTriang(PointF[] points, float scaleX, float scaleY){
        float[] pointsArr = new float[6];
        float fx = 0;
        float fy = 0;
        for (int i = 0; i < 3; i++){
            fx += points[i].x;
            fy += points[i].y;
            pointsArr[2*i] = points[i].x;
            pointsArr[2*i + 1] = points[i].y;
        }
        // The centroid is the mean of the vertices; for (0,0), (6,0), (0,3) it is (2,1).
        fx /= 3;
        fy /= 3;

        Matrix matrix = new Matrix();
        matrix.postScale(scaleX, scaleY, fx, fy);

        PointF[] result = new PointF[3];
        float[] resultArr = new float[6];
        matrix.mapPoints(resultArr, pointsArr);
        for (int i = 0; i < 3; i++){
            result[i] = new PointF(resultArr[2*i], resultArr[2*i + 1]);
        }
        return result;

    }

    /**
     * Pivot version used by scaleWhole, so every feature scales about the same point.
     */
    private PointF[] scaleTriang(PointF[] points, float scaleX, float scaleY, float fx, float fy){
        float[] pointsArr = new float[6];

        for (int i = 0; i < 3; i++){
            pointsArr[2*i] = points[i].x;
            pointsArr[2*i + 1] = points[i].y;
        }

        Matrix matrix = new Matrix();
        matrix.postScale(scaleX, scaleY, fx, fy);

        PointF[] result = new PointF[3];
        float[] resultArr = new float[6];
        matrix.mapPoints(resultArr, pointsArr);
        for (int i = 0; i < 3; i++){
            result[i] = new PointF(resultArr[2*i], resultArr[2*i + 1]);
        }
        return result;

    }

    /**
     * Every shape is scaled about the snapshot oval's center, so eyes, nose and lips keep their
     * places relative to the oval. The factors apply to the snapshot, so a factor of 2 means twice
     * the size at startEdit.
     */
    private void scaleWhole(float scaleX, float scaleY){
        float fx = mOvalOld.centerX();
        float fy = mOvalOld.centerY();
        mOval = scaleRect(mOvalOld, scaleX, scaleY, fx, fy);
        mLE = scaleRect(mLEOld, scaleX, scaleY, fx, fy);
        mRE = scaleRect(mREOld, scaleX, scaleY, fx, fy);
        mNose = scaleTriang(mNoseOld, scaleX, scaleY, fx, fy);
        mLips = scaleTriang(mLipsOld, scaleX, scaleY, fx, fy);
    }

    /**
     * Each single-feature scale uses that feature's own center or centroid as the pivot.
     */
    private void scaleOval(float scaleX, float scaleY){
        mOval = scaleRect(mOvalOld, scaleX, scaleY);
    }

    private void scaleLE(float scaleX, float scaleY){
        mLE = scaleRect(mLEOld, scaleX, scaleY);
    }

    private void scaleRE(float scaleX, float scaleY){
        mRE = scaleRect(mREOld, scaleX, scaleY);
    }

    /**
     * Scales the nose about its centroid; any rotation done earlier in the gesture is lost because
     * it starts from mNoseOld.
     */
    private void scaleNose(float scaleX, float scaleY){
        mNose = scaleTriang(mNoseOld, scaleX, scaleY);
    }

    private void scaleLips(float scaleX, float scaleY){
        mLips = scaleTriang(mLipsOld, scaleX, scaleY);
    }

    //perform move operation on face data
    public void move(float shiftX, float shiftY, MorphImageView.WHAT_EDIT what_edit){
        //recalculate shifts in screen coordinates to shifts in bitmap coordinates
        shiftX /= getScale();
        // Drag distances arrive in output pixels, while shapes live in source pixels. Example: at
        // scale 2 a 10-pixel drag moves the shape 5 source pixels.
        shiftY /= getScale();

        // Only the face landmarks move here; the crop rect changes through editRect.
        switch (what_edit){
            case EDIT_MODE_WHOLE_FACE:
                moveWhole(shiftX, shiftY);
                break;

            case EDIT_MODE_OVAL:
                moveOval(shiftX, shiftY);
                break;

            case EDIT_MODE_LE:
                moveLE(shiftX, shiftY);
                break;

            case EDIT_MODE_RE:
                moveRE(shiftX, shiftY);
                break;

            case EDIT_MODE_NOSE:
                moveNose(shiftX, shiftY);
                break;

            case EDIT_MODE_LIPS:
                moveLips(shiftX, shiftY);
                break;
        }
    }

    /**
     * Moves all five shapes by the same offset from their snapshots, so the face keeps its
     * internal layout.
     */
    private void moveWhole(float shiftX, float shiftY) {
        moveOval(shiftX, shiftY);
        moveLE(shiftX, shiftY);
        moveRE(shiftX, shiftY);
        moveNose(shiftX, shiftY);
        moveLips(shiftX, shiftY);
    }


    /**
     * Writes into the existing mOval object, and each coordinate is snapshot plus total shift, so
     * calling it again with the same shift gives the same result.
     */
    private void moveOval(float shiftX, float shiftY) {
        mOval.left = shiftX + mOvalOld.left;
        mOval.right = shiftX + mOvalOld.right;
        mOval.top = shiftY + mOvalOld.top;
        mOval.bottom = shiftY + mOvalOld.bottom;
    }

    private void moveLE(float shiftX, float shiftY) {
        mLE.left = shiftX + mLEOld.left;
        mLE.right = shiftX + mLEOld.right;
        mLE.top = shiftY + mLEOld.top;
        mLE.bottom = shiftY + mLEOld.bottom;
    }

    private void moveRE(float shiftX, float shiftY) {
        mRE.left = shiftX + mREOld.left;
        mRE.right = shiftX + mREOld.right;
        mRE.top = shiftY + mREOld.top;
        mRE.bottom = shiftY + mREOld.bottom;
    }

    /**
     * Updates the PointF objects in mNose in place, from the snapshot positions.
     */
    private void moveNose(float shiftX, float shiftY) {
        for (int i = 0; i < 3; i++){
            mNose[i].x = shiftX + mNoseOld[i].x;
            mNose[i].y = shiftY + mNoseOld[i].y;
        }
    }

    private void moveLips(float shiftX, float shiftY) {
        for (int i = 0; i < 3; i++) {
            mLips[i].x = shiftX + mLipsOld[i].x;
            mLips[i].y = shiftY + mLipsOld[i].y;
        }
    }

    /**
     * Shapes in source bitmap coordinates, truncated to whole pixels, with no scale or shift
     * applied.
     */
    public Rect getRealOval(){
        return new Rect((int) mOval.left, (int) mOval.top, (int) mOval.right, (int) mOval.bottom);
    }

    public Rect getRealLE(){
        return new Rect((int) mLE.left, (int) mLE.top, (int) mLE.right, (int) mLE.bottom);
    }

    public Rect getRealRE(){
        return new Rect((int) mRE.left, (int) mRE.top, (int) mRE.right, (int) mRE.bottom);
    }

    /**
     * Source coordinates of the nose points, returned as new Point objects.
     */
    public Point[] getRealNose(){
        Point[] nose = new Point[3];
        for (int i = 0; i < 3; i++){
            nose[i] = new Point((int)mNose[i].x, (int)mNose[i].y);
        }
        return nose;
    }

    public Point[] getRealLips(){
        Point[] lips = new Point[3];
        for (int i = 0; i < 3; i++){
            lips[i] = new Point((int)mLips[i].x, (int)mLips[i].y);
        }
        return lips;
    }

    //resize crop rect
    public void editRect(float diffX, float diffY, MorphImageView.WHAT_EDIT what_edit) {
        // Starts from the snapshot each time, so diffX and diffY are totals since startEdit.
        mRect.set(mRectOld);
        float width = mRect.width();
        float height = mRect.height();
        // Dragging a left corner to the right (positive diffX) shrinks the width; dragging a right
        // corner to the right grows it. Top corners treat diffY the same way.
        if (what_edit == MorphImageView.WHAT_EDIT.EDIT_MODE_RECT_TL || what_edit == MorphImageView.WHAT_EDIT.EDIT_MODE_RECT_BL){
            width -= diffX;
        }
        else{
            width += diffX;
        }
        if (what_edit == MorphImageView.WHAT_EDIT.EDIT_MODE_RECT_TL || what_edit == MorphImageView.WHAT_EDIT.EDIT_MODE_RECT_TR){
            height -= diffY;
        }
        else{
            height += diffY;
        }
        // Sizes are clamped to at least 24 source pixels before the aspect is fixed.
        if (width < 24.0f) width = 24.0f;
        if (height < 24.0f) height = 24.0f;
        final int destWidth = MorphDoc.getInstance().getOutputWidth();
        final int destHeight = MorphDoc.getInstance().getOutputHeight();
        // Grows the dimension that is too short for the output aspect, so the result is never
        // smaller than requested. Example with a 300x400 output: 150x150 becomes 150x200.
        if (width*destHeight > height*destWidth) {
            height = width * destHeight / destWidth;
        }
        else{
            width = height * destWidth / destHeight;
        }
        // The corner opposite the dragged one stays fixed: TL keeps right and bottom, BR keeps
        // left and top.
        switch (what_edit){
            case EDIT_MODE_RECT_TL:
                mRect.left = mRect.right - width;
                mRect.top = mRect.bottom - height;
                break;

            case EDIT_MODE_RECT_TR:
                mRect.right = mRect.left + width;
                mRect.top = mRect.bottom - height;
                break;

            case EDIT_MODE_RECT_BR:
                mRect.right = mRect.left + width;
                mRect.bottom = mRect.top + height;
                break;

            case EDIT_MODE_RECT_BL:
                mRect.left = mRect.right - width;
                mRect.bottom = mRect.top + height;
                break;

            // A move translates the snapshot rect by the diffs; the resized width and height
            // computed above do not affect this case.
            case EDIT_MODE_RECT_MOVE:
                mRect.left = mRect.left + diffX;
                mRect.top = mRect.top + diffY;
                mRect.right = mRect.right + diffX;
                mRect.bottom = mRect.bottom + diffY;
                break;
        }
        // After any change, the face shapes are pulled back inside the new crop.
        correctFace();
    }

    //if crop rect is out of face oval, the face oval should be moved inside rect
    private void correctFace() {
        // Computes one translation that brings the oval inside mRect and applies it to every face
        // shape, so the features stay with the oval.
        float dX = 0;
        float dY = 0;

        // Checks run left, right, then top, bottom; if the oval sticks out on both sides of an
        // axis, the later check wins. Example: oval (0,0,100,...) in rect (10,...,90,...) gives dX
        // = 90 - 100 = -10, so the oval's right edge meets the rect.
        if (mOval.left < mRect.left){
            dX = mRect.left - mOval.left;
        }
        // Both horizontal checks write the same dX, so a right overflow replaces any left
        // correction.
        if (mOval.right > mRect.right){
            dX = mRect.right - mOval.right;
        }
        if (mOval.top < mRect.top){
            dY = mRect.top - mOval.top;
        }
        if (mOval.bottom > mRect.bottom){
            dY = mRect.bottom - mOval.bottom;
        }
        // Returns early when the oval already fits, so no shape is changed.
        if (dX == 0 && dY == 0) return;
        mOval.left = mOval.left + dX;
        mOval.right = mOval.right + dX;
        mOval.top = mOval.top + dY;
        mOval.bottom = mOval.bottom + dY;

        // Unlike move, this shifts the current values, not the snapshots.
        mLE.left = mLE.left + dX;
        mLE.right = mLE.right + dX;
        mLE.top = mLE.top + dY;
        mLE.bottom = mLE.bottom + dY;

        mRE.left = mRE.left + dX;
        mRE.right = mRE.right + dX;
        mRE.top = mRE.top + dY;
        mRE.bottom = mRE.bottom + dY;

        for (int i = 0; i < 3; i++) {
            mNose[i].x = mNose[i].x + dX;
            mNose[i].y = mNose[i].y + dY;
        }
        for (int i = 0; i < 3; i++) {
            mLips[i].x = mLips[i].x + dX;
            mLips[i].y = mLips[i].y + dY;
        }
    }

    /**
     * Only the nose and lips react; in the other modes the call changes nothing.
     */
    public void rotate(float deltaAngle, MorphImageView.WHAT_EDIT what_edit) {
        // Rect-editing modes are not listed either, so they also change nothing.
        switch (what_edit){
            case EDIT_MODE_WHOLE_FACE:
                break;

            case EDIT_MODE_OVAL:
                break;

            case EDIT_MODE_LE:
                break;

            case EDIT_MODE_RE:
                break;

            case EDIT_MODE_NOSE:
                rotateNose(deltaAngle);
                break;

            case EDIT_MODE_LIPS:
                rotateLips(deltaAngle);
                break;
        }
    }

    /**
     * Rotates the three points about their centroid, so the triangle turns in place.
     */
    private PointF[] rotateTriang(PointF[] points, float deltaAngle){
        float[] pointsArr = new float[6];
        float fx = 0;
        float fy = 0;
        for (int i = 0; i < 3; i++){
            pointsArr[2*i] = points[i].x;
            pointsArr[2*i + 1] = points[i].y;
            fx += points[i].x;
            fy += points[i].y;
        }
        fx /= 3;
        fy /= 3;

        Matrix matrix = new Matrix();
        // Matrix.postRotate takes degrees, and positive angles turn clockwise in screen
        // coordinates, where y grows downward.
        matrix.postRotate(deltaAngle, fx, fy);

        PointF[] result = new PointF[3];
        float[] resultArr = new float[6];
        matrix.mapPoints(resultArr, pointsArr);
        for (int i = 0; i < 3; i++){
            result[i] = new PointF(resultArr[2*i], resultArr[2*i + 1]);
        }
        return result;

    }

    /**
     * Rebuilt from mNoseOld, so deltaAngle is the total turn since startEdit and any scale done
     * earlier in the gesture is lost.
     */
    private void rotateNose(float deltaAngle) {
        mNose = rotateTriang(mNoseOld, deltaAngle);
    }

    private void rotateLips(float deltaAngle) {
        mLips = rotateTriang(mLipsOld, deltaAngle);
    }

    //recalculate crop rect around the face oval with the output aspect ratio
    public void correctCropRect() {
        // Rebuilds the crop around the current oval with the same rule as the detection
        // constructor: a quarter margin on each side, then growth on one axis to the output
        // aspect.
        final int destWidth = MorphDoc.getInstance().getOutputWidth();
        final int destHeight = MorphDoc.getInstance().getOutputHeight();
        // The old crop is replaced by a new object.
        mRect = new RectF(mOval);
        //expand original crop rect a bit
        mRect.inset(-mRect.width()/4, -mRect.height()/4);
        // Example with a 300x400 output and an oval (0,0,120,160): the inset gives 180x240, which
        // already matches 3:4, so the narrow branch adds nothing.
        int extendT = 0;
        int extendR = 0;
        if (mRect.width()*destHeight > mRect.height()*destWidth) {
            //wide crop rect
            //extend image vertically so that its width to height ratio is the same as in dest bitmap
            float newHeight = (int) (mRect.width() * destHeight / destWidth);
            extendT = (int) ((newHeight - mRect.height())/2);
        }
        else{
            //narrow rect. extend it horizontally
            float newWidth = (int) (mRect.height() * destWidth / destHeight);
            extendR = (int) ((newWidth - mRect.width())/2);
        }
        // The extends are truncated to whole pixels, so the aspect can differ from the output's by
        // about a pixel.
        mRect.inset(-extendR, -extendT);
    }
}
