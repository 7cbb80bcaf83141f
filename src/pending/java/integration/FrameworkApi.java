package integration;

import com.belrazo.mepsdk.api.OAuthService;

import cw.a_2;
import cw.f_2;
import cw.i_2;
import cw.o_2;
import cw.s_2;

import okhttp3.RequestBody;

import response.ActionResponse;
import response.BaseResponse;

import retrofit2.Call;

/**
 * Framework API definition
 */
public interface FrameworkApi extends OAuthService {
    // Invoke Workflow Actions
    @o_2("integration/framework/v1/apps/{app_id}/functions/action/invocations")
    Call<ActionResponse> invokeAction(@i_2("Authorization") String auth, @s_2("app_id") String appId,
                                     @a_2 RequestBody body);

    // Get Workflow Connection
    @f_2("integration/framework/v1/connections/{auth_id}")
    Call<BaseResponse> getConnection(@i_2("Authorization") String auth, @s_2("auth_id") String authId);


}
