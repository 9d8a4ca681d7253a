package com.calroren.facemorphing;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.net.Uri;
import android.os.Looper;

import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.util.concurrent.PausedExecutorService;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

/** What the tests share: the host as the start sets it up, an empty project, photos. */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTest {
    /** A real face photo (Debian's python3-skimage astronaut.png). */
    static final Uri FACE = Uri.fromFile(new File(System.getProperty("test.photo")));

    /**
     * Background AsyncTasks wait here until settle runs them, so each test decides when they
     * happen.
     */
    PausedExecutorService mTasks = new PausedExecutorService();

    @Before
    public void setUpHost() {
        Start.host();
        // The doc is a shared singleton, so each test starts from an empty project.
        MorphDoc.getInstance().newProject();
        ShadowPausedAsyncTask.overrideExecutor(mTasks);
    }

    /** Runs the background tasks and the main looper until both are idle. */
    void settle() {
        // Repeats because a finished task may post to the main looper, and the looper may queue
        // new tasks.
        do {
            mTasks.runAll();
            shadowOf(Looper.getMainLooper()).idle();
        } while (mTasks.hasQueuedTasks());
    }

    MainActivity startMain() {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        settle();
        return main;
    }

    /** A photo without a face: a colour gradient, as a PNG file. */
    static Uri plainPhoto(String name) throws IOException {
        Bitmap bitmap = Bitmap.createBitmap(300, 400, Bitmap.Config.ARGB_8888);
        for (int y = 0; y < 400; y++) {
            // Green rises row by row from 0 at the top to 254 at the bottom, e.g. row 200 gives
            // 200 * 255 / 400 = 127.
            new Canvas(bitmap).drawRect(0, y, 300, y + 1, paint(Color.rgb(40, y * 255 / 400, 200)));
        }
        return save(bitmap, name);
    }

    /** A photo of one colour. */
    static Uri plainPhoto(String name, int color) throws IOException {
        Bitmap bitmap = Bitmap.createBitmap(300, 400, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(color);
        return save(bitmap, name);
    }

    static Uri save(Bitmap bitmap, String name) throws IOException {
        File file = new File(RuntimeEnvironment.getApplication().getFilesDir(), name);
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        return Uri.fromFile(file);
    }

    static android.graphics.Paint paint(int color) {
        android.graphics.Paint paint = new android.graphics.Paint();
        paint.setColor(color);
        return paint;
    }

    /** Adds photos without a face: each gets the default face. */
    void addPlainPhotos(MainActivity main, Uri... photos) {
        Prefs.setFaceSize(main, 1);
        addPhotos(main, photos);
    }

    /** Runs a menu command of the activity, and what it starts in the background. */
    void command(Activity activity, int id) {
        shadowOf(activity).clickMenuItem(id);
        settle();
    }

    /** Hands the activity that the command started its result. */
    void answer(Activity activity, int resultCode, Intent data) {
        // The result goes to the last activity the command started; a command that started none
        // leaves nothing to answer.
        Intent started = shadowOf(activity).getNextStartedActivity();
        shadowOf(activity).receiveResult(started, resultCode, data);
        settle();
    }

    /** Adds photos through the main screen's picker. */
    void addPhotos(MainActivity main, Uri... photos) {
        // photos must not be empty: photos[0] is always read.
        command(main, R.id.add_photos);
        Intent data = new Intent().setData(photos[0]);
        if (photos.length > 1) {
            // With several photos the first is both the data and ClipData item 0, the rest follow
            // in order.
            data.setClipData(android.content.ClipData.newRawUri("", photos[0]));
            for (int i = 1; i < photos.length; i++) {
                data.getClipData().addItem(new android.content.ClipData.Item(photos[i]));
            }
        }
        answer(main, Activity.RESULT_OK, data);
    }
}
