package com.belrazo.mepsdk.call;

import com.belrazo.binder.model.entity.CallLog;

/** Reaches the call log entry behind a CallRecord, for the calls that update it. */
public final class CallRecordHelper {
    private CallRecordHelper() {
    }

    public static CallLog getCallLog(CallRecord record) {
        return record != null ? record.getCallLog() : null;
    }
}
