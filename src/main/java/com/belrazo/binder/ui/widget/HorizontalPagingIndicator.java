/*
 * Draws a row of dot images, one per item. The dot at the current position gets the selected image
 * and every other dot the unselected one. currentPosition is the only state that gates repainting:
 * it starts at -1, and setItemCountAndPosition resets it to -1 after rebuilding the dots.
 * attachToRecyclerView needs the list's LinearLayoutManager set first, and it creates dots only if
 * an adapter is already present. After that, scrolling moves the selected dot to the first visible
 * item.
 */
package com.belrazo.binder.ui.widget;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.view.Gravity;
import android.widget.ImageView;
import android.widget.LinearLayout;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.belrazo.util.Log;

import app.resources.DimenRes;
import app.res.ResourceIdsMain;
import app.resources.StyleableRes;

public class HorizontalPagingIndicator extends LinearLayout {
    private static final String TAG = "HorizontalPagingIndicator";
    private LinearLayoutManager layoutManager;
    private int currentPosition;
    private int selectedDotRes;
    private int unselectedDotRes;

    public HorizontalPagingIndicator(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(attrs);
    }

    /**
     * With no attributes, or when an attribute is missing, the built-in dot drawables are used.
     */
    private void readAttributes(AttributeSet attrs) {
        if (attrs == null) {
            selectedDotRes = ResourceIdsMain.dotSelected;
            unselectedDotRes = ResourceIdsMain.dotUnselected;
        } else {
            TypedArray a = getContext().getTheme().obtainStyledAttributes(attrs, StyleableRes.horizontalPagingIndicator, 0, 0);
            selectedDotRes = a.getResourceId(StyleableRes.horizontalPagingIndicatorSelectedDot, ResourceIdsMain.dotSelected);
            unselectedDotRes = a.getResourceId(StyleableRes.horizontalPagingIndicatorUnselectedDot, ResourceIdsMain.dotUnselected);
            a.recycle();
        }
    }

    private void onPositionChanged(int pos) {

    }

    private void updateDots(int pos) {
        Log.d(TAG, "updateDots: mSavedPos={}, pos={}", currentPosition, pos);
        // Skips repainting when the position is unchanged.
        if (currentPosition == pos)
            return;
        onPositionChanged(pos);
        currentPosition = pos;
        for (int i = 0; i < getChildCount(); i++) {
            ImageView imageView = (ImageView) getChildAt(i);
            // A position outside the child range, such as -1, leaves every dot unselected.
            if (i == pos) {
                imageView.setImageResource(selectedDotRes);
            } else {
                imageView.setImageResource(unselectedDotRes);
            }
        }
    }

    private void init(AttributeSet attrs) {
        currentPosition = -1;
        readAttributes(attrs);
        setOrientation(HORIZONTAL);
        setGravity(Gravity.CENTER);

        // There are no dots yet at this point, so this only sets currentPosition to 0.
        updateDots(0);
    }

    private void setDots(int itemCount) {
        Log.d(TAG, "setDots: itemCount={}", itemCount);
        // A count of zero or less keeps the existing dots as they are.
        if (itemCount <= 0)
            return;
        removeAllViews();

        int margin = (int) getContext().getResources().getDimension(DimenRes.dotMargin);
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT,
                LinearLayout.LayoutParams.WRAP_CONTENT);
        params.setMargins(0, margin, 0, margin);

        for (int i = 0; i < itemCount; i++) {
            ImageView imageView = new ImageView(getContext());
            // New dots start with the selected image; updateDots repaints them right after.
            imageView.setImageResource(selectedDotRes);
            imageView.setLayoutParams(params);

            addView(imageView);
        }
    }

    public void setItemCountAndPosition(int count, int position) {
        setDots(count);
        // New dots all show the selected image. Without this reset, updateDots would return early
        // whenever the position matches the old one, such as 0 and 0.
        currentPosition = -1;
        updateDots(position);
    }

    public void attachToRecyclerView(RecyclerView recyclerView) {
        // Each call adds another scroll listener.
        if (recyclerView.getLayoutManager() instanceof LinearLayoutManager) {
            // follow the list's scrolling to move the selected dot
            recyclerView.addOnScrollListener(new ScrollListener());
            layoutManager = (LinearLayoutManager) recyclerView.getLayoutManager();
            if (recyclerView.getAdapter() != null)
                setItemCountAndPosition(recyclerView.getAdapter().getItemCount(), 0);
        } else {
            Log.e(TAG, "only linear layout manager supported");
        }
    }

    public void setListener(PagingListener listener) {

    }

    public interface PagingListener {

    }

    private class ScrollListener extends RecyclerView.OnScrollListener {

        @Override
        public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
            super.onScrolled(recyclerView, dx, dy);

            if (layoutManager != null) {
                // This returns RecyclerView.NO_POSITION (-1) when nothing is visible, which passes
                // the check below and unselects every dot.
                int firstVisiblePosition = layoutManager.findFirstVisibleItemPosition();
                Log.d(TAG, "onScrolled: pos={}", firstVisiblePosition);
                // Ignores positions that have no dot, for example when the adapter has grown since
                // the dots were built.
                if (firstVisiblePosition < getChildCount()) {
                    updateDots(firstVisiblePosition);
                }
            }
        }
    }
}
