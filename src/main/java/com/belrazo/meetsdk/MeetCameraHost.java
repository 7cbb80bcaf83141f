package com.belrazo.meetsdk;

/**
 * The cameras a page's annotation toolbar can open, by the id the camera view faces with
 * (0: back, 1: front).
 */
public interface MeetCameraHost {
    enum CameraEvent {
        BACK(0),
        FRONT(1);

        private final int cameraId;

        CameraEvent(int cameraId) {
            this.cameraId = cameraId;
        }

        public int getCameraId() {
            return cameraId;
        }
    }
}
