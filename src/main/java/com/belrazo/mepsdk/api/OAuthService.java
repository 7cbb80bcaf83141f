/*
 * Retrofit calls that fetch a client token for a named service or revoke one by its id; both pass
 * the caller's access token as a query parameter.
 */
package com.belrazo.mepsdk.api;

import com.belrazo.mepsdk.token.ClientToken;

import retrofit2.http.DELETE;
import retrofit2.http.GET;
import retrofit2.http.Path;
import retrofit2.http.Query;

import dto.BaseResponse;

import retrofit2.Call;

public interface OAuthService {

    @GET("/v1/oauth2/client_tokens")
    Call<ClientToken> requestClientToken(@Query("service") String service, @Query("access_token") String token);

    @DELETE("/v1/oauth2/client_tokens/{auth_id}")
    Call<BaseResponse> revokeClientToken(@Path("auth_id") String clientTokenId, @Query("access_token") String token);
}
