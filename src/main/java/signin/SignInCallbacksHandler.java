package signin;

import signin.stub.SignInCallbacksStub;

/**
 * A sign-in callbacks binder whose completed sign-ins go to onSignInComplete.
 */
public abstract class SignInCallbacksHandler extends SignInCallbacksStub implements SignInCallbacks {
}
