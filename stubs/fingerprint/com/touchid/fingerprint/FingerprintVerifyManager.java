/*
 * Stand-in for the fingerprint library (not served by a registry), over Android's
 * FingerprintManager: canAuthenticate gives 1 when the device can check a fingerprint, 0 with no
 * fingerprint enrolled, -1 without the hardware; authenticate reports through the callback.
 */
package com.touchid.fingerprint;

import android.app.Activity;
import android.content.Context;
import android.hardware.fingerprint.FingerprintManager;
import android.os.CancellationSignal;

public class FingerprintVerifyManager {
	static FingerprintManager manager(Activity act) {
		return act == null ? null : (FingerprintManager) act.getSystemService(Context.FINGERPRINT_SERVICE);
	}

	public static int canAuthenticate(Activity act) {
		FingerprintManager fm = manager(act);
		if (fm == null || !fm.isHardwareDetected()) return -1;
		return fm.hasEnrolledFingerprints() ? 1 : 0;
	}

	public static void authenticate(Activity act, final FingerprintCallback cb) {
		FingerprintManager fm = manager(act);
		if (fm == null || !fm.isHardwareDetected()) {
			cb.onHwUnavailable();
			return;
		}
		if (!fm.hasEnrolledFingerprints()) {
			cb.onNoneEnrolled();
			return;
		}
		fm.authenticate(null, new CancellationSignal(), 0, new FingerprintManager.AuthenticationCallback() {
			@Override
			public void onAuthenticationSucceeded(FingerprintManager.AuthenticationResult result) {
				cb.onSucceeded();
			}

			@Override
			public void onAuthenticationFailed() {
				cb.onFailed();
			}

			@Override
			public void onAuthenticationError(int code, CharSequence msg) {
				if (code == FingerprintManager.FINGERPRINT_ERROR_CANCELED) cb.onCancel();
				else cb.onFailed();
			}
		}, null);
	}
}
