package signin;

/**
 * Adds no members to SignInCallbacksStub.
 */
public class SignInCallbacksAdapter extends SignInCallbacksStub {

}
