/*
 * Runs as a started service whose one job is to drop the local MepClient link when the user
 * removes the app's task, then stop itself.
 */
package com.elmerex.rmekonnect.services;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

import app.callback.ResultCallback;

import app.resources.MepClient;

public class AutoLogoutService extends Service {
    @Override
    public void onTaskRemoved(Intent rootIntent) {
        // 모든 task가 삭제되었을때 불림
        // 앱 task 제거 시 로컬 연결 해제
        MepClient.localUnlink(new ResultCallback<Void>() {
            // Both callbacks are empty, so an unlink failure is not reported and stopping does not
            // depend on the result.
            @Override
            public void onFailure(int code, String message) {
            }

            @Override
            public void onSuccess(Void aVoid) {
            }
        });

        super.onTaskRemoved(rootIntent);
        stopSelf();
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Returning null means clients cannot bind, so the service only works when started.
        return null;
    }
}
