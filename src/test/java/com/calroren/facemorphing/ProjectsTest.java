/*
 * These tests save projects through MainActivity's menu commands and then build the project list
 * activity from the intent the main screen started. They lay the list out at a fixed size so its
 * RecyclerView binds cards, and hand the list's result back to the main screen. The MorphDoc
 * singleton, the saved files and the default preferences are shared state across each test's
 * steps. project() always ends on a new, empty document.
 */
package com.calroren.facemorphing;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Color;
import android.net.Uri;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.FrameLayout;

import androidx.recyclerview.widget.ItemTouchHelper;
import androidx.recyclerview.widget.RecyclerView;

import org.junit.Test;
import org.robolectric.Robolectric;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.nio.file.Files;
import java.util.List;

/** Projects: saved, listed newest first, opened, deleted, reopened at the start, started anew. */
public class ProjectsTest extends AppTest {
    /** Saves a project of n faces made on the main screen, then starts a new one. */
    Uri project(MainActivity main, int faces) throws Exception {
        command(main, R.id.new_project);
        for (int i = 0; i < faces; i++) {
            addPlainPhotos(main, plainPhoto("p" + faces + i + ".png", Color.rgb(50 * i, 100, 150)));
        }
        Uri uri = Prefs.getLastSaved(main);
        // Moves the saved file's modification time one second ahead per face, so with 1 and 2
        // faces the two-face project is newer and is listed first.
        new File(uri.getPath()).setLastModified(System.currentTimeMillis() + 1000L * faces);
        // Starts a new project so the saved one is no longer the open document, which is why the
        // next line can expect zero images.
        command(main, R.id.new_project);
        assertEquals(0, MorphDoc.getInstance().numImages());
        return uri;
    }

    DocsListActivity openList(MainActivity main) {
        command(main, R.id.open_project);
        // Peeks at the intent the open command started for a result, so the list is built with
        // whatever that intent carries.
        Intent started = shadowOf(main).peekNextStartedActivityForResult().intent;
        DocsListActivity list = Robolectric.buildActivity(DocsListActivity.class, started).setup().get();
        View content = ((FrameLayout) list.findViewById(android.R.id.content)).getChildAt(0);
        // Robolectric runs no layout pass here; without this measure and layout at 480 by 800, the
        // RecyclerView has no bound holders and holder() would find none.
        content.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
        content.layout(0, 0, 480, 800);
        settle();
        return list;
    }

    RecyclerView.ViewHolder holder(DocsListActivity list, int position) {
        RecyclerView view = (RecyclerView) ((FrameLayout) list.findViewById(android.R.id.content)).getChildAt(0);
        // Gives null for any position that is not laid out on screen.
        return view.findViewHolderForAdapterPosition(position);
    }

    ProjectView card(DocsListActivity list, int position) {
        return (ProjectView) holder(list, position).itemView;
    }

    @Test
    public void aProjectIsOpenedFromTheList() throws Exception {
        MainActivity main = startMain();
        Uri one = project(main, 1);
        Uri two = project(main, 2);
        // the cards read the thumbnails, and close them
        MorphDoc saved = MorphDoc.create(main, two);
        boolean[] closed = new boolean[2];
        for (int i = 0; i < 2; i++) {
            // A final copy of i, because the stream lambda below cannot capture the changing loop
            // variable.
            int n = i;
            Uri thumb = n == 0 ? saved.mThumb1Uri : saved.mThumb2Uri;
            byte[] jpeg = Files.readAllBytes(new File(thumb.getPath()).toPath());
            // Each read of a thumbnail uri gets a fresh stream over the file's bytes, and its
            // close override records which thumbnail was closed.
            shadowOf(main.getContentResolver()).registerInputStreamSupplier(thumb, () -> new ByteArrayInputStream(jpeg) {
                @Override
                public void close() {
                    closed[n] = true;
                }
            });
        }

        DocsListActivity list = openList(main);
        assertEquals(two, card(list, 0).getUri());
        assertEquals(one, card(list, 1).getUri());
        assertTrue(card(list, 0).mStrText.contains("Frames: 2"));
        assertTrue(closed[0] && closed[1]);
        // the thumbnails are the smallest size
        assertEquals(120, card(list, 0).mBitmap1.getWidth());
        assertEquals(160, card(list, 0).mBitmap2.getHeight());

        card(list, 0).performClick();
        assertTrue(list.isFinishing());
        // Passes the finished list's result code and intent back to the main screen, standing in
        // for the result the system would deliver.
        answer(main, shadowOf(list).getResultCode(), shadowOf(list).getResultIntent());
        assertEquals(2, MorphDoc.getInstance().numImages());
        assertEquals(2, main.mPager.getAdapter().getCount());
        // the default faces keep their warning
        assertEquals(15, MorphDoc.getInstance().getMorphImage(1).getError());
    }

    @Test
    public void aSwipeDeletesAProjectWithItsThumbnails() throws Exception {
        MainActivity main = startMain();
        Uri one = project(main, 1);
        Uri two = project(main, 2);
        MorphDoc saved = MorphDoc.create(main, two);

        DocsListActivity list = openList(main);
        // Calls the swipe callback directly on position 0, the newer two-face project.
        list.mSwipe.onSwiped(holder(list, 0), ItemTouchHelper.LEFT);

        List<Uri> docs = DocStorage.getDocs(main);
        assertEquals(1, docs.size());
        assertEquals(one, docs.get(0));
        assertFalse(new File(two.getPath()).exists());
        assertFalse(new File(saved.mThumb1Uri.getPath()).exists());
        assertFalse(new File(saved.mThumb2Uri.getPath()).exists());
        assertEquals(1, list.mAdapter.getItemCount());
    }

    @Test
    public void theLastProjectReopensAtTheStartWhenSet() throws Exception {
        MainActivity main = startMain();
        project(main, 2);
        // Clears the open document, so the second MainActivity can only show two pages by
        // reopening the last saved project, which open_last allows.
        MorphDoc.getInstance().newProject();
        assertEquals(2, startMain().mPager.getAdapter().getCount());

        MorphDoc.getInstance().newProject();
        // commit() writes synchronously, so the next startMain already reads open_last as false.
        PreferenceManager.getDefaultSharedPreferences(main).edit().putBoolean("open_last", false).commit();
        assertEquals(0, startMain().mPager.getAdapter().getCount());
    }
}
