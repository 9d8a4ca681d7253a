/*
 * Base swipe-to-delete callback for a RecyclerView: rows swipe left or right and cannot be
 * dragged. While a row is swiped it paints a red background and a white delete icon, then lets the
 * default drawing move the row. Subclasses must supply the onMove and onSwiped methods that
 * SimpleCallback leaves abstract.
 */
package com.calroren.facemorphing;

import android.app.Activity;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.view.View;

import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.ItemTouchHelper;
import androidx.recyclerview.widget.RecyclerView;

public abstract class SwipeToDeleteCallback extends ItemTouchHelper.SimpleCallback {
    Drawable background;
    Drawable xMark;
    int xMarkMargin;
    boolean initiated;
    Activity mActivity;

    public SwipeToDeleteCallback(Activity activity) {
        super(0, ItemTouchHelper.LEFT | ItemTouchHelper.RIGHT);
        mActivity = activity;
    }

    /**
     * Builds the drawables on the first draw instead of in the constructor; the color filter turns
     * the icon white.
     */
    private void init() {
        background = new ColorDrawable(Color.RED);
        xMark = ContextCompat.getDrawable(mActivity, R.drawable.delete);
        xMark.setColorFilter(Color.WHITE, PorterDuff.Mode.SRC_ATOP);

        initiated = true;
    }

    @Override
    public void onChildDraw(Canvas c, RecyclerView recyclerView, RecyclerView.ViewHolder viewHolder, float dX, float dY, int actionState, boolean isCurrentlyActive) {

        View itemView = viewHolder.itemView;
        int itemHeight = itemView.getHeight();

        // Rows being removed or not yet bound have no adapter position, so nothing is drawn for
        // them.
        if (viewHolder.getAdapterPosition() == RecyclerView.NO_POSITION) {
            return;
        }

        if (!initiated) {
            init();
        }

        // draw red background
        if (dX < 0) {
            // For a left swipe the strip runs from the right edge dX pixels inward: dX of -120 on
            // a row ending at 1080 paints 960 to 1080.
            background.setBounds(itemView.getRight() + (int) dX, itemView.getTop(), itemView.getRight(), itemView.getBottom());

        } else {
            background.setBounds(itemView.getLeft(), itemView.getTop(), itemView.getRight() + (int) dX, itemView.getBottom());
        }

        background.draw(c);

        int itemWidth = itemView.getWidth();
        int intrinsicHeight = xMark.getIntrinsicHeight();
        int intrinsicWidth = xMark.getIntrinsicWidth();

        // Centers the icon vertically: a 200-pixel row and a 48-pixel icon put it 76 pixels below
        // the row top.
        int xMarkTop = itemView.getTop() + (itemHeight - intrinsicHeight) / 2;
        int xMarkBottom = xMarkTop + intrinsicHeight;
        int xMarkLeft;
        int xMarkRight;

        // The icon sits on the side the row uncovers, right for a left swipe and left for a right
        // swipe, inset by xMarkMargin.
        if (dX < 0) {
            xMarkLeft = itemView.getRight() - xMarkMargin - intrinsicWidth;
            xMarkRight = itemView.getRight() - xMarkMargin;
        } else {
            xMarkLeft = itemView.getLeft() + xMarkMargin;
            xMarkRight = itemView.getLeft() + xMarkMargin + intrinsicWidth;
        }

        xMark.setBounds(xMarkLeft, xMarkTop, xMarkRight, xMarkBottom);
        xMark.draw(c);

        // The superclass draws the row translated by dX on top of the background and icon.
        super.onChildDraw(c, recyclerView, viewHolder, dX, dY, actionState, isCurrentlyActive);
    }
}
