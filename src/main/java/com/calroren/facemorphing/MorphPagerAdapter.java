/*
 * Supplies a ViewPager with one MorphImageView per face image in the shared MorphDoc. Page titles
 * number the faces from 1 and mark those with errors by a warning icon. The page count is read
 * from the document on every call, so added or removed images appear once the pager is notified of
 * a data change.
 */
package com.calroren.facemorphing;

import android.app.Activity;
import android.graphics.drawable.Drawable;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.style.ImageSpan;
import android.view.View;
import android.view.ViewGroup;

import androidx.core.content.ContextCompat;
import androidx.viewpager.widget.PagerAdapter;

public class MorphPagerAdapter extends PagerAdapter {
    Activity context;

    public MorphPagerAdapter(Activity context) {
        this.context = context;
    }

    @Override
    public Object instantiateItem(ViewGroup container, int position) {
        MorphImageView iv = new MorphImageView(context);
        iv.setActivity(context);
        // The position is stored as a string tag so a page's view can be found by position;
        // setActivity comes before setIndex so a load error can be shown.
        iv.setTag(Integer.toString(position));
        iv.setIndex(position);
        container.addView(iv);
        return iv;
    }

    @Override
    public void destroyItem(ViewGroup container, int position, Object view) {
        container.removeView((View) view);
    }

    @Override
    public int getCount() {
        return MorphDoc.getInstance().numImages();
    }

    /**
     * Pages past the doc's images are dropped, which also brings the current page back into range;
     * the others stay and MyZoomViewPager.updateAllViews re-indexes them.
     */
    @Override
    public int getItemPosition(Object object) {
        return ((MorphImageView) object).getIndex() < getCount() ? POSITION_UNCHANGED : POSITION_NONE;
    }

    @Override
    public boolean isViewFromObject(View view, Object object) {
        // Each page object is the view itself.
        return view == object;
    }

    @Override
    public CharSequence getPageTitle(int position) {
        // An empty document or an out-of-range position gives an empty title.
        if (getCount() == 0) return "";
        if (position >= getCount()) return "";
        if (MorphDoc.getInstance().isError(position)) {
            Drawable d = ContextCompat.getDrawable(context, R.drawable.warning);
            d.setBounds(0, 0, d.getIntrinsicWidth(), d.getIntrinsicHeight());
            // The three leading spaces leave room for the icon, which the span places over the
            // first character only.
            SpannableString sb = new SpannableString("   " + context.getString(R.string.face_no) + Integer.toString(position + 1));
            ImageSpan imageSpan = new ImageSpan(d, ImageSpan.ALIGN_BOTTOM);
            sb.setSpan(imageSpan, 0, 1, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            return sb;
        } else {
            // Positions are zero-based, so page 0 is titled with 1.
            return context.getString(R.string.face_no)+ Integer.toString(position + 1);
        }
    }
}
