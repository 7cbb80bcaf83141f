/*
 * Holds the settings for one authorization attempt and builds the URLs from them. Callers set the
 * public fields first, because both builders read them at call time. The site domain comes from
 * AccountManager on every call. authorizeUrl lives in the companion, so changing it affects every
 * instance.
 */
package app.oauth

import android.text.TextUtils
import androidx.lifecycle.ViewModel
import account2.AccountManager
import app.resources.ClientInternal

class OAuthViewModel : ViewModel() {
    // Central authentication service type, "zoom"、"docusign"、"integration_apps"
    var serviceType: String = ""

    // OAuth 2.0 access token
    var accessToken: String = ""

    // Authentication ID
    var authId: String = ""

    // Third-party application ID
    var integrationAppId: String = ""

    // Action appended to the redirect deep link
    var action: String = ""

    fun buildAuthUrl(): String {

        // Integration apps use the site's own authorize path with the app ID. Every other service
        // type goes to authorizeUrl followed by the service type.
        return if (serviceType == INTEGRATION_APPS) {
            "https://${AccountManager.getInstance().domain}/integration/framework/v1/oauth2/authorize/apps/${integrationAppId}?access_token=${accessToken}"
        } else {
            "$authorizeUrl/$serviceType?" +
                    "site_url=${AccountManager.getInstance().domain}&access_token=${accessToken}${if (!TextUtils.isEmpty(authId)) "&auth_id=$authId" else ""}"
        }

    }

    fun buildRedirectUrl(): String {
        val loginAccount = AccountManager.getInstance().domain
        // The deep link uses the app name as its scheme and the login domain as its host, and
        // carries action as a query parameter.
        val ourlookDeeplinkUrl = "${ClientInternal.getAppName()}://$loginAccount/?action=$action"
        // The same base as the non-integration auth URL, with the deep link inserted as target.
        return "$authorizeUrl/$serviceType?site_url=$loginAccount&access_token=${accessToken}&target=$ourlookDeeplinkUrl"
    }

    /**
     * Service-type names and parameter key names shared by callers.
     */
    companion object {
        const val ZOOM = "zoom"
        const val DOCUSIGN = "docusign"
        const val INTEGRATION_APPS = "integration_apps"
        const val GOOGLE_CALENDAR = "google_calendar"
        const val OUTLOOK_CALENDAR = "outlook_calendar"
        const val BOX = "box"
        const val AUTH_ID = "auth_id"
        const val ACCESS_TOKEN = "access_token"
        const val REFRESH_TOKEN = "refresh_token"
        const val LOGIN_ACCOUNT = "login_account"
        const val SERVICE = "service"

        // Authorization server URL
        var authorizeUrl = "https://auth.vendor.example/oauth2/authorize"
    }

}
