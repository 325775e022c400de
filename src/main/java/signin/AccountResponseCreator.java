/*
 * Rebuilds an AccountResponse from a header-framed parcel block by reading fields by id until the
 * block end. Field order is therefore free, unknown ids are skipped and absent fields stay 0 or
 * null. The SignInAccount is read through its own CREATOR.
 */
package signin;

import android.os.Parcel;
import android.os.Parcelable;

import account.SignInAccount;
import safeparcel.ParcelReader;

public final class AccountResponseCreator implements Parcelable.Creator<AccountResponse> {

	public AccountResponseCreator() {
	}

	@Override
	public final AccountResponse createFromParcel(Parcel in) {
		int versionCode = 0;
		SignInAccount account = null;

		int blockEndPosition = ParcelReader.readHeaderEnd(in);
		while (in.dataPosition() < blockEndPosition) {
			int fieldHeader = ParcelReader.readFieldHeader(in);
			int fieldId = ParcelReader.getFieldId(fieldHeader);
			switch (fieldId) {
				case 1:
					versionCode = ParcelReader.readInt(in, fieldHeader);
					break;
				case 2:
					account = ParcelReader.readParcelable(in, fieldHeader, SignInAccount.CREATOR);
					break;
				default:
					ParcelReader.skipField(in, fieldHeader);
			}
		}

		ParcelReader.checkEnd(in, blockEndPosition);
		return new AccountResponse(versionCode, account);
	}

	@Override
	public final AccountResponse[] newArray(int size) {
		return new AccountResponse[size];
	}

}
