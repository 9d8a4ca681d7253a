/*
 * Draws one project tile. Thumbnails of the project's first and last images go in the left and
 * middle thirds, the frame count and dates go as text in the right third, and a filmstrip vector
 * drawing is laid over the whole view. setUri fixes the document once, builds the text at once and
 * starts LoadBitmaps, which decodes the thumbnails in the background and invalidates when done.
 * onSizeChanged lays out the three columns. The crop rectangles are computed there, or later in
 * onDraw, because the bitmaps may arrive after the size is known.
 */
package com.calroren.facemorphing;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;
import android.net.Uri;
import android.os.AsyncTask;
import android.view.View;

import androidx.vectordrawable.graphics.drawable.VectorDrawableCompat;

import java.io.IOException;
import java.io.InputStream;
import java.text.DateFormat;

public class ProjectView extends View {

    /**
     * Set once by setUri; while it is non-null, later setUri calls are ignored.
     */
    Uri mUri;
    Bitmap mBitmap1;
    Bitmap mBitmap2;
    String mStrText;
    RectF mRc1;
    Rect mRcText;
    RectF mRc2;
    Paint textPaint;

    /**
     * Source crop rectangles inside mBitmap1 and mBitmap2; null until both the bitmap and its
     * destination rectangle exist.
     */
    Rect mRcBm1;
    Rect mRcBm2;

    public ProjectView(Context context) {
        super(context);
        mUri=null;
        mBitmap1=null;
        mBitmap2=null;
        mStrText=null;
        mRc1=null;
        mRcText=null;
        mRc2=null;
        mRcBm1=null;
        mRcBm2=null;
        textPaint = new Paint();
        final int textSize = 12;
        // The text size is 12 scaled pixels, converted with the display's scaled density so it
        // follows the user's font size setting.
        final float scale = getResources().getDisplayMetrics().scaledDensity;
        textPaint.setTextSize(textSize * scale);
    }

    /**
     * Computes a centered crop of mBitmap1 with the aspect ratio of mRc1, so drawing it fills the
     * rectangle without stretching. Example: a 400x300 bitmap in a 288x150 rectangle compares
     * 400*150=60000 with 300*288=86400, takes the else branch, keeps width 400 and height
     * (int)(400*150/288)=208, and centers it at top 46, giving (0,46,400,254).
     */
    private void setBm1Rect(){
        if(mBitmap1!=null && mRc1!=null){
            int bw = mBitmap1.getWidth();
            int bh = mBitmap1.getHeight();
            float rw = mRc1.width();
            float rh = mRc1.height();
            int bm_x1 = 0;
            int bm_y1 = 0;
            int bm_x2 = bw;
            int bm_y2 = bh;
            // Cross-multiplying compares the two aspect ratios without division; it is true when
            // the bitmap is wider than the rectangle, so the bitmap's width is cut and its full
            // height kept.
            if(bw*rh>bh*rw){
                bm_x2 = (int)(bh*rw/rh);
                bm_x1 = (mBitmap1.getWidth()-bm_x2)/2;
            }else{
                bm_y2 = (int)(bw*rh/rw);
                bm_y1 = (mBitmap1.getHeight()-bm_y2)/2;
            }
            mRcBm1 = new Rect(bm_x1, bm_y1, bm_x1+bm_x2, bm_y1+bm_y2);
        }
    }

    /**
     * Same centered crop as setBm1Rect, applied to mBitmap2 and mRc2.
     */
    private void setBm2Rect(){
        if(mBitmap2!=null && mRc2!=null){
            int bw = mBitmap2.getWidth();
            int bh = mBitmap2.getHeight();
            float rw = mRc2.width();
            float rh = mRc2.height();
            int bm_x1 = 0;
            int bm_y1 = 0;
            int bm_x2 = bw;
            int bm_y2 = bh;
            if(bw*rh>bh*rw){
                bm_x2 = (int)(bh*rw/rh);
                bm_x1 = (mBitmap2.getWidth()-bm_x2)/2;
            }else{
                bm_y2 = (int)(bw*rh/rw);
                bm_y1 = (mBitmap2.getHeight()-bm_y2)/2;
            }
            mRcBm2 = new Rect(bm_x1, bm_y1, bm_x1+bm_x2, bm_y1+bm_y2);
        }
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        // Margins scale with height: with w=900 and h=210, ySpace is 30 and xSpace is 6, so mRc1
        // becomes (6,30,294,180), mRc2 (306,30,594,180) and mRcText (606,30,894,180).
        int ySpace = h/7;
        int xSpace = h/32;
        int firstColumnRight = w/3;
        int secondColumnRight = w*2/3;
        mRc1 = new RectF(0, 0, firstColumnRight, h);
        mRc1.inset(xSpace, ySpace);
        mRc2 = new RectF(firstColumnRight, 0, secondColumnRight, h);
        mRc2.inset(xSpace, ySpace);
        mRcText = new Rect(secondColumnRight, 0, w, h);
        mRcText.inset(xSpace, ySpace);
        // Crops are recomputed here because they depend on the destination size; a bitmap not yet
        // loaded gets its crop in onDraw instead.
        if(mBitmap1!=null && mRc1!=null){
            setBm1Rect();
        }
        if(mBitmap2!=null && mRc2!=null){
            setBm2Rect();
        }
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        if(mBitmap1!=null && mRc1!=null){
            // The crop is still null when the bitmap arrived after onSizeChanged ran.
            if(mRcBm1==null){
                setBm1Rect();
            }
            canvas.drawBitmap(mBitmap1, mRcBm1, mRc1, null);
        }
        if(mBitmap2!=null && mRc2!=null){
            if(mRcBm2==null){
                setBm2Rect();
            }
            canvas.drawBitmap(mBitmap2, mRcBm2, mRc2, null);
        }
        if(mStrText!=null){
            // drawText puts its baseline at y, so a first line drawn at the top would sit above
            // the rectangle; the two leading newlines from getText give empty lines that push the
            // visible text down.
            int x1 = mRcText.left;
            int y1 = mRcText.top;
            String[] lines = mStrText.split("\n");
            for(String line : lines){
                canvas.drawText(line, x1, y1, textPaint);
                // Advances by one line height, descent minus the negative ascent.
                y1+=-textPaint.ascent()+textPaint.descent();
            }
        }
        {
            final int width = getWidth();
            final int height = getHeight();
            // Drawn last so the filmstrip frame lies over the thumbnails and text.
            VectorDrawableCompat filmstrip = VectorDrawableCompat.create(getContext().getResources(), R.drawable.ic_filmstrip, null);
            filmstrip.setBounds(0,0,width,height);
            filmstrip.draw(canvas);
        }
    }

    /**
     * Opens the document again to build the text, and returns an empty string when MorphDoc.create
     * yields null. Null or zero times are left out, and dates use the default locale's date
     * format.
     */
    private String getText(){
        MorphDoc doc=MorphDoc.create(getContext(),mUri);
        if(doc==null){return "";}
        String strText = "\n\n " + getContext().getString(R.string.frames) + " " + doc.mImages.size();
        strText+="\n";
        if(doc.mCreationTime!=null && doc.mCreationTime!=0) {
            strText+=" ";
            strText+=getContext().getString(R.string.created) + "\n " + DateFormat.getDateInstance().format(doc.mCreationTime);
            strText+="\n";
        }
        if(doc.mModifiedTime!=null && doc.mModifiedTime!=0) {
            strText+=" ";
            strText+=getContext().getString(R.string.modified) + "\n " + DateFormat.getDateInstance().format(doc.mModifiedTime);
        }
        return strText;
    }

    public void setUri(Context context, Uri uri, DocsAdapter adp, int pos){
        if(mUri==null) {
            mUri = uri;
            mStrText = getText();
            new LoadBitmaps(context, adp, pos).execute(uri);
        }
    }

    public Uri getUri(){
        return mUri;
    }

    class LoadBitmaps extends AsyncTask<Uri,Void,Void> {
        private Context mContext;
        private DocsAdapter mAdapter;
        private int mPosition;

        public LoadBitmaps(Context context, DocsAdapter adp, int pos){
            mContext=context;
            mAdapter=adp;
            mPosition=pos;
        }

        @Override
        protected Void doInBackground(Uri ...params){
            // Runs off the UI thread and sets mBitmap1 and mBitmap2 directly; the new bitmaps are
            // drawn only after onPostExecute invalidates the view.
            MorphDoc doc=MorphDoc.create(mContext,params[0]);
            if(doc==null){
                return null;
            }
            int number_of_images=doc.mImages.size();
            if(number_of_images==0){
                return null;
            }
            // A stored thumbnail is used first; if it cannot be opened or read, the first image's
            // small bitmap is used instead.
            if(doc.mThumb1Uri!=null) {
                try {
                    InputStream in = mContext.getContentResolver().openInputStream(doc.mThumb1Uri);
                    mBitmap1 = BitmapFactory.decodeStream(in);
                    in.close();
                } catch (IOException e) {
                    mBitmap1 = doc.mImages.get(0).getSmallBitmap(mContext);
                }
            }else {
                mBitmap1 = doc.mImages.get(0).getSmallBitmap(mContext);
            }
            // A single-image project shows only the first thumbnail; mBitmap2 stays null, so its
            // column stays empty.
            if(number_of_images==1){
                return null;
            }
            if(doc.mThumb2Uri!=null){
                try {
                    InputStream in = mContext.getContentResolver().openInputStream(doc.mThumb2Uri);
                    mBitmap2 = BitmapFactory.decodeStream(in);
                    in.close();
                } catch (IOException e) {
                    mBitmap2 = doc.mImages.get(number_of_images-1).getSmallBitmap(mContext);
                }
            }else {
                mBitmap2 = doc.mImages.get(number_of_images - 1).getSmallBitmap(mContext);
            }
            return null;
        }

        @Override
        protected void onPostExecute(Void result){
            super.onPostExecute(result);
            // Runs on the UI thread, so the redraw requested here draws the bitmaps set in the
            // background.
            invalidate();
        }
    }
}
