package com.calroren.facemorphing;

import android.app.Activity;
import android.graphics.Bitmap;
import android.os.Handler;
import android.os.Message;

/**
 * The frames of an exported clip: fps * seconds frames in which each face morphs into the next
 * (and the last back into the first when looping), opened by a zoom from the whole first photo
 * into its crop when includeInitial is set.
 */
public class GetFrame {
    int mFrames;
    private final boolean mLoop;
    private final boolean mIncludeInitial;
    private final Activity mActivity;
    private final Handler mHandler;
    private final int mSegments;
    private int mRendered = -1;

    public GetFrame(int fps, int seconds, boolean loop, boolean includeInitial, Activity activity, Handler handler) {
        // At least one frame, so the divisions by mFrames in getFrame never divide by zero.
        mFrames = Math.max(1, fps * seconds);
        mLoop = loop;
        mIncludeInitial = includeInitial;
        mActivity = activity;
        mHandler = handler;
        // n faces give n - 1 morphs in a line, or n when the last morphs back to the first.
        int morphs = MorphDoc.getInstance().numImages() - (loop ? 0 : 1);
        // The opening zoom adds one segment, e.g. 3 faces, no loop, with initial: 2 + 1 = 3; at
        // least 1.
        mSegments = Math.max(1, morphs + (includeInitial ? 1 : 0));
    }

    /** Frame i of the clip, or null when it can't be made. */
    public Bitmap getFrame(int i) {
        if (mHandler != null) {
            Message message = mHandler.obtainMessage();
            // Percent done; i below mFrames keeps it from 0 to 99.
            message.arg1 = i * 100 / mFrames;
            mHandler.sendMessage(message);
        }
        // A looping clip leaves out its last frame, which would repeat the first one; otherwise
        // the last frame shows the last face.
        float position = i * mSegments / (float) (mLoop ? mFrames : Math.max(1, mFrames - 1));
        // A non-looping clip's last frame has position mSegments; it is clamped to progress 1 of
        // the last segment.
        int segment = Math.min((int) position, mSegments - 1);
        float progress = position - segment;
        MorphDoc doc = MorphDoc.getInstance();
        if (mIncludeInitial) {
            if (segment == 0) {
                return doc.getMorphImage(0).getInitialBitmap(mActivity, progress);
            }
            segment--;
        }
        // The renderer restarts only when the segment changes, so frames of one segment share it.
        if (segment != mRendered) {
            doc.stopRender();
            doc.startRender(segment, mActivity);
            mRendered = segment;
        }
        return doc.render(i, 17, progress);
    }

    public void stop() {
        MorphDoc.getInstance().stopRender();
        // So the next getFrame starts a render again, even for the same segment.
        mRendered = -1;
    }
}
