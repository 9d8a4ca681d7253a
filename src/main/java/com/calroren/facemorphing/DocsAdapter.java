package com.calroren.facemorphing;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.view.ViewGroup;

import androidx.recyclerview.widget.RecyclerView;

import java.util.List;

/**
 * The saved projects as ProjectView cards; a tap returns the project's Uri as the activity's
 * result.
 */
public class DocsAdapter extends RecyclerView.Adapter<DocsAdapter.Holder> {
    static class Holder extends RecyclerView.ViewHolder {
        final ProjectView mView;

        Holder(ProjectView view) {
            super(view);
            mView = view;
        }
    }

    private final Activity mActivity;
    private final List<Uri> mDocs;

    public DocsAdapter(Activity activity, List<Uri> docs) {
        mActivity = activity;
        mDocs = docs;
    }

    @Override
    public Holder onCreateViewHolder(ViewGroup parent, int viewType) {
        ProjectView view = new ProjectView(mActivity);
        // A quarter of the screen height, e.g. 480 px on a 1920 px high screen.
        int height = mActivity.getResources().getDisplayMetrics().heightPixels / 4;
        view.setLayoutParams(new RecyclerView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, height));
        view.setOnClickListener(v -> {
            // The Uri is read from the view at tap time, so it is the one the last setUri gave.
            mActivity.setResult(Activity.RESULT_OK, new Intent().setData(view.getUri()));
            mActivity.finish();
        });
        return new Holder(view);
    }

    @Override
    public void onBindViewHolder(Holder holder, int position) {
        // A ProjectView keeps its first project, so its holder is never handed to another one.
        holder.setIsRecyclable(false);
        holder.mView.setUri(mActivity, mDocs.get(position), this, position);
    }

    @Override
    public int getItemCount() {
        return mDocs.size();
    }

    /** Deletes the project at this position with its thumbnails. */
    public void delete(int position) {
        // Removed from the list before notifyItemRemoved, so getItemCount already matches when
        // RecyclerView asks; the files are deleted too.
        DocStorage.deleteDoc(mActivity, mDocs.remove(position));
        notifyItemRemoved(position);
    }
}
