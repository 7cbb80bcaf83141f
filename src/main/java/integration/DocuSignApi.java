package integration;

import com.belrazo.mepsdk.api.OAuthService;
import com.belrazo.mepsdk.model.DocumentTemplate;
import com.belrazo.mepsdk.model.ProfileInfoResponse;
import com.belrazo.mepsdk.model.TemplateInfoResponse;
import com.belrazo.mepsdk.model.TemplateListResponse;

import retrofit2.http.Body;
import retrofit2.http.DELETE;
import retrofit2.http.GET;
import retrofit2.http.HTTP;
import retrofit2.http.Header;
import retrofit2.http.POST;
import retrofit2.http.PUT;
import retrofit2.http.Path;
import retrofit2.http.Query;

import okhttp3.RequestBody;
import okhttp3.ResponseBody;

import response.AccountListResponse;
import model.ApiResponse;
import dto.BaseResponse;
import dto.UserInfo;
import model.RecipientViewResponse;

import retrofit2.Call;

/**
 * Docusign API definition
 */
public interface DocuSignApi extends OAuthService {

    // Start Docusign Events
    @POST("integration/docusign/events/start")
    Call<BaseResponse> startEvents(@Header("Authorization") String auth, @Body RequestBody body);

    // Create Docusign Envelope
    @POST("integration/docusign/accounts/{account_id}/envelopes")
    Call<ApiResponse> createEnvelope(@Header("Authorization") String auth, @Path("account_id") String accountId, @Body RequestBody body);

    // Create Docusign Recipient View
    @POST("integration/docusign/accounts/{account_id}/envelopes/{envelope_id}/views/recipient")
    Call<RecipientViewResponse> createRecipientView(@Header("Authorization") String auth, @Path("account_id") String accountId, @Path("envelope_id") String envelope_id,
                                                   @Body RequestBody body);

    // Docusign Account Auth Status
    @GET("/integration/docusign/accounts/{account_id}/auth")
    Call<BaseResponse> getAccountAuth(@Header("Authorization") String auth, @Path("account_id") String accountId);

    // List Docusign Accounts
    @GET("integration/docusign/accounts")
    Call<AccountListResponse> listAccounts(@Header("Authorization") String auth);

    // List Docusign Templates
    @GET("integration/docusign/accounts/{account_id}/templates")
    Call<TemplateListResponse> listTemplates(@Header("Authorization") String auth,
                                            @Path("account_id") String accountId,
                                            @Query("category") String category,
                                            @Query("search_text") String searchText,
                                            @Query("start_position") int startPosition,
                                            @Query("count") int count);

    // List Docusign Envelopes Documents
    @GET("integration/docusign/accounts/{account_id}/envelopes/{envelope_id}/documents")
    Call<DocumentTemplate> getEnvelopeDocuments(@Header("Authorization") String auth, @Path("account_id") String accountId,
                                                       @Path("envelope_id") String envelope_id);

    // List Docusign Recipients
    @GET("integration/docusign/accounts/{account_id}/envelopes/{envelope_id}/recipients")
    Call<TemplateInfoResponse> getEnvelopeRecipients(@Header("Authorization") String auth, @Path("account_id") String accountId,
                                                            @Path("envelope_id") String envelope_id);

    // Update Docusign Envelopes
    @PUT("integration/docusign/accounts/{account_id}/envelopes/{envelope_id}")
    Call<BaseResponse> updateEnvelope(@Header("Authorization") String auth, @Path("account_id") String accountId,
                                             @Path("envelope_id") String envelope_id, @Body RequestBody body);


    // Update Docusign Recipients
    @PUT("integration/docusign/accounts/{account_id}/envelopes/{envelope_id}/recipients")
    Call<BaseResponse> updateRecipients(@Header("Authorization") String auth, @Path("account_id") String accountId,
                                               @Path("envelope_id") String envelope_id, @Body RequestBody body);

    // Delete Docusign Recipients
    @HTTP(hasBody = true, method = "DELETE", path = "integration/docusign/accounts/{account_id}/envelopes/{envelope_id}/recipients")
    Call<BaseResponse> deleteRecipients(@Header("Authorization") String auth, @Path("account_id") String accountId,
                                               @Path("envelope_id") String envelope_id, @Body RequestBody body);

    // Delete Docusign Envelopes
    @DELETE("integration/docusign/accounts/{account_id}/envelopes/{envelope_id}")
    Call<BaseResponse> deleteEnvelope(@Header("Authorization") String auth, @Path("account_id") String accountId, @Path("envelope_id") String envelope_id);

    // Download page of Template Document
    @HTTP(method = "DOWNLOAD", path = "integration/docusign/accounts/{account_id}/templates/{template_id}/documents/{document_id}/pages/{page_number}")
    Call<ResponseBody> downloadTemplatePage(@Header("Authorization") String auth, @Header("Accept") String accept, @Path("account_id") String accountId,
                                           @Path("template_id") String templateId, @Path("document_id") String documentId, @Path("page_number") int pageNo);

    // Download Envelope page
    @HTTP(method = "DOWNLOAD", path = "integration/docusign/accounts/{account_id}/envelopes/{envelope_id}/documents/{document_id}/pages/{page_number}")
    Call<ResponseBody> downloadEnvelopePage(@Header("Authorization") String auth, @Header("Accept") String accept, @Path("account_id") String accountId,
                                           @Path("envelope_id") String envelopeId, @Path("document_id") String documentId, @Path("page_number") int pageNo);

    // Download Template Document
    @HTTP(method = "DOWNLOAD", path = "integration/docusign/accounts/{account_id}/templates/{template_id}/documents/{document_id}")
    Call<ResponseBody> downloadTemplateDocument(@Header("Authorization") String auth, @Header("Accept") String accept, @Path("account_id") String accountId,
                                               @Path("template_id") String templateId, @Path("document_id") String documentId);

    // Download Envelopes Document
    @HTTP(method = "DOWNLOAD", path = "integration/docusign/accounts/{account_id}/envelopes/{envelope_id}/documents/{document_id}")
    Call<ResponseBody> downloadEnvelopeDocument(@Header("Authorization") String auth, @Header("Accept") String accept,
                         @Path("account_id") String accountId, @Path("envelope_id") String envelopeId, @Path("document_id") String documentId);


    // DocuSign user of the linked account (account id, base uri, user)
    @GET("integration/docusign/userinfo")
    Call<UserInfo> getUserInfo(@Header("Authorization") String auth);

    // Get Docusign Template
    @GET("integration/docusign/accounts/{account_id}/templates/{template_id}")
    Call<ProfileInfoResponse> getTemplate(@Header("Authorization") String auth, @Path("account_id") String accountId,
                             @Path("template_id") String template_id);
}
