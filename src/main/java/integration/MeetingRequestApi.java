package integration;

import com.belrazo.mepsdk.api.OAuthService;

import retrofit2.http.Body;
import retrofit2.http.HTTP;
import retrofit2.http.Header;
import retrofit2.http.POST;

import okhttp3.RequestBody;

import response.MeetResponse;
import response.TimeRanges;

import retrofit2.Call;

/**
 * Meeting Request API definition
 */

public interface MeetingRequestApi extends OAuthService {

    //Create Meeting
    @POST("integration/meeting-request/meetings")
    Call<MeetResponse> createMeeting(@Header("Authorization") String auth, @Body RequestBody body);

    //Delete Meetings
    @HTTP(hasBody = true, method = "DELETE", path = "integration/meeting-request/meetings")
    Call<MeetResponse> deleteMeetings(@Header("Authorization") String auth, @Body RequestBody body);

    //Query Timeslots
    @POST("integration/meeting-request/query-timeslots")
    Call<TimeRanges> queryTimeslots(@Header("Authorization") String auth, @Body RequestBody body);
}
