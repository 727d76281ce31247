/*
 * Shows a country map image loaded from assets and lays one clickable image per hub over it, each
 * placed by mapping the hub's longitude and latitude into the area where the picture is drawn.
 * onCreateView inflates the layout, loads the first country's image and schedules createButtons on
 * the main thread 100 ms later. createButtons polls until the image view has a width, then
 * computes the picture's fitted size and adds the buttons. Both rootView and countryImage are set
 * in onCreateView, so createButtons must not run before it. Each button's click passes its hub to
 * onButtonClick, which newInstance sets.
 */
package com.fenvito.cycletrack.fragments

import android.graphics.drawable.Drawable
import android.os.Build
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.RelativeLayout
import androidx.fragment.app.Fragment
import com.fenvito.cycletrack.R
import com.fenvito.cycletrack.model.Hub
import com.fenvito.cycletrack.model.Model
import com.fenvito.util.logging.LLog
import com.fenvito.util.util.SleepAndWake
import java.io.IOException

class OverviewFragment : Fragment() {

    private lateinit var countryImage: ImageView

    private lateinit var rootView: View

    /**
     * Callback for hub taps; it defaults to a no-op, so a fragment built without newInstance
     * ignores clicks.
     */
    internal var onButtonClick: (Hub) -> Unit = {}

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        rootView = inflater.inflate(R.layout.fragment_overview, container, false)

        countryImage = rootView.findViewById(R.id.country)

        // Only the first country is used; with an empty list no image is loaded.
        val country = Model.countries.firstOrNull()

        val image = country?.imagePath

        image?.let {
            // An empty path is skipped, and a failed asset open is only logged, leaving the view
            // without a drawable, which later stops createButtons.
            if (it.length > 0) {
                // set the country image
                try {
                    val drawable = context?.assets?.open(it)?.use { stream -> Drawable.createFromStream(stream, null) }
                    countryImage.setImageDrawable(drawable)
                } catch (e: IOException) {
                    LLog.e("Could not open file " + it)
                }
            }
        }

        // create the buttons after a short delay

        SleepAndWake.runInMain(100) { createButtons() }

        return rootView

    }

    fun createButtons(step: Int = 0) {

        val layout = rootView.findViewById(R.id.overviewLayout) as RelativeLayout

        // Buttons are a third of the view's width by a tenth of its height; the width reads 0
        // until layout has run.
        val size = countryImage.width / 3

        if (size == 0) {

            // the image wasn't properly blown up yet so wait a little and try again, at most 10 times

            LLog.d("step = " + step)
            // At most 10 retries, 100 ms apart; after the last one no buttons are created.
            if (step < 10) {
                SleepAndWake.runInMain(100) { createButtons(step + 1) }
            }
            return
        }

        val height = countryImage.height / 10

        val country = Model.countries.firstOrNull()

        // Without a picture the view stays empty and no buttons are placed.
        if (countryImage.drawable == null) return

        val imageRatio : Double = countryImage.width.toDouble() / countryImage.height.toDouble()
        val jpgRatio : Double = countryImage.drawable.intrinsicWidth.toDouble() / countryImage.drawable.intrinsicHeight.toDouble()


        LLog.d("Width: " + countryImage.drawable.intrinsicWidth + " vs " + countryImage.width)
        LLog.d("Height: " + countryImage.drawable.intrinsicHeight + " vs " + countryImage.height)
        LLog.d("Ratios: " + jpgRatio + " vs " + imageRatio)

        // the placement of the image within the view is computed here from the image dimensions

        var blownUpWidth : Int
        var blownUpHeight : Int

        // Example: a 300x300 view (ratio 1.0) with a 600x400 picture (ratio 1.5) gives width 300
        // and height 300 / 1.5 = 200, so the picture is bounded by width. Otherwise height fills
        // the view and width is scaled.
        if (jpgRatio > imageRatio) {

            // we're wider than the image ratio, so the image fits horizontally.
            blownUpWidth = countryImage.width
            blownUpHeight = (countryImage.width.toDouble() / jpgRatio).toInt()
        } else {
            blownUpHeight = countryImage.height
            blownUpWidth = (jpgRatio * countryImage.height.toDouble()).toInt()
        }

        country?.let {
            for (hub in Model.hubs) {

                val button = ImageView(rootView.context)

                val img = hub.imageUrl

                // A button is added and clickable even when no drawable matches its name.
                if (img != null && !img.contains('.') && Model.drawableMap.containsKey(img)) {
                    // we have a resource id for this image
                    val resId = Model.drawableMap[img] ?: continue

                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                        button.setImageDrawable(rootView.resources.getDrawable(resId, null))
                    } else {
                        button.setImageDrawable(rootView.resources.getDrawable(resId))
                    }

                }

                val buttonParam = RelativeLayout.LayoutParams(size, height)

                // In the example above, padLeft = 0 and padTop = (300 - 200) / 2 = 50, assuming
                // the picture is centred.
                val imagePadLeft = ((countryImage.width - blownUpWidth)/2).toDouble()
                val imagePadTop = ((countryImage.height - blownUpHeight)/2).toDouble()

                // Longitude maps linearly across the drawn width, and half the button width is
                // subtracted to centre it. Example: a hub midway between min and max, width 300,
                // size 100: 0 + 150 - 50 = 100.
                val imageViewLeft = imagePadLeft + (blownUpWidth * (hub.longitude - it.minLongitude)/(it.maxLongitude - it.minLongitude)) - (size/2).toDouble()

                // Latitude is measured down from maxLatitude, so northern hubs sit nearer the top.
                val imageViewTop = imagePadTop + (blownUpHeight * (it.maxLatitude - hub.latitude)/(it.maxLatitude - it.minLatitude)) - (height/2).toDouble()

                buttonParam.addRule(RelativeLayout.ALIGN_PARENT_LEFT, RelativeLayout.TRUE)
                buttonParam.addRule(RelativeLayout.ALIGN_PARENT_TOP, RelativeLayout.TRUE)
                button.setPadding(0,0,0,0)

                val offset = 0

                // The button is aligned to the parent's top-left, so these margins alone set its
                // position; the fractions are truncated.
                buttonParam.setMargins(((imageViewLeft - offset)).toInt(),
                        ((imageViewTop - offset)).toInt(), 0, 0)

                layout.addView(button, buttonParam)
                button.setOnClickListener { onButtonClick(hub) }
            }
        }
    }


    companion object {
        /**
         * The callback is stored in a field rather than in the fragment's arguments.
         */
        fun newInstance(onButtonClick: (Hub) -> Unit): Fragment {
            val fragment = OverviewFragment()
            fragment.onButtonClick = onButtonClick
            return fragment
        }
    }
}
