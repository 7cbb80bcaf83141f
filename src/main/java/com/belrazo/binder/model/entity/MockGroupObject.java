/*
 * Builds a GroupObject from a JSON document instead of entity properties. It passes an empty
 * object id to the non-subscribing constructor, then fills the three stores directly: tags from a
 * name/string_value array, caps and settings from nested objects. Id, name and support emails come
 * from the same JSON. Integration flags and the web app id are parsed lazily from the integrations
 * array, and the listener and setGroupId overrides do nothing, so no subscription is ever started.
 */
package com.belrazo.binder.model.entity;

import android.text.TextUtils;

import com.belrazo.util.Log;
import rpc.BinderService;
import app.util.JsonDefaults;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class MockGroupObject extends GroupObject {

    private final JSONObject groupJson;
    private final JSONObject tagsJson;
    private final JSONArray integrationsJson;
    private final String groupId;
    private String webappId;
    private Boolean wechatIntegration = null;
    private Boolean whatsappIntegration = null;
    private Boolean lineIntegration = null;

    public MockGroupObject(BinderService client, String orgDomain,
                           JSONObject groupJson) {
        // The super constructor calls the overridden getGroupTags, getGroupCaps and
        // getGroupSettings before the fields below are assigned. Those getters see null and return
        // "", and loadJson ignores that; the stores are set afterwards through setJson.
        super(client, "");
        this.groupId = orgDomain;
        this.groupJson = groupJson;
        this.integrationsJson = JsonDefaults.optArrayOrEmpty(groupJson, "integrations");
        this.tagsJson = buildTagsObject();
        tagSettings.setJson(this.tagsJson);
        capsSettings.setJson(JsonDefaults.optObjectOrEmpty(groupJson, "group_caps"));
        groupSettings.setJson(JsonDefaults.optObjectOrEmpty(groupJson, "group_settings"));
    }

    /**
     * Maps each element object's name to its string_value; non-object entries are skipped, and a
     * repeated name keeps the last value. For example, [{"name":"Enable_Call","string_value":"0"}]
     * becomes {"Enable_Call":"0"}, which TagSettings reads as false.
     */
    private JSONObject buildTagsObject() {
        final JSONObject ret = new JSONObject();
        final JSONArray ja = JsonDefaults.optArrayOrEmpty(groupJson, "tags");
        try {
            final int len = ja.length();
            for (int i = 0; i < len; i++) {
                final JSONObject jo = ja.optJSONObject(i);
                if (jo != null) {
                    ret.putOpt(jo.optString("name"), jo.optString("string_value"));
                }
            }
        } catch (JSONException e) {
            Log.w("MockGroupObject", "", e);
        }
        return ret;
    }

    @Override
    public String getGroupTags() {
        // The null branch is what runs during the super constructor, before tagsJson is assigned.
        return tagsJson == null ? "" : tagsJson.toString();
    }

    /**
     * First resets all three flags to FALSE, so after one run none is null and the getters stop
     * reparsing. Types match case-insensitively. Only a LOCAL entry with a webapp object sets
     * webappId.
     */
    private void parseIntegrations() {
        wechatIntegration = Boolean.FALSE;
        whatsappIntegration = Boolean.FALSE;
        lineIntegration = Boolean.FALSE;
        final int len = integrationsJson.length();
        for (int i = 0; i < len; i++) {
            final JSONObject jo = integrationsJson.optJSONObject(i);
            if (jo == null) {
                continue;
            }
            String type = jo.optString("type");
            if ("GROUP_INTEGRATION_WECHAT".equalsIgnoreCase(type)) {
                wechatIntegration = Boolean.TRUE;
            } else if ("GROUP_INTEGRATION_WHATSAPP".equalsIgnoreCase(type)) {
                whatsappIntegration = Boolean.TRUE;
            } else if ("GROUP_INTEGRATION_LINE".equalsIgnoreCase(type)) {
                lineIntegration = Boolean.TRUE;
            } else if ("GROUP_INTEGRATION_LOCAL".equalsIgnoreCase(type)) {
                final JSONObject webapp = jo.optJSONObject("webapp");
                if (webapp != null) {
                    webappId = webapp.optString("id");
                }
            }
        }
    }

    @Override
    public String getWebappId() {
        // Reparses on every call while webappId stays empty, for example when no LOCAL integration
        // exists.
        if (TextUtils.isEmpty(webappId)) {
            parseIntegrations();
        }
        return webappId;
    }

    @Override
    public boolean hasLineIntegration() {
        if (lineIntegration == null) {
            parseIntegrations();
        }
        return lineIntegration;
    }

    @Override
    public boolean hasWhatsappIntegration() {
        if (whatsappIntegration == null) {
            parseIntegrations();
        }
        return whatsappIntegration;
    }

    @Override
    public boolean hasWechatIntegration() {
        if (wechatIntegration == null) {
            parseIntegrations();
        }
        return wechatIntegration;
    }

    @Override
    public String getGroupCaps() {
        return groupJson == null ? "" : JsonDefaults
                .optObjectOrEmpty(groupJson, "group_caps").toString();
    }

    @Override
    public String getClientSupportEmail() {
        // A missing support or user level becomes an empty object, so the result is then "" rather
        // than an exception.
        return JsonDefaults
                .optObjectOrEmpty(JsonDefaults.optObjectOrEmpty(groupJson, "client_support"), "user")
                .optString("email");
    }

    @Override
    public String getGroupId() {
        return groupJson.optString("id");
    }

    @Override
    public String getSupportEmail() {
        return JsonDefaults
                .optObjectOrEmpty(JsonDefaults.optObjectOrEmpty(groupJson, "support"), "user")
                .optString("email");
    }

    @Override
    public String getGroupName() {
        return groupJson.optString("name");
    }

    /**
     * Intentionally empty, so the id from groupJson cannot be changed and no subscription is
     * started.
     */
    @Override
    public void setGroupId(String groupId) {
    }

    @Override
    public String getGroupSettings() {
        return groupJson == null ? "" : JsonDefaults
                .optObjectOrEmpty(groupJson, "group_settings").toString();
    }

    /**
     * Both are no-ops, so listeners are never stored or notified and addListener never subscribes.
     */
    @Override
    public void addListener(GroupListener messageListener) {

    }

    @Override
    public void removeListener(GroupListener messageListener) {

    }
}
