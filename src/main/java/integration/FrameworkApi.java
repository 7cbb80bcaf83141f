package integration;

import com.belrazo.mepsdk.api.OAuthService;

import retrofit2.http.Body;
import retrofit2.http.GET;
import retrofit2.http.Header;
import retrofit2.http.POST;
import retrofit2.http.Path;

import okhttp3.RequestBody;

import response.ActionResponse;
import dto.BaseResponse;

import retrofit2.Call;

/**
 * Framework API definition
 */
public interface FrameworkApi extends OAuthService {
    // Invoke Workflow Actions
    @POST("integration/framework/v1/apps/{app_id}/functions/action/invocations")
    Call<ActionResponse> invokeAction(@Header("Authorization") String auth, @Path("app_id") String appId,
                                     @Body RequestBody body);

    // Get Workflow Connection
    @GET("integration/framework/v1/connections/{auth_id}")
    Call<BaseResponse> getConnection(@Header("Authorization") String auth, @Path("auth_id") String authId);


}
