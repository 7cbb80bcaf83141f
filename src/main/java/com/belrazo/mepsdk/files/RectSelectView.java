/*
 * Draws a rectangular selection over a shaded overlay and lets the user resize it with eight
 * bitmap handles or drag it as a whole, reporting the chosen area to an OnRectSelectedListener.
 * setBounds must come first: it measures the handle bitmap, stores the allowed area and clears the
 * handle points, so the next ACTION_DOWN calls initHandles to place the rectangle. Each Handle
 * holds the same Point object as handlePoints, so moving a handle also moves what onDraw reads.
 * Handles run round the rectangle with corners at even indices and edge midpoints at odd ones.
 */
package com.belrazo.mepsdk.files;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Point;
import android.graphics.Rect;
import android.view.MotionEvent;
import android.view.View;

import com.belrazo.util.Log;

import java.util.ArrayList;

import app.res.ResourceIdsMain;

public class RectSelectView extends View {

    private static final String TAG = "a";
    private Rect bounds;

    /**
     * onSelectionStart fires on every ACTION_DOWN; onRectSelected fires from initHandles and on
     * every ACTION_UP.
     */
    public interface OnRectSelectedListener {
        void onSelectionStart();
        void onRectSelected(Rect rect);
    }

    Paint          paint;
    public int     handleWidth;
    public int     handleHeight;
    /**
     * Last touch position while the whole selection is dragged; each move delta is measured from
     * it.
     */
    private int    lastX;
    private int    lastY;
    /**
     * Index of the handle being dragged, or -1 when the touch missed every handle and the whole
     * selection moves instead.
     */
    private int    activeIndex;
    Point[]        handlePoints;
    /**
     * Static, so it is shared by every instance. initHandles resets it to 0 before adding handles,
     * making each Handle's index match its position in the list.
     */
    static int     handleCount = -1;
    Canvas         canvas;

    private ArrayList<Handle> handles;
    private OnRectSelectedListener listener;

    public static class Handle {
        int index;
        Context context;
        Point point;
        Bitmap bitmap;

        public Handle(Context context, int resId, Point point) {
            // Each handle decodes its own copy of the handle bitmap.
            index = handleCount++;
            bitmap = BitmapFactory.decodeResource(context.getResources(), resId);
            this.context = context;
            this.point = point;
        }

        public Bitmap getBitmap() {
            return bitmap;
        }

        public void setX(int x) {
            point.x = x;
        }

        public int getHeight() {
            return bitmap.getHeight();
        }

        public void setY(int y) {
            point.y = y;
        }

        public int getIndex() {
            return index;
        }

        public int getWidth() {
            return bitmap.getWidth();
        }

        public int getX() {
            return point.x;
        }

        public int getY() {
            return point.y;
        }
    }

    public RectSelectView(Context context) {
        super(context);
        handles = new ArrayList<Handle>();
        activeIndex = 0;
        handlePoints = new Point[8];
        paint = new Paint();
        setFocusable(true);
        canvas = new Canvas();
        handleCount = 0;
    }

    private void notifyListenerStart() {
        if (listener != null) {
            listener.onSelectionStart();
        }
    }

    /**
     * Recomputes every odd, edge-midpoint handle as the average of its two neighbours, with index
     * 7 wrapping round to 6 and 0; e.g. handle 0 at (100,100) and handle 2 at (100,300) put handle
     * 1 at (100,200).
     */
    private void updateMidpoints() {
        for (int i=0; i<handles.size(); i++) {
            if (i%2 != 1) continue;

            Handle h1 = handles.get((i + 7) % 8);
            Handle h2 = handles.get((i + 1) % 8);
            Handle h3 = handles.get(i);
            h3.setX((h1.getX() + h2.getX()) / 2);
            h3.setY((h1.getY() + h2.getY()) / 2);
        }
    }

    /**
     * Handle coordinates are bitmap top-left corners, so half a handle is added to report the
     * centres of handles 0 and 4, which start as the top-left and bottom-right corners.
     */
    private void notifyRectSelected() {
        if (listener != null) {
            Rect selected = new Rect(
                    handles.get(0).getX() + handleWidth / 2,
                    handles.get(0).getY() + handleHeight / 2,
                    handles.get(4).getX() + handleWidth / 2,
                    handles.get(4).getY() + handleHeight / 2);

            Log.d(TAG, "selected: " + selected);
            listener.onRectSelected(selected);
        }
    }

    /**
     * Needs setBounds to have run, since bounds is read. The rectangle spans the middle half
     * measured from zero: bounds.right 800 and bounds.bottom 1200 give corners (200,300) and
     * (600,900), with midpoints at x 400 and y 600.
     */
    public void initHandles() {
        int left = bounds.right / 4;
        int top = bounds.bottom / 4;
        int right = left * 3;
        int bottom = top * 3;
        handlePoints[0] = new Point();
        handlePoints[0].x = left;
        handlePoints[0].y = top;
        handlePoints[1] = new Point();
        handlePoints[1].x = left;
        handlePoints[1].y = bottom/2 + top/2;
        handlePoints[2] = new Point();
        handlePoints[2].x = left;
        handlePoints[2].y = bottom;
        handlePoints[3] = new Point();
        handlePoints[3].x = right/2 + left/2;
        handlePoints[3].y = bottom;
        handlePoints[4] = new Point();
        handlePoints[4].x = right;
        handlePoints[4].y = bottom;
        handlePoints[5] = new Point();
        handlePoints[5].x = right;
        handlePoints[5].y = handlePoints[1].y;
        handlePoints[6] = new Point();
        handlePoints[6].x = right;
        handlePoints[6].y = top;
        handlePoints[7] = new Point();
        handlePoints[7].x = handlePoints[3].x;
        handlePoints[7].y = top;
        // Old handles are dropped before the eight new ones are added.
        handles.clear();
        handleCount = 0;
        for (Point p : handlePoints) {
            handles.add(new Handle(getContext(), ResourceIdsMain.selectHandle, p));
        }

        invalidate();
        notifyRectSelected();
    }

    @Override
    protected void onDraw(Canvas canvas) {

        // setBounds clears the points, so nothing is drawn until initHandles runs again.
        if (handlePoints[7] == null) // no init
            return;

        paint.setStyle(Paint.Style.FILL);
        paint.setColor(Color.parseColor("#75000000"));
        paint.setStrokeWidth(0);
        // The whole view is covered first, and the selection outline and fill are drawn on top of
        // that layer.
        canvas.drawRect(0, 0, canvas.getWidth(), canvas.getHeight(), paint);

        // A bounding box over all eight points is used, so the drawn rectangle stays upright even
        // if a corner has been dragged past the opposite one.
        int minx = handlePoints[0].x;
        int miny = handlePoints[0].y;
        int maxx = minx;
        int maxy = miny;
        for (int i=1; i<handlePoints.length; i++) {
            Point p = handlePoints[i];
            if (minx > p.x) minx = p.x;
            if (miny > p.y) miny = p.y;
            if (maxx < p.x) maxx = p.x;
            if (maxy < p.y) maxy = p.y;
        }

        paint.setAntiAlias(true);
        paint.setDither(true);
        paint.setStrokeJoin(Paint.Join.ROUND);
        paint.setStrokeWidth(5); //May not need this line of code
        paint.setStyle(Paint.Style.STROKE);
        paint.setColor(Color.parseColor("#33FFFFFF"));
        paint.setStrokeWidth(2);
        // Half the handle width and height are added on their axes, so the outline and fill run
        // through the handle centres.
        canvas.drawRect(minx + handles.get(0).getWidth() / 2, miny + handles.get(0).getHeight() / 2, maxx + handles.get(4).getWidth() / 2, maxy + handles.get(4).getHeight() / 2, paint);

        //Set Color and fill the rect
        paint.setStyle(Paint.Style.FILL);
        paint.setColor(Color.parseColor("#33FFFFFF"));
        paint.setStrokeWidth(0);
        canvas.drawRect(minx + handles.get(0).getWidth() / 2, miny + handles.get(0).getHeight() / 2, maxx + handles.get(4).getWidth() / 2, maxy + handles.get(4).getHeight() / 2, paint);


        //Draw the handles on border
        paint.setColor(Color.BLUE);
        paint.setTextSize(18);
        paint.setStrokeWidth(0);
        Handle handle = null;
        // Bitmaps are drawn at their stored top-left positions after the rectangle, so they sit
        // above it.
        for (int i = 0; i < handles.size(); i++) {
            handle = handles.get(i);
            canvas.drawBitmap(handle.getBitmap(), handle.getX(), handle.getY(), paint);
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {

        int action = event.getAction();
        int eventX = (int) event.getX();
        int eventY = (int) event.getY();

        switch (action) {

            case MotionEvent.ACTION_MOVE:
                // The touch is clamped to bounds, so neither a dragged handle's top-left nor a
                // whole-selection delta can leave it.
                if (eventX < bounds.left) eventX = bounds.left;
                if (eventX > bounds.right) eventX = bounds.right;
                if (eventY < bounds.top) eventY = bounds.top;
                if (eventY > bounds.bottom) eventY = bounds.bottom;

                // Handle moved
                if (activeIndex > -1) {
                    Handle h = handles.get(activeIndex);
                    h.setX(eventX);
                    h.setY(eventY);
                    // A corner drags the corner sharing its x and the one sharing its y: for index
                    // 0, handle (10-0)%8 = 2 takes the new x and handle 6 takes the new y.
                    if (activeIndex % 2 == 0) {
                        Log.d(TAG, "Corner move");
                        handles.get((10 - activeIndex) % 8).setX(eventX);
                        handles.get((6 - activeIndex) % 8).setY(eventY);
                        updateMidpoints();
                    } else {
                        Log.d(TAG, "No Corner move");
                        // Indices 1 and 5 lie on vertical edges, so their corner neighbours take
                        // the new x; 3 and 7 lie on horizontal edges and take the new y.
                        // updateMidpoints then recentres the dragged midpoint on its edge.
                        if (activeIndex % 4 == 1) {
                            handles.get((7 + activeIndex) % 8).setX(eventX);
                            handles.get((1 + activeIndex) % 8).setX(eventX);
                        } else {
                            handles.get((7 + activeIndex) % 8).setY(eventY);
                            handles.get((1 + activeIndex) % 8).setY(eventY);
                        }
                        updateMidpoints();
                    }
                    paint.setColor(Color.CYAN);
                    invalidate();
                } else { // The selection is moved
                    // lastX and lastY are updated before the bounds check, so a rejected step is
                    // discarded rather than accumulated.
                    int dx = eventX - lastX;
                    int dy = eventY - lastY;
                    lastX = eventX;
                    lastY = eventY;
                    // The move is all or nothing: if any handle would cross bounds, none moves;
                    // e.g. a handle 5 px from bounds.left blocks a dx of -10.
                    for (Handle h : handles) {
                        if (h.getX() + dx < bounds.left) { invalidate(); return true; }
                        if (h.getY() + dy < bounds.top) { invalidate(); return true; }
                        if (h.getX() + dx > bounds.right) { invalidate(); return true; }
                        if (h.getY() + dy > bounds.bottom) { invalidate(); return true; }
                    }
                    for (Handle h : handles) {
                        h.setX(h.getX() + dx);
                        h.setY(h.getY() + dy);
                    }
                }
                break;

            case MotionEvent.ACTION_UP:
                notifyRectSelected();
                break;

            case MotionEvent.ACTION_DOWN:
                notifyListenerStart();

                if (handlePoints[0] != null) { // inited
                    boolean found = false;
                    Handle handle;
                    int halfX = 0;
                    int halfY = 0;
                    // Starting at -1 means a touch that misses every handle falls through to
                    // whole-selection dragging.
                    activeIndex = -1;
                    // Searches from the last handle back; a handle is hit when the touch lies
                    // within one handle width of (x + width / 2, y + height / 2).
                    for (int i = handles.size() - 1; i >= 0; i--) {
                        handle = handles.get(i);
                        halfX = (handle.getX() + handle.getWidth() / 2);
                        halfY = (handle.getY() + handle.getHeight() / 2);
                        paint.setColor(Color.CYAN);
                        double radius = Math.sqrt((halfX - eventX) * (halfX - eventX) + (halfY - eventY) * (halfY - eventY));
                        // The hit radius is one full handle width around the centre, e.g. 40 px
                        // for a 40 px wide bitmap.
                        if (radius < handle.getWidth()) {
                            activeIndex = handle.getIndex();
                            found = true;
                            invalidate();
                            break;
                        }
                        invalidate();
                    }
                    if (!found) {
                        // Only a miss records the origin for dragging the whole selection.
                        lastX = eventX;
                        lastY = eventY;
                    }
                } else {
                    // Before the handles exist, the first touch only places them.
                    initHandles();
                }
                break;

        }

        // Returning true for every action keeps this view receiving the rest of the gesture.
        invalidate();
        return true;
    }

    public void setBounds(Rect bounds) {
        // The bitmap is decoded here to read the handle size, which notifyRectSelected also uses.
        Bitmap h = BitmapFactory.decodeResource(getResources(), ResourceIdsMain.selectHandle);
        handleWidth = h.getWidth();
        handleHeight = h.getHeight();
        int bx = handleWidth / 2;
        int by = handleHeight/2;
        // Handles are positioned by their top-left, so bounds shift back by half a handle: bounds
        // (0,0,1000,1000) with a 40x40 handle give (-20,-20,980,980), keeping a clamped handle's
        // centre inside the given area.
        this.bounds = new Rect(bounds.left - bx, bounds.top - by, bounds.right - bx, bounds.bottom - by);

        // Clearing the points makes onDraw skip drawing and the next ACTION_DOWN call initHandles
        // for the new bounds.
        for (int i=0; i<handlePoints.length; i++)
            handlePoints[i] = null;
    }

    public void setOnRectSelectedListener(OnRectSelectedListener listener) {
        this.listener = listener;
    }
}
