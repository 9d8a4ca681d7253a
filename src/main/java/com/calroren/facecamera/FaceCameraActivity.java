/*
 * Shows a camera preview with two buttons: the shutter writes the captured JPEG bytes to the file
 * path in the launching intent's "output" extra, sets RESULT_OK and finishes, and the other button
 * toggles between the back and front cameras. The camera is opened in onResume and released in
 * onPause, so the activity holds it only while in the foreground. The chosen direction lives in
 * the static sFacing, which setFacing can preset before launch and which a switch also stores
 * through Prefs.
 */
package com.calroren.facecamera;

import android.app.Activity;
import android.hardware.Camera;
import android.os.Bundle;
import android.view.SurfaceView;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.Toast;

import com.calroren.facemorphing.Prefs;
import com.calroren.facemorphing.R;

import java.io.FileOutputStream;

/**
 * Camera screen: a preview of the front or back camera, a shutter button that writes the JPEG to
 * the path in the "output" extra and returns RESULT_OK, and a button that switches the camera.
 */
public class FaceCameraActivity extends Activity {
    /**
     * Static, so the chosen direction carries over to the next instance of this activity; it
     * starts as the back camera.
     */
    private static int sFacing = Camera.CameraInfo.CAMERA_FACING_BACK;

    private Camera mCamera;
    private SurfaceView mPreview;

    public static void setFacing(int facing) {
        sFacing = facing;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        FrameLayout root = new FrameLayout(this);
        mPreview = new SurfaceView(this);
        root.addView(mPreview);
        LinearLayout buttons = new LinearLayout(this);
        Button shutter = new Button(this);
        shutter.setText(R.string.shutter);
        shutter.setOnClickListener(v -> takePicture());
        Button switchCamera = new Button(this);
        switchCamera.setText(R.string.switch_camera);
        switchCamera.setOnClickListener(v -> switchCamera());
        buttons.addView(shutter);
        buttons.addView(switchCamera);
        root.addView(buttons);
        setContentView(root);
    }

    @Override
    protected void onResume() {
        super.onResume();
        openCamera();
    }

    @Override
    protected void onPause() {
        super.onPause();
        releaseCamera();
    }

    /** Opens the camera that faces sFacing, or the first one when there is none. */
    private void openCamera() {
        try {
            // Stays 0 when no camera matches, so a device with only a front camera still opens
            // camera 0 when sFacing asks for the back one.
            int id = 0;
            Camera.CameraInfo info = new Camera.CameraInfo();
            for (int i = 0; i < Camera.getNumberOfCameras(); i++) {
                Camera.getCameraInfo(i, info);
                if (info.facing == sFacing) {
                    id = i;
                    break;
                }
            }
            mCamera = Camera.open(id);
            mCamera.setPreviewDisplay(mPreview.getHolder());
            mCamera.startPreview();
        } catch (Exception e) {
            Toast.makeText(this, R.string.cantcamera, Toast.LENGTH_LONG).show();
            finish();
        }
    }

    private void releaseCamera() {
        if (mCamera != null) {
            mCamera.stopPreview();
            mCamera.release();
            mCamera = null;
        }
    }

    private void switchCamera() {
        sFacing = sFacing == Camera.CameraInfo.CAMERA_FACING_BACK
                ? Camera.CameraInfo.CAMERA_FACING_FRONT : Camera.CameraInfo.CAMERA_FACING_BACK;
        Prefs.setFacing(this, sFacing);
        // The current camera is stopped and released before the other one is opened into mCamera.
        releaseCamera();
        openCamera();
    }

    private void takePicture() {
        // Only the JPEG callback is given; it finishes whether or not the write worked, and after
        // a failure no RESULT_OK is set, so the caller gets RESULT_CANCELED.
        mCamera.takePicture(null, null, (data, camera) -> {
            try (FileOutputStream out = new FileOutputStream(getIntent().getStringExtra("output"))) {
                out.write(data);
                setResult(RESULT_OK);
            } catch (Exception e) {
                Toast.makeText(this, R.string.cantsdcard, Toast.LENGTH_LONG).show();
            }
            finish();
        });
    }
}
