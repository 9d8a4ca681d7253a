/*
 * Holds one shared morphing document: an ordered list of face images with landmark anchor points,
 * plus output sizes and thumbnail references. Adding a photo runs face detection off the UI
 * thread, turns each detected face into anchor points, and fills gaps with geometric guesses that
 * set error bits. Most edits then write the whole object through Java serialization to a content
 * URI, together with JPEG thumbnails of the first and last image. Rendering pairs an image with
 * the next one, wrapping to the first, in a MorphLib session that startRender or startRenderSmall
 * must open before render calls and stopRender closes. Exports pull frames from GetFrame into an
 * MP4 encoder or a two-pass GIF encoder and report progress through a Handler.
 */
package com.calroren.facemorphing;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ContentResolver;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.PointF;
import android.graphics.RectF;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.SparseArray;

import androidx.swiperefreshlayout.widget.CircularProgressDrawable;

import com.google.android.gms.vision.Frame;
import com.google.android.gms.vision.face.Face;
import com.google.android.gms.vision.face.FaceDetector;
import com.google.android.gms.vision.face.Landmark;
import com.calroren.morphlib.GifAnimator;
import com.calroren.morphlib.MorphLib;

import java.io.IOException;
import java.io.InputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.OutputStream;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.Date;

/**
 * Serializable so save can write the whole document, minus transient fields, and create can read
 * it back; serialVersionUID is fixed at 0, so stored files only load while the field layout stays
 * compatible.
 */
public class MorphDoc implements Serializable {
    /**
     * Bit flags OR'd into a per-image error mask by addFace; OK (zero) means every needed landmark
     * was found, and isBadImages and isError only test the mask for non-zero.
     */
    public static final int OK       = 0x00;
    public static final int BAD_LE   = 0x01;
    public static final int BAD_RE   = 0x02;
    public static final int BAD_NOSE = 0x04;
    public static final int BAD_LIPS = 0x08;

    static final int NUM_FRAMES = 16;

    private static final long serialVersionUID = 0;
    /**
     * Created eagerly, but load, newProject and onRestoreInstanceState replace it, so a reference
     * obtained before those calls still points to the old document.
     */
    private static MorphDoc ourInstance = new MorphDoc();

    ArrayList<MorphImage> mImages = new ArrayList<>();
    /**
     * Full output is 480x640, the small set is half of that on each side and the smallest set a
     * quarter; saveMP4 encodes at the full size.
     */
    int mOutputWidth = 480;
    int mOutputHeight = 640;
    int mOutputWidthSmall = 240;
    int mOutputHeightSmall = 320;
    int mOutputWidthSmallest = 240/2;
    int mOutputHeightSmallest = 320/2;
    /**
     * Transient fields are not written by save: the render session, the document file URI (set
     * when the first image is added or by load), and the thumbnail Uris, which create rebuilds
     * from the serialized string fields.
     */
    transient MorphLib mMorphLib = null;
    transient Uri mMorphFile = null;
    /**
     * Epoch milliseconds from Date.getTime; creation is set once by the first addImage,
     * modification on every save that has a file.
     */
    Long mCreationTime  = 0L;
    Long mModifiedTime  = 0L;
    transient Uri mThumb1Uri = null;
    transient Uri mThumb2Uri = null;
    String mThumb1Str = null;
    String mThumb2Str = null;

    public static MorphDoc getInstance() {
        return ourInstance;
    }

    private MorphDoc() {
    }

    /**
     * Runs the detector in doInBackground and applies the results in onPostExecute, so MorphImages
     * are added and saved on the UI thread while progress is shown in between.
     */
    class AddImage extends AsyncTask<Void,Void,SparseArray<Face>> {
        Bitmap mBitmap = null;
        CircularProgressDrawable mProgress = null;
        Activity mActivity;
        Uri mUri;

        public AddImage(Activity activity, Uri uri, Bitmap bitmap){
            mBitmap = bitmap;
            mActivity = activity;
            mUri = uri;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            if (mActivity instanceof Progress){
                ((Progress)mActivity).ShowProgress();
            }
        }

        @Override
        protected SparseArray<Face> doInBackground(Void... voids) {
            // The preference is a percentage turned into a fraction for setMinFaceSize, so a value
            // of 10 sets 0.1.
            int faceSize = Prefs.getFaceSize(mActivity);
            FaceDetector faceDetector = new FaceDetector.Builder(mActivity)
                    .setTrackingEnabled(false)
                    .setMinFaceSize(faceSize/100f)
                    .setLandmarkType(FaceDetector.ALL_LANDMARKS)
                    .build();

            SafeFaceDetector detector = new SafeFaceDetector(faceDetector);
            Frame frame = new Frame.Builder().setBitmap(mBitmap).build();

            return  detector.detect(frame);

        }

        @Override
        protected void onPostExecute(SparseArray<Face> result) {
            super.onPostExecute(result);
            if (mActivity instanceof Progress){
                ((Progress)mActivity).HideProgress();
            }

            // Each non-null face becomes its own MorphImage, so one photo with three faces adds
            // three entries sharing the same uri.
            int count = 0;
            int size = result.size();
            for (int i = 0; i < size; i++) {
                Face thisFace = result.valueAt(i);
                if (thisFace != null){
                    count++;
                    addFace(mActivity, thisFace, mUri);
                }
            }
            if (count > 0){
                if (mActivity instanceof StateListener){
                    ((StateListener) mActivity).stateChanged();
                }
            }
            else{
                // With no face found, retries are offered only while the preference is at least 2:
                // 8 halves to 4, then 2, then 1, and at 1 the image is added without landmarks and
                // noFace is reported.
                if (Prefs.getFaceSize(mActivity) >= 2) {
                    askReduceSize(mActivity, mUri, mBitmap);
                }
                else {
                    addFace(mUri,mActivity);
                    if (mActivity instanceof StateListener){
                        ((StateListener) mActivity).noFace();
                    }
                }
            }

        }
    }

    /**
     * Yes halves the face-size preference and reruns detection on the same bitmap; No adds the
     * image with only its dimensions.
     */
    private void askReduceSize(Activity activity, Uri uri, Bitmap bitmap){
        AlertDialog.Builder builder = new AlertDialog.Builder(activity)
                .setMessage(R.string.reduce_face_size)
                .setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener(){
                    public void onClick(DialogInterface dialog, int which) {
                        // When the user clicks "Yes", this will be called.
                        int faceSize = Prefs.getFaceSize(activity);
                        // Integer division, so an odd value rounds down: 5 becomes 2.
                        Prefs.setFaceSize(activity, faceSize/2);
                        AddImage addImage = new AddImage(activity, uri, bitmap);
                        addImage.execute();
                    }
                })
                .setNegativeButton(android.R.string.no, new DialogInterface.OnClickListener(){
                    public void onClick(DialogInterface dialog, int which) {
                        // When the user clicks "No", this will be called.
                        // Add image without face
                        addFace(uri,activity);
                        if (activity instanceof StateListener){
                            ((StateListener) activity).noFace();
                        }
                    }
                })
                ;

        // If the dialog cannot be created or shown, the image is added without face data exactly
        // as the No button does.
        try {
            AlertDialog alert = builder.create();
            alert.show();
        }
        catch (Throwable throwable){
            addFace(uri, activity);
            if (activity instanceof StateListener){
                ((StateListener) activity).noFace();
            }

        }
    }
    /**
     * The uri returned by Utils.removeExif replaces the argument and is the one stored in the
     * image; a decode failure shows an error and stops before any detection runs.
     */
    public void addImage(Uri uri, Activity activity){
        if (mCreationTime == 0){
            mCreationTime = new Date().getTime(); // not set yet - set current
        }
        uri = Utils.removeExif(uri, activity);
        Bitmap bitmap = Utils.decodeUri(uri, activity);
        if (bitmap == null){
            Utils.showError(activity, R.string.nomemoryforimage);
            return;
        }
        AddImage addImage = new AddImage(activity, uri, bitmap);
        addImage.execute();
    }


    /**
     * Builds the face oval from the detector's bounding box, maps landmarks to anchor points,
     * substitutes estimates for missing ones while recording error bits, then adds the image and
     * saves.
     */
    private void addFace(Context context, Face thisFace, Uri uri){

        // The document file is allocated lazily on the first added image; until then save returns
        // without writing.
        if (mMorphFile == null){
            mMorphFile = DocStorage.getNewDocUri(context);
        }

        RectF oval = new RectF(thisFace.getPosition().x, thisFace.getPosition().y,
                thisFace.getPosition().x + thisFace.getWidth(),
                thisFace.getPosition().y + thisFace.getHeight());

        PointF LE = null;
        PointF RE = null;
        PointF NB = null;
        PointF mouthLeft = null;
        PointF mouthRight = null;
        PointF lipsCenter = null;

        int error = 0;

		for ( Landmark landmark : thisFace.getLandmarks()) {
            int type = landmark.getType();

            // landmark sides are the subject's, so the right eye lies on the image's left
            switch(type){
                case Landmark.NOSE_BASE:
                    NB = landmark.getPosition();
                    break;
                case Landmark.RIGHT_EYE:
                    LE = landmark.getPosition();
                    break;
                case Landmark.LEFT_EYE:
                    RE = landmark.getPosition();
                    break;
                case Landmark.RIGHT_MOUTH:
                    mouthLeft = landmark.getPosition();
                    break;
                case Landmark.LEFT_MOUTH:
                    mouthRight = landmark.getPosition();
                    break;
                case Landmark.BOTTOM_MOUTH:
                    lipsCenter = landmark.getPosition();
                    break;
            }
		}

        // With no eye found, both are placed at the oval's vertical middle, a quarter of its width
        // either side of centre: left 100 and width 200 give 150 and 250.
        if (LE == null && RE == null){ // very bad - no eyes at all

            error |= (BAD_LE | BAD_RE);

            LE = new PointF();
            RE = new PointF();
            LE.y = RE.y = (oval.top + oval.bottom)/2f;
            LE.x = (oval.left + oval.right) / 2f - oval.width() / 4f;
            RE.x = (oval.left + oval.right) / 2f + oval.width() / 4f;

        }
        // With only LE missing, RE is mirrored about the oval centre if it lies more than width/16
        // to the right; with centre 200, width 200 and RE.x 260 (above 212.5), LE.x becomes 140,
        // otherwise both eyes reset to the quarter positions and both bits are set.
        if (LE == null){
            error |= BAD_LE;
            LE = new PointF();
            LE.y = RE.y;
            float xs =  (oval.left + oval.right) / 2f;

            if (RE.x > xs + oval.width()/16){
                LE.x = xs - (RE.x - xs);
            }
            else{
                error |= BAD_RE;
                LE.x = xs - oval.width() / 4f;
                RE.x =  xs + oval.width() / 4f;
            }


        }
        // Mirror image of the previous case, mirroring LE when it lies more than width/16 left of
        // centre.
        if (RE == null){
            error |= BAD_RE;
            RE = new PointF();
            RE.y = LE.y;

            float xs =  (oval.left + oval.right) / 2f;
            if (LE.x < xs - oval.width()/16){
                RE.x = xs + (xs - LE.x);
            }
            else{
                error |= BAD_LE;
                LE.x = xs - oval.width() / 4f;
                RE.x =  xs + oval.width() / 4f;
            }

        }
        // The midpoint between the eyes; noseFootHalfWidth is a quarter of their horizontal
        // spacing, so eyes 100 apart give 25.
        PointF center = new PointF((LE.x + RE.x)/2, (LE.y + RE.y)/2);

        float noseFootHalfWidth = (RE.x - LE.x)/4;

        // A missing nose base is placed a third of the oval height below the eye midpoint.
        if (NB == null){
            error |= BAD_NOSE;
            NB = new PointF(center.x, center.y + oval.height()/3);
        }

        // NS and ND sit on either side of NB on a line perpendicular to the centre-to-NB
        // direction; with centre (200,150), NB (210,200) and half width 25 the rise is 5, giving
        // NS (185,205) and ND (235,195).
        float noseFootHalfRise = noseFootHalfWidth*(NB.x - center.x)/(NB.y - center.y);
        PointF NS = new PointF(NB.x - noseFootHalfWidth, NB.y + noseFootHalfRise);
        PointF ND = new PointF(NB.x + noseFootHalfWidth, NB.y - noseFootHalfRise);
        // A missing mouth corner takes the x of the eye on its side and a y halfway between the
        // nose base and the oval bottom; if both are missing, the first branch fills both and the
        // later check finds mouthRight set.
        if (mouthLeft == null && mouthRight == null){
            error |= BAD_LIPS;
            mouthLeft = new PointF(LE.x, (NB.y + oval.bottom)/2f);
            mouthRight = new PointF(RE.x, (NB.y + oval.bottom)/2f);
        }
        else if (mouthLeft == null){
            error |= BAD_LIPS;
            mouthLeft = new PointF(LE.x, (NB.y + oval.bottom)/2f);
        }
        if (mouthRight == null){
            error |= BAD_LIPS;
            mouthRight = new PointF(RE.x, (NB.y + oval.bottom)/2f);
        }

        // A missing bottom-mouth landmark is estimated from the corners plus oval height / 24 but
        // sets no error bit.
        if (lipsCenter == null){
            // lower lip
            lipsCenter = new PointF((mouthLeft.x+mouthRight.x)/2, (mouthLeft.y+mouthRight.y)/2 + oval.height()/24);
        }

        // Stored as new PointF copies in the order centre, left corner, right corner; the nose
        // array likewise holds centre, NS, ND.
        PointF[] lips = {new PointF(lipsCenter.x, lipsCenter.y), new PointF(mouthLeft.x, mouthLeft.y), new PointF(mouthRight.x, mouthRight.y) };

        // save runs once per face, so a photo with several faces is written several times.
        mImages.add(new MorphImage(uri, oval, LE, RE, new PointF[]{center,NS,ND}, lips, error));

        save(context);

    }

    /**
     * Writes the entire object with ObjectOutputStream to mMorphFile; the modification time is set
     * first so it is stored, and the file is recorded as last saved only after a successful write,
     * while IOException is only logged.
     */
    public void save(Context context){
        if (mMorphFile == null){
            return;
        }
        try {
            mModifiedTime = new Date().getTime();
            // Thumbnails are made before writeObject so the thumbnail strings they set are part of
            // the saved data.
            createThumbs(context);
            OutputStream os = context.getContentResolver().openOutputStream(mMorphFile);
            // Serialize description
            ObjectOutputStream oos = new ObjectOutputStream(os);
            oos.writeObject(this);
            oos.close();

            os.close();
            Prefs.setLastSaved(context, mMorphFile);
        } catch (IOException e) {
            e.printStackTrace();
        }

    }

    /**
     * The first thumbnail comes from the first image and the second from the last; each URI is
     * allocated once and reused while its string is set, and any failure leaves the thumbnails for
     * a later save to retry.
     */
    private void createThumbs(Context context) {
        try {
            if (mImages == null || mImages.size() == 0) { // no images - no thumbs
                mThumb1Uri = null;
                mThumb2Uri = null;
                mThumb1Str = null;
                mThumb2Str = null;
                return;
            }
            if (mThumb1Str == null || mThumb1Str.length() == 0) {
                mThumb1Uri = DocStorage.getNewThumbUri(context, 1);
                mThumb1Str = mThumb1Uri.toString();
            }

            Bitmap bitmap = mImages.get(0).getSmallestBitmap(context);

            OutputStream os = context.getContentResolver().openOutputStream(mThumb1Uri);
            bitmap.compress(Bitmap.CompressFormat.JPEG, 75, os);
            os.close();

            if (mImages.size() == 1) { // single image - no second thumb
                mThumb2Uri = null;
                mThumb2Str = null;
                return;
            }

            if (mThumb2Str == null || mThumb2Str.length() == 0) {
                mThumb2Uri = DocStorage.getNewThumbUri(context, 2);
                mThumb2Str = mThumb2Uri.toString();
            }

            Bitmap bitmap2 = mImages.get(mImages.size() - 1).getSmallestBitmap(context);
            os = context.getContentResolver().openOutputStream(mThumb2Uri);

            bitmap2.compress(Bitmap.CompressFormat.JPEG, 75, os);
            os.close();
        }
        catch (Throwable throwable){
            // Can't create, will create on next save
        }
    }


    /**
     * Reads a document with MyObjIntputStream, rebuilds the transient thumbnail Uris from their
     * strings and creates thumbnails when images exist but none were recorded; any failure returns
     * null, and mMorphFile is left unset for load to fill in.
     */
    public static MorphDoc create(Context context, Uri uri){
        MorphDoc morphDoc = null;

        try (InputStream is = context.getContentResolver().openInputStream(uri)) {
            // Deserialize description
            ObjectInputStream ois = new MyObjIntputStream(is);
            morphDoc = ((MorphDoc) ois.readObject());
            if (morphDoc.mThumb1Str != null && morphDoc.mThumb1Str.length() > 0) {
                morphDoc.mThumb1Uri = Uri.parse(morphDoc.mThumb1Str);
            }
            if (morphDoc.mThumb2Str != null && morphDoc.mThumb2Str.length() > 0) {
                morphDoc.mThumb2Uri = Uri.parse(morphDoc.mThumb2Str);
            }
            if (morphDoc.mImages != null  && morphDoc.mImages.size() > 0 && morphDoc.mThumb1Uri  == null){
                morphDoc.createThumbs(context); // create if not created yet
            }
            ois.close();
            return morphDoc;

        } catch (IOException i) {
            i.printStackTrace();
        } catch (ClassNotFoundException c) {
            c.printStackTrace();
        }
        catch (Throwable t){
            t.printStackTrace();
        }
        return null;

    }

    /**
     * The singleton is replaced only on success, and the file URI is set so later saves overwrite
     * the file just loaded.
     */
    public static void load(Context context, Uri uri) {
        MorphDoc morphDoc = create(context, uri);
        if (morphDoc != null){
            ourInstance = morphDoc;
            ourInstance.mMorphFile = uri;
            Prefs.setLastSaved(context, ourInstance.mMorphFile);
        }

    }

    /**
     * Adds an image with no face data: inJustDecodeBounds reads only its width and height, and an
     * unreadable uri shows an error without adding anything.
     */
    private void addFace(Uri uri, Activity activity){

        BitmapFactory.Options bitmapOptions =  new BitmapFactory.Options();
        bitmapOptions.inJustDecodeBounds = true;
        if (!Utils.decodeBounds(uri, activity, bitmapOptions)){
            Utils.showError(activity, R.string.cantread);
            return;
        }
        if (mMorphFile == null){
            mMorphFile = DocStorage.getNewDocUri(activity);
        }
        mImages.add(new MorphImage(uri, bitmapOptions.outWidth, bitmapOptions.outHeight));
        save(activity);

    }

    public int numImages() {
        return mImages.size();
    }

    /**
     * Clamps the index into range: -1 becomes 0 and 10 with three images becomes 2; an empty
     * document returns null, while getWholeBitmap does no clamping.
     */
    public Bitmap getBitmap(int nImage, Context context) {
        if (mImages.size() == 0){
            return null;

        }
        if (nImage < 0){
            nImage = 0;
        }
        if (nImage > mImages.size() - 1){
            nImage = mImages.size() - 1;

        }
        return mImages.get(nImage).getBitmap(context);
    }
    public Bitmap getWholeBitmap(int nImage, Context context) {
        return mImages.get(nImage).getWholeBitmap(context);
    }

    public int getOutputWidth() {
        return mOutputWidth;
    }

    public int getOutputHeight() {
        return mOutputHeight;
    }
    public int getOutputWidthSmall() {
        return mOutputWidthSmall;
    }

    public int getOutputHeightSmall() {
        return mOutputHeightSmall;
    }

    public int getOutputWidthSmallest() {
        return mOutputWidthSmallest;
    }

    public int getOutputHeightSmallest() {
        return mOutputHeightSmallest;
    }
    
    public MorphImage getMorphImage(int num){
        return num < mImages.size() ? mImages.get(num) : null;
    }

    /**
     * The index wraps modulo the image count and pairs with the next image, the last pairing with
     * the first: with three images, 2 pairs with 0 and 4 becomes 1, pairing with 2.
     */
    public void startRender(int num, Context context) {
        if (num >= numImages()){
            num %= numImages();
        }
        MorphImage m1 = mImages.get(num);
        MorphImage m2 = mImages.get(num == numImages() - 1 ? 0  : num+1);

        mMorphLib = new MorphLib();
        mMorphLib.start(m1.getBitmap(context), m1.getOval(), m1.getLE(), m1.getRE(), m1.getNose(), m1.getLips(),m2.getBitmap(context), m2.getOval(), m2.getLE(), m2.getRE(), m2.getNose(), m2.getLips());
    }

    /**
     * Returns null until a start call has created the session; differs from renderSmall only by
     * the flag passed to renderFace.
     */
    public Bitmap render(int x, int y, double alpha) {
        if (mMorphLib == null){
            return null;
        }
        return mMorphLib.renderFace(false, x, y, alpha);
    }

    /**
     * Same pairing as startRender using the small-size geometry; returns false when the first
     * image's small bitmap cannot be loaded.
     */
    public boolean startRenderSmall(int num, Context context) {
        if (num >= numImages()){
            num %= numImages();
        }
        MorphImage m1 = mImages.get(num);
        MorphImage m2 = mImages.get(num == numImages() - 1 ? 0  : num+1);

        mMorphLib = new MorphLib();

        Bitmap bitmap1 = m1.getSmallBitmap(context);
        if (bitmap1 == null){
            return false;
        }
        mMorphLib.start(bitmap1, m1.getSmallOval(), m1.getSmallLE(), m1.getSmallRE(), m1.getSmallNose(), m1.getSmallLips(),m2.getSmallBitmap(context), m2.getSmallOval(), m2.getSmallLE(), m2.getSmallRE(), m2.getSmallNose(), m2.getSmallLips());
        return true;
    }

    public Bitmap renderSmall(int x, int y, double alpha) {
        if (mMorphLib == null){
            return null;
        }
        return mMorphLib.renderFace(true, x, y, alpha);
    }


    /**
     * Safe to call repeatedly: once the session is cleared later calls return at once and render
     * calls return null.
     */
    public void stopRender() {
        if (mMorphLib == null){
            return;
        }
        mMorphLib.stop();
        mMorphLib = null;
    }

    /**
     * True as soon as any image has a non-zero error mask.
     */
    public boolean isBadImages(){
        int size = mImages.size();
        for (int i = 0; i < size; i++) {
            if (mImages.get(i).getError() != 0){
                return true;
            }

        }
        return false;
    }

    public boolean isError(int nImage){
        return mImages.get(nImage).getError() != 0;
    }



    /**
     * Stores the whole document under the key "MorphDoc"; restoring replaces the singleton rather
     * than this object.
     */
    public void onSaveInstanceState(Bundle outState) {
        outState.putSerializable("MorphDoc", this);
    }

    public void onRestoreInstanceState(Bundle savedInstanceState) {
        ourInstance = ((MorphDoc)savedInstanceState.getSerializable("MorphDoc"));
    }

    /**
     * Out-of-range indexes are ignored and nothing is saved.
     */
    public void deleteFace(Context context, int selectedFace) {
        if (selectedFace >= 0 && selectedFace < mImages.size()) {
            mImages.remove(selectedFace);
            save(context);
        }
    }

    /**
     * Swaps with the left neighbour, and the first image wraps to the end: [A,B,C] with 0 becomes
     * [B,C,A], with 2 becomes [A,C,B].
     */
    public void moveLeft(Context context, int selectedFace) {
        MorphImage face = mImages.remove(selectedFace);
        if (selectedFace == 0){
            mImages.add(face);
        }
        else {
            mImages.add(selectedFace - 1, face);
        }
        save(context);

    }

    /**
     * The size is taken before the removal so the last index is recognised; the last image wraps
     * to the front: [A,B,C] with 2 becomes [C,A,B].
     */
    public void moveRight(Context context, int selectedFace) {
        int size = mImages.size();
        MorphImage face = mImages.remove(selectedFace);
        if (selectedFace == size - 1) {
            mImages.add(0, face);
        }
        else {
            mImages.add(selectedFace + 1, face);
        }
        save(context);
    }

    public void setMorphImage(Context context, MorphImage image, int num){
        mImages.set(num, image);
        save(context);
    }

    /**
     * Encodes frames from GetFrame at the full output size; on failure an empty message with what
     * 0 goes to the handler before false is returned.
     */
    public boolean saveMP4(String name, int effect, int time, boolean progressLinear,
                           boolean progressLog, Activity activity, Handler handler) {

        GetFrame getFrame = new GetFrame(effect, time, progressLinear, progressLog, activity, handler);
        VideoEncoder videoEncoder = new VideoEncoder(getFrame, effect);
        boolean mp4 = videoEncoder.encode(name, mOutputWidth, mOutputHeight, 6000000);
        if (!mp4){
            handler.sendEmptyMessage(0);
        }
        return mp4;
    }

    /**
     * Makes two passes with fresh GetFrame instances: the first feeds every frame to
     * calcPaletteNDK and reports progress 0 to 49, the second starts the encoder at the first
     * frame's size, adds each frame and reports 50 to 99, and 101 marks completion; with 16
     * frames, frame 8 reports 25 and then 75.
     */
    public boolean saveAnimatedGif(String name, int effect, int time, boolean progressLinear,
                                   boolean progressLog, Activity activity, Handler handler) {

        try {
            GetFrame getFrame = new GetFrame(effect, time, true, progressLog, activity, null);
            int numFrames = getFrame.mFrames;
            for (int i = 0; i < numFrames; i++) {
                Bitmap frame = getFrame.getFrame(i);
                if (frame == null){
                    Utils.showError(activity, R.string.nomemoryforimage);
                    getFrame.stop();
                    return false;
                }
                // Frames are passed to the GIF encoder as RGB_565 copies.
                Bitmap bitmap = frame.copy(Bitmap.Config.RGB_565,true);
                if (frame != null) {
                    GifAnimator.calcPaletteNDK(bitmap);
                }
                Message message = handler.obtainMessage();
                message.arg1 = (i * 50 / numFrames);
                handler.sendMessage(message);
            }
            getFrame.stop();
            getFrame = new GetFrame(effect, time, true, progressLog, activity, null);
            for (int i = 0; i < numFrames; i++) {
                Bitmap frame = getFrame.getFrame(i);
                if (frame == null){
                    Utils.showError(activity, R.string.nomemoryforimage);
                    getFrame.stop();
                    return false;
                }
                Bitmap bitmap = frame.copy(Bitmap.Config.RGB_565,true);
                if (i == 0){
                    GifAnimator.startNDK(frame.getWidth(), frame.getHeight(), name, effect, progressLinear);
                }

                GifAnimator.addFrameNDK(bitmap);
                Message message = handler.obtainMessage();
                message.arg1 = ((i * 50 / numFrames) + 50);
                handler.sendMessage(message);
            }
            getFrame.stop();
            GifAnimator.endNDK();
            Message message = handler.obtainMessage();
            message.arg1 = 101;
            handler.sendMessage(message);
            return true;

        }catch (Exception e){
            // An exception ends the GIF encoder session; an OutOfMemoryError only shows the memory
            // error, and both return false.
            GifAnimator.endNDK();
        }
        catch (OutOfMemoryError error){
            Utils.showError(activity, R.string.nomemoryforimage);
        }
        return false;
    }

    /**
     * Replaces the singleton with an empty document; the previous instance keeps its data.
     */
    public void newProject() {
        ourInstance = new MorphDoc();
    }

    private int mUrisCheked = 0;

    public void startCheckUris(){
        mUrisCheked =  0;
    }


    /**
     * Tries to open each image's uri and removes those that fail, collecting them first so the
     * list is not changed while it is iterated; the removal is not saved here.
     */
    public boolean checkUris(Activity activity) {
        if (mImages.size() == 0){
            return true;
        }
        ArrayList<MorphImage> deleteImages = new ArrayList<>();
        for (MorphImage morphImage: mImages) {
            Uri uri = morphImage.mFile;
            InputStream in;
            ContentResolver content = activity.getContentResolver();
            try {
                in = content.openInputStream(uri);
                in.close();
            } catch (Exception e) {// no access!
                deleteImages.add(morphImage);

            }
        }
        for (MorphImage morphImage :deleteImages) {
            mImages .remove(morphImage);
        }

        return true;
    }

}
