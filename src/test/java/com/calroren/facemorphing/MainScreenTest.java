/*
 * Exercises MainActivity's commands on projects of plain single-colour faces. The tests edit eyes,
 * oval and nose by dragging on a MorphImageView page, crop through CropActivity, and reorder and
 * delete faces. They also play the morph in ResultView, recreate the screen, and go through the
 * settings, video settings and storage permission flows. Faces are told apart by the colour of
 * their centre pixel. Most edits are checked on the live MorphDoc singleton and again on a copy
 * read back from the last saved project. Touch tests draw a view before dragging on it.
 */
package com.calroren.facemorphing;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.PointF;
import android.graphics.RectF;
import android.os.Bundle;
import android.os.Looper;
import android.os.SystemClock;
import android.preference.CheckBoxPreference;
import android.preference.EditTextPreference;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;

import java.time.Duration;

/** The main screen's commands on the faces of a project. */
public class MainScreenTest extends AppTest {
    /**
     * Adds one photo per colour in separate calls, so face i has colors[i].
     */
    MainActivity withFaces(int... colors) throws Exception {
        MainActivity main = startMain();
        for (int i = 0; i < colors.length; i++) {
            addPlainPhotos(main, plainPhoto("face" + i + ".png", colors[i]));
        }
        return main;
    }

    /** Draws the view, as the screen would before the user touches it. */
    static void draw(View view) {
        // The floor of 1 keeps createBitmap from rejecting a view that has not been laid out and
        // so has a width or height of 0.
        view.draw(new Canvas(Bitmap.createBitmap(Math.max(1, view.getWidth()), Math.max(1, view.getHeight()), Bitmap.Config.ARGB_8888)));
    }

    /** A drag from (x, y) by (dx, dy). */
    static void drag(View view, float x, float y, float dx, float dy) {
        long time = SystemClock.uptimeMillis();
        // All three events share one down time: MOVE comes 10 ms later at (x+dx, y+dy), and UP
        // comes at the same point, giving a one-step drag.
        view.dispatchTouchEvent(MotionEvent.obtain(time, time, MotionEvent.ACTION_DOWN, x, y, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(time, time + 10, MotionEvent.ACTION_MOVE, x + dx, y + dy, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(time, time + 20, MotionEvent.ACTION_UP, x + dx, y + dy, 0));
    }

    static int colorOf(MainActivity main, int face) {
        // Samples pixel (240, 320) of the face's bitmap, and for a plain-colour photo that is the
        // photo's colour.
        return MorphDoc.getInstance().getBitmap(face, main).getPixel(240, 320);
    }

    @Test
    public void aDragMovesTheEyeBeingEdited() throws Exception {
        MainActivity main = withFaces(Color.GRAY);
        command(main, R.id.edit_le);
        // Pages are found by their position, used as a string tag.
        MorphImageView page = (MorphImageView) main.mPager.findViewWithTag("0");
        assertEquals(MorphImageView.WHAT_EDIT.EDIT_MODE_LE, page.whatEdit);
        MorphImage face = MorphDoc.getInstance().getMorphImage(0);
        // Copies are taken so that the values from before the drag survive even if the drag
        // changes the face's rects in place.
        RectF eye = new RectF(face.mLE);
        RectF oval = new RectF(face.mOval);

        draw(page);
        // the move handle: an icon of 24 dp at the bottom left of the eye
        float[] corner = {face.getLE().left, face.getLE().bottom};
        // getLE() gives image coordinates, and the image matrix maps the corner into the view
        // coordinates where the touch lands.
        page.getImageMatrix().mapPoints(corner);
        // The 12 px offsets aim at the centre of the 24 dp icon below-left of the corner when 24
        // dp is 24 px.
        drag(page, corner[0] - 12, corner[1] + 12, 20, 0);

        // A 20 px drag to the right must move the eye more than 5 units sideways, while its height
        // and the oval stay as they were.
        assertTrue(face.mLE.centerX() > eye.centerX() + 5);
        assertEquals(eye.centerY(), face.mLE.centerY(), 1);
        assertEquals(oval, face.mOval);
        // saved
        assertEquals(face.mLE, MorphDoc.create(main, Prefs.getLastSaved(main)).getMorphImage(0).mLE);
        command(main, R.id.edit_done);
        assertEquals(MorphImageView.WHAT_EDIT.EDIT_MODE_NONE, page.whatEdit);
    }

    @Test
    public void theHandlesResizeTheOvalAndRotateTheNose() throws Exception {
        MainActivity main = withFaces(Color.GRAY);
        MorphImageView page = (MorphImageView) main.mPager.findViewWithTag("0");
        MorphImage face = MorphDoc.getInstance().getMorphImage(0);
        RectF oval = new RectF(face.mOval);
        command(main, R.id.edit_oval);
        draw(page);
        // the resize handle, at the bottom right
        float[] corner = {face.getOval().right, face.getOval().bottom};
        page.getImageMatrix().mapPoints(corner);
        // Dragging 30 px right and down from just outside the corner must grow both sides by more
        // than 10 while the centre x stays, so the oval resizes about its centre.
        drag(page, corner[0] + 12, corner[1] + 12, 30, 30);
        assertTrue(face.mOval.width() > oval.width() + 10);
        assertTrue(face.mOval.height() > oval.height() + 10);
        assertEquals(oval.centerX(), face.mOval.centerX(), 1);

        PointF[] nose = {new PointF(face.mNose[0].x, face.mNose[0].y),
                new PointF(face.mNose[1].x, face.mNose[1].y), new PointF(face.mNose[2].x, face.mNose[2].y)};
        // The nose points were copied into new PointF objects above, so this edit cannot change
        // the saved values.
        command(main, R.id.edit_nose);
        draw(page);
        // the rotate handle, at the top left of the nose's box
        int left = Math.min(face.getNose()[1].x, face.getNose()[0].x);
        float[] handle = {left, face.getNose()[0].y};
        page.getImageMatrix().mapPoints(handle);
        drag(page, handle[0] - 12, handle[1] - 12, 24, -12);
        // Point 1 must have moved, while every side of the triangle keeps its length within 0.5,
        // so the drag rotated the nose rather than resizing or skewing it.
        assertNotEquals(nose[1].y, face.mNose[1].y, 1);
        for (int i = 0; i < 3; i++) {
            int j = (i + 1) % 3;
            assertEquals(Math.hypot(nose[i].x - nose[j].x, nose[i].y - nose[j].y),
                    Math.hypot(face.mNose[i].x - face.mNose[j].x, face.mNose[i].y - face.mNose[j].y), 0.5);
        }
    }

    @Test
    public void theCropScreenReturnsTheMovedCrop() throws Exception {
        MainActivity main = withFaces(Color.GRAY);
        command(main, R.id.crop);
        Intent started = shadowOf(main).peekNextStartedActivityForResult().intent;
        // The crop screen receives the index of the shown face as an extra.
        assertEquals(0, started.getIntExtra("image_index", -1));
        CropActivity crop = Robolectric.buildActivity(CropActivity.class, started).setup().get();
        CropView view = (CropView) crop.findViewById(R.id.imageView);
        RectF before = new RectF(MorphDoc.getInstance().getMorphImage(0).mRect);

        draw(view);
        // Dragging from the centre of the crop rectangle moves it up and to the left by 10 view
        // pixels.
        drag(view, view.editRect.centerX(), view.editRect.centerY(), -10, -10);
        shadowOf(crop).clickMenuItem(R.id.done);
        assertTrue(crop.isFinishing());
        // Resetting the singleton and loading the last saved project leaves only saved data in
        // place before the result is delivered.
        MorphDoc.getInstance().newProject();
        MorphDoc.load(main, Prefs.getLastSaved(main));
        answer(main, shadowOf(crop).getResultCode(), shadowOf(crop).getResultIntent());

        RectF after = MorphDoc.getInstance().getMorphImage(0).mRect;
        // The crop moved rather than resized: left and top decreased while the width stayed within
        // 0.5.
        assertTrue(after.left < before.left && after.top < before.top);
        assertEquals(before.width(), after.width(), 0.5);
        assertEquals(after, MorphDoc.create(main, Prefs.getLastSaved(main)).getMorphImage(0).mRect);
    }

    @Test
    public void facesMoveAndAreDeleted() throws Exception {
        MainActivity main = withFaces(Color.RED, Color.GREEN, Color.BLUE);
        // Moving the first face right swaps faces 0 and 1 and keeps it shown, now at position 1.
        command(main, R.id.move_right);
        assertEquals(1, main.mPager.getCurrentItem());
        assertEquals(Color.GREEN, colorOf(main, 0));
        assertEquals(Color.RED, colorOf(main, 1));

        command(main, R.id.move_left);
        // After the first move left, red is back at 0, and the second move wraps it to the end,
        // giving green, blue, red with red still shown at 2.
        command(main, R.id.move_left);
        // the first face wraps to the end
        assertEquals(2, main.mPager.getCurrentItem());
        assertEquals(Color.GREEN, colorOf(main, 0));
        assertEquals(Color.BLUE, colorOf(main, 1));
        assertEquals(Color.RED, colorOf(main, 2));

        // Deleting the shown last face leaves two faces, both in the pager and in the saved
        // project.
        command(main, R.id.delete_face);
        assertEquals(2, main.mPager.getAdapter().getCount());
        assertEquals(Color.BLUE, colorOf(main, 1));
        assertEquals(2, MorphDoc.create(main, Prefs.getLastSaved(main)).numImages());
        // the shown last face went, so the face before it is shown
        assertEquals(1, main.mPager.getCurrentItem());
        // Blue is now at 1, and moving it left swaps it with green.
        command(main, R.id.move_left);
        assertEquals(0, main.mPager.getCurrentItem());
        assertEquals(Color.GREEN, colorOf(main, 1));

        command(main, R.id.new_project);
        // A new project empties the pager, so no page has the tag "0".
        assertEquals(null, main.mPager.findViewWithTag("0"));
    }

    static String playItem(MainActivity main) {
        // Idles the main looper first so that any posted menu update has run before the title is
        // read.
        shadowOf(Looper.getMainLooper()).idle();
        return ((Toolbar) main.findViewById(R.id.toolbar)).getMenu().findItem(R.id.play).getTitle().toString();
    }

    @Test
    public void theMorphPlaysAndStops() throws Exception {
        MainActivity main = withFaces(Color.RED, Color.BLUE);
        ResultView result = main.mResultView;
        command(main, R.id.play);
        assertTrue(result.isPlay());
        assertEquals("Stop", playItem(main));
        // 400 ms of looper time must advance playback by more than two frames.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(400));
        assertTrue(result.mFrame > 2);

        command(main, R.id.play);
        assertFalse(result.isPlay());
        assertEquals("Play", playItem(main));
        int frame = result.mFrame;
        command(main, R.id.next);
        assertEquals(frame + 1, result.mFrame);
        command(main, R.id.prev);
        // Two steps back from frame + 1 end one below the frame where playback stopped.
        command(main, R.id.prev);
        assertEquals(frame - 1, result.mFrame);

        // to the last face, where it stops showing the second face
        command(main, R.id.play_last);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
        assertFalse(result.isPlay());
        // Playback ends by itself at frame 16, and the picture shown there is the second face,
        // blue.
        assertEquals(16, result.mFrame);
        Bitmap shown = ((android.graphics.drawable.BitmapDrawable) result.getDrawable()).getBitmap();
        assertEquals(Color.BLUE, shown.getPixel(240, 320));
        // again from there, and with one face: it stays on the last face
        command(main, R.id.play_last);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertFalse(result.isPlay());
        assertEquals(16, result.mFrame);
        command(main, R.id.delete_face);
        // With one face left, play_last stays at frame 0.
        command(main, R.id.play_last);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertFalse(result.isPlay());
        assertEquals(0, result.mFrame);
    }

    @Test
    public void theFacesAndTheFrameOutliveARecreatedScreen() throws Exception {
        withFaces(Color.RED, Color.BLUE);
        // A second screen is built over the same MorphDoc singleton, and settle() runs before
        // commands are sent to it.
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        settle();
        command(controller.get(), R.id.next);
        command(controller.get(), R.id.next);
        Bundle state = new Bundle();
        // Two nexts put the frame at 2, the bundle captures the state, and the activity then goes
        // through its full teardown.
        controller.saveInstanceState(state).pause().stop().destroy();
        // Emptying the document means that the two faces the recreated screen shows must come from
        // saved data, not from the live singleton.
        MorphDoc.getInstance().newProject();

        // setup(state) hands the bundle to the new activity as its saved instance state.
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup(state).get();
        assertEquals(2, main.mPager.getAdapter().getCount());
        assertEquals(2, main.mResultView.mFrame);
    }

    @Test
    public void theSettingsReachPrefs() {
        MainActivity main = startMain();
        command(main, R.id.settings);
        SettingsActivity settings = Robolectric.buildActivity(SettingsActivity.class,
                shadowOf(main).getNextStartedActivity()).setup().get();

        ((EditTextPreference) settings.findPreference("minfacesize")).setText("25");
        ((CheckBoxPreference) settings.findPreference("open_last")).setChecked(false);
        ((CheckBoxPreference) settings.findPreference("systemcamera")).setChecked(true);
        // The values are written through the preference widgets and read back through Prefs, so
        // the text "25" for minfacesize comes back as 25 from getFaceSize.
        assertEquals(25, Prefs.getFaceSize(main));
        assertFalse(Prefs.getOpenLastSaved(main));
        assertTrue(Prefs.getUseSystemCamera(main));
    }

    @Test
    public void theVideoSettingsAreSaved() {
        MainActivity main = startMain();
        command(main, R.id.video_settings);
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        // Opened from the menu, the dialog hides its don't-show box, and the duration field starts
        // at 4.
        assertEquals(View.GONE, dialog.findViewById(R.id.dontshow).getVisibility());
        assertEquals("4", ((TextView) dialog.findViewById(R.id.editDuratiuon)).getText().toString());
        ((android.widget.SeekBar) dialog.findViewById(R.id.seekDuration)).setProgress(6);
        ((android.widget.RadioGroup) dialog.findViewById(R.id.fps)).check(R.id.fps30);
        ((android.widget.CheckBox) dialog.findViewById(R.id.loop)).setChecked(true);
        // Seek bar progress 6 is saved as a duration of 7, one more than the progress, along with
        // 30 fps and looping.
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();

        assertEquals(7, Prefs.getMp4Duration(main));
        assertEquals(30, Prefs.getMp4Fps(main));
        assertTrue(Prefs.getMp4Loop(main));
    }

    @Test
    public void aRefusedPermissionIsExplainedThenShowsTheRefusal() {
        MainActivity main = startMain();
        String[] storage = {Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_EXTERNAL_STORAGE};
        // Both storage permissions are refused and a rationale is due for the write permission, so
        // add_photos shows the explanation snackbar first.
        shadowOf(main.getApplication()).denyPermissions(storage);
        shadowOf(main.getPackageManager()).setShouldShowRequestPermissionRationale(storage[0], true);
        command(main, R.id.add_photos);
        // the rationale, whose OK asks for the permissions
        View snackbar = main.findViewById(com.google.android.material.R.id.snackbar_text);
        assertEquals(main.getString(R.string.permission_storage), ((TextView) snackbar).getText().toString());
        main.findViewById(com.google.android.material.R.id.snackbar_action).performClick();
        ShadowActivity.PermissionsRequest request = shadowOf(main).getLastRequestedPermission();
        assertEquals(RequestPermissions.RC_HANDLE_OPENIMAGE_PERM, request.requestCode);

        // Denying both permissions shows the no_permission dialog.
        main.onRequestPermissionsResult(request.requestCode, request.requestedPermissions,
                new int[]{PackageManager.PERMISSION_DENIED, PackageManager.PERMISSION_DENIED});
        assertEquals(main.getString(R.string.no_permission),
                shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
        // After idling, the only activity started is the permission request made from the
        // snackbar; no picker follows the denial.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(android.content.pm.PackageManager.ACTION_REQUEST_PERMISSIONS, shadowOf(main).getNextStartedActivity().getAction());
        assertEquals(null, shadowOf(main).getNextStartedActivity());

        // a dismissed request comes back empty, and opens no picker
        main.onRequestPermissionsResult(request.requestCode, new String[0], new int[0]);
        // Empty arrays, as when the request is dismissed, must not start any activity.
        assertEquals(null, shadowOf(main).getNextStartedActivity());
    }
}
