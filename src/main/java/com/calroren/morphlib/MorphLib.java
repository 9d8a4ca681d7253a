/*
 * Packs the face and eye geometry of two bitmaps into flat int arrays for a native face renderer
 * in stmorphlib, then produces output bitmaps from it. start records the output size from the
 * source bitmap, and renderFace depends on that: until start has run with both bitmaps non-null,
 * renderFace returns null. stop forwards to the native teardown without clearing the stored size.
 */
package com.calroren.morphlib;

import android.graphics.Bitmap;
import android.graphics.Point;
import android.graphics.Rect;

public class MorphLib
{
	static
	{
		System.loadLibrary("stmorphlib");
	}
	
	/**
	 * Output width and height, taken from the source bitmap in start; zero means start has not yet
	 * passed its null check, and renderFace then returns no bitmap.
	 */
	int mWOut = 0;
	int mHOut = 0;

	public void start(
			Bitmap srcBitmap,
			Rect  srcFaceRect,
			Rect  srcLeftEyeRect,
			Rect  srcRightEyeRect,
			Point[] srcLeftEyePoints,
			Point[] srcRightEyePoints,

			Bitmap dstBitmap,
			Rect  dstFaceRect,
			Rect  dstLeftEyeRect,
			Rect  dstRightEyeRect,
			Point[] dstLeftEyePoints,
			Point[] dstRightEyePoints
	)
	{
		// Only the bitmaps are checked; a null rect or point array, or a point array shorter than
		// three, throws while packing.
		if ( (srcBitmap == null) || (dstBitmap == null) )
			return;

		// Layout: 4 face-rect values (left, top, right, bottom), 4 per eye rect, then x,y for
		// three points per eye, so 4+4+4+6+6 = 24 entries are filled and indices 24 to 28 stay
		// zero.
		int[] srcFaceInfo = new int[29];
		int[] dstFaceInfo = new int[29];

		int i = 0;
		srcFaceInfo[i++] = srcFaceRect.left;
		srcFaceInfo[i++] = srcFaceRect.top;
		srcFaceInfo[i++] = srcFaceRect.right;
		srcFaceInfo[i++] = srcFaceRect.bottom;

		srcFaceInfo[i++] = srcLeftEyeRect.left;
		srcFaceInfo[i++] = srcLeftEyeRect.top;
		srcFaceInfo[i++] = srcLeftEyeRect.right;
		srcFaceInfo[i++] = srcLeftEyeRect.bottom;

		srcFaceInfo[i++] = srcRightEyeRect.left;
		srcFaceInfo[i++] = srcRightEyeRect.top;
		srcFaceInfo[i++] = srcRightEyeRect.right;
		srcFaceInfo[i++] = srcRightEyeRect.bottom;

		srcFaceInfo[i++] = srcLeftEyePoints [0].x;
		srcFaceInfo[i++] = srcLeftEyePoints [0].y;
		srcFaceInfo[i++] = srcLeftEyePoints [1].x;
		srcFaceInfo[i++] = srcLeftEyePoints [1].y;
		srcFaceInfo[i++] = srcLeftEyePoints [2].x;
		srcFaceInfo[i++] = srcLeftEyePoints [2].y;

		srcFaceInfo[i++] = srcRightEyePoints [0].x;
		srcFaceInfo[i++] = srcRightEyePoints [0].y;
		srcFaceInfo[i++] = srcRightEyePoints [1].x;
		srcFaceInfo[i++] = srcRightEyePoints [1].y;
		srcFaceInfo[i++] = srcRightEyePoints [2].x;
		srcFaceInfo[i++] = srcRightEyePoints [2].y;

		i=0;
		dstFaceInfo[i++] = dstFaceRect.left;
		dstFaceInfo[i++] = dstFaceRect.top;
		dstFaceInfo[i++] = dstFaceRect.right;
		dstFaceInfo[i++] = dstFaceRect.bottom;

		dstFaceInfo[i++] = dstLeftEyeRect.left;
		dstFaceInfo[i++] = dstLeftEyeRect.top;
		dstFaceInfo[i++] = dstLeftEyeRect.right;
		dstFaceInfo[i++] = dstLeftEyeRect.bottom;

		dstFaceInfo[i++] = dstRightEyeRect.left;
		dstFaceInfo[i++] = dstRightEyeRect.top;
		dstFaceInfo[i++] = dstRightEyeRect.right;
		dstFaceInfo[i++] = dstRightEyeRect.bottom;

		dstFaceInfo[i++] = dstLeftEyePoints [0].x;
		dstFaceInfo[i++] = dstLeftEyePoints [0].y;
		dstFaceInfo[i++] = dstLeftEyePoints [1].x;
		dstFaceInfo[i++] = dstLeftEyePoints [1].y;
		dstFaceInfo[i++] = dstLeftEyePoints [2].x;
		dstFaceInfo[i++] = dstLeftEyePoints [2].y;

		dstFaceInfo[i++] = dstRightEyePoints [0].x;
		dstFaceInfo[i++] = dstRightEyePoints [0].y;
		dstFaceInfo[i++] = dstRightEyePoints [1].x;
		dstFaceInfo[i++] = dstRightEyePoints [1].y;
		dstFaceInfo[i++] = dstRightEyePoints [2].x;
		dstFaceInfo[i++] = dstRightEyePoints [2].y;

		// The output always takes the source bitmap's size, even when the destination bitmap
		// differs.
		mWOut = srcBitmap.getWidth();
		mHOut = srcBitmap.getHeight();
		startRenderFace(srcBitmap, srcFaceInfo, dstBitmap, dstFaceInfo, mWOut, mHOut);
	}
	
	public Bitmap renderFace(boolean swapImages, int renderMode, int gridSize, double timeStep)
	{
		if ( (mHOut <= 0) || (mWOut <= 0) )
			return null;
		
		// A new ARGB_8888 bitmap is made on every call; the native side draws into it, and its int
		// result is discarded.
		Bitmap outBitmap = Bitmap.createBitmap(mWOut, mHOut, Bitmap.Config.ARGB_8888);
		renderFace(outBitmap, swapImages ? 1 : 0, renderMode, gridSize, timeStep);
		return outBitmap;
	}

	public void stop()
	{
		stopRenderFace();
	}

	private native int startRenderFace(Bitmap srcBitmap, int[] srcFaceInfo, Bitmap dstBitmap, int[] dstFaceInfo, int widthOut, int heightOut);
	private native int renderFace(Bitmap outBitmap, int swapImages, int renderMode, int gridSize, double timeStep);
	private native int stopRenderFace();
}
