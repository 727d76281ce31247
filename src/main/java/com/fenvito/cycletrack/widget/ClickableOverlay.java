package com.fenvito.cycletrack.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.view.MotionEvent;

import org.osmdroid.views.MapView;
import org.osmdroid.views.overlay.Overlay;

/**
 * Simple tap capturing overlay
 */
public class ClickableOverlay extends Overlay
{
    private Listener mListener;

    /**
     * Creates a new ClickableOverlay with given listener
     * @param ctx
     * @param listener
     */
    public ClickableOverlay(Context ctx, Listener listener)
    {
        super(ctx);
        mListener = listener;
    }

    /**
     * Sets a listener
     * @param listener
     */
    public void setListener(Listener listener)
    {
        mListener = listener;
    }

    @Override
    public boolean onTouchEvent(MotionEvent e, MapView mapView)
    {
        // The listener is called unguarded, so a null listener here throws on every touch; its
        // return value is ignored and the base class result is returned.
        mListener.onTouch(mapView, e);
        return super.onTouchEvent(e, mapView);
    }

    @Override
    public boolean onSingleTapConfirmed(MotionEvent e, MapView mapView)
    {
        // Fires only after the gesture detector rules out a double tap; a tap that the listener
        // handled goes no further.
        return mListener.onClick(mapView, e) || super.onSingleTapConfirmed(e, mapView);
    }

    @Override
    public void draw(Canvas canvas, MapView mapView, boolean shadow)
    {
        // no draw action
    }

    public interface Listener
    {
        boolean onTouch(MapView v, MotionEvent event);
        boolean onClick(MapView v, MotionEvent event);
    }

}
