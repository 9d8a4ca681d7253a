/*
 * Covers the ways photos enter a project through MainActivity: picking a photo with a face,
 * picking several plain ones, picking one with no face, and taking a photo with the bundled camera
 * activity or the system camera. Detection results are read from the MorphImage held in the
 * document, and saving is checked through DocStorage and the thumbnail file. The no-face path goes
 * through two dialogs in turn. The camera test rebuilds MainActivity from saved state and delivers
 * the shot to the new screen.
 */
package com.calroren.facemorphing;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.Rect;
import android.hardware.Camera;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.view.ViewGroup;

import com.calroren.facecamera.FaceCameraActivity;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowToast;

import java.io.File;

/** Adding photos: faces found with their landmarks, the no-face path, the camera. */
public class PhotosTest extends AppTest {
    @Test
    public void aPickedFacePhotoGetsItsFaceAndEyes() {
        MainActivity main = startMain();
        addPhotos(main, FACE);

        MorphDoc doc = MorphDoc.getInstance();
        assertEquals(1, doc.numImages());
        MorphImage face = doc.getMorphImage(0);
        // eyes and mouth found; the stand-in detector has no nose
        assertEquals(MorphDoc.BAD_NOSE, face.getError());
        // The real rects are compared only with each other, so the checks hold whatever the
        // photo's size: both eyes lie inside the oval, the left one before the right, and above
        // the oval's centre.
        Rect oval = face.getRealOval();
        Rect left = face.getRealLE();
        Rect right = face.getRealRE();
        assertTrue(oval.contains(left) && oval.contains(right));
        assertTrue(left.centerX() < right.centerX());
        assertTrue(left.centerY() < oval.centerY());
        // saved as a project, with its thumbnail
        assertEquals(1, DocStorage.getDocs(main).size());
        // Adding the photo also saved the project, and its thumbnail file must not be empty.
        assertTrue(new File(Uri.parse(doc.mThumb1Str).getPath()).length() > 0);
        // Page titles start with three spaces before the face number.
        assertEquals("   Face 1", main.mPager.getAdapter().getPageTitle(0).toString());
    }

    @Test
    public void severalPickedPhotosAreAddedInOrder() throws Exception {
        MainActivity main = startMain();
        Uri red = plainPhoto("red.png", Color.RED);
        Uri blue = plainPhoto("blue.png", Color.BLUE);
        // Both URIs go in one call, and the pager keeps the order in which they were passed.
        addPlainPhotos(main, red, blue);

        assertEquals(2, main.mPager.getAdapter().getCount());
        assertEquals(Color.RED, MorphDoc.getInstance().getBitmap(0, main).getPixel(240, 320));
        assertEquals(Color.BLUE, MorphDoc.getInstance().getBitmap(1, main).getPixel(240, 320));
    }

    @Test
    public void withoutAFaceTheUserIsAskedToReduceTheFaceSize() throws Exception {
        MainActivity main = startMain();
        // A plain-colour photo holds no face, so the question about reducing the face size is
        // asked.
        addPhotos(main, plainPhoto("plain.png"));
        AlertDialog ask = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(main.getString(R.string.reduce_face_size), shadowOf(ask).getMessage().toString());

        // yes: half the size, and detection runs again
        ask.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        settle();
        // Yes halves the face size setting to 5, and because the plain photo still has no face,
        // the question comes again.
        assertEquals(5, Prefs.getFaceSize(main));
        AlertDialog again = ShadowAlertDialog.getLatestAlertDialog();
        // A new dialog, not the first one, shows that the second detection failed as well.
        assertTrue(again != ask && again.isShowing());

        // no: the default face, and a notice
        again.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        settle();
        assertEquals(1, MorphDoc.getInstance().numImages());
        // No keeps the photo with error code 15 and shows the noface toast.
        assertEquals(15, MorphDoc.getInstance().getMorphImage(0).getError());
        assertEquals(main.getString(R.string.noface), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void theCameraAddsThePhotoItTakes() {
        MainActivity main = startMain();
        command(main, R.id.take_photo);
        Intent started = shadowOf(main).peekNextStartedActivityForResult().intent;
        // Set before the camera activity is built; the shot written to the output path must then
        // have the same length as FACE.
        System.setProperty("standin.camera.photo", FACE.getPath());
        FaceCameraActivity camera = Robolectric.buildActivity(FaceCameraActivity.class, started).setup().get();
        // The buttons are found by position under the content view: child 0 takes the photo and
        // finishes, and child 1 switches cameras, as the clicks below use them.
        ViewGroup buttons = (ViewGroup) ((ViewGroup) camera.findViewById(android.R.id.content)).getChildAt(0);
        buttons = (ViewGroup) buttons.getChildAt(1);

        // the switch button turns to the front camera, and remembers it
        assertEquals(Camera.CameraInfo.CAMERA_FACING_BACK, ShadowCamera.getLastOpenedCameraId());
        buttons.getChildAt(1).performClick();
        assertEquals(Camera.CameraInfo.CAMERA_FACING_FRONT, ShadowCamera.getLastOpenedCameraId());
        // The chosen facing is stored in Prefs.
        assertEquals(Camera.CameraInfo.CAMERA_FACING_FRONT, Prefs.getFacing(main));

        buttons.getChildAt(0).performClick();
        assertTrue(camera.isFinishing());
        assertEquals(new File(FACE.getPath()).length(), new File(started.getStringExtra("output")).length());
        // the app's process ended while the camera was open: a new one gets the result
        Bundle state = new Bundle();
        main.onSaveInstanceState(state);
        // Clearing the static shot file name mimics a new process, so the shot can then be found
        // only through the saved bundle.
        Utils.shotFileName = null;
        main = Robolectric.buildActivity(MainActivity.class).setup(state).get();
        // The camera's result code and intent are handed to the new screen under
        // Utils.SHOT_PICTURE.
        main.onActivityResult(Utils.SHOT_PICTURE, shadowOf(camera).getResultCode(), shadowOf(camera).getResultIntent());
        settle();
        assertEquals(1, MorphDoc.getInstance().numImages());
        // BAD_NOSE, as in the picked-photo test, shows that the shot went through face detection.
        assertEquals(MorphDoc.BAD_NOSE, MorphDoc.getInstance().getMorphImage(0).getError());
    }

    @Test
    public void theSystemCameraIsUsedWhenSet() {
        MainActivity main = startMain();
        Prefs.setUseSystemCamera(main, true);
        command(main, R.id.take_photo);
        // With the preference on, take_photo starts the system capture intent.
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, shadowOf(main).getNextStartedActivity().getAction());
    }
}
