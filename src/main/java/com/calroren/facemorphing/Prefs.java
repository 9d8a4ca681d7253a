/*
 * Static accessors that read and write the app's settings in the default SharedPreferences. They
 * cover GIF and MP4 export settings, camera use and facing, the last saved document, minimum face
 * size, and whether to open the last project or include the initial image. Each getter supplies
 * its own default when the key is absent. Each setter writes one key and commits synchronously, so
 * the value is stored when the setter returns. A getter and its setter share a key only by
 * repeating the same string literal, so renaming a key in one means renaming it in the other.
 */
package com.calroren.facemorphing;

import android.content.Context;
import android.content.SharedPreferences;
import android.net.Uri;
import android.preference.PreferenceManager;

public class Prefs {

    /**
     * Defaults to 2 when the key has never been written.
     */
    static public int getGifDuration(Context c) {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(c);
        return prefs.getInt("gifduration", 2);
    }

    static public void setGifDuration(Context c, int duration) {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(c);
        SharedPreferences.Editor editor = prefs.edit();
        editor.putInt("gifduration", duration);
        // commit() writes synchronously on the calling thread and returns whether the write
        // succeeded; that result is ignored here and in every other setter of this class.
        editor.commit();
    }

    static public int getGifFps(Context c) {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(c);
        return prefs.getInt("giffps", 10);
    }

    static public void setGifFps(Context c, int fps) {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(c);
        SharedPreferences.Editor editor = prefs.edit();
        editor.putInt("giffps", fps);
        editor.commit();
    }

    static public boolean getGifDither(Context c) {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(c);
        // Dithering stays on unless it has been stored as false.
        return prefs.getBoolean("gifdither", true);
    }

    static public void setGifDither(Context c, boolean dither) {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(c);
        SharedPreferences.Editor editor = prefs.edit();
        editor.putBoolean("gifdither", dither);
        editor.commit();
    }

    static public boolean getGifDontshow(Context c) {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(c);
        // False until setGifDontshow(true) has been called.
        return prefs.getBoolean("gifdontshow", false);
    }

    static public void setGifDontshow(Context c, boolean dontshow) {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(c);
        SharedPreferences.Editor editor = prefs.edit();
        editor.putBoolean("gifdontshow", dontshow);
        editor.commit();
    }

    static public int getMp4Duration(Context c) {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(c);
        // Keys are case-sensitive, so the MP4 keys must keep their capital M to match their
        // setters.
        return prefs.getInt("Mp4duration", 4);
    }

    static public void setMp4Duration(Context c, int duration) {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(c);
        SharedPreferences.Editor editor = prefs.edit();
        editor.putInt("Mp4duration", duration);
        editor.commit();
    }

    static public int getMp4Fps(Context c) {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(c);
        return prefs.getInt("Mp4fps", 15);
    }

    static public void setMp4Fps(Context c, int fps) {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(c);
        SharedPreferences.Editor editor = prefs.edit();
        editor.putInt("Mp4fps", fps);
        editor.commit();
    }

    static public boolean getMp4Dontshow(Context c) {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(c);
        return prefs.getBoolean("Mp4dontshow", false);
    }

    static public void setMp4Dontshow(Context c, boolean dontshow) {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(c);
        SharedPreferences.Editor editor = prefs.edit();
        editor.putBoolean("Mp4dontshow", dontshow);
        editor.commit();
    }

    static public boolean getMp4Loop(Context c) {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(c);
        return prefs.getBoolean("Mp4loop", false);
    }

    static public void setMp4Loop(Context c, boolean loop) {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(c);
        SharedPreferences.Editor editor = prefs.edit();
        editor.putBoolean("Mp4loop", loop);
        editor.commit();
    }


    static public boolean getUseSystemCamera(Context c) {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(c);
        return prefs.getBoolean("systemcamera", false);
    }

    static public void setUseSystemCamera(Context c, boolean useSystemCamera) {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(c);
        SharedPreferences.Editor editor = prefs.edit();
        editor.putBoolean("systemcamera", useSystemCamera);
        editor.commit();
    }

    static public void setFacing(Context c, int facing) {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(c);
        SharedPreferences.Editor editor = prefs.edit();
        editor.putInt("facing", facing);
        editor.commit();
    }

    static public int getFacing(Context c) {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(c);
        // Returns 0 when no facing has ever been stored; setFacing stores the number unchanged, so
        // callers define what each value means.
        return prefs.getInt("facing", 0);
    }

    static public void setLastSaved(Context c, Uri uri) {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(c);
        SharedPreferences.Editor editor = prefs.edit();
        // uri must not be null, since toString() is called on it; the Uri is kept in string form
        // and rebuilt by getLastSaved.
        editor.putString("lastsaved", uri.toString());
        editor.commit();
    }

    static public Uri getLastSaved(Context c){
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(c);
        String lastsaved = prefs.getString("lastsaved", null);
        // Returns null when nothing has been saved yet, so callers must check before use.
        if(lastsaved==null)return null;
        return Uri.parse(lastsaved);
    }

    static public void setFaceSize(Context c, int faceSize) {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(c);
        SharedPreferences.Editor editor = prefs.edit();
        // The size is stored as a string under minfacesize, which getFaceSize parses back.
        editor.putString("minfacesize", Integer.toString(faceSize));
        editor.commit();
    }

    /**
     * Parses the stored string and clamps it to 1..99: "150" yields 99, "0" yields 1, and a
     * non-numeric string such as "abc" falls back to 10.
     */
    static public int getFaceSize(Context c) {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(c);
        int faceSize;
        String s = prefs.getString("minfacesize", "10");
        try{
            faceSize = Integer.parseInt(s);
        }catch(Throwable e){
            // stored value is not a number
            faceSize = 10;
        }
        if(faceSize>99)faceSize=99;
        if(faceSize<1)faceSize=1;
        return faceSize;
    }

    static public boolean getOpenLastSaved(Context c) {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(c);
        // Defaults to true; no setter for this key appears in this class.
        return prefs.getBoolean("open_last", true);
    }

    static public boolean getIncludeInitial(Context c) {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(c);
        return prefs.getBoolean("include_initial", true);
    }

    static public void setIncludeInitial(Context c, boolean includeinitial) {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(c);
        SharedPreferences.Editor editor = prefs.edit();
        editor.putBoolean("include_initial", includeinitial);
        editor.commit();
    }

}
