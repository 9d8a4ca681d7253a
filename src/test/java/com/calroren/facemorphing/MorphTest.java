/*
 * Checks the native morph both through MorphLib directly and through ResultView. The synthetic
 * 120x160 pictures have one colour and a black 9x9 square as an eye, so the square's position and
 * the background colour show how far the morph has gone. renderFace is called with a frame index
 * out of 17 and a blend weight. The ResultView test compares a quick small rendering with a
 * scaled-down full rendering of the same frame.
 */
package com.calroren.facemorphing;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Point;
import android.graphics.Rect;
import android.graphics.drawable.BitmapDrawable;

import com.calroren.morphlib.MorphLib;

import org.junit.Test;

/** The native morph renderer, through MorphLib and the morph view. */
public class MorphTest extends AppTest {
    static final int W = 120;
    static final int H = 160;

    /** A picture of one colour with a black 9x9 "eye" centred on (x, y). */
    static Bitmap picture(int color, int x, int y) {
        Bitmap bitmap = Bitmap.createBitmap(W, H, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        canvas.drawColor(color);
        // Right and bottom are exclusive, so x-4 to x+4 gives 9 pixels centred on x.
        canvas.drawRect(x - 4, y - 4, x + 5, y + 5, paint(Color.BLACK));
        return bitmap;
    }

    static int[] pixels(Bitmap bitmap) {
        int[] pixels = new int[bitmap.getWidth() * bitmap.getHeight()];
        bitmap.getPixels(pixels, 0, bitmap.getWidth(), 0, 0, bitmap.getWidth(), bitmap.getHeight());
        return pixels;
    }

    static Rect eye(int x, int y) {
        // This is the same rect as the drawn square: eye(40, 50) is (36, 46)-(45, 55).
        return new Rect(x - 4, y - 4, x + 5, y + 5);
    }

    static Point[] triangle(int x, int y) {
        // A triangle with its apex at (x, y) and a base 20 wide, 10 below the apex.
        return new Point[]{new Point(x, y), new Point(x - 10, y + 10), new Point(x + 10, y + 10)};
    }

    @Test
    public void theMorphGoesFromTheFirstPictureToTheSecond() {
        Bitmap first = picture(Color.rgb(200, 40, 40), 40, 50);
        Bitmap second = picture(Color.rgb(40, 40, 200), 60, 70);
        MorphLib lib = new MorphLib();
        // Both faces share the frame rect, the second eye and both triangles; only the first eye
        // differs, at (40, 50) and then at (60, 70).
        lib.start(first, new Rect(20, 20, 100, 130), eye(40, 50), eye(80, 50), triangle(60, 85), triangle(60, 110),
                second, new Rect(20, 20, 100, 130), eye(60, 70), eye(80, 50), triangle(60, 85), triangle(60, 110));

        // Frame 0 of 17 at weight 0 must match the first picture pixel for pixel, and frame 16 at
        // weight 1 must match the second.
        assertArrayEquals(pixels(first), pixels(lib.renderFace(false, 0, 17, 0)));
        assertArrayEquals(pixels(second), pixels(lib.renderFace(false, 16, 17, 1)));

        // halfway the eye stands halfway, on a background of half of each colour
        Bitmap half = lib.renderFace(false, 8, 17, 0.5);
        // Halfway, the eye moving from (40, 50) to (60, 70) sits at (50, 60).
        assertEquals(Color.BLACK, half.getPixel(50, 60));
        // Neither of the eye's two end positions is still black.
        assertTrue(Color.red(half.getPixel(40, 50)) > 60);
        assertTrue(Color.red(half.getPixel(60, 70)) > 60);
        // The background blends 200 and 40 to (200 + 40) / 2 = 120 in red and in blue.
        assertEquals(120, Color.red(half.getPixel(5, 5)), 2);
        assertEquals(120, Color.blue(half.getPixel(5, 5)), 2);
        lib.stop();
    }

    @Test
    public void theSmallAndTheFullFrameShowTheSamePicture() throws Exception {
        MorphDoc doc = MorphDoc.getInstance();
        // Two plain 300x400 faces are put straight into the document, bypassing the add-photos
        // flow.
        doc.mImages.add(new MorphImage(plainPhoto("a.png"), 300, 400));
        doc.mImages.add(new MorphImage(plainPhoto("b.png"), 300, 400));
        ResultView view = new ResultView(startMain());

        // The small rendering of frame 8 is taken first, and setFrame then replaces the drawable
        // with the full one.
        assertTrue(view.setFrameSmall(8));
        Bitmap small = ((BitmapDrawable) view.getDrawable()).getBitmap();
        view.setFrame(8);
        Bitmap full = ((BitmapDrawable) view.getDrawable()).getBitmap();
        assertEquals(doc.getOutputWidth(), full.getWidth());
        // Scaling the full frame down to the small size allows green to be compared every 20 rows
        // down the middle column, within 8 levels.
        Bitmap scaled = Bitmap.createScaledBitmap(full, small.getWidth(), small.getHeight(), true);
        int x = small.getWidth() / 2;
        for (int y = 10; y < small.getHeight(); y += 20) {
            assertEquals(Color.green(small.getPixel(x, y)), Color.green(scaled.getPixel(x, y)), 8);
        }
        // the same frame again is drawn again
        view.setFrame(8);
        // Calling setFrame with the frame already shown must still leave a drawable in place.
        assertTrue(view.getDrawable() != null);
    }
}
