package auth;

/**
 * An action waiting for the user to unlock the app.
 */
public interface AuthPrompt {
	void proceed();
}
