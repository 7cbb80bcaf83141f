/*
 * Singleton CalendarClient keeping its account in a separate profile tag; retrofit creates its
 * IntegrationApi.
 */
package com.belrazo.mepsdk.calendar2

import integration.IntegrationApi

object OutlookCalendarClient : CalendarClient<IntegrationApi>() {

    override val tagName: String = "moxo_outlook_calendar"

    override fun createService(): IntegrationApi = retrofit.create(IntegrationApi::class.java)

}
