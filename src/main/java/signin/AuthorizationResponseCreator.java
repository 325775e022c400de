/*
 * Rebuilds an AuthorizationResponse by reading fields by id until the header's block end: 1 is the
 * version code, 2 the AuthAccount and 3 the ConsentRequest, each nested object read through its
 * own CREATOR. Field order is free and unknown ids are skipped. A missing field leaves 0 or null,
 * so either getter may return null.
 */
package signin;

import android.os.Parcel;
import android.os.Parcelable;

import account.ConsentRequest;
import auth.AuthAccount;
import safeparcel.ParcelReader;

public final class AuthorizationResponseCreator implements Parcelable.Creator<AuthorizationResponse> {

	public AuthorizationResponseCreator() {
	}

	@Override
	public final AuthorizationResponse createFromParcel(Parcel in) {
		int versionCode = 0;
		AuthAccount authAccount = null;
		ConsentRequest consentRequest = null;

		int blockEndPosition = ParcelReader.readHeaderEnd(in);
		while (in.dataPosition() < blockEndPosition) {
			int fieldHeader = ParcelReader.readFieldHeader(in);
			int fieldId = ParcelReader.getFieldId(fieldHeader);
			switch (fieldId) {
				case 1:
					versionCode = ParcelReader.readInt(in, fieldHeader);
					break;
				case 2:
					authAccount = ParcelReader.readParcelable(in, fieldHeader, AuthAccount.CREATOR);
					break;
				case 3:
					consentRequest = ParcelReader.readParcelable(in, fieldHeader, ConsentRequest.CREATOR);
					break;
				default:
					ParcelReader.skipField(in, fieldHeader);
			}
		}

		ParcelReader.checkEnd(in, blockEndPosition);
		return new AuthorizationResponse(versionCode, authAccount, consentRequest);
	}

	@Override
	public final AuthorizationResponse[] newArray(int size) {
		return new AuthorizationResponse[size];
	}

}
