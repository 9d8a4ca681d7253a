/*
 * A ViewPager whose pages are MorphImageViews tagged with their index as a string. It lets a page
 * that can still scroll sideways keep horizontal drags, recovers from a measure pass after the
 * adapter changed without notice, and steps between pages with wrap-around. update() notifies the
 * adapter and then pushes each held page's index into its view. moveLeft and moveRight read the
 * current item before calling update() and then move one page.
 */
package com.calroren.facemorphing;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;

import androidx.viewpager.widget.PagerAdapter;
import androidx.viewpager.widget.ViewPager;

public class MyZoomViewPager extends ViewPager {

    public MyZoomViewPager(Context context) {
        super(context);
    }

    public MyZoomViewPager(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // ViewPager throws IllegalStateException when the adapter's count changed without
        // notifyDataSetChanged; notifying the adapter and measuring again recovers from that case.
        try {
            super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        } catch (final IllegalStateException e) {
            final PagerAdapter adapter = getAdapter();

            if(adapter!=null) {
                adapter.notifyDataSetChanged();
                super.onMeasure(widthMeasureSpec, heightMeasureSpec);
            }
        }
    }


    /*
     * We are adding ability to call MorphImageView.canScrollHorizontallyFroyo() methods to the MyZoomViewPager.
     * Then the view can tell if it can be scrolled or not.
     * ViewPager cannot be scrolled horizontally if child view can be scrolled in that direction
     */
    @Override
    protected boolean canScroll(View v, boolean checkV, int dx, int x, int y) {
        // For a MorphImageView the child's own answer is returned without looking at checkV or its
        // children; -dx matches ViewPager's sign convention for canScrollHorizontally, and true
        // keeps the drag from turning the page.
        if(v instanceof MorphImageView){
            return ((MorphImageView) v).canScrollHorizontallyFroyo(-dx);
        }
        else{
            return super.canScroll(v, checkV, dx, x, y);
        }
    }

    // Find all MorphImageViews and notify them about position index change
    public void updateAllViews(){
        PagerAdapter adapter = getAdapter();
        if(adapter==null)return;
        int count = adapter.getCount();
        for(int i=0; i<count; i++){
            // Only pages the pager currently holds are found; every view tagged with an index
            // string must be a MorphImageView, or the cast fails.
            View v = findViewWithTag(Integer.toString(i));
            if(v!=null){
                MorphImageView iv = (MorphImageView)v;
                iv.setIndex(i);
            }
        }
    }

    public void update(){
        PagerAdapter adapter = getAdapter();
        if(adapter!=null){adapter.notifyDataSetChanged();}
        updateAllViews();
    }

    public void moveLeft(){
        int index = getCurrentItem();
        update();
        PagerAdapter adapter = getAdapter();
        if(adapter==null)return;
        // Wraps around: with 5 pages, index 0 becomes 4.
        if(index==0){
            index=adapter.getCount()-1;
        }else{
            --index;
        }
        setCurrentItem(index);
    }

    public void moveRight(){
        int index = getCurrentItem();
        update();
        PagerAdapter adapter = getAdapter();
        if(adapter==null)return;
        // Wraps around: with 5 pages, index 4 becomes 0.
        if(index==adapter.getCount()-1){
            index=0;
        }else{
            ++index;
        }
        setCurrentItem(index);
    }
}
