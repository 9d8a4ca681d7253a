package com.calroren.facemorphing;

import android.content.Context;
import android.net.Uri;
import android.os.Environment;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Where projects and their thumbnails live: a "Projects" folder beside Utils' "Morph" folder in
 * the app's external pictures.
 */
public class DocStorage {
    static final String DOC_EXT = ".morph";

    static File getFolder(Context context) {
        File folder = new File(context.getExternalFilesDir(Environment.DIRECTORY_PICTURES), "Projects");
        // The result is ignored: it is false when the folder already exists; a folder that can't
        // be made shows up as a failed createTempFile or a null listFiles.
        folder.mkdirs();
        return folder;
    }

    /** Creates a new, empty file with a unique name and returns its Uri. */
    private static Uri newFile(Context context, String prefix, String ext) {
        try {
            // The name is the prefix, a generated number, then ext, so a new file never overwrites
            // an old one.
            return Uri.fromFile(File.createTempFile(prefix, ext, getFolder(context)));
        } catch (IOException e) {
            // Null when the file can't be created.
            return null;
        }
    }

    public static Uri getNewDocUri(Context context) {
        return newFile(context, "project", DOC_EXT);
    }

    public static Uri getNewThumbUri(Context context, int number) {
        return newFile(context, "thumb" + number + "_", ".jpg");
    }

    /** The saved projects, the newest first. */
    public static List<Uri> getDocs(Context context) {
        // listFiles gives null when the folder can't be read; that becomes an empty list.
        File[] files = getFolder(context).listFiles((dir, name) -> name.endsWith(DOC_EXT));
        if (files == null) {
            files = new File[0];
        }
        // b is compared before a, so the newest modification time comes first.
        Arrays.sort(files, (a, b) -> Long.compare(b.lastModified(), a.lastModified()));
        List<Uri> docs = new ArrayList<>();
        for (File file : files) {
            docs.add(Uri.fromFile(file));
        }
        return docs;
    }

    /** Deletes a project with its thumbnails. */
    public static void deleteDoc(Context context, Uri uri) {
        // The project is read only to find its thumbnails; when it can't be read, just the project
        // file is deleted.
        MorphDoc doc = MorphDoc.create(context, uri);
        if (doc != null) {
            for (Uri thumb : new Uri[]{doc.mThumb1Uri, doc.mThumb2Uri}) {
                if (thumb != null) {
                    new File(thumb.getPath()).delete();
                }
            }
        }
        new File(uri.getPath()).delete();
    }
}
