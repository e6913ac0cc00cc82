package com.fenvazo.ui.workout;

import android.content.Context;
import android.view.MotionEvent;
import android.widget.FrameLayout;

/**
 * Wraps the map's view and tells the map's host when a finger goes down, moves and lifts, and when
 * two fingers zoom, so the host can hide its overlays while the map moves under them.
 */
public class MapTouchWrapper extends FrameLayout {

    public interface MapHostListener {
        void onMapZoom();

        void onMapTouchDown();

        void onMapTouchMove();

        /** moved: whether the map was dragged between down and up. */
        void onMapTouchUp(boolean moved);
    }

    private MapHostListener listener;
    private boolean moved;

    public MapTouchWrapper(Context context) {
        super(context);
    }

    public void setMapHostListener(MapHostListener listener) {
        this.listener = listener;
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        if (listener != null) {
            switch (ev.getActionMasked()) {
                case MotionEvent.ACTION_DOWN:
                    moved = false;
                    listener.onMapTouchDown();
                    break;
                case MotionEvent.ACTION_POINTER_DOWN:
                    listener.onMapZoom();
                    break;
                case MotionEvent.ACTION_MOVE:
                    moved = true;
                    listener.onMapTouchMove();
                    break;
                case MotionEvent.ACTION_UP:
                case MotionEvent.ACTION_CANCEL:
                    listener.onMapTouchUp(moved);
                    break;
                default:
                    break;
            }
        }
        return super.dispatchTouchEvent(ev);
    }
}
