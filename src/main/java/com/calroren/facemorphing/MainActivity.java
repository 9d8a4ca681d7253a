/*
 * Runs the main screen: a pager of faces whose markup is edited in place, a ResultView showing the
 * morph, and a menu of commands. Most commands change the shared MorphDoc singleton and then call
 * stateChanged, which refreshes the pager and moves the result view to a valid frame. Exports run
 * on a background thread while mExport is set, and every menu command is ignored until that thread
 * hands control back on the UI thread. Results from pickers, the camera and the crop screen return
 * through onActivityResult and end with the same refresh.
 */
package com.calroren.facemorphing;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

/**
 * The main screen: the faces in a pager where their markup is edited, the morph below them, and
 * the commands of the app.
 */
public class MainActivity extends AppCompatActivity implements Progress, StateListener {
    MyZoomViewPager mPager;
    ResultView mResultView;
    ProgressBar mProgress;
    /**
     * Non-null while an export runs; it is both set and cleared on the main thread.
     */
    Thread mExport;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        setSupportActionBar((Toolbar) findViewById(R.id.toolbar));
        mPager = (MyZoomViewPager) findViewById(R.id.pager);
        mResultView = (ResultView) findViewById(R.id.result);
        mProgress = (ProgressBar) findViewById(R.id.progress);
        mResultView.setStateListener(this, this);

        // A recreated activity takes back the camera file name and the doc state from the bundle.
        // A fresh start reloads the last saved project only when that setting is on and a saved
        // Uri exists, then checks the photo Uris the project refers to.
        if (savedInstanceState != null) {
            Utils.shotFileName = savedInstanceState.getString("shotfile");
            MorphDoc.getInstance().onRestoreInstanceState(savedInstanceState);
        } else if (Prefs.getOpenLastSaved(this) && Prefs.getLastSaved(this) != null) {
            MorphDoc.load(this, Prefs.getLastSaved(this));
            MorphDoc.getInstance().startCheckUris();
            MorphDoc.getInstance().checkUris(this);
        }
        // The adapter is set only after the doc is restored or loaded, so the pages are built from
        // that state.
        mPager.setAdapter(new MorphPagerAdapter(this));
        if (savedInstanceState != null) {
            mResultView.restoreInstanceState(savedInstanceState);
        } else {
            mResultView.setFrame(0);
        }
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        MorphDoc.getInstance().onSaveInstanceState(outState);
        mResultView.saveInstanceState(outState);
        // the camera's file, for a result that arrives in a new process
        outState.putString("shotfile", Utils.shotFileName);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_main, menu);
        return true;
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // The title follows the play state; playChanged invalidates the menu so this runs again.
        menu.findItem(R.id.play).setTitle(mResultView.isPlay() ? R.string.stop : R.string.play);
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (mExport != null) {
            // The export renders through the doc's one renderer, so the commands wait for its end.
            return true;
        }
        MorphDoc doc = MorphDoc.getInstance();
        int face = mPager.getCurrentItem();
        // Cases that break fall through to stateChanged after the switch, while those that return
        // skip it. The permission requests, for example, finish later through
        // onRequestPermissionsResult or onActivityResult.
        switch (item.getItemId()) {
            case R.id.add_photos: RequestPermissions.requestOpenImagePermission(this, mPager); return true;
            case R.id.take_photo: RequestPermissions.requestCameraPermission(this, mPager); return true;
            case R.id.open_project: RequestPermissions.requestOpenProjectPermission(this, mPager); return true;
            case R.id.new_project: doc.newProject(); mResultView.resetFrame(); break;
            case R.id.edit_whole: return edit(MorphImageView.WHAT_EDIT.EDIT_MODE_WHOLE_FACE);
            case R.id.edit_oval: return edit(MorphImageView.WHAT_EDIT.EDIT_MODE_OVAL);
            case R.id.edit_le: return edit(MorphImageView.WHAT_EDIT.EDIT_MODE_LE);
            case R.id.edit_re: return edit(MorphImageView.WHAT_EDIT.EDIT_MODE_RE);
            case R.id.edit_nose: return edit(MorphImageView.WHAT_EDIT.EDIT_MODE_NOSE);
            case R.id.edit_lips: return edit(MorphImageView.WHAT_EDIT.EDIT_MODE_LIPS);
            // Unlike the other edit modes, leaving edit mode also refreshes the whole screen.
            case R.id.edit_done: edit(MorphImageView.WHAT_EDIT.EDIT_MODE_NONE); break;
            case R.id.crop:
                // Crop and the two moves need at least one face; crop sends the current page index
                // as "image_index".
                if (doc.numImages() > 0) {
                    startActivityForResult(new Intent(this, CropActivity.class).putExtra("image_index", face), Utils.EDIT_CROP);
                }
                return true;
            case R.id.move_left:
                if (doc.numImages() > 0) {
                    doc.moveLeft(this, face);
                    mPager.moveLeft();
                }
                break;
            case R.id.move_right:
                if (doc.numImages() > 0) {
                    doc.moveRight(this, face);
                    mPager.moveRight();
                }
                break;
            case R.id.delete_face: doc.deleteFace(this, face); break;
            case R.id.play: mResultView.switchPlay(); return true;
            case R.id.prev: mResultView.prev(); return true;
            case R.id.next: mResultView.next(); return true;
            case R.id.play_last: mResultView.playToLastHalf(); return true;
            // The same dialog appears for both items, but only save_video passes a callback, so
            // video_settings only changes the settings.
            case R.id.save_video: new Mp4ParamsDialog().show(this, activity -> saveVideo()); return true;
            case R.id.video_settings: new Mp4ParamsDialog().show(this, null); return true;
            case R.id.save_gif: saveGif(); return true;
            case R.id.settings: startActivity(new Intent(this, SettingsActivity.class)); return true;
            default: return super.onOptionsItemSelected(item);
        }
        stateChanged();
        return true;
    }

    /** Sets what the current page's face view edits. */
    private boolean edit(MorphImageView.WHAT_EDIT whatEdit) {
        // Each page view is tagged with its index as a string; if none is found, or it is not a
        // MorphImageView, nothing changes.
        View view = mPager.findViewWithTag(Integer.toString(mPager.getCurrentItem()));
        if (view instanceof MorphImageView) {
            ((MorphImageView) view).whatEdit = whatEdit;
            view.invalidate();
        }
        return true;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // A crop result carries the edited MorphImage as "mi" plus its "index", and an opened
        // project carries its Uri as data; every other request goes to Utils, and all paths end
        // with a refresh.
        if (resultCode == RESULT_OK && requestCode == Utils.EDIT_CROP) {
            Bundle bundle = data.getExtras();
            MorphDoc.getInstance().setMorphImage(this, (MorphImage) bundle.getSerializable("mi"), bundle.getInt("index"));
        } else if (resultCode == RESULT_OK && requestCode == Utils.LOAD_PROJECT) {
            MorphDoc.load(this, data.getData());
            mResultView.resetFrame();
        } else {
            Utils.onActivityResult(this, requestCode, resultCode, data);
        }
        stateChanged();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        RequestPermissions.onRequestPermissionsResult(this, requestCode, permissions, grantResults);
    }

    /** The export's file: the pictures folder and name of Utils.getImageFileName, with this extension. */
    private String exportName(String extension) {
        String name = Utils.getImageFileName(this, "morph");
        // Swaps the last four characters for the extension, so a name like .../morph12.jpg becomes
        // .../morph12.mp4. An empty name stays empty, and export then reports a failure without
        // rendering.
        return name.isEmpty() ? name : name.substring(0, name.length() - ".jpg".length()) + extension;
    }

    private void saveVideo() {
        String name = exportName(".mp4");
        export(name, handler -> MorphDoc.getInstance().saveMP4(name, Prefs.getMp4Fps(this), Prefs.getMp4Duration(this),
                Prefs.getMp4Loop(this), Prefs.getIncludeInitial(this), this, handler));
    }

    private void saveGif() {
        String name = exportName(".gif");
        // The GIF always loops, while the video uses the loop setting.
        export(name, handler -> MorphDoc.getInstance().saveAnimatedGif(name, Prefs.getGifFps(this), Prefs.getGifDuration(this),
                true, Prefs.getIncludeInitial(this), this, handler));
    }

    interface Export {
        boolean run(Handler handler);
    }

    /** Runs an export off the main thread, shows its progress, then tells where the file is. */
    private void export(String name, Export export) {
        // With no faces there is nothing to render, so no progress bar or message appears.
        if (MorphDoc.getInstance().numImages() == 0) {
            return;
        }
        mResultView.stop();
        mProgress.setIndeterminate(false);
        mProgress.setProgress(0);
        mProgress.setVisibility(View.VISIBLE);
        // Bound to the main looper so the export thread's messages update the bar on the UI
        // thread; arg1 is a percentage, such as frame 30 of 120 giving 25.
        Handler handler = new Handler(Looper.getMainLooper()) {
            @Override
            public void handleMessage(Message message) {
                mProgress.setProgress(message.arg1);
            }
        };
        mExport = new Thread(() -> {
            // An empty name short-circuits, so the export never runs and saved is false.
            boolean saved = !name.isEmpty() && export.run(handler);
            // Clearing mExport here, on the UI thread, enables the menu commands again.
            runOnUiThread(() -> {
                mExport = null;
                mProgress.setVisibility(View.GONE);
                String text = saved ? getString(R.string.saved_to, name) : getString(R.string.save_failed);
                Toast.makeText(this, text, Toast.LENGTH_LONG).show();
                stateChanged();
            });
        });
        mExport.start();
    }

    @Override
    public void ShowProgress() {
        // Indeterminate, unlike the export's percentage bar.
        mProgress.setIndeterminate(true);
        mProgress.setVisibility(View.VISIBLE);
    }

    @Override
    public void HideProgress() {
        mProgress.setVisibility(View.GONE);
    }

    @Override
    public void stateChanged() {
        mPager.update();
        mResultView.resetSetFrame();
        if (MorphDoc.getInstance().numImages() == 0) {
            mResultView.setImageBitmap(null);
        } else {
            // Wraps the current frame into the range for the new face count. With N frames per
            // face, frame 5N becomes 2N once only 3 faces remain, since the range is then 0 to
            // 3N-1.
            mResultView.setFrame(mResultView.mFrame % (MorphDoc.getInstance().numImages() * MorphDoc.NUM_FRAMES));
        }
    }

    @Override
    public void playChanged() {
        invalidateOptionsMenu();
    }

    @Override
    public void noFace() {
        Toast.makeText(this, R.string.noface, Toast.LENGTH_LONG).show();
        stateChanged();
    }
}
