/*
 * Rebuilds a SignInResult from a header-framed block by reading fields by id until the block end:
 * 1 is the version code, 2 the result code and 3 the resolution Intent, read via Intent.CREATOR.
 * Unknown ids are skipped. A missing field 2 leaves resultCode at 0, so such a parcel reports
 * success.
 */
package signin;

import android.content.Intent;
import android.os.Parcel;
import android.os.Parcelable;

import safeparcel.ParcelReader;

public final class SignInResultCreator implements Parcelable.Creator<SignInResult> {

	public SignInResultCreator() {
	}

	@Override
	public final SignInResult createFromParcel(Parcel in) {
		int versionCode = 0;
		int resultCode = 0;
		Intent resolution = null;

		int blockEndPosition = ParcelReader.readHeaderEnd(in);
		while (in.dataPosition() < blockEndPosition) {
			int fieldHeader = ParcelReader.readFieldHeader(in);
			int fieldId = ParcelReader.getFieldId(fieldHeader);
			switch (fieldId) {
				case 1:
					versionCode = ParcelReader.readInt(in, fieldHeader);
					break;
				case 2:
					resultCode = ParcelReader.readInt(in, fieldHeader);
					break;
				case 3:
					resolution = ParcelReader.readParcelable(in, fieldHeader, Intent.CREATOR);
					break;
				default:
					ParcelReader.skipField(in, fieldHeader);
			}
		}

		ParcelReader.checkEnd(in, blockEndPosition);
		return new SignInResult(versionCode, resultCode, resolution);
	}

	@Override
	public final SignInResult[] newArray(int size) {
		return new SignInResult[size];
	}

}
