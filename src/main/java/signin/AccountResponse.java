/*
 * Parcelable holder for a version code and a SignInAccount. writeToParcel frames them in a header
 * block as fields 1 and 2, the same ids AccountResponseCreator reads back, so both sides must keep
 * that numbering.
 */
package signin;

import android.os.Parcel;
import android.os.Parcelable;

import account.SignInAccount;
import safeparcel.ParcelableBase;
import safeparcel.ParcelWriter;

public final class AccountResponse extends ParcelableBase {

	public final static Parcelable.Creator<AccountResponse> CREATOR = new AccountResponseCreator();

	final int versionCode;

	final SignInAccount account;

	@Override
	public final void writeToParcel(Parcel out, int flags) {
		int token = ParcelWriter.beginHeader(out);
		ParcelWriter.writeInt(out, 1, versionCode);
		ParcelWriter.writeParcelable(out, 2, account, flags, false);
		ParcelWriter.finishHeader(out, token);
	}

	AccountResponse(int versionCode, SignInAccount account) {
		this.versionCode = versionCode;
		this.account = account;
	}

}
