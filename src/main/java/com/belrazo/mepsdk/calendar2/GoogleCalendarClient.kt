/*
 * Calendar client singleton storing credentials under its own tag, with IntegrationApi built by
 * retrofit.
 */
package com.belrazo.mepsdk.calendar2

import integration.IntegrationApi

object GoogleCalendarClient : CalendarClient<IntegrationApi>() {

    override val tagName: String = "moxo_google_calendar"

    override fun createService(): IntegrationApi = retrofit.create(IntegrationApi::class.java)

}
