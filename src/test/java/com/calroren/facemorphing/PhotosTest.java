package com.calroren.facemorphing;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.graphics.Rect;

import org.junit.Test;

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
        Rect oval = face.getRealOval();
        Rect left = face.getRealLE();
        Rect right = face.getRealRE();
        assertTrue(oval.contains(left) && oval.contains(right));
        assertTrue(left.centerX() < right.centerX());
        assertTrue(left.centerY() < oval.centerY());
        // saved as a project, with its thumbnail
        assertEquals(1, DocStorage.getDocs(main).size());
        assertTrue(new File(android.net.Uri.parse(doc.mThumb1Str).getPath()).length() > 0);
        assertEquals("   Face 1", main.mPager.getAdapter().getPageTitle(0).toString());
    }
}
