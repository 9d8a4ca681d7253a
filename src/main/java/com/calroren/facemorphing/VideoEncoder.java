package com.calroren.facemorphing;

import android.graphics.Bitmap;
import android.media.MediaCodec;
import android.media.MediaCodecInfo;
import android.media.MediaFormat;
import android.media.MediaMuxer;

import java.nio.ByteBuffer;

/**
 * Encodes the frames of a GetFrame as H.264 (MediaCodec "video/avc", YUV 4:2:0 byte-buffer input)
 * into an MPEG-4 file (MediaMuxer).
 */
public class VideoEncoder {
    /**
     * Encodes video as H.264 (AVC).
     */
    private static final String MIME = "video/avc";
    /**
     * Microseconds, so each dequeue call waits at most 10 ms.
     */
    private static final long TIMEOUT_US = 10000;

    private final GetFrame mGetFrame;
    private final int mFps;
    private MediaMuxer mMuxer;
    /**
     * Stays -1 until the muxer has a track and has started; the finally block stops the muxer only
     * when it is 0 or more.
     */
    private int mTrack = -1;

    public VideoEncoder(GetFrame getFrame, int fps) {
        mGetFrame = getFrame;
        mFps = fps;
    }

    /** Returns false when a frame can't be made or the codec or the file fails. */
    public boolean encode(String path, int width, int height, int bitRate) {
        MediaCodec codec = null;
        try {
            MediaFormat format = MediaFormat.createVideoFormat(MIME, width, height);
            format.setInteger(MediaFormat.KEY_COLOR_FORMAT, MediaCodecInfo.CodecCapabilities.COLOR_FormatYUV420Planar);
            format.setInteger(MediaFormat.KEY_BIT_RATE, bitRate);
            format.setInteger(MediaFormat.KEY_FRAME_RATE, mFps);
            // Asks for a key frame every second.
            format.setInteger(MediaFormat.KEY_I_FRAME_INTERVAL, 1);
            codec = MediaCodec.createEncoderByType(MIME);
            codec.configure(format, null, null, MediaCodec.CONFIGURE_FLAG_ENCODE);
            codec.start();
            mMuxer = new MediaMuxer(path, MediaMuxer.OutputFormat.MUXER_OUTPUT_MPEG_4);
            MediaCodec.BufferInfo info = new MediaCodec.BufferInfo();
            int frame = 0;
            boolean inputDone = false;
            while (true) {
                if (!inputDone) {
                    int index = codec.dequeueInputBuffer(TIMEOUT_US);
                    if (index >= 0) {
                        // Presentation time in microseconds, such as frame 45 at 30 fps giving
                        // 1,500,000.
                        long time = frame * 1000000L / mFps;
                        // After the last frame, an empty buffer carrying the end-of-stream flag is
                        // queued, timed one frame past the last real frame.
                        if (frame == mGetFrame.mFrames) {
                            codec.queueInputBuffer(index, 0, 0, time, MediaCodec.BUFFER_FLAG_END_OF_STREAM);
                            inputDone = true;
                        } else {
                            Bitmap bitmap = mGetFrame.getFrame(frame++);
                            if (bitmap == null) {
                                // A missing frame ends the export; the finally block still stops
                                // the renderer and releases the codec and muxer.
                                return false;
                            }
                            byte[] yuv = toYuv420(bitmap, width, height);
                            ByteBuffer buffer = codec.getInputBuffer(index);
                            buffer.clear();
                            buffer.put(yuv);
                            codec.queueInputBuffer(index, 0, yuv.length, time, 0);
                        }
                    }
                }
                // Draining after each input attempt frees output buffers so input can keep
                // flowing. The loop ends only once the end-of-stream buffer has come out.
                if (drain(codec, info)) {
                    break;
                }
            }
            return true;
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        } finally {
            mGetFrame.stop();
            if (codec != null) {
                codec.release();
            }
            if (mMuxer != null) {
                try {
                    // MediaMuxer.stop is valid only after start, so a muxer that never got a track
                    // is only released.
                    if (mTrack >= 0) {
                        mMuxer.stop();
                    }
                    mMuxer.release();
                } catch (IllegalStateException e) {
                    // nothing was written
                }
                mMuxer = null;
                mTrack = -1;
            }
        }
    }

    /** Moves the encoded output to the muxer; true once the end of the stream came out. */
    private boolean drain(MediaCodec codec, MediaCodec.BufferInfo info) {
        while (true) {
            int index = codec.dequeueOutputBuffer(info, TIMEOUT_US);
            // The codec's output format supplies the track description that the muxer needs before
            // it can start.
            if (index == MediaCodec.INFO_OUTPUT_FORMAT_CHANGED) {
                startMuxer(codec);
            } else if (index >= 0) {
                boolean end = (info.flags & MediaCodec.BUFFER_FLAG_END_OF_STREAM) != 0;
                // Codec-config buffers and empty buffers are not written. startMuxer also covers
                // data that arrives before any format-change event.
                if ((info.flags & MediaCodec.BUFFER_FLAG_CODEC_CONFIG) == 0 && info.size > 0) {
                    startMuxer(codec);
                    ByteBuffer data = codec.getOutputBuffer(index);
                    data.position(info.offset);
                    data.limit(info.offset + info.size);
                    mMuxer.writeSampleData(mTrack, data, info);
                }
                codec.releaseOutputBuffer(index, false);
                if (end) {
                    return true;
                }
            } else {
                // "Try again later" and the other negative codes return control to encode so it
                // can queue more input.
                return false;
            }
        }
    }

    private void startMuxer(MediaCodec codec) {
        // Runs once: the track must be added before start, and a started muxer takes no further
        // tracks.
        if (mTrack < 0) {
            mTrack = mMuxer.addTrack(codec.getOutputFormat());
            mMuxer.start();
        }
    }

    /** Planar YUV 4:2:0 (Y, then U and V at half size) from the bitmap's pixels, BT.601. */
    static byte[] toYuv420(Bitmap bitmap, int width, int height) {
        if (bitmap.getWidth() != width || bitmap.getHeight() != height) {
            bitmap = Bitmap.createScaledBitmap(bitmap, width, height, true);
        }
        int[] argb = new int[width * height];
        bitmap.getPixels(argb, 0, width, 0, 0, width, height);
        // Each chroma plane uses the rounded-down halves, so 101x75 pixels gives 50*37 = 1850
        // bytes per plane.
        int chroma = (width / 2) * (height / 2);
        byte[] yuv = new byte[width * height + 2 * chroma];
        int u = width * height;
        int v = u + chroma;
        for (int y = 0; y < height; y++) {
            for (int x = 0; x < width; x++) {
                int c = argb[y * width + x];
                int r = (c >> 16) & 0xff;
                int g = (c >> 8) & 0xff;
                int b = c & 0xff;
                // BT.601 limited range: white (255,255,255) gives (220*255+128)>>8 = 219, plus 16
                // = 235.
                yuv[y * width + x] = (byte) (((66 * r + 129 * g + 25 * b + 128) >> 8) + 16);
                // Chroma is taken from the top-left pixel of each 2x2 block, filling the U and V
                // planes row by row. The bounds test keeps an odd last row or column out of the
                // planes.
                if ((x & 1) == 0 && (y & 1) == 0 && x / 2 < width / 2 && y / 2 < height / 2) {
                    // For grey pixels the weights cancel, so white gives (0+128)>>8 = 0, plus 128
                    // = 128.
                    yuv[u++] = (byte) (((-38 * r - 74 * g + 112 * b + 128) >> 8) + 128);
                    yuv[v++] = (byte) (((112 * r - 94 * g - 18 * b + 128) >> 8) + 128);
                }
            }
        }
        return yuv;
    }
}
