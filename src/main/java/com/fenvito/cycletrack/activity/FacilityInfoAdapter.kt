/*
 * Binds a list of FacilityInfo items to inflated rows that show name, address, availability,
 * distance, capacity and opening time. getView inflates a row only when no recycled view is given,
 * tints its background with the current hub's display colour, and stores a Holder both as the view
 * tag and in a list. update() uses that list to refresh every created row without rebinding. The
 * per-row update picks one availability state and then either draws counts through drawPlaces or a
 * single label through setVisibilityAndColor.
 */
package com.fenvito.cycletrack.activity

import android.content.Context
import android.graphics.Color
import android.graphics.drawable.GradientDrawable
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ArrayAdapter
import android.widget.LinearLayout
import android.widget.TextView

import com.fenvito.cycletrack.CycleTrackMain
import com.fenvito.cycletrack.R
import com.fenvito.cycletrack.extensions.visible
import com.fenvito.cycletrack.model.FacilityInfo
import com.fenvito.cycletrack.sensors.GpsDevice

import org.apache.commons.lang3.StringUtils

class FacilityInfoAdapter(context: Context, private val resource: Int, list: MutableList<FacilityInfo>) : ArrayAdapter<FacilityInfo>(context, resource, list) {
  private val inflater: LayoutInflater = context.getSystemService(Context.LAYOUT_INFLATER_SERVICE) as LayoutInflater
  /**
   * Each holder is added once per inflated row and never removed, so update() also refreshes
   * recycled rows, each with the item it was last bound to.
   */
  private val holders = ArrayList<Holder>()

  /**
   * With three or more entries, index 1 feeds the upper line and index 2 the lower one, and a
   * count below 5 is replaced by the full label in fullColor. For example, [20, 12, 7] gives "12"
   * and, after padding, " 7".
   */
  private fun drawPlaces(holder: Holder, freePlaces: IntArray, fullColor: Int, freeColor: Int) {
    holder.labelFree.setTextColor(freeColor)
    if (freePlaces.size >= 3) {
      holder.high.visibility = View.VISIBLE
      holder.low.visibility = View.VISIBLE
      var upText = "" + freePlaces[1]
      if (freePlaces[1] < 5) {
        upText = context.getString(R.string.full)
        holder.available?.setTextColor(fullColor)
      } else
        holder.available?.setTextColor(freeColor)
      var downText = "" + freePlaces[2]
      if (freePlaces[2] < 5) {
        downText = context.getString(R.string.full)
        holder.availableDown.setTextColor(fullColor)
      } else
        holder.availableDown.setTextColor(freeColor)
      // Left-pad the shorter text so both lines line up
      if (upText.length > downText.length)
        downText = StringUtils.repeat(" ", upText.length - downText.length) + downText
      else if (upText.length < downText.length)
        upText = StringUtils.repeat(" ", downText.length - upText.length) + upText
      holder.available?.text = upText
      holder.availableDown.text = downText
      holder.available?.visibility = View.VISIBLE
      holder.availableDown.visibility = View.VISIBLE
    } else {
      // With fewer than three entries only index 0 is shown. Names starting with "Pop Up" put it
      // on the lower line and other names put it on the upper line.
      if (holder.facilityInfo?.name?.startsWith("Pop Up") == true) {
        holder.low.visibility = View.VISIBLE
        holder.availableDown.text = "" + freePlaces[0]
        holder.available?.visibility = View.GONE
        holder.availableDown.visibility = View.VISIBLE
      } else {
        holder.low.visibility = View.GONE
        holder.available?.text = "" + freePlaces[0]
        holder.availableDown.visibility = View.GONE
        holder.available?.visibility = View.VISIBLE
      }
      holder.high.visibility = View.GONE
      holder.available?.setTextColor(freeColor)
      holder.availableDown.setTextColor(freeColor)
    }
    holder.labelFree.visibility = View.VISIBLE
  }

  /**
   * Shows one string resource on the upper line and hides the lower line and both markers. The
   * free label becomes INVISIBLE rather than GONE, so it keeps its space.
   */
  private fun setVisibilityAndColor(holder: Holder, availableText: Int, color: Int) {
    holder.available?.setText(availableText)
    holder.available?.setTextColor(color)
    holder.labelFree.visibility = View.INVISIBLE
    holder.available?.visibility = View.VISIBLE
    holder.availableDown.visibility = View.GONE
    holder.high.visibility = View.GONE
    holder.low.visibility = View.GONE
  }

  private fun update(holder: Holder) {
    // Rows without an upper text view or without a bound item are left untouched.
    if (holder.available == null || holder.facilityInfo == null)
      return
    val info = holder.facilityInfo
    val message = info?.message
    val hub = CycleTrackMain.currentHub
    val colorFree = hub?.colorFree ?:
        context.resources.getColor(R.color.freeColor)
    val freePlaces = info?.getFreePlaces()

    // The first matching branch wins, so safes are checked before any message, and "DRUK" is
    // checked before the open flag. As a result, a busy facility shows counts in a fixed colour
    // even when it is not open.
    if (info?.locationType == FacilityInfo.LocationType.fietskluizen) {
      setVisibilityAndColor(holder, R.string.safes, colorFree)
    } else if (message != null && message == "DRUK") {
      // This throws if getFreePlaces returned null.
      drawPlaces(holder, freePlaces!!, Color.RED, -22016)
    } else if (info == null || !info.isOpen || message != null && message == "GESLOTEN") {
      setVisibilityAndColor(holder, R.string.closed, Color.RED)
    } else if (freePlaces!![0] < 0 || message != null && message == "OPEN") {
      setVisibilityAndColor(holder, R.string.open, colorFree)
    } else if (freePlaces[0] == 0 || message != null && message == "VOL") {
      setVisibilityAndColor(holder, R.string.full, Color.RED)
    } else if (freePlaces[0] > 0) {
      drawPlaces(holder, freePlaces, Color.RED, colorFree)
    } else {
      setVisibilityAndColor(holder, R.string.no_text, Color.RED)
    }

    // Distance appears only after the GPS device has reported a location.
    if (GpsDevice.lastLocation != null) {
      holder.distance.visibility = View.VISIBLE
      holder.distance.text = info?.getDistanceString(context)
    } else {
      holder.distance.visibility = View.GONE
    }

    // Capacity is shown only when a total-places string exists, and is otherwise hidden.
    holder.capacity.visible = (info?.getTotalPlacesString(context)?.let {
      holder.capacity.text = it
      true
    } ?: false)

    // The upcoming opening time is shown when available, and otherwise the view is removed from
    // the layout.
    info?.getComingOpeningTimeString(context)?.let {
      holder.openingTime.text = it
      holder.openingTime.visibility = View.VISIBLE
    } ?: holder.openingTime.setVisibility(View.GONE)
  }

  /**
   * Re-renders all rows, for example after locations or availability change.
   */
  fun update() {
    for (holder in holders)
      update(holder)
  }

  override fun getView(position: Int, convertView: View?, parent: ViewGroup): View {
    val item = getItem(position)
    var holder: Holder?
    var view = convertView
    if (view == null) {
      view = inflater.inflate(resource, parent, false)
      val backgroundLayout = view.findViewById(R.id.backgroundLayout) as LinearLayout
      if (backgroundLayout.background is GradientDrawable) {
        val hub = CycleTrackMain.currentHub
        hub?.let{(backgroundLayout.background as GradientDrawable).setColor(it.colorBackgroundDisplay) }
      }
      holder = Holder(view)
      view.tag = holder
      holders.add(holder)
    } else
      holder = view.tag as Holder

    // A null item leaves a recycled row showing its previous content.
    if (item != null) {
      var name = item.name
      // Expands this abbreviation in the name before it is displayed.
      if (name != null && name.contains("Koestrt"))
        name = name.replace("Koestrt", "Koestraat")
      holder.name.text = name
      holder.address.text = item.shortAddress
      holder.facilityInfo = item

      update(holder)
    }

    return view!!
  }

  /**
   * Caches row views once per inflation. Only the upper availability view may be absent from the
   * layout.
   */
  private class Holder(view: View) {
    internal var facilityInfo: FacilityInfo? = null
    internal val name: TextView = view.findViewById(R.id.facilityName)
    internal val address: TextView = view.findViewById(R.id.facilityAddress)
    internal val capacity: TextView = view.findViewById(R.id.facilityCapacity)
    internal val available: TextView? = view.findViewById(R.id.facilityAvailabilityUp)
    internal val availableDown: TextView = view.findViewById(R.id.facilityAvailabilityDown)
    internal val openingTime: TextView = view.findViewById(R.id.facilityOpeningTime)
    internal val distance: TextView = view.findViewById(R.id.facilityDistance)
    internal val labelFree: TextView = view.findViewById(R.id.facilityLabelFree)
    internal val high: View = view.findViewById(R.id.high)
    internal val low: View = view.findViewById(R.id.low)
  }

}
