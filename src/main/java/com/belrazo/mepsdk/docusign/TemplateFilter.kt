/*
 * Four template filter choices, in order: own, shared, favourites, all.
 */
package com.belrazo.mepsdk.docusign

enum class TemplateFilter {
    MY_TEMPLATES,
    SHARED_WITH_ME,
    FAVOURITES,
    ALL_TEMPLATES
}
