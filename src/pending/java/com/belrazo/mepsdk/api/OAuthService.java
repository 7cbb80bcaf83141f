package com.belrazo.mepsdk.api;

import com.belrazo.mepsdk.token.ClientToken;

import cw.b_2;
import cw.f_2;
import cw.s_2;
import cw.t_2;

import response.BaseResponse;

import retrofit2.Call;

/**
 * Client token endpoints. Each call sends the caller's access token under the name access_token.
 */
public interface OAuthService {

    @f_2("/v1/oauth2/client_tokens")
    Call<ClientToken> requestClientToken(@t_2("service") String service, @t_2("access_token") String token);

    /**
     * The auth_id path segment is filled from clientTokenId.
     */
    @b_2("/v1/oauth2/client_tokens/{auth_id}")
    Call<BaseResponse> revokeClientToken(@s_2("auth_id") String clientTokenId, @t_2("access_token") String token);
}
