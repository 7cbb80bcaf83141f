package com.belrazo.mepsdk.profile.password;

import android.content.Context;
import android.hardware.biometrics.BiometricPrompt;
import android.os.Build;
import android.os.CancellationSignal;

import androidx.fragment.app.Fragment;

import java.util.concurrent.Executor;

import app.resources.StringRes;

/**
 * Stand-in for the fingerprint step of the password flow (a device feature). It asks the
 * platform's biometric prompt to confirm the user once, then returns to the password step:
 * no stored credential is released on success, so the password is still what the flow verifies.
 * Without the platform prompt (before API 28) it returns at once.
 */
public class FingerprintFragment extends Fragment {
    private boolean prompted;

    @Override
    public void onResume() {
        super.onResume();
        if (prompted) {
            return;
        }
        prompted = true;
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.P) {
            close();
            return;
        }
        Context context = requireContext();
        Executor executor = context.getMainExecutor();
        BiometricPrompt prompt = new BiometricPrompt.Builder(context)
                .setTitle(getString(StringRes.fingerprint_title))
                .setNegativeButton(getString(StringRes.cancel), executor, (dialog, which) -> close())
                .build();
        prompt.authenticate(new CancellationSignal(), executor, new BiometricPrompt.AuthenticationCallback() {
            @Override
            public void onAuthenticationSucceeded(BiometricPrompt.AuthenticationResult result) {
                close();
            }

            @Override
            public void onAuthenticationError(int errorCode, CharSequence errString) {
                close();
            }
        });
    }

    private void close() {
        if (isAdded()) {
            getParentFragmentManager().popBackStack();
        }
    }
}
