/*
 * Draws a recorded track as a polyline on an osmdroid map and reacts to taps near it. Points are
 * stored as E6 latitude/longitude in PointL objects and are converted in place to projected pixels
 * only when they are first needed, with mPointsPrecomputed marking how far that conversion has
 * gone. Each frame, draw turns the projected points into screen points, skips near-duplicates,
 * lifts the pen at END points and across world wraps, and then strokes the path. It can add an
 * arrowhead at the last drawn point, or draws a circle when no segment was long enough. A tap is
 * matched against the segments within strokeWidth pixels and goes to the click listener or, if
 * none is set, opens the info window.
 */
package com.fenvito.cycletrack.widget;

import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.DashPathEffect;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Point;
import android.view.MotionEvent;

import com.fenvito.util.logging.LLog;
import com.fenvito.util.logging.Timing;

import java.util.ArrayList;
import java.util.List;

import org.osmdroid.util.GeoPoint;
import org.osmdroid.util.PointL;
import org.osmdroid.util.TileSystem;
import org.osmdroid.views.MapView;
import org.osmdroid.views.Projection;
import org.osmdroid.views.overlay.OverlayWithIW;

public class PolylinePath extends OverlayWithIW {

	public interface OnClickListener {
		public boolean onClick(PolylinePath polyline, MapView mapView, GeoPoint eventPos);
	}

	/**
	 * Reused for every frame: draw rewinds it before rebuilding it, so no Path is allocated per
	 * frame for the line itself.
	 */
	private final Path mPath = new Path();
    private Paint mPaint = new Paint();
    private float strokeWidth = 12f;
	private OnClickListener mOnClickListener;

    private enum PointType
    {
        INTERMEDIATE,
        END
    }

    private class PathPoint
    {
        final PointL point;
        final PointType type;

        private PathPoint(PointL point, PointType type)
        {
            this.point = point;
            this.type = type;
        }
    }

	/**
	 * Entries below index mPointsPrecomputed hold projected pixels; entries from that index on
	 * still hold raw E6 latitude and longitude.
	 */
	private ArrayList<PathPoint> mPoints;
	private int mPointsPrecomputed;
	/**
	 * Shared scratch points for the screen conversions in draw and isCloseTo.
	 */
	private final Point mTempPoint1 = new Point();
	private final Point mTempPoint2 = new Point();

	private GeoPoint lastPoint;

	private int pathId;

    /**
     * While set, draw hides the whole path until 5000 ms after touchedSet; the first draw after
     * that clears it.
     */
    private boolean touched = false;
    private long touchedSet = 0;
    private int color = Color.RED;

    /**
     * Arrowhead size as a fraction of half the canvas diagonal; 0 turns the arrowhead off.
     */
    private float crossSizeRatio = 0;
    private static final float DEFAULT_CROSS_SIZE_RATIO = 0.05f;
    /**
     * Arrowhead geometry, in multiples of the arrow size: the tip lies CROSS_FWD ahead of the last
     * point and the base CROSS_BCK behind it.
     */
    private static final float CROSS_FWD = 1.5f;
    private static final float CROSS_BCK = 0.5f;

    /**
     * Previous point passed to the public addPoint, used only for the 300 m gap test.
     */
    private GeoPoint prevPoint = null;

	/** Constructor */
	public PolylinePath(int id) {
        pathId = id;
	    mPaint.setColor(Color.RED);
		mPaint.setStrokeWidth(strokeWidth);
		mPaint.setStyle(Paint.Style.STROKE);
		mPaint.setStrokeCap(Paint.Cap.ROUND);
		mPaint.setStrokeJoin(Paint.Join.ROUND);
		mPaint.setAntiAlias(true);
		clearPath();
        mGeodesic = false;
	}

	/**
	 * remove all the points from the path. You should invalidate the
	 * InfoWindow, if this Polyline is used by an opened InfoWindow:
	 * mInfoWindow.close() (close() is safe to call if the InfoWindow is
	 * already closed)
	 */
	public void clearPath() {
		// A new list and a zero counter must be reset together so that no stale count refers to
		// the new list.
		mPoints = new ArrayList<PathPoint>();
		mPointsPrecomputed = 0;
	}

	public void addPoint(GeoPoint pt) {
		addPoint(pt, true);
	}

	/**
	 * Adds a point; if allowExternalGeodesic is set and the point is more than
	 * 300 m from the previous one, the line is broken before it.
	 */
	public void addPoint(GeoPoint pt, boolean allowExternalGeodesic) {
        lastPoint = pt;
        // For example, with the previous point 450 m away the new point is marked END, and draw
        // moves the pen to it without joining the two.
        if (prevPoint != null && allowExternalGeodesic
                && pt.distanceToAsDouble(prevPoint) > 300)
        {
            addPoint(pt.getLatitudeE6(), pt.getLongitudeE6(), PointType.END);
        }
        else
        {
            addPoint(pt.getLatitudeE6(), pt.getLongitudeE6(), PointType.INTERMEDIATE);
        }
        prevPoint = pt;
	}

	private void addPoint(final int pLatitudeE6, final int pLongitudeE6, PointType type) {
		// x holds the latitude and y the longitude in E6 until precomputePoints overwrites them
		// with projected pixels.
		mPoints.add(new PathPoint(new PointL(pLatitudeE6, pLongitudeE6), type));
	}

    /** Returns the number of points in the path. */
    public int size() {
        return mPoints.size();
    }

	public int getColor() {
		return mPaint.getColor();
	}

	public float getWidth() {
		return strokeWidth;
	}

	public boolean isVisible() {
		return isEnabled();
	}

	/**
	 * The colour is also kept in a field because draw changes the paint colour for the arrowhead
	 * and the circle and restores it from this field.
	 */
	public void setColor(int color) {
		mPaint.setColor(this.color = color);
	}

	public void setWidth(float width) {
		mPaint.setStrokeWidth(this.strokeWidth = width);
	}

	public void setDashed(float[] pattern) {
		if (pattern != null)
			mPaint.setPathEffect(new DashPathEffect(pattern, 0f));
		else
			mPaint.setPathEffect(null);
	}

	public void setVisible(boolean visible) {
		setEnabled(visible);
	}

	public GeoPoint getLastPoint(){
		return lastPoint;
	}

	/** whether to interpolate great-circle points between the given points */
	private boolean mGeodesic;

	private void addGreatCircle(GeoPoint from, GeoPoint to, int points) {
		final double lon1 = from.getLongitude() * (Math.PI / 180);
		final double lat1 = from.getLatitude() * (Math.PI / 180);
		final double lon2 = to.getLongitude() * (Math.PI / 180);
		final double lat2 = to.getLatitude() * (Math.PI / 180);
		final double d = 2 * Math.asin(Math.sqrt(Math.pow((Math
				.sin((lat1 - lat2) / 2)), 2)
				+ Math.cos(lat1) * Math.cos(lat2)
				* Math.pow(Math.sin((lon1 - lon2) / 2), 2)));
		for (int n = 1; n <= points; n++) {
			final double f = n * 1.0 / (points + 1);
			final double A = Math.sin((1 - f) * d) / Math.sin(d);
			final double B = Math.sin(f * d) / Math.sin(d);
			final double x = A * Math.cos(lat1) * Math.cos(lon1) + B
					* Math.cos(lat2) * Math.cos(lon2);
			final double y = A * Math.cos(lat1) * Math.sin(lon1) + B
					* Math.cos(lat2) * Math.sin(lon2);
			final double z = A * Math.sin(lat1) + B * Math.sin(lat2);
			final double lat = Math.atan2(z,
					Math.sqrt(Math.pow(x, 2) + Math.pow(y, 2)));
			final double lon = Math.atan2(y, x);
			addPoint((int)(lat*(180/Math.PI)*1E6),
					(int)(lon*(180/Math.PI)*1E6), PointType.INTERMEDIATE);
		}
	}

    /**
     * Rebuilds the path from a list, thinning points closer than minTravel metres to the last kept
     * point; passing false to addPoint means no gaps are inserted here.
     */
    public void setPoints(List<GeoPoint> pPoints, double minTravel) {
        clearPath();
        int pointsCount = pPoints.size();
        if (pointsCount == 0)
            return;
        GeoPoint lastAdded = null;
        for (int i = 0; i < pointsCount; ++i) {
            final GeoPoint p = pPoints.get(i);

            // never skip last point - would be bad :)
            if ((lastAdded == null || i >= pointsCount - 1) || !(minTravel > 0) ||
                    !(p.distanceToAsDouble(lastAdded) < minTravel)) {
                if (!mGeodesic)
                    addPoint(p, false);
                else {
                    if (i > 0) {
                        final GeoPoint p0 = pPoints.get(i - 1);
                        addGreatCircle(p0, p, (int) (p0.distanceToAsDouble(p) / 100000.0));
                    }
                    addPoint(p, false);
                }
                lastAdded = p;
            }
        }
        if (mPoints.size() > 100)
            LLog.d("Added " + mPoints.size() + " points");
    }

	/**
	 * Converts only the points added since the last call, so a growing track is projected once per
	 * point; each PointL is overwritten with its own result.
	 */
	private void precomputePoints(final Projection pj) {
		for (int i = mPointsPrecomputed; i < mPoints.size(); i++) {
			final PointL pt = mPoints.get(i).point;
			pj.toProjectedPixels(pt.x, pt.y, pt);
			mPointsPrecomputed++;
		}
	}

	@Override public void draw(final Canvas c, final MapView mapView, final boolean shadow) {
        Timing.log(PolylinePath.class.getSimpleName() + "_" + pathId, Timing.Action.BEGIN);
		// On the shadow pass, and for 5 s after isTouched, nothing is drawn.
		if (shadow || touched) {
            if (!touched || System.currentTimeMillis() - touchedSet <= 5000) {
                return;
            }
            touched = false;
        }

        // Half the canvas diagonal: on a 1080x1920 canvas this is about 1101 px, so the default
        // ratio of 0.05 gives an arrowhead size of 55 px.
        final float allWidth = (float) Math.sqrt(c.getHeight()*1d*c.getHeight() + c.getWidth()*1d*c.getWidth()) * 0.5f;
        final int crossSize = (int) (crossSizeRatio > 0 ? crossSizeRatio * allWidth : 0);

        final int size = mPoints.size();
        if (size == 0)
            return;

		final Projection pj = mapView.getProjection();
        // World width in pixels at the truncated integer zoom; a jump of more than half of it
        // between two points is taken as a wrap across the date line.
        final int mapSizeHalf = TileSystem.MapSize((int) mapView.getProjection().getZoomLevel()) / 2;
        final int mapSize = mapSizeHalf * 2;

		// Screen position of mercator point (0, mapSize); points whose y lies on opposite sides of
		// its y are joined with a vertical world-size shift.
		final Point mapTileUpperBound = pj.toPixelsFromMercator(0, mapSize, null);
		// precompute new points to the intermediate projection.
		this.precomputePoints(pj);

		// screenPoint0 is mTempPoint1 itself and always holds the last point that was actually
		// drawn.
		Point screenPoint0 = pj.toPixelsFromProjected(mPoints.get(0).point, mTempPoint1);
		mPath.rewind();
		mPath.moveTo(screenPoint0.x, screenPoint0.y);
        boolean lineDrawn = false;
        // Points within this Manhattan distance of the last drawn point are skipped. Because
        // screenPoint0 only advances on drawn points, small steps add up: with steps of (1,1) and
        // a threshold of 3, the first step (2 px) is skipped and the second (4 px in total) is
        // drawn.
        int skipPixels = size > 5 ? 3 : 1;
        int skipped = 0;

        // direction of the last drawn segment
        double segmentDx = 0;
        double segmentDy = 0;

		if (size >= 2) {
			for (int i = 1; i < size; i++) {
				final PathPoint pathPoint = mPoints.get(i);
				final Point screenPoint1 = pj.toPixelsFromProjected(pathPoint.point, mTempPoint2);
                if (Math.abs(screenPoint1.x - screenPoint0.x) + Math.abs(screenPoint1.y - screenPoint0.y) <= skipPixels) {
                    skipped++;
                }
                else {
                    lineDrawn = true;
                    // new point far from the previous one, or on the other side of the international date line:
                    if (Math.abs(screenPoint1.x - screenPoint0.x)	> mapSizeHalf
                            || ((screenPoint1.y < mapTileUpperBound.y) != (screenPoint0.y < mapTileUpperBound.y))) {

                        int x2 = screenPoint1.x;
                        int y2 = screenPoint1.y;
                        int x1 = screenPoint0.x;
                        int y1 = screenPoint0.y;
                        // Example with mapSize 1024, x0 = 1000 and x1 = 20 on a 1080 px wide view:
                        // the difference is 980 > 512 and x1 < 540, so the line goes to 1044 and
                        // the pen restarts at -24 before continuing to 20.
                        if (Math.abs(screenPoint1.x - screenPoint0.x) > mapSizeHalf)
                        {
                            // wrap x across the date line
                            if (screenPoint1.x < mapView.getWidth() / 2) {
                                x2 += mapSize;
                                x1 -= mapSize;
                            } else {
                                x2 -= mapSize;
                                x1 += mapSize;
                            }
                        }

                        if ((screenPoint1.y < mapTileUpperBound.y) != (screenPoint0.y < mapTileUpperBound.y))
                        {
                            // we will need to do y cut here
                            if (screenPoint1.y < mapTileUpperBound.y) {
                                y2 += mapSize;
                                y1 -= mapSize;
                            } else {
                                y2 -= mapSize;
                                y1 += mapSize;
                            }
                        }

                        mPath.lineTo(x2, y2);
                        mPath.moveTo(x1, y1);
                    }
                    // An END point starts a new sub-path, which leaves a gap before it.
                    if (pathPoint.type == PointType.END)
                    {
                        mPath.moveTo(screenPoint1.x, screenPoint1.y);
                    }
                    else
                    {
                        mPath.lineTo(screenPoint1.x, screenPoint1.y);
                    }
                    // Points from the new point back to the previous one; the arrowhead uses its
                    // negation as the direction of travel.
                    segmentDx = screenPoint0.x - screenPoint1.x;
                    segmentDy = screenPoint0.y - screenPoint1.y;

                    // The values are copied rather than the reference, because screenPoint1 is
                    // mTempPoint2 and is overwritten on the next iteration.
                    screenPoint0.x = screenPoint1.x;
                    screenPoint0.y = screenPoint1.y;
                }
			}
		}

        // The paint is fully reset here because the arrowhead and circle branches change its
        // colour, alpha, style and width.
        if (lineDrawn) {
            //draw normal:
            mPaint.setStrokeWidth(this.strokeWidth);
            mPaint.setAlpha(0xff);
            mPaint.setColor(color);
            mPaint.setStyle(Paint.Style.STROKE);
            c.drawPath(mPath, mPaint);

            if (crossSize > 0) {
                // Keeps the length below from being zero.
                if (segmentDx == 0 && segmentDy == 0) segmentDy = 1;
                //add "cross"
                double lx = Math.sqrt(segmentDx*segmentDx + segmentDy*segmentDy);
                // Scales the backward direction vector to a length of crossSize pixels.
                double vdx = segmentDx * (crossSize / lx);
                double vdy = segmentDy * (crossSize / lx);

                mPaint.setStyle(Paint.Style.FILL_AND_STROKE);
                mPaint.setColor(0xff07a4);
                mPaint.setAlpha(0x80);
                mPaint.setStrokeWidth(this.strokeWidth / 2);

                Path borderPath = new Path();
                // Arrowhead outline: base centre 0.5 sizes behind, wings 0.7 sizes to each side,
                // tip 1.5 sizes ahead. With a size of 55 px, the tip is about 82 px ahead and the
                // base is about 77 px wide.
                borderPath.moveTo(screenPoint0.x + (int)(vdx * CROSS_BCK), screenPoint0.y + (int)(vdy * CROSS_BCK));
                borderPath.lineTo(screenPoint0.x + (int)(vdx * CROSS_BCK) - (int)(vdy * CROSS_BCK * 1.4),
                        screenPoint0.y + (int)(vdy * CROSS_BCK) + (int)(vdx * CROSS_BCK * 1.4));
                borderPath.lineTo(screenPoint0.x - (int)(vdx * CROSS_FWD), screenPoint0.y  - (int)(vdy * CROSS_FWD));
                borderPath.lineTo(screenPoint0.x + (int)(vdx * CROSS_BCK) + (int)(vdy * CROSS_BCK * 1.4),
                        screenPoint0.y + (int)(vdy * CROSS_BCK) - (int)(vdx * CROSS_BCK * 1.4));
                borderPath.lineTo(screenPoint0.x + (int)(vdx * CROSS_BCK), screenPoint0.y + (int)(vdy * CROSS_BCK));
                c.drawPath(borderPath, mPaint);

                //red
                Path crossPath = new Path();
                mPaint.setAlpha(0xff);
                mPaint.setColor(color);
                mPaint.setStyle(Paint.Style.STROKE);
                crossPath.moveTo(screenPoint0.x + (int)(vdx * CROSS_BCK), screenPoint0.y + (int)(vdy * CROSS_BCK));
                crossPath.lineTo(screenPoint0.x + (int)(vdx * CROSS_BCK) - (int)(vdy * CROSS_BCK * 1.4),
                        screenPoint0.y + (int)(vdy * CROSS_BCK) + (int)(vdx * CROSS_BCK * 1.4));
                crossPath.lineTo(screenPoint0.x - (int)(vdx * CROSS_FWD), screenPoint0.y  - (int)(vdy * CROSS_FWD));
                crossPath.lineTo(screenPoint0.x + (int)(vdx * CROSS_BCK) + (int)(vdy * CROSS_BCK * 1.4),
                        screenPoint0.y + (int)(vdy * CROSS_BCK) - (int)(vdx * CROSS_BCK * 1.4));
                crossPath.lineTo(screenPoint0.x + (int)(vdx * CROSS_BCK), screenPoint0.y + (int)(vdy * CROSS_BCK));
                c.drawPath(crossPath, mPaint);
            }
        }
        else {
            // No segment passed the skip threshold, for example with a single point, so a circle
            // of radius 1.5 times the stroke width marks the first point, as a translucent fill
            // with an outline in the track colour.
            mPaint.setStyle(Paint.Style.FILL_AND_STROKE);
            mPaint.setColor(0xff07a4);
            mPaint.setAlpha(0x80);
            mPaint.setStrokeWidth(strokeWidth / 2);
            c.drawCircle(screenPoint0.x, screenPoint0.y, strokeWidth * 1.5f, mPaint);

            mPaint.setColor(color);
            mPaint.setStyle(Paint.Style.STROKE);
            c.drawCircle(screenPoint0.x, screenPoint0.y, strokeWidth * 1.5f, mPaint);
        }
        Timing.log(PolylinePath.class.getSimpleName() + "_" + pathId, Timing.Action.END
                , "Drawing " + mPoints.size() + " points, skipped: " + skipped);
	}

	/**
	 * @return true if the hitbox of the Polyline is close to the touch point.
	 * The calculation is done in pixels in the map's projection.
	 */
	private boolean isCloseTo(GeoPoint touch, double tolerance, MapView mapView) {
		// Stays at MAX_VALUE when fewer than two points exist, so such a path never matches a tap.
		double distance = Double.MAX_VALUE;
		final Projection pj = mapView.getProjection();
		precomputePoints(pj);
		final Point touchPoint = pj.toPixels(touch, null);
		int i = 0;
		// Walks the consecutive segments and stops at the first one within tolerance.
		while (i < mPointsPrecomputed - 1 && distance > tolerance) {
			final PointL p1 = mPoints.get(i).point;
			if (i == 0) {
				pj.toPixelsFromProjected(p1, mTempPoint1);
			} else {
				// Reuses the previous segment's end point as the new start instead of converting
				// it again.
				mTempPoint1.set(mTempPoint2.x, mTempPoint2.y);
			}
			pj.toPixelsFromProjected(mPoints.get(++i).point, mTempPoint2);
			distance = linePointDist(mTempPoint1, mTempPoint2, touchPoint, true);
		}
		return distance <= tolerance;
	}

	// dot product of (m2 - m1) and (m - m2)
	private double dot(Point m1, Point m2, Point m) {
        double x1 = m2.x - m1.x;
        double y1 = m2.y - m1.y;
        double x2 = m.x - m2.x;
        double y2 = m.y - m2.y;
		return x1 * x2 + y1 * y2;
	}

	// cross product of (b - a) and (o - a)
	private double cross(Point a, Point b, Point o) {
        double x1 = b.x - a.x;
        double y1 = b.y - a.y;
		double x2 = o.x - a.x;
		double y2 = o.y - a.y;
		return x1 * y2 - y1 * x2;
	}

	private double distance(Point m1, Point m2) {
		double x = m1.x - m2.x;
		double y = m1.y - m2.y;
		return Math.sqrt(x * x + y * y);
	}

	/**
	 * Returns the minimum distance between a line segment defined by v and w
	 * and a point p.
	 * 
	 * @param distanceSegment
	 *            whether the distance is to the segment, or just the line.
	 */
	private double linePointDist(Point v, Point w, Point p,
			boolean distanceSegment) {
		// This is the length, not its square, so the cross product divided by it
		// is the perpendicular distance.
		final double length = distance(v, w);
		if (length == 0) {
			return distance(v, p);
		}
		final double distLine = cross(v, w, p) / length;
		if (distanceSegment) {
			// Example with v = (0,0) and w = (10,0): p = (15,3) lies past w, so the result is its
			// distance to w, about 5.83; p = (5,3) lies between them, so the result is |30 / 10| =
			// 3.
			if (dot(v, w, p) > 0) {
				return distance(w, p);
			}
			if (dot(w, v, p) > 0) {
				return distance(v, p);
			}
		}
		return Math.abs(distLine);
	}

	private void showInfoWindow(GeoPoint eventPos){
		if ( mInfoWindow == null )
			return;
		mInfoWindow.open(this, eventPos, 0, 0);
	}

	@Override
	public boolean onSingleTapConfirmed(MotionEvent event, final MapView mapView) {
		final Projection pj = mapView.getProjection();
		GeoPoint eventPos = (GeoPoint) pj.fromPixels((int) event.getX(), (int) event.getY());

		// The tolerance is the stroke width, measured in screen pixels.
		if (isCloseTo(eventPos, this.strokeWidth, mapView)) {
			if ( mOnClickListener == null ){
				return onClickDefault(this, eventPos);
			} else {
				return mOnClickListener.onClick(this, mapView, eventPos);
			}
		}
		return false;
	}

	private boolean onClickDefault(PolylinePath polyline, GeoPoint eventPos) {
		polyline.showInfoWindow(eventPos);
		return true;
	}

	@Override
	public void onDetach(MapView mapView) {
		// Drops the listener before the overlay is torn down.
		this.mOnClickListener = null;
		onDestroy();
	}

    /**
     * Records the time of the call so that draw can measure the 5 s hiding period from it.
     */
    public void isTouched(boolean touched) {
        this.touched = touched;
        touchedSet = System.currentTimeMillis();
    }

    public void setCross(boolean addCross) {
        // true selects the default ratio of 0.05 of half the canvas diagonal.
        this.crossSizeRatio = addCross ? DEFAULT_CROSS_SIZE_RATIO : 0f;
    }

    public void setCross(float ratio) {
        this.crossSizeRatio = ratio;
    }
}
