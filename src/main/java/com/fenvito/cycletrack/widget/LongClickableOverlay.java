package com.fenvito.cycletrack.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.view.MotionEvent;

import org.osmdroid.api.IGeoPoint;
import org.osmdroid.views.MapView;
import org.osmdroid.views.overlay.Overlay;

/**
 * Simple long press capturing overlay
 */
public class LongClickableOverlay extends Overlay
{
    private OnLongClickListener mListener;

    /**
     * Creates a new LongClickableOverlay with given listener
     * @param ctx
     * @param listener
     */
    public LongClickableOverlay(Context ctx, OnLongClickListener listener)
    {
        super(ctx);
        mListener = listener;
    }

    /**
     * Sets a long click listener
     * @param listener
     */
    public void setOnLongClickListener(OnLongClickListener listener)
    {
        mListener = listener;
    }

    @Override
    public boolean onLongPress(MotionEvent e, MapView mapView)
    {
        // With no listener the press falls through to the base class instead of being consumed.
        if (mListener != null)
        {

            // Screen pixels are truncated to int before being converted to a map position.
            IGeoPoint geoPoint = mapView.getProjection().fromPixels((int)(e.getX()), (int)(e.getY()));
            // The listener's result decides whether the long press is consumed.
            return mListener.onLongClick(mapView, geoPoint);
        }

        return super.onLongPress(e, mapView);
    }

    @Override
    public void draw(Canvas canvas, MapView mapView, boolean shadow)
    {
        // no draw action
    }


    public interface OnLongClickListener
    {
        boolean onLongClick(MapView v, IGeoPoint geoPoint);
    }

}
