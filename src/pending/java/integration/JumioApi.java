package integration;

import com.belrazo.mepsdk.api.OAuthService;

import cw.a_2;
import cw.f_2;
import cw.i_2;
import cw.o_2;

import okhttp3.RequestBody;

import response.InputListResponse;
import response.JumioLinkResponse;
import response.TransactionResponse;

import retrofit2.Call;

/**
 * Jumio API definition
 */
public interface JumioApi extends OAuthService {

    // Jumio Inputs Retrieval
    @f_2("integration/apps/jumio/inputs")
    Call<InputListResponse> getJumioInputs(@i_2("Authorization") String auth);

    // Invoke_Jumio_Action
    @o_2("integration/apps/jumio/apis/action/invoke")
    Call<JumioLinkResponse> invokeJumioAction(@i_2("Authorization") String auth, @a_2 RequestBody body);

    // Invoke_Jumio_Transaction
    @o_2("integration/apps/jumio/apis/transaction/invoke")
    Call<TransactionResponse> invokeJumioTransaction(@i_2("Authorization") String auth, @a_2 RequestBody body);

}
