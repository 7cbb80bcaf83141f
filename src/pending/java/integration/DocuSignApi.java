package integration;

import com.belrazo.mepsdk.api.OAuthService;
import com.belrazo.mepsdk.model.DocumentTemplate;
import com.belrazo.mepsdk.model.ProfileInfoResponse;
import com.belrazo.mepsdk.model.TemplateInfoResponse;
import com.belrazo.mepsdk.model.TemplateListResponse;

import cw.a_2;
import cw.b_2;
import cw.f_2;
import cw.h_2;
import cw.i_2;
import cw.o_2;
import cw.p_2;
import cw.s_2;
import cw.t_2;
import cw.x_2;

import okhttp3.RequestBody;
import okhttp3.ResponseBody;

import response.AccountListResponse;
import response.ApiResponse;
import response.BaseResponse;
import response.RecipientViewResponse;

import retrofit2.Call;

/**
 * Docusign API definition
 */
public interface DocuSignApi extends OAuthService {

    // Start Docusign Events
    @o_2("integration/docusign/events/start")
    Call<BaseResponse> startEvents(@i_2("Authorization") String auth, @a_2 RequestBody body);

    // Create Docusign Envelope
    @o_2("integration/docusign/accounts/{account_id}/envelopes")
    Call<ApiResponse> createEnvelope(@i_2("Authorization") String auth, @s_2("account_id") String accountId, @a_2 RequestBody body);

    // Create Docusign Recipient View
    @o_2("integration/docusign/accounts/{account_id}/envelopes/{envelope_id}/views/recipient")
    Call<RecipientViewResponse> createRecipientView(@i_2("Authorization") String auth, @s_2("account_id") String accountId, @s_2("envelope_id") String envelope_id,
                                                   @a_2 RequestBody body);

    // Docusign Account Auth Status
    @f_2("/integration/docusign/accounts/{account_id}/auth")
    Call<BaseResponse> getAccountAuth(@i_2("Authorization") String auth, @s_2("account_id") String accountId);

    // List Docusign Accounts
    @f_2("integration/docusign/accounts")
    Call<AccountListResponse> listAccounts(@i_2("Authorization") String auth);

    // List Docusign Templates
    @f_2("integration/docusign/accounts/{account_id}/templates")
    Call<TemplateListResponse> listTemplates(@i_2("Authorization") String auth,
                                            @s_2("account_id") String accountId,
                                            @t_2("category") String category,
                                            @t_2("search_text") String searchText,
                                            @t_2("start_position") int startPosition,
                                            @t_2("count") int count);

    // List Docusign Envelopes Documents
    @f_2("integration/docusign/accounts/{account_id}/envelopes/{envelope_id}/documents")
    Call<DocumentTemplate> getEnvelopeDocuments(@i_2("Authorization") String auth, @s_2("account_id") String accountId,
                                                       @s_2("envelope_id") String envelope_id);

    // List Docusign Recipients
    @f_2("integration/docusign/accounts/{account_id}/envelopes/{envelope_id}/recipients")
    Call<TemplateInfoResponse> getEnvelopeRecipients(@i_2("Authorization") String auth, @s_2("account_id") String accountId,
                                                            @s_2("envelope_id") String envelope_id);

    // Update Docusign Envelopes
    @p_2("integration/docusign/accounts/{account_id}/envelopes/{envelope_id}")
    Call<BaseResponse> updateEnvelope(@i_2("Authorization") String auth, @s_2("account_id") String accountId,
                                             @s_2("envelope_id") String envelope_id, @a_2 RequestBody body);


    // Update Docusign Recipients
    @p_2("integration/docusign/accounts/{account_id}/envelopes/{envelope_id}/recipients")
    Call<BaseResponse> updateRecipients(@i_2("Authorization") String auth, @s_2("account_id") String accountId,
                                               @s_2("envelope_id") String envelope_id, @a_2 RequestBody body);

    // Delete Docusign Recipients
    @h_2(hasBody = true, method = "DELETE", path = "integration/docusign/accounts/{account_id}/envelopes/{envelope_id}/recipients")
    Call<BaseResponse> deleteRecipients(@i_2("Authorization") String auth, @s_2("account_id") String accountId,
                                               @s_2("envelope_id") String envelope_id, @a_2 RequestBody body);

    // Delete Docusign Envelopes
    @b_2("integration/docusign/accounts/{account_id}/envelopes/{envelope_id}")
    Call<BaseResponse> deleteEnvelope(@i_2("Authorization") String auth, @s_2("account_id") String accountId, @s_2("envelope_id") String envelope_id);

    // Download page of Template Document
    @h_2(method = "DOWNLOAD", path = "integration/docusign/accounts/{account_id}/templates/{template_id}/documents/{document_id}/pages/{page_number}")
    Call<ResponseBody> downloadTemplatePage(@i_2("Authorization") String auth, @i_2("Accept") String accept, @s_2("account_id") String accountId,
                                           @s_2("template_id") String templateId, @s_2("document_id") String documentId, @s_2("page_number") int pageNo);

    // Download Envelope page
    @h_2(method = "DOWNLOAD", path = "integration/docusign/accounts/{account_id}/envelopes/{envelope_id}/documents/{document_id}/pages/{page_number}")
    Call<ResponseBody> downloadEnvelopePage(@i_2("Authorization") String auth, @i_2("Accept") String accept, @s_2("account_id") String accountId,
                                           @s_2("envelope_id") String envelopeId, @s_2("document_id") String documentId, @s_2("page_number") int pageNo);

    // Download Template Document
    @h_2(method = "DOWNLOAD", path = "integration/docusign/accounts/{account_id}/templates/{template_id}/documents/{document_id}")
    Call<ResponseBody> downloadTemplateDocument(@i_2("Authorization") String auth, @i_2("Accept") String accept, @s_2("account_id") String accountId,
                                               @s_2("template_id") String templateId, @s_2("document_id") String documentId);

    // Download Envelopes Document
    @h_2(method = "DOWNLOAD", path = "integration/docusign/accounts/{account_id}/envelopes/{envelope_id}/documents/{document_id}")
    Call<ResponseBody> downloadEnvelopeDocument(@i_2("Authorization") String auth, @i_2("Accept") String accept,
                         @s_2("account_id") String accountId, @s_2("envelope_id") String envelopeId, @s_2("document_id") String documentId, @x_2() okhttp3.d_2 url);


    // Get Docusign Template
    @f_2("integration/docusign/accounts/{account_id}/templates/{template_id}")
    Call<ProfileInfoResponse> getTemplate(@i_2("Authorization") String auth, @s_2("account_id") String accountId,
                             @s_2("template_id") String template_id);
}
