/* Stand-in for the fingerprint library (not served by a registry): the callback of an authentication. */
package com.touchid.fingerprint;

public interface FingerprintCallback {
	void onNoneEnrolled();

	void onSucceeded();

	void onFailed();

	void onCancel();

	void onHwUnavailable();

	void onUsepwd();
}
