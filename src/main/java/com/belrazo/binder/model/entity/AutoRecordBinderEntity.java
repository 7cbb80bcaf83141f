/*
 * A binder entity that also exposes the stored auto_recording flag, read through the inherited
 * property getter.
 */
package com.belrazo.binder.model.entity;

import java.util.concurrent.atomic.AtomicReference;

public class AutoRecordBinderEntity extends BinderEntity {

    private AtomicReference<String> autoRecordingState = new AtomicReference<>();

    public boolean isAutoRecording() {
        return getBoolean("auto_recording");
    }
}
