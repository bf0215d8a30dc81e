package fingerprint;

import java.util.concurrent.atomic.AtomicReference;

import auth.AuthPrompt;

/**
 * Holds the action that runs once the PIN has unlocked the app.
 */
public final class FingerprintManager {
	public static final FingerprintManager INSTANCE = new FingerprintManager();

	public final AtomicReference<AuthPrompt> pendingPrompt = new AtomicReference<>();
}
