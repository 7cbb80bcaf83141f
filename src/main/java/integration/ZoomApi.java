package integration;

import com.belrazo.mepsdk.api.OAuthService;

import retrofit2.http.Body;
import retrofit2.http.DELETE;
import retrofit2.http.GET;
import retrofit2.http.Header;
import retrofit2.http.POST;
import retrofit2.http.PUT;
import retrofit2.http.Path;

import okhttp3.RequestBody;

import dto.BaseResponse;
import response.MeetDataResponse;
import response.ZoomMeetingResponse;

import retrofit2.Call;

/**
 * Zoom API definition
 */
public interface ZoomApi extends OAuthService {
    // Create Zoom Meeting
    @POST("integration/zoom/meetings")
    Call<ZoomMeetingResponse> createZoomMeeting(@Header("Authorization") String auth, @Body RequestBody body);

    // Get Zoom User
    @GET("integration/zoom/me")
    Call<MeetDataResponse> getZoomUser(@Header("Authorization") String auth);

    // Update Zoom Meeting
    @PUT("integration/zoom/meetings/{meeting_id}")
    Call<BaseResponse> updateZoomMeeting(@Header("Authorization") String auth,
                          @Path("meeting_id") String meeting_id, @Body RequestBody body);

    // Delete Zoom Meeting
    @DELETE("integration/zoom/meetings/{meeting_id}")
    Call<BaseResponse> deleteMeeting(@Header("Authorization") String auth, @Path("meeting_id") String meeting_id);

}
