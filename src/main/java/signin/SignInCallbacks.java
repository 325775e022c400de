/*
 * Binder callback interface whose single method receives the AuthorizationResponse of a sign-in.
 */
package signin;

import android.os.IInterface;

public interface SignInCallbacks extends IInterface {

	void onSignInResponse(AuthorizationResponse response);

}
