/*
 * Reads the client portal customization JSON from the sync manager and parses it with Gson into
 * dashboard section items. It either looks up one section's custom label or lists all sections by
 * mobile order. Each call reads and parses the JSON afresh, and nothing is cached.
 */
package com.belrazo.mepsdk.helpers

import app.feed.CoreManager
import com.google.gson.Gson
import com.google.gson.reflect.TypeToken
import com.belrazo.mepsdk.dashboard.DashboardPresenter

class DashboardSectionHelper {
    companion object {
        @JvmStatic
        fun getSectionLabel(sectionType: String): String {
            val json =
                CoreManager.getInstance().userManager.syncManager.clientPortalCustomization
            if (json.isEmpty()) return ""
            val type = object : TypeToken<List<DashboardPresenter.OrderedItem?>>() {
            }.type
            val sections: List<DashboardPresenter.OrderedItem> = Gson().fromJson(json, type)
            val section = sections.firstOrNull { it.id == sectionType }
            // A label is used only when the section is marked customized. A missing section, an
            // uncustomized one or a null label all give an empty string.
            return if (section?.customized == true) {
                section.label ?: ""
            } else {
                ""
            }
        }

        @JvmStatic
        fun getSections(): List<DashboardPresenter.OrderedItem>? {
            val json =
                CoreManager.getInstance().userManager.syncManager.clientPortalCustomization
            if (json.isEmpty()) return null

            val type = object : TypeToken<List<DashboardPresenter.OrderedItem>>() {
            }.type
            val list: MutableList<DashboardPresenter.OrderedItem> = Gson().fromJson(json, type)
            // Sorts in descending order of mobileOrderNumber because c2 is compared with c1, so
            // orders 1, 3, 2 come out as 3, 2, 1.
            list.sortWith() { c1, c2 ->
                c2.mobileOrderNumber.compareTo(c1.mobileOrderNumber)
            }
            return list
        }

        /** The flow list's name for getSectionLabel. */
        @JvmStatic
        fun getSectionTitle(sectionType: String): String = getSectionLabel(sectionType)

    }

}
