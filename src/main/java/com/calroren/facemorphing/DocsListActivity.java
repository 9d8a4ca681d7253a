/*
 * Lists the saved projects from DocStorage, newest first, in a vertical RecyclerView. A tap is
 * handled by DocsAdapter, which returns the project's Uri as this activity's result. A swipe
 * removes the card through the adapter, which also deletes the project's files.
 */
package com.calroren.facemorphing;

import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;
import androidx.recyclerview.widget.ItemTouchHelper;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

/**
 * The project list, newest first: a tap opens a project, a swipe deletes it.
 */
public class DocsListActivity extends AppCompatActivity {
    DocsAdapter mAdapter;
    SwipeToDeleteCallback mSwipe;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        RecyclerView list = new RecyclerView(this);
        list.setLayoutManager(new LinearLayoutManager(this));
        mAdapter = new DocsAdapter(this, DocStorage.getDocs(this));
        list.setAdapter(mAdapter);
        mSwipe = new SwipeToDeleteCallback(this) {
            @Override
            public boolean onMove(RecyclerView recyclerView, RecyclerView.ViewHolder viewHolder, RecyclerView.ViewHolder target) {
                // Dragging never reorders the cards.
                return false;
            }

            @Override
            public void onSwiped(RecyclerView.ViewHolder viewHolder, int direction) {
                // The adapter drops the entry at this position, deletes its files and animates the
                // removal.
                mAdapter.delete(viewHolder.getAdapterPosition());
            }
        };
        new ItemTouchHelper(mSwipe).attachToRecyclerView(list);
        setContentView(list);
    }
}
