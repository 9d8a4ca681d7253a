package com.calroren.facemorphing;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.hardware.Camera;
import android.os.Environment;
import android.os.Looper;
import android.view.View;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaCodec;

import java.io.FileOutputStream;

/**
 * The start. Robolectric is the app's host here, and this class does the host's part: it grants
 * the manifest's permissions, mounts the external storage, registers a back and a front stand-in camera and a frame-sized
 * stand-in video encoder, starts the main activity as the launcher would, and saves its window
 * as a PNG (the system property start.png). Run it with: mvn -q test-compile exec:exec@start
 */
@RunWith(RobolectricTestRunner.class)
public class Start {
    /**
     * Runs Start as a JUnit class outside the test phase, prints each failure's trace, and exits 0
     * only when it passed.
     */
    public static void main(String[] args) {
        Result result = JUnitCore.runClasses(Start.class);
        result.getFailures().forEach(failure -> System.err.println(failure.getTrace()));
        System.exit(result.wasSuccessful() ? 0 : 1);
    }

    /** The host's part that a device would do; tests call it too. */
    static void host() {
        Application application = RuntimeEnvironment.getApplication();
        shadowOf(application).grantPermissions(Manifest.permission.CAMERA,
                Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        shadowOf(application.getPackageManager()).setSystemFeature(PackageManager.FEATURE_CAMERA, true);
        // The facing constants double as camera ids, so id 0 is the back camera and
        // FaceCameraActivity's fallback to id 0 opens it.
        for (int facing : new int[]{Camera.CameraInfo.CAMERA_FACING_BACK, Camera.CameraInfo.CAMERA_FACING_FRONT}) {
            Camera.CameraInfo info = new Camera.CameraInfo();
            info.facing = facing;
            ShadowCamera.addCameraInfo(facing, info);
        }
        MorphDoc doc = MorphDoc.getInstance();
        // One YUV 4:2:0 frame at the doc's output size, 1.5 bytes per pixel as toYuv420 writes,
        // e.g. 640x480 gives 460800.
        int frameSize = doc.getOutputWidth() * doc.getOutputHeight() * 3 / 2;
        // The encoder copies each input to its output unchanged; its buffers hold exactly one
        // frame each way.
        ShadowMediaCodec.addEncoder("video/avc", new ShadowMediaCodec.CodecConfig(frameSize, frameSize, (in, out) -> out.put(in)));
    }

    @Test
    public void start() throws Exception {
        host();
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        // Runs what the activity posted during setup before the window is drawn.
        shadowOf(Looper.getMainLooper()).idle();
        View window = activity.getWindow().getDecorView();
        Bitmap bitmap = Bitmap.createBitmap(window.getWidth(), window.getHeight(), Bitmap.Config.ARGB_8888);
        window.draw(new android.graphics.Canvas(bitmap));
        // The PNG goes to the start.png property, or to start.png in the working folder when it is
        // unset.
        String output = System.getProperty("start.png", "start.png");
        try (FileOutputStream out = new FileOutputStream(output)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("The main screen is in " + output);
    }
}
