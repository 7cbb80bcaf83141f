package integration;

import com.belrazo.mepsdk.api.OAuthService;

import cw.a_2;
import cw.h_2;
import cw.i_2;
import cw.o_2;

import okhttp3.RequestBody;

import response.MeetResponse;
import response.TimeRanges;

import retrofit2.Call;

/**
 * Meeting Request API definition
 */

public interface MeetingRequestApi extends OAuthService {

    //Create Meeting
    @o_2("integration/meeting-request/meetings")
    Call<MeetResponse> createMeeting(@i_2("Authorization") String auth, @a_2 RequestBody body);

    //Delete Meetings
    @h_2(hasBody = true, method = "DELETE", path = "integration/meeting-request/meetings")
    Call<MeetResponse> deleteMeetings(@i_2("Authorization") String auth, @a_2 RequestBody body);

    //Query Timeslots
    @o_2("integration/meeting-request/query-timeslots")
    Call<TimeRanges> queryTimeslots(@i_2("Authorization") String auth, @a_2 RequestBody body);
}
