package signin;

/**
 * Callbacks that ignore the sign-in response; subclasses override what they need.
 */
public class SignInCallbacksAdapter extends SignInCallbacksStub {

	@Override
	public void onSignInResponse(AuthorizationResponse response) {
	}

}
