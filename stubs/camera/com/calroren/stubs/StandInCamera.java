/*
 * Stand-in camera for the Robolectric host, which has no camera device: a shadow of
 * android.hardware.Camera (registered in robolectric.properties) whose takePicture hands the JPEG
 * callback the bytes of the image file that the system property "standin.camera.photo" names.
 */
package com.calroren.stubs;

import android.hardware.Camera;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowCamera;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.nio.file.Paths;

@Implements(Camera.class)
public class StandInCamera extends ShadowCamera {
    @RealObject
    private Camera mCamera;

    @Override
    @Implementation
    protected void takePicture(Camera.ShutterCallback shutter, Camera.PictureCallback raw, Camera.PictureCallback jpeg) {
        try {
            // Raw callback is ignored; Android's Camera calls it when one is given.
            byte[] photo = Files.readAllBytes(Paths.get(System.getProperty("standin.camera.photo")));
            if (shutter != null) {
                shutter.onShutter();
            }
            if (jpeg != null) {
                jpeg.onPictureTaken(photo, mCamera);
            }
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }
}
