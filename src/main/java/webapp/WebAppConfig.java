package webapp;

import com.belrazo.mepsdk.helpers.JwtSigner;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * A web app that a step action opens: its URL, HTTP method and the parameters sent to it. With JWT
 * enabled the parameters travel signed with the secret, under the form key.
 */
public class WebAppConfig {
    private final String url;
    private final String httpMethod;
    private final boolean jwtEnabled;
    private String formKey;
    private String secret;
    private final Map<String, String> params = new LinkedHashMap<>();

    public WebAppConfig(String url, String httpMethod, boolean jwtEnabled) {
        this.url = url;
        this.httpMethod = httpMethod;
        this.jwtEnabled = jwtEnabled;
    }

    public String getUrl() {
        return url;
    }

    public String getHttpMethod() {
        return httpMethod;
    }

    public boolean isJwtEnabled() {
        return jwtEnabled;
    }

    public void setFormKey(String formKey) {
        this.formKey = formKey;
    }

    public void setSecret(String secret) {
        this.secret = secret;
    }

    public Map<String, String> getParams() {
        return params;
    }

    /**
     * The body posted to the web app: the signed parameters under the form key when JWT is on,
     * otherwise the parameters form-encoded.
     */
    public String getPostData() {
        if (jwtEnabled) {
            return formKey + "=" + JwtSigner.signPayload(params, secret);
        }
        StringBuilder body = new StringBuilder();
        try {
            for (Map.Entry<String, String> e : params.entrySet()) {
                if (body.length() > 0) {
                    body.append('&');
                }
                body.append(URLEncoder.encode(e.getKey(), "UTF-8")).append('=')
                        .append(URLEncoder.encode(e.getValue(), "UTF-8"));
            }
        } catch (UnsupportedEncodingException e) {
            throw new IllegalStateException(e);
        }
        return body.toString();
    }
}
