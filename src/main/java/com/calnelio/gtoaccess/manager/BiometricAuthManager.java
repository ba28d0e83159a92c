package com.calnelio.gtoaccess.manager;

import android.content.Context;

import androidx.biometric.BiometricManager;
import androidx.biometric.BiometricPrompt;
import androidx.fragment.app.Fragment;

import com.linearproaccess.smartcontrol.R;

import java.util.concurrent.Executor;
import java.util.concurrent.Executors;

/**
 * Helper class to manage all Biometric authentication related flows.
 */

public class BiometricAuthManager
{
    private static final Executor PROMPT_EXECUTOR = Executors.newSingleThreadExecutor();

    private BiometricPrompt.AuthenticationCallback callback;
    private BiometricManager biometricManager;
    private Fragment fragment;
    private Context context;

    public BiometricAuthManager(Fragment fragment, Context context, BiometricPrompt.AuthenticationCallback callback)
    {
        biometricManager = BiometricManager.from(context);
        this.fragment = fragment;
        this.callback = callback;
        this.context = context;
    }

    // method to check whether there is a support for authenticating with biometrics or not.
    public boolean canAuthenticate()
    {
        // Only BIOMETRIC_SUCCESS counts; any other status, such as no hardware or nothing
        // enrolled, returns false.
        return biometricManager.canAuthenticate() == BiometricManager.BIOMETRIC_SUCCESS;
    }

    // method process fingerprint authentication.
    public void processFingerprint()
    {
        // A shared single-thread executor is used, so the callback runs off the main thread
        // and any UI work in it has to be posted to the main thread.
        BiometricPrompt biometricPrompt = new BiometricPrompt(fragment, PROMPT_EXECUTOR, callback);

        BiometricPrompt.PromptInfo.Builder promptInfo = new BiometricPrompt.PromptInfo.Builder();

        promptInfo.setTitle(context.getString(R.string.touch_sensor));
        promptInfo.setNegativeButtonText(context.getString(R.string.button_cancel));

        // Each call builds and shows a new prompt.
        biometricPrompt.authenticate(promptInfo.build());
    }
}
