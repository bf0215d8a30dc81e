package signin;

import com.google.android.gms.signin.internal.zaj;

/**
 * Receives the outcome of a sign-in.
 */
public interface SignInCallbacks {
    void onSignInComplete(zaj response);
}
