/*
 * Stand-in for Google Play services' vision FaceDetector, which no registry here serves. It
 * detects for real with OpenCV's Haar cascades (org.openpnp:opencv, cascades from Debian's
 * opencv-data): faces, the eyes inside each face, and the smile cascade as the mouth. There is no
 * nose cascade, so NOSE_BASE is never reported.
 */
package com.google.android.gms.vision.face;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.PointF;
import android.util.SparseArray;

import com.google.android.gms.vision.Frame;

import org.opencv.core.CvType;
import org.opencv.core.Mat;
import org.opencv.core.MatOfRect;
import org.opencv.core.Rect;
import org.opencv.core.Size;
import org.opencv.imgproc.Imgproc;
import org.opencv.objdetect.CascadeClassifier;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class FaceDetector {
    public static final int NO_LANDMARKS = 0;
    public static final int ALL_LANDMARKS = 1;

    /** Folder of the Haar cascades; the system property "opencv.cascades" may point elsewhere. */
    static final String CASCADES = System.getProperty("opencv.cascades", "/usr/share/opencv4/haarcascades");

    static {
        nu.pattern.OpenCV.loadLocally();
    }

    private final float mMinFaceSize;
    private final int mLandmarkType;

    private FaceDetector(float minFaceSize, int landmarkType) {
        mMinFaceSize = minFaceSize;
        mLandmarkType = landmarkType;
    }

    /** Each cascade is read once, when it is first needed. */
    private static final Map<String, CascadeClassifier> sCascades = new HashMap<>();

    private static synchronized CascadeClassifier cascade(String name) {
        return sCascades.computeIfAbsent(name, key -> {
            String path = new File(CASCADES, "haarcascade_" + key + ".xml").getPath();
            CascadeClassifier classifier = new CascadeClassifier(path);
            if (classifier.empty()) {
                throw new IllegalStateException("cannot load " + path);
            }
            return classifier;
        });
    }

    private static Rect[] find(CascadeClassifier classifier, Mat gray, int neighbours, int minSize) {
        MatOfRect rects = new MatOfRect();
        classifier.detectMultiScale(gray, rects, 1.1, neighbours, 0, new Size(minSize, minSize), new Size());
        return rects.toArray();
    }

    /** Faces keyed by their order of detection; an empty array when there is none. */
    public SparseArray<Face> detect(Frame frame) {
        Bitmap bitmap = frame.getBitmap();
        int width = bitmap.getWidth();
        int height = bitmap.getHeight();
        int[] pixels = new int[width * height];
        bitmap.getPixels(pixels, 0, width, 0, 0, width, height);
        byte[] rgba = new byte[pixels.length * 4];
        for (int i = 0; i < pixels.length; i++) {
            rgba[4 * i] = (byte) (pixels[i] >> 16);
            rgba[4 * i + 1] = (byte) (pixels[i] >> 8);
            rgba[4 * i + 2] = (byte) pixels[i];
            rgba[4 * i + 3] = (byte) (pixels[i] >> 24);
        }
        Mat image = new Mat(height, width, CvType.CV_8UC4);
        image.put(0, 0, rgba);
        Mat gray = new Mat();
        Imgproc.cvtColor(image, gray, Imgproc.COLOR_RGBA2GRAY);
        Imgproc.equalizeHist(gray, gray);

        SparseArray<Face> faces = new SparseArray<>();
        Rect[] found = find(cascade("frontalface_default"), gray, 5, Math.max(1, (int) (mMinFaceSize * width)));
        for (int i = 0; i < found.length; i++) {
            Rect f = found[i];
            List<Landmark> landmarks = new ArrayList<>();
            if (mLandmarkType == ALL_LANDMARKS) {
                addEyes(landmarks, gray, f);
                addMouth(landmarks, gray, f);
            }
            faces.put(i, new Face(new PointF(f.x, f.y), f.width, f.height, landmarks));
        }
        return faces;
    }

    /** The two largest eyes in the upper part of the face; the one on the image's left is the subject's right. */
    private void addEyes(List<Landmark> landmarks, Mat gray, Rect face) {
        Rect upper = new Rect(face.x, face.y + face.height / 8, face.width, face.height / 2);
        Rect[] eyes = find(cascade("eye"), gray.submat(upper), 3, face.width / 10);
        Rect left = null;
        Rect right = null;
        for (Rect eye : eyes) {
            boolean imageLeft = eye.x + eye.width / 2 < face.width / 2;
            if (imageLeft && (left == null || eye.area() > left.area())) {
                left = eye;
            } else if (!imageLeft && (right == null || eye.area() > right.area())) {
                right = eye;
            }
        }
        if (left != null) {
            landmarks.add(new Landmark(new PointF(upper.x + left.x + left.width / 2f, upper.y + left.y + left.height / 2f), Landmark.RIGHT_EYE));
        }
        if (right != null) {
            landmarks.add(new Landmark(new PointF(upper.x + right.x + right.width / 2f, upper.y + right.y + right.height / 2f), Landmark.LEFT_EYE));
        }
    }

    /** The largest smile in the lower part of the face gives the mouth corners and its bottom. */
    private void addMouth(List<Landmark> landmarks, Mat gray, Rect face) {
        Rect lower = new Rect(face.x, face.y + face.height * 3 / 5, face.width, face.height * 2 / 5);
        Rect mouth = null;
        for (Rect smile : find(cascade("smile"), gray.submat(lower), 15, face.width / 6)) {
            if (mouth == null || smile.area() > mouth.area()) {
                mouth = smile;
            }
        }
        if (mouth == null) {
            return;
        }
        float x = lower.x + mouth.x;
        float y = lower.y + mouth.y;
        landmarks.add(new Landmark(new PointF(x, y + mouth.height / 2f), Landmark.RIGHT_MOUTH));
        landmarks.add(new Landmark(new PointF(x + mouth.width, y + mouth.height / 2f), Landmark.LEFT_MOUTH));
        landmarks.add(new Landmark(new PointF(x + mouth.width / 2f, y + mouth.height), Landmark.BOTTOM_MOUTH));
    }

    public static class Builder {
        private float mMinFaceSize = 0.1f;
        private int mLandmarkType = NO_LANDMARKS;

        /**
         * The context is ignored here; Play services' Builder uses it to reach its detector.
         */
        public Builder(Context context) {
        }

        /** Faces are always detected one photo at a time: there is no tracking to turn on. */
        public Builder setTrackingEnabled(boolean tracking) {
            return this;
        }

        /** The smallest face to find, as a share of the image width. */
        public Builder setMinFaceSize(float minFaceSize) {
            mMinFaceSize = minFaceSize;
            return this;
        }

        public Builder setLandmarkType(int landmarkType) {
            mLandmarkType = landmarkType;
            return this;
        }

        public FaceDetector build() {
            return new FaceDetector(mMinFaceSize, mLandmarkType);
        }
    }
}
