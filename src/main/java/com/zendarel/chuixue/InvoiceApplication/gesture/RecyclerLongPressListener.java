/*
 * Abstract RecyclerView touch listener that turns a long press on a row into a call to
 * onItemLongPress with that row's ViewHolder. Every touch event is fed to a GestureDetectorCompat,
 * whose long-press callback finds the child view under the touch point.
 */
package com.zendarel.chuixue.InvoiceApplication.gesture;

import android.support.v4.view.GestureDetectorCompat;
import android.support.v7.widget.RecyclerView;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;

public abstract class RecyclerLongPressListener implements RecyclerView.OnItemTouchListener {
    private GestureDetectorCompat gestureDetector;
    private RecyclerView recyclerView;

    public RecyclerLongPressListener(RecyclerView recyclerView) {
        this.recyclerView = recyclerView;
        this.gestureDetector = new GestureDetectorCompat(recyclerView.getContext(), new LongPressDetector());
    }

    @Override
    public boolean onInterceptTouchEvent(RecyclerView recyclerView, MotionEvent motionEvent) {
        gestureDetector.onTouchEvent(motionEvent);
        // Returning false only observes events, so taps and scrolls still reach the rows and the
        // list.
        return false;
    }

    @Override
    public void onTouchEvent(RecyclerView recyclerView, MotionEvent motionEvent) {
        gestureDetector.onTouchEvent(motionEvent);
    }

    @Override
    public void onRequestDisallowInterceptTouchEvent(boolean disallowIntercept) {

    }

    /**
     * Implemented by subclasses to act on the pressed row.
     */
    public abstract void onItemLongPress(RecyclerView.ViewHolder vh);

    private class LongPressDetector extends GestureDetector.SimpleOnGestureListener {
        @Override
        public void onLongPress(MotionEvent e) {
            View childView = recyclerView.findChildViewUnder(e.getX(), e.getY());
            // A long press over empty space finds no child and is ignored.
            if (childView != null) {
                RecyclerView.ViewHolder vh = recyclerView.getChildViewHolder(childView);
                onItemLongPress(vh);
            }
        }
    }
}
