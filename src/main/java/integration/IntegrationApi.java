package integration;

import com.belrazo.mepsdk.api.OAuthService;

/**
 * Integration API definition.
 */
public interface IntegrationApi extends OAuthService {
}
