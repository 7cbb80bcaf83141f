package com.belrazo.binder.ui.util;

import android.content.Context;
import android.media.AudioManager;

import app.resources.FeatureFlags;

/**
 * How an incoming call screen presents itself: the org logo in place of the caller's avatar when
 * avatars are off, and ringing or vibrating as the device's ringer mode allows.
 */
public final class UiConfig {

    private UiConfig() {
    }

    public static boolean isLogoMode(Context context) {
        return !FeatureFlags.isAvatarEnabled();
    }

    /** Vibrates unless the ringer is silent. */
    public static boolean isVibrationEnabled(Context context) {
        AudioManager audio = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
        return audio == null || audio.getRingerMode() != AudioManager.RINGER_MODE_SILENT;
    }

    /** Rings only in the normal ringer mode. */
    public static boolean isRingtoneEnabled(Context context) {
        AudioManager audio = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
        return audio == null || audio.getRingerMode() == AudioManager.RINGER_MODE_NORMAL;
    }
}
