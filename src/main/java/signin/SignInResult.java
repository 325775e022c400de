/*
 * Parcelable Result holding a version code, an integer result code and an optional resolution
 * Intent, written as fields 1 to 3 and read back by SignInResultCreator.
 */
package signin;

import android.content.Intent;
import android.os.Parcel;
import android.os.Parcelable;

import com.google.android.gms.common.api.Status;

import api.Result;
import safeparcel.ParcelableBase;
import safeparcel.ParcelWriter;

public final class SignInResult extends ParcelableBase implements Result {

	public final static Parcelable.Creator<SignInResult> CREATOR = new SignInResultCreator();

	final int versionCode;

	private int resultCode;
	private Intent resolution;

	/**
	 * Defaults to version 2, result code 0 and no resolution, so a new instance reports success.
	 */
	public SignInResult() {
		this(2, 0, null);
	}

	@Override
	public final Status getStatus() {
		// Only a result code of exactly zero gives success; every other code, negative ones
		// included, gives an error status.
		if (resultCode == 0) {
			return Status.RESULT_SUCCESS;
		} else {
			return Status.RESULT_INTERNAL_ERROR;
		}
	}

	@Override
	public final void writeToParcel(Parcel out, int flags) {
		int token = ParcelWriter.beginHeader(out);
		ParcelWriter.writeInt(out, 1, versionCode);
		ParcelWriter.writeInt(out, 2, resultCode);
		ParcelWriter.writeParcelable(out, 3, resolution, flags, false);
		ParcelWriter.finishHeader(out, token);
	}

	SignInResult(int versionCode, int resultCode, Intent resolution) {
		this.versionCode = versionCode;
		this.resultCode = resultCode;
		this.resolution = resolution;
	}

}
