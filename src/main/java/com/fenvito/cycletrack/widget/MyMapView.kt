/*
 * An osmdroid MapView subclass that shows a bike map with the rider's position, a path trace and
 * facility markers for the current hub. Setup is deferred until LumiMainActivity reports init;
 * initView then registers on the EventBus, sets a tile source, and, if a location permission is
 * held, adds controls, a scale bar, the saved zoom, the trace overlay and the GPS and facility
 * listeners. GPS data is posted to the main thread to move the home marker and extend the trace,
 * and facility updates create or refresh markers whose icons carry drawn text. The hub, trace,
 * path points and touch time live in the companion object, so they are shared by all instances and
 * outlive any one view. onDetach removes the listeners and sets a flag that already-queued
 * callbacks check.
 */
package com.fenvito.cycletrack.widget

import android.Manifest
import android.content.Context
import android.content.pm.PackageManager
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.drawable.BitmapDrawable
import android.location.LocationManager
import android.os.Build
import android.util.AttributeSet
import android.util.DisplayMetrics
import android.view.MotionEvent

import androidx.core.app.ActivityCompat
import androidx.core.content.ContextCompat

import com.fenvito.cycletrack.CycleTrackMain
import com.fenvito.cycletrack.R
import com.fenvito.cycletrack.events.HubEvent
import com.fenvito.cycletrack.model.FacilitiesModel
import com.fenvito.cycletrack.model.FacilityInfo
import com.fenvito.cycletrack.model.Hub
import com.fenvito.cycletrack.preferences.PreferenceKey
import com.fenvito.cycletrack.sensors.Device
import com.fenvito.cycletrack.sensors.GpsDevice
import com.fenvito.util.Globals
import com.fenvito.util.activity.LumiMainActivity
import com.fenvito.util.data.Data
import com.fenvito.util.data.DataType
import com.fenvito.util.logging.LLog
import com.fenvito.util.util.SleepAndWake

import java.lang.ref.WeakReference
import java.util.EnumSet

import org.greenrobot.eventbus.EventBus
import org.greenrobot.eventbus.Subscribe
import org.greenrobot.eventbus.ThreadMode
import org.osmdroid.events.MapListener
import org.osmdroid.events.ScrollEvent
import org.osmdroid.events.ZoomEvent
import org.osmdroid.tileprovider.MapTileProviderBasic
import org.osmdroid.tileprovider.tilesource.OnlineTileSourceBase
import org.osmdroid.tileprovider.tilesource.XYTileSource
import org.osmdroid.util.GeoPoint
import org.osmdroid.views.CustomZoomButtonsController
import org.osmdroid.views.MapView
import org.osmdroid.views.overlay.Marker
import org.osmdroid.views.overlay.ScaleBarOverlay

class MyMapView : MapView {
    private var textPaint: Paint? = null
    /**
     * Facility markers keyed by facility id in insertion order, so a repeated update changes the
     * existing marker instead of adding a second overlay.
     */
    private val facilityMarkers: MutableMap<String, Marker> = LinkedHashMap()
    private var facilityListener: FacilitiesModel.Listener? = null
    private var gpsListener: com.fenvito.cycletrack.sensors.Device.Listener? = null
    /**
     * Set only at the end of a full initView, after the permission check; it keeps getMaxZoomLevel
     * from saving a zoom before the preference value has been applied.
     */
    private var initDone = false

    /**
     * initView runs only when the init listener fires, not here; in edit mode no listener is
     * added, so the view stays an empty map.
     */
    constructor(context: Context) : super(context) {
        if (!isInEditMode) {
            LLog.d("Constructor called")
            LumiMainActivity.addInitListener(object : LumiMainActivity.InitListener {
                override fun onInit() {
                    initView()
                }
            })
        }
        // Set even in edit mode, so lastInstance refers to the most recently constructed view.
        lastInstanceRef = WeakReference(this)
    }

    constructor(context: Context, attrs: AttributeSet?) : super(context, attrs) {
        if (!isInEditMode) {
            LLog.d("Constructor called")
            LumiMainActivity.addInitListener(object : LumiMainActivity.InitListener {
                override fun onInit() {
                    initView()
                }
            })
        }
        lastInstanceRef = WeakReference(this)
    }

    /**
     * Each constant builds a new XYTileSource with a display name, minimum zoom 0, its own maximum
     * zoom, 256-pixel tiles and the .png extension.
     */
    enum class TileSourceType {
        CYCLEMAP {
            override fun getSourceBase(): OnlineTileSourceBase? {
                return XYTileSource("CycleMap", 0, 17, 256, ".png",
                        arrayOf("http://a.tile.opencyclemap.org/cycle/", "http://b.tile.opencyclemap.org/cycle/",
                                "http://c.tile.opencyclemap.org/cycle/"))
            }
        },
        HIKEBIKEMAP {
            override fun getSourceBase(): OnlineTileSourceBase? {
                return XYTileSource("OpenStreetMap Hikebikemap.de", 0, 18, 256, ".png",
                        arrayOf("http://a.tiles.wmflabs.org/hikebike/", "http://b.tiles.wmflabs.org/hikebike/",
                                "http://c.tiles.wmflabs.org/hikebike/"))
            }
        },
        OUTDOORS {
            override fun getSourceBase(): OnlineTileSourceBase? {
                return XYTileSource("Outdoors", 0, 17, 256, ".png",
                        arrayOf("http://a.tile.thunderforest.com/outdoors/",
                                "http://b.tile.thunderforest.com/outdoors/", "http://c.tile.thunderforest.com/outdoors/"))
            }
        },
        LANDSCAPE {
            override fun getSourceBase(): OnlineTileSourceBase? {
                return XYTileSource("Landscape", 0, 17, 256, ".png",
                        arrayOf("http://a.tile.thunderforest.com/landscape/",
                                "http://b.tile.thunderforest.com/landscape/", "http://c.tile.thunderforest.com/landscape/"))
            }
        },
        MAPNIK {
            override fun getSourceBase(): OnlineTileSourceBase? {
                return XYTileSource("Mapnik", 0, 19, 256, ".png",
                        arrayOf("http://a.tile.openstreetmap.org/", "http://b.tile.openstreetmap.org/",
                                "http://c.tile.openstreetmap.org/"))
            }
        };

        open fun getSourceBase(): OnlineTileSourceBase? {
            return null
        }

        open val isOverlay: Boolean
            get() = false

        companion object {
            /**
             * Wraps the index by the number of constants: with five, fromInt(7) gives index 2,
             * OUTDOORS. The index must not be negative, because Kotlin's % keeps the sign and the
             * array lookup would fail.
             */
            fun fromInt(index: Int): TileSourceType {
                return values()[index % values().size]
            }
        }
    }

    // ===========================================================
    // Methods
    // ===========================================================
    private fun initView() {
        LLog.d("initView called")
        try {
            // A second initView on the same view would register again, which EventBus rejects with
            // an exception; the catch lets setup continue.
            EventBus.getDefault().register(this)
        } catch (e: Exception) {
            LLog.e("Trying to register event bus, but already registered, $e")
        }
        // The tile source is set before the permission check, so tiles load even when the method
        // returns early below.
        setTileProvider(MapTileProviderBasic(context, TileSourceType.HIKEBIKEMAP.getSourceBase()))
        val manager = context.getSystemService(Context.LOCATION_SERVICE) as LocationManager
        val finePermissionCheck = ActivityCompat.checkSelfPermission(context, Manifest.permission.ACCESS_FINE_LOCATION)
        val coarsePermissionCheck = ActivityCompat.checkSelfPermission(context, Manifest.permission.ACCESS_COARSE_LOCATION)
        // Without either permission the method stops here: no controls, trace or listeners, and
        // initDone stays false. The permission is also needed for getLastKnownLocation further
        // down.
        if (finePermissionCheck != PackageManager.PERMISSION_GRANTED && coarsePermissionCheck != PackageManager.PERMISSION_GRANTED) {
            LLog.d("Could not get fine or coarse location permission")
            return
        }
        isClickable = true
        isLongClickable = true
        setUseDataConnection(true)
        setMultiTouchControls(true)
        zoomController.setVisibility(CustomZoomButtonsController.Visibility.SHOW_AND_FADEOUT)

        // Add scale bar
        val mScaleBarOverlay: ScaleBarOverlay = ScaleBarOverlay(this)
        mScaleBarOverlay.setAlignBottom(true)
        mScaleBarOverlay.setMaxLength(2.54f) // Inch
        mScaleBarOverlay.setEnableAdjustLength(true)
        val metrics: DisplayMetrics? = Globals.getMetrics()
        // Text size follows screen density: at an xdpi of 320 it is 320 * 12 / 100 = 38.4 pixels.
        if (metrics != null) mScaleBarOverlay.setTextSize(metrics.xdpi * 12 / 100)
        overlays.add(mScaleBarOverlay)

        // setup the zoom level
        val zoomLevel = PreferenceKey.ZOOM.double
        // The zoom saved by getMaxZoomLevel is restored here.
        controller.setZoom(zoomLevel)
        var geoPoint = GeoPoint(52.370216, 4.895168) //Amsterdam
        // The fixed default center is used only when GPS has no last known fix.
        val location = manager.getLastKnownLocation(LocationManager.GPS_PROVIDER)
        if (location != null) {
            geoPoint = GeoPoint(location.latitude, location.longitude)
        }

        // With a current hub the map centers on it and gets its facility markers; otherwise it
        // centers on the GPS or default point.
        val cHub = CycleTrackMain.currentHub
        hub = cHub
        if (cHub == null) controller.setCenter(geoPoint) else if (cHub != null) {
            updateHubData(cHub)
        }
        // Seeds centerMap so it works before the first live fix arrives.
        lastPoint = geoPoint
        // The trace is shared through the companion, so each new view replaces it, and the shared
        // pathPoints are replayed so the earlier path reappears.
        trace = PolylinePath(PATH)
        trace?.setColor(ContextCompat.getColor(context, R.color.pathRed))
        trace?.setWidth(10f)
        trace?.setCross(0.02f)
        overlays.add(trace)
        trace?.setPoints(pathPoints, -1.0)
        initDone = true

        // A second init replaces the listeners of the first.
        GpsDevice.removeListener(gpsListener)
        FacilitiesModel.removeListener(facilityListener)
        gpsListener = object : Device.Listener {
            override fun onDeviceData(device: Device, data: Data) {
                // Data without a location, or with fewer than two values, is ignored; index 0 is
                // read as latitude and index 1 as longitude.
                if (!data.hasDataType(DataType.LOCATION)) return
                val latLong = data.getDoubles(device.name, DataType.LOCATION)
                if (latLong == null || latLong.size < 2) return
                // Overlays are changed only on the main thread; the detached check drops fixes
                // queued before the view was detached.
                SleepAndWake.runInMain(Runnable {
                    if (detached) return@Runnable
                    if (visibility != VISIBLE) {
                        visibility = VISIBLE
                    }

                    val point = GeoPoint(latLong[0], latLong[1])

                    // Add or update the position marker myself
                    if (homeMarker == null) {
                        LLog.d("Trying to create marker: Me for MapView $this.")
                        homeMarker = ScalableMarker(this@MyMapView)
                        homeMarker?.let { marker ->
                            marker.setScale(0.8f)
                            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                                marker.setIcon(resources.getDrawable(R.mipmap.ic_bicycle, null))
                                marker.setImage(resources.getDrawable(R.mipmap.ic_bicycle, null))
                            } else {
                                marker.setIcon(resources.getDrawable(R.mipmap.ic_bicycle))
                                marker.setImage(resources.getDrawable(R.mipmap.ic_bicycle))
                            }
                            marker.setTitle(if (context != null) context.getString(R.string.me) else null)
                            marker.setPosition(point)
                            // Centered horizontally and anchored at 0.9 of the height, so the
                            // point sits near the bottom of the icon.
                            marker.setAnchor(ANCHOR_U, 0.9f)
                            overlays.add(marker)
                        }
                    } else {
                        homeMarker?.setPosition(point)
                    }
                    // The trace gets every fix, but pathPoints and lastPoint take at most one per
                    // second, gated by prev.
                    trace?.addPoint(point)
                    val mTime = System.currentTimeMillis()
                    if (mTime - prev > 1000) {
                        pathPoints.add(point)
                        lastPoint = point
                        // Auto-centering needs no touch for TOUCH_TIME_OUT, more than 10 seconds
                        // since a hub was set, and mayCenter, which only centerMap sets to true.
                        // isCentered is only ever set to true, so this happens at most once per
                        // process.
                        if (mTime - touched > TOUCH_TIME_OUT) {
                            if (!isCentered && mTime - timeHubSet > 10000 && mayCenter) {
                                controller.setCenter(point)
                                isCentered = true
                            }
                        }
                        prev = mTime
                    }
                }, "MyMapView.onDeviceData")
            }
        }
        if (gpsListener != null) GpsDevice.getInstance(gpsListener as Device.Listener)
        facilityListener = object : FacilitiesModel.Listener {
            // Only records the hub; markers and centering change in onFacilityUpdate.
            override fun onFacilitiesChanged(hub: Hub, reOrder: Boolean) {
                MyMapView.hub = hub
            }

            override fun onFacilityUpdate(hub: Hub, events: EnumSet<FacilityInfo.InfoEvent>, info: FacilityInfo?) {
                SleepAndWake.runInMain(Runnable {
                    if (detached) return@Runnable
                    // A hub change re-centers on the new hub and blocks auto-centering, as
                    // updateHubData does.
                    if (MyMapView.hub != hub) {
                        MyMapView.hub = hub
                        val geoPoint = GeoPoint(hub.latitude, hub.longitude)
                        controller.setCenter(geoPoint)
                        mayCenter = false
                        timeHubSet = System.currentTimeMillis()
                    }
                    // The events are passed on, so an existing marker redraws its icon only when
                    // its message changed.
                    info?.let { createFacilityMarker(events, it) }

                    invalidate()
                })
            }
        }
        if (facilityListener != null) FacilitiesModel.addListener(facilityListener as FacilitiesModel.Listener)
        // Scrolling closes any open facility info window; zoom events are left unhandled.
        addMapListener(object : MapListener {
            override fun onScroll(event: ScrollEvent): Boolean {
                for (marker in facilityMarkers.values) {
                    if (marker.isInfoWindowShown) marker.infoWindow?.close()
                }
                return true
            }

            override fun onZoom(event: ZoomEvent): Boolean {
                return false
            }
        })
    }

    private var prevZoom = 0.0
    /**
     * Used as a hook to save the zoom: whenever the map asks for the maximum and the zoom has
     * changed after init, the new value is stored. Going from zoom 15 to 16 stores 16 once; later
     * calls at 16 write nothing.
     */
    override fun getMaxZoomLevel(): Double {
        val zoom = zoomLevelDouble
        if (zoom != prevZoom && zoom > 0 && initDone) {
            PreferenceKey.ZOOM.set(zoom)
        }
        prevZoom = zoom
        return super.getMaxZoomLevel()
    }

    /**
     * Delivered on the main thread by EventBus, so markers can be changed directly.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onHubEvent(event: HubEvent) {
        updateHubData(event.hub)
    }

    /**
     * Centers on the hub, blocks GPS auto-centering, and creates or refreshes a marker for each
     * facility. Because events is null, existing markers also get their icon redrawn.
     */
    private fun updateHubData(hub: Hub) {
        val geoPoint = GeoPoint(hub.latitude, hub.longitude)
        controller.setCenter(geoPoint)
        mayCenter = false
        timeHubSet = System.currentTimeMillis()
        val info = FacilitiesModel.getAllFacilityObjs(hub)
        if (info != null && info.isNotEmpty()) {
            for (i in info) {
                createFacilityMarker(null, i)
            }
        }
    }

    /**
     * Looks up the marker by facility id. A facility with a null id is never stored, so each call
     * creates another marker for it.
     */
    internal fun createFacilityMarker(events: EnumSet<FacilityInfo.InfoEvent>?, info: FacilityInfo) {
        val marker = facilityMarkers[info.id]
        if (marker == null) {
            LLog.d("Trying to create marker for " + info.name + " for MapView " + this + ".")
            val marker = ScalableMarker(this)
            marker.setPosition(GeoPoint(info.latitude, info.longitude))
            marker.setPanToView(false)
            marker.setAnchor(Marker.ANCHOR_CENTER, Marker.ANCHOR_CENTER)
            marker.setTitle(info.name)
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                marker.setImage(resources.getDrawable(R.mipmap.ic_facility_with_bicycle, null))
            } else {
                marker.setImage(resources.getDrawable(R.mipmap.ic_facility_with_bicycle))
            }
            marker.setSnippet(info.getInfoString(context))
            drawOnFacilityMarker(marker, info.message)
            marker.setRelatedObject(info)
            // Extra facilities are drawn at half size.
            if (info.isExtra) {
                marker.setScale(0.5f)
            }
            marker.setInfoWindow(FacilityInfoWindow(this))
            overlays.add(marker)
            info.id?.let { facilityMarkers[it] = marker }
        } else {
            // A null events set means a full refresh, so the icon is redrawn; the snippet is
            // refreshed on every update.
            if (events == null || events.contains(FacilityInfo.InfoEvent.MESSAGE_CHANGED)) drawOnFacilityMarker(marker, info.message)
            marker.setSnippet(info.getInfoString(context))
        }
    }

    /**
     * With no text the marker gets the plain facility-with-bicycle icon; with text the base
     * facility icon is copied and the text drawn onto it.
     */
    private fun drawOnFacilityMarker(mapMark: Marker, text: String?) {
        val bitmap: Bitmap
        if (text == null) {
            bitmap = BitmapFactory.decodeResource(resources, R.mipmap.ic_facility_with_bicycle)
        } else {
            val decodedMap: Bitmap = BitmapFactory.decodeResource(resources, R.mipmap.ic_facility)
            // Decoded resources are immutable and a Canvas needs a mutable bitmap, hence the
            // ARGB_8888 copy.
            bitmap = decodedMap.copy(Bitmap.Config.ARGB_8888, true)
            val canvas = Canvas(bitmap)
            // The paint is created once per view and reused for every marker.
            if (textPaint == null) {
                textPaint = Paint()
                textPaint!!.color = Color.WHITE
                textPaint!!.textSize = 26.0f
                textPaint!!.isFakeBoldText = true
                textPaint!!.textAlign = Paint.Align.CENTER
                textPaint!!.isAntiAlias = true
            }
            textPaint?.let {
                var dispText = text
                // The message GESLOTEN is shown as X.
                if (dispText == "GESLOTEN") dispText = "X"
                // compute the baseline
                val baseline = (it.descent() + it.ascent()).toInt()
                canvas.drawText(dispText ?: "", bitmap.width * 0.5f, bitmap.height * ANCHOR_V - baseline / 2, it)
            }
        }
        mapMark.setIcon(BitmapDrawable(resources, bitmap))
    }

    /**
     * Every action except up, cancel and pointer-up marks the trace as touched and stamps the
     * time, which holds off auto-centering for TOUCH_TIME_OUT. A null event has a null action and
     * counts as a touch.
     */
    override fun onTouchEvent(event: MotionEvent?): Boolean {
        val action = event?.action
        if (trace != null) {
            if (action != MotionEvent.ACTION_UP && action != MotionEvent.ACTION_CANCEL && action != MotionEvent.ACTION_POINTER_UP) {
                trace?.isTouched(true)
                touched = System.currentTimeMillis()
            } else {
                trace?.isTouched(false)
            }
        }
        return super.onTouchEvent(event)
    }

    /**
     * Re-centers on the last recorded fix and re-enables auto-centering at once by clearing
     * timeHubSet.
     */
    fun centerMap() {
        if (lastPoint != null) {
            controller.setCenter(lastPoint)
            timeHubSet = 0
            mayCenter = true
        }
    }

    /**
     * The reverse of centerMap: centers on the hub and blocks GPS auto-centering.
     */
    fun centerMapHub() {
        val hub = MyMapView.hub
        if (hub != null) {
            val geoPoint = GeoPoint(hub.latitude, hub.longitude)
            controller.setCenter(geoPoint)
            timeHubSet = System.currentTimeMillis()
            mayCenter = false
        }
    }

    // checked by callbacks that were posted before the view was detached
    private var detached = false
    /**
     * Removes the listeners, leaves the EventBus and forgets the markers, so later callbacks find
     * the flag set and return without touching the map.
     */
    override fun onDetach() {
        detached = true
        LLog.d("Detaching")
        GpsDevice.removeListener(gpsListener)
        FacilitiesModel.removeListener(facilityListener)
        lastInstanceRef = null
        EventBus.getDefault().unregister(this)
        facilityMarkers.clear()
        super.onDetach()
    }

    private var lastPoint: GeoPoint? = null
    private var homeMarker: ScalableMarker? = null
    /**
     * Time a hub was last centered; GPS auto-centering waits 10 seconds after it.
     */
    private var timeHubSet: Long = 0
    private var mayCenter = false
    /**
     * Time of the last fix added to pathPoints, for the one-per-second limit.
     */
    private var prev: Long = 0

    interface MenuListener {
        fun onGetFacilityMenu(facilityInfo: FacilityInfo)
    }

    companion object {
        /**
         * Shared by all instances, so the recorded path survives the view being recreated.
         */
        private val pathPoints = ArrayList<GeoPoint>()
        private const val ANCHOR_U = 0.5f
        private const val ANCHOR_V = 0.6f
        private const val PATH = 1
        /**
         * 20 minutes, which is 1,200,000 milliseconds.
         */
        private const val TOUCH_TIME_OUT = 20 * 60 * 1000.toLong()
        private var hub: Hub? = null
        private var trace: PolylinePath? = null
        private var isCentered = false
        private var touched: Long = 0
        private var lastInstanceRef: WeakReference<MyMapView>? = null
        /**
         * Null once the view is detached or has been garbage collected.
         */
        val lastInstance: MyMapView?
            get() = if (lastInstanceRef != null) {
                lastInstanceRef!!.get()
            } else {
                null
            }
        var markerClickListener: MenuListener? = null
    }
}
