package jwt;

import android.text.TextUtils;

import app.resources.ClientInternal;

import com.belrazo.binder.model.entity.User2;
import com.belrazo.binder.model.interactor.MyProfileInteractorImpl;
import com.belrazo.mepsdk.alerts.LocaleManager;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Builds the parameters of a JWT quick-link request for one user, with the same fields as the
 * quick links' own request (QuickLinkClickHandler): one identity field, chosen in the order email,
 * unique_id, phone_number, then display id, link title and url, org and app language.
 */
public final class JwtRequestBuilder {

    private JwtRequestBuilder() {
    }

    public static String buildRequestJson(User2 user, String binderId, String url, String label) {
        JSONObject json = new JSONObject();
        try {
            if (!TextUtils.isEmpty(binderId)) {
                json.put("binder_id", binderId);
            }
            if (user != null) {
                if (!TextUtils.isEmpty(user.getEmail())) {
                    json.put("email", user.getEmail());
                } else if (!TextUtils.isEmpty(user.getUniqueId())) {
                    json.put("unique_id", user.getUniqueId());
                } else if (!TextUtils.isEmpty(user.getPhoneNumber())) {
                    json.put("phone_number", user.getPhoneNumber());
                }
                if (!TextUtils.isEmpty(user.getDisplayId())) {
                    json.put("display_id", user.getDisplayId());
                }
            }
            if (!TextUtils.isEmpty(label)) {
                json.put("quicklink_title", label);
            }
            if (!TextUtils.isEmpty(url)) {
                json.put("quicklink_url", url);
            }
            json.put("org_id", MyProfileInteractorImpl.getInstance().getSettings().getOrgId());
            json.put("app_language", LocaleManager.getAcceptLanguage(ClientInternal.getApplication()));
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return json.toString();
    }
}
