/*
 * Map marker whose icon is drawn at a size scaled by a factor set with setScale. Its draw projects
 * the position to pixels, sizes the icon bounds from its intrinsic size times the scale, offsets
 * them by the anchor, and then applies alpha and rotation.
 */
package com.fenvito.cycletrack.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Rect;

import org.osmdroid.views.MapView;
import org.osmdroid.views.Projection;
import org.osmdroid.views.overlay.Marker;

public class ScalableMarker extends Marker {

    private float scale = 1.0f;

    public ScalableMarker(MapView mapView) {
        super(mapView);
    }

    public ScalableMarker(MapView mapView, Context resourceProxy) {
        super(mapView, resourceProxy);
    }

    public void setScale(float scale) {
        this.scale = scale;
    }

    /** {@inheritDoc} */
    @Override
	public void draw(Canvas canvas, MapView mapView, boolean shadow) {
        if (shadow)
            return;
        if (mIcon == null)
            return;

        final Projection pj = mapView.getProjection();

        pj.toPixels(this.mPosition, mPositionPixels);

        final int iconWidth = (int) (scale * mIcon.getIntrinsicWidth());
        final int iconHeight = (int) (scale * mIcon.getIntrinsicHeight());

        Rect rect = new Rect(0, 0, iconWidth, iconHeight);
        // Example: a 40x60 icon at scale 1.5 becomes 60x90, and anchor (0.5, 1) offsets it by
        // (-30, -90), so its bottom centre sits on the position.
        rect.offset(-(int) (mAnchorU * rect.width()), -(int) (mAnchorV * rect.height()));
        mIcon.setBounds(rect);

        // mAlpha is a 0 to 1 fraction, mapped to the 0 to 255 drawable alpha.
        mIcon.setAlpha((int)(mAlpha * 255f));

        float orientation = 0;
        // A flat marker turns by its bearing alone; otherwise the map's orientation is added.
        if (mFlat)
            orientation = -mBearing;
        else
            orientation = mapView.getMapOrientation() - mBearing;

        drawAt(canvas, mIcon, mPositionPixels.x, mPositionPixels.y, false, orientation);
    }
}
