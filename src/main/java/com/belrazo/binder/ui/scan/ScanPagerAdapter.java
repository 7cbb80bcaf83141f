/*
 * Shows scanned pages, given as image file paths, in a ViewPager. When a page is instantiated, its
 * file is decoded into a new ImageView that fills the container, and that view is removed when the
 * page is destroyed. Because getItemPosition returns POSITION_NONE, notifyDataSetChanged after
 * setPages rebuilds the visible pages.
 */
package com.belrazo.binder.ui.scan;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import androidx.viewpager.widget.PagerAdapter;

import java.util.ArrayList;
import java.util.List;

class ScanPagerAdapter extends PagerAdapter {
    private Context context;
    private List<String> pages = new ArrayList<>();
    /**
     * Page count recorded at the last notifyDataSetChanged.
     */
    private int cachedCount = 0;

    ScanPagerAdapter(Context context) {
        this.context = context;
    }

    @Override
    public void destroyItem(ViewGroup container, int position, Object object) {
        container.removeView((ImageView) object);
    }

    @Override
    public int getCount() {
        return pages.size();
    }

    @Override
    public Object instantiateItem(ViewGroup container, int position) {
        ImageView view = new ImageView(context);
        container.addView(view, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        // The file is decoded at full size on the calling thread; a path that cannot be decoded
        // yields a null bitmap and an empty page.
        Bitmap bitmap = BitmapFactory.decodeFile(pages.get(position));
        view.setImageBitmap(bitmap);
        return view;
    }

    @Override
    public void notifyDataSetChanged() {
        cachedCount = getCount();
        super.notifyDataSetChanged();
    }

    @Override
    public boolean isViewFromObject(View view, Object object) {
        return view == object;
    }

    String getPage(int position) {
        return pages.get(position);
    }

    /**
     * A null list becomes an empty one, so getCount returns 0; a non-null list is kept by
     * reference, and the pager updates only after notifyDataSetChanged.
     */
    void setPages(List<String> pages) {
        if (pages == null) {
            this.pages = new ArrayList<>();
        } else {
            this.pages = pages;
        }
    }

    @Override
    public int getItemPosition(Object object) {
        // POSITION_NONE makes every page be recreated on notifyDataSetChanged()
        return POSITION_NONE;
    }

}
