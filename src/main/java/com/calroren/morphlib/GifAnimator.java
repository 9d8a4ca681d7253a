/*
 * Exposes static Java wrappers over native GIF-encoding routines in the stmorphlib library; each
 * wrapper forwards its arguments unchanged and returns the native int, except startNDK, which
 * passes loop to the native side as 1 or 0.
 */
package com.calroren.morphlib;

import android.graphics.Bitmap;

public class GifAnimator
{
	static
	{
		System.loadLibrary("stmorphlib");
	}
	
	static public int calcPaletteNDK(Bitmap image)
	{
		return calcPalette(image);
	}
	
	static public int startNDK(int width, int height, String outputGifPath, int delay, boolean loop)
	{
		return start(width, height, outputGifPath, delay, loop ? 1 : 0);
	}
	
	static public int addFrameNDK(Bitmap image)
	{
		return addFrame(image);
	}
	
	static public int endNDK()
	{
		return end();
	}
	
	static public native int calcPalette(Bitmap image);
	
	static public native int start(int width, int height, String outputGifPath, int delay, int loop);
	
	static public native int addFrame(Bitmap image);
	
	static public native int end();
}
