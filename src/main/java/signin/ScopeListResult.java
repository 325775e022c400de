/*
 * Parcelable Result carrying a list of scope strings and a token, written as fields 1 and 2 and
 * read back by ScopeListResultCreator; getStatus decides from the token alone.
 */
package signin;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.android.gms.common.api.Status;

import java.util.List;

import api.Result;
import safeparcel.ParcelableBase;
import safeparcel.ParcelWriter;

public final class ScopeListResult extends ParcelableBase implements Result {

	public final static Parcelable.Creator<ScopeListResult> CREATOR = new ScopeListResultCreator();

	private final List scopes;
	private final String token;

	@Override
	public final Status getStatus() {
		// Status depends only on whether token is non-null, so an empty token still gives
		// success. Scopes play no part.
		if (token != null) {
			return Status.RESULT_SUCCESS;
		} else {
			return Status.RESULT_INTERNAL_ERROR;
		}
	}

	@Override
	public final void writeToParcel(Parcel out, int flags) {
		// This local token holds the header position and shadows the field, so the string has to
		// be written from this.token.
		int token = ParcelWriter.beginHeader(out);
		ParcelWriter.writeStringList(out, 1, scopes, false);
		ParcelWriter.writeString(out, 2, this.token, false);
		ParcelWriter.finishHeader(out, token);
	}

	public ScopeListResult(List scopes, String token) {
		this.scopes = scopes;
		this.token = token;
	}

}
