package integration;

import com.belrazo.mepsdk.api.OAuthService;

import cw.a_2;
import cw.b_2;
import cw.f_2;
import cw.i_2;
import cw.o_2;
import cw.p_2;
import cw.s_2;

import okhttp3.RequestBody;

import response.BaseResponse;
import response.MeetDataResponse;
import response.ZoomMeetingResponse;

import retrofit2.Call;

/**
 * Zoom API definition
 */
public interface ZoomApi extends OAuthService {
    // Create Zoom Meeting
    @o_2("integration/zoom/meetings")
    Call<ZoomMeetingResponse> createZoomMeeting(@i_2("Authorization") String auth, @a_2 RequestBody body);

    // Get Zoom User
    @f_2("integration/zoom/me")
    Call<MeetDataResponse> getZoomUser(@i_2("Authorization") String auth);

    // Update Zoom Meeting
    @p_2("integration/zoom/meetings/{meeting_id}")
    Call<BaseResponse> updateZoomMeeting(@i_2("Authorization") String auth,
                          @s_2("meeting_id") String meeting_id, @a_2 RequestBody body);

    // Delete Zoom Meeting
    @b_2("integration/zoom/meetings/{meeting_id}")
    Call<BaseResponse> deleteMeeting(@i_2("Authorization") String auth, @s_2("meeting_id") String meeting_id);

}
