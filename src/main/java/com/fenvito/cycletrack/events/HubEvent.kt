/*
 * Wraps a Hub in an event that posts itself on the default EventBus.
 */
package com.fenvito.cycletrack.events

import com.fenvito.cycletrack.model.Hub

import org.greenrobot.eventbus.EventBus

class HubEvent(val hub: Hub) {
    fun post() {
        EventBus.getDefault().post(this)
    }
}
