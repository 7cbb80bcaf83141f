/*
 * Handles a tapped remote notification without showing a UI of its own. When MepClient is linked,
 * it asks MepClient to parse the launch intent into a key-value map and routes on it: a chat_id
 * opens that chat, and a meet_id leads to the meet ringer, joining the meet, the dashboard or the
 * MEP window. A parse error just finishes, an exception while routing opens MainActivity, and an
 * unlinked client opens MainActivity directly.
 */
package com.elmerex.rmekonnect.activity;

import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;

import com.elmerex.rmekonnect.MainActivity;

import app.resources.MepClient;

import app.callback.ResultCallback;

import java.util.Map;

public class MEPNotificationActivity extends androidx.appcompat.app.AppCompatActivity {


    private void dispatchNotification(Map<String, String> data) {
        try {
            if (data != null) {
                // chat_id is checked first, so a map holding both keys is handled as a chat; a map
                // with neither key only finishes.
                if (data.containsKey("chat_id") ) {
                    handleChatNotification(data);
                }else if(data.containsKey("meet_id")){
                    handleMeetNotification(data);
                }
            }
        } catch (Exception ignored) {
            // Any exception from the handlers, such as a non-numeric scheduled_start_time,
            // restarts the app at MainActivity; finish still runs afterwards.
            openMainActivity();
        }
        finish();
    }

    private void handleMeetNotification(Map<String, String> data) {
        String meetId = data.get("meet_id");
        // Boolean.valueOf gives true only for "true" in any letter case; a missing key gives null
        // and therefore false.
        boolean isMeetStarted = Boolean.valueOf(data.get("meet_started"));
        if (isMeetStarted) {
            MepClient.showMeetRinger(meetId, new ResultCallback<Void>() {
                @Override
                public void onSuccess(Void result) {
                }

                @Override
                public void onError(int errorCode, String error) {

                }
            });
        } else if (data.containsKey("scheduled_start_time")) {
            // Example: "0" opens the dashboard and "1500" joins the meet; an empty or non-numeric
            // value throws and is caught in dispatchNotification.
            long scheduledTime = Long.parseLong(data.get("scheduled_start_time"));
            if (scheduledTime > 0) {
                MepClient.joinMeetById(String.valueOf(data.get("meet_id")), null);
            } else {
                startActivity(new Intent(this, RMEKDashboardActivity.class));
            }
        } else {
            // Reached when the meet has not started and no scheduled time is present.
            MepClient.showMepWindow(this);
        }
    }

    private void openMainActivity() {
        Intent bootIntent = new Intent(getApplicationContext(), MainActivity.class);
        bootIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        bootIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK);
        bootIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
        startActivity(bootIntent);
    }

    private void handleChatNotification(Map<String, String> data) {
        String feedSeq = null, feedId = null;
        if (data.containsKey("feed_sequence")) {
            feedSeq = data.get("feed_sequence");
        }
        // feed_sequence is parsed leniently: "42" gives 42, while a missing, empty or non-numeric
        // value such as "x" leaves 0.
        long feedSequence = 0;
        if (!TextUtils.isEmpty(feedSeq)) {
            try {
                feedSequence = Long.parseLong(feedSeq);
            } catch (NumberFormatException ignored) {
            }
        }
        feedId = data.get("chat_id");

        // Without a chat_id nothing opens and the activity just finishes.
        if (feedId != null) {
            MepClient.openChat(feedId, feedSequence, null);
        }

    }


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (MepClient.isLinked()) {
            Intent intent = getIntent();
            if (intent != null) {
                MepClient.parseRemoteNotification(intent, new ResultCallback<Map<String, String>>() {
                    @Override
                    public void onSuccess(Map<String, String> result) {
                        dispatchNotification(result);
                    }

                    @Override
                    public void onError(int errorCode, String error) {
                        finish();
                    }
                });
            }
        } else {
            openMainActivity();
        }
    }
}
