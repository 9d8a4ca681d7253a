/*
 * Drives the two exports of MainActivity end to end under Robolectric. Each test builds a project
 * of a red and a blue plain photo, issues an export command, joins the export thread kept in
 * mMain.mExport, and then reads the file named in the latest toast. The video is checked by its
 * raw length and first byte, and the GIF by decoding its frames with ImageIO. The third test holds
 * the main looper's queue to freeze the export part-way, and checks that navigation is ignored
 * until the export ends.
 */
package com.calroren.facemorphing;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.os.Looper;
import android.widget.SeekBar;

import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;
import org.w3c.dom.Node;

import java.awt.image.BufferedImage;
import java.io.File;

import javax.imageio.ImageIO;
import javax.imageio.ImageReader;
import javax.imageio.stream.ImageInputStream;

/** Exports from the main screen: the video and the animated GIF. */
public class ExportTest extends AppTest {
    static final int RED = Color.rgb(220, 30, 30);
    static final int BLUE = Color.rgb(30, 30, 220);

    MainActivity mMain;

    /**
     * Starts the main screen and adds the red and the blue photo, so every test here morphs
     * between exactly two faces; it keeps the activity in mMain for exported().
     */
    MainActivity withTwoFaces() throws Exception {
        mMain = startMain();
        addPlainPhotos(mMain, plainPhoto("red.png", RED), plainPhoto("blue.png", BLUE));
        assertEquals(2, MorphDoc.getInstance().numImages());
        return mMain;
    }

    /** Waits for the export, then returns the file that the notice names. */
    File exported() throws Exception {
        return exported(mMain.mExport);
    }

    /**
     * Joining first lets the export thread finish, and idling the main looper then runs whatever
     * it posted, so the latest toast reflects the end of the export.
     */
    File exported(Thread export) throws Exception {
        export.join();
        shadowOf(Looper.getMainLooper()).idle();
        String notice = ShadowToast.getTextOfLatestToast();
        // Passing the notice as the failure message shows its actual text when the export did not
        // save.
        assertTrue(notice, notice.startsWith("Saved to "));
        // The path is everything after the prefix: "Saved to /x/m.mp4" gives /x/m.mp4.
        return new File(notice.substring("Saved to ".length()));
    }

    @Test
    public void aVideoHoldsEveryFrameOfTheMorph() throws Exception {
        command(withTwoFaces(), R.id.save_video);
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        ((SeekBar) dialog.findViewById(R.id.seekDuration)).setProgress(0);
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // The confirm click posts its work to the main looper, and idling runs it so that the
        // export has started before exported() reads mMain.mExport.
        shadowOf(Looper.getMainLooper()).idle();
        File video = exported();

        assertTrue(video.getName().endsWith(".mp4"));
        // the stand-in encoder hands each YUV frame to the muxer: 15 fps for one second
        int frame = 480 * 640 * 3 / 2;
        // A 480x640 YUV 4:2:0 frame has 307200 luma bytes plus half as many chroma bytes, 460800
        // in all, so 15 frames make 6912000 bytes.
        assertEquals(15L * frame, video.length());
        byte[] first = new byte[1];
        try (java.io.FileInputStream in = new java.io.FileInputStream(video)) {
            // The first byte is the top-left luma sample. For R=220, G=30, B=30 the rounded value
            // is 16 + (14520 + 3870 + 750 + 128) / 256 = 16 + 75 = 91.
            in.read(first);
        }
        // the first frame is the whole first photo, red: Y = 16 + (66 R + 129 G + 25 B) / 256
        assertEquals(16 + (66 * 220 + 129 * 30 + 25 * 30 + 128) / 256, first[0] & 0xff);
    }

    @Test
    public void aGifLoopsThroughTheFaces() throws Exception {
        // The export runs with the include-initial preference off, and the frame count and frame
        // order checked below are for that setting.
        Prefs.setIncludeInitial(withTwoFaces(), false);
        command(mMain, R.id.save_gif);
        File gif = exported();

        assertTrue(gif.getName().endsWith(".gif"));
        // getNumImages(true) scans the whole stream to count frames, rather than returning -1 when
        // the count is not yet known.
        ImageReader reader = ImageIO.getImageReadersByFormatName("gif").next();
        try (ImageInputStream in = ImageIO.createImageInputStream(gif)) {
            reader.setInput(in);
            assertEquals(20, reader.getNumImages(true));
            BufferedImage first = reader.read(0);
            assertEquals(480, first.getWidth());
            assertEquals(640, first.getHeight());
            // Samples the centre of the 480x640 frame. assertColour allows some slack because GIF
            // palette quantisation can shift a colour slightly.
            assertColour(RED, first.getRGB(240, 320));
            // halfway through: the second face, blue
            assertColour(BLUE, reader.read(10).getRGB(240, 320));
            // The NETSCAPE application extension in the standard GIF image metadata tree is what
            // makes a GIF viewer loop the animation.
            Node metadata = reader.getImageMetadata(0).getAsTree("javax_imageio_gif_image_1.0");
            assertTrue(find(metadata, "ApplicationExtension").getAttributes()
                    .getNamedItem("applicationID").getNodeValue().equals("NETSCAPE"));
        }
    }

    @Test
    public void theCommandsWaitForTheExport() throws Exception {
        // Playing first shows that starting an export stops playback.
        command(withTwoFaces(), R.id.play);
        ResultView result = mMain.mResultView;
        Thread export;
        int frame;
        // The export's progress messages queue on the main looper: holding its queue holds the
        // export after its first frame, with the renderer started.
        synchronized (Looper.getMainLooper().getQueue()) {
            shadowOf(mMain).clickMenuItem(R.id.save_gif);
            assertFalse(result.isPlay());
            export = mMain.mExport;
            // BLOCKED means the export thread is waiting for the queue monitor this test holds,
            // which happens only once it has a progress message to post.
            while (export.getState() != Thread.State.BLOCKED) {
                Thread.yield();
            }
            frame = result.mFrame;
            Bitmap shown = ((BitmapDrawable) result.getDrawable()).getBitmap();
            // While the export runs, next must change neither the frame index nor the shown
            // bitmap.
            shadowOf(mMain).clickMenuItem(R.id.next);
            assertEquals(frame, result.mFrame);
            assertSame(shown, ((BitmapDrawable) result.getDrawable()).getBitmap());
        }
        // Leaving the synchronized block releases the export thread, which then runs to
        // completion.
        File gif = exported(export);

        ImageReader reader = ImageIO.getImageReadersByFormatName("gif").next();
        try (ImageInputStream in = ImageIO.createImageInputStream(gif)) {
            reader.setInput(in);
            assertEquals(20, reader.getNumImages(true));
        }
        // after the export, the commands work again
        command(mMain, R.id.next);
        // next moves on from the frame that was shown when the export froze, so the commands were
        // blocked only for the length of the export.
        assertEquals(frame + 1, result.mFrame);
    }

    /**
     * Compares an Android colour with a packed ARGB int from BufferedImage one channel at a time,
     * allowing 8 levels of difference in each.
     */
    static void assertColour(int expected, int actual) {
        assertEquals(Color.red(expected), (actual >> 16) & 0xff, 8);
        assertEquals(Color.green(expected), (actual >> 8) & 0xff, 8);
        assertEquals(Color.blue(expected), actual & 0xff, 8);
    }

    /**
     * Depth-first search that checks the node itself before its children and returns the first
     * node with a matching name, or null when none matches.
     */
    static Node find(Node node, String name) {
        if (node.getNodeName().equals(name)) {
            return node;
        }
        for (Node child = node.getFirstChild(); child != null; child = child.getNextSibling()) {
            Node found = find(child, name);
            if (found != null) {
                return found;
            }
        }
        return null;
    }
}
