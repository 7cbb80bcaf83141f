package integration;

import com.belrazo.mepsdk.api.OAuthService;

import retrofit2.http.Body;
import retrofit2.http.GET;
import retrofit2.http.Header;
import retrofit2.http.POST;

import okhttp3.RequestBody;

import model.InputListResponse;
import model.JumioLinkResponse;
import model.TransactionResponse;

import retrofit2.Call;

/**
 * Jumio API definition
 */
public interface JumioApi extends OAuthService {

    // Jumio Inputs Retrieval
    @GET("integration/apps/jumio/inputs")
    Call<InputListResponse> getJumioInputs(@Header("Authorization") String auth);

    // Invoke_Jumio_Action
    @POST("integration/apps/jumio/apis/action/invoke")
    Call<JumioLinkResponse> invokeJumioAction(@Header("Authorization") String auth, @Body RequestBody body);

    // Invoke_Jumio_Transaction
    @POST("integration/apps/jumio/apis/transaction/invoke")
    Call<TransactionResponse> invokeJumioTransaction(@Header("Authorization") String auth, @Body RequestBody body);

}
