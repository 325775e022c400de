package signin;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.ArrayList;

import safeparcel.ParcelReader;

public final class ScopeListResultCreator implements Parcelable.Creator<ScopeListResult> {

	public ScopeListResultCreator() {
	}

	@Override
	public final ScopeListResult createFromParcel(Parcel in) {
		ArrayList<String> scopes = null;
		String token = null;

		// Fields may arrive in any order, and unknown ids are skipped. A parcel without field 2
		// leaves token null, so the result reports an error status.
		int blockEndPosition = ParcelReader.readHeaderEnd(in);
		while (in.dataPosition() < blockEndPosition) {
			int fieldHeader = ParcelReader.readFieldHeader(in);
			int fieldId = ParcelReader.getFieldId(fieldHeader);
			switch (fieldId) {
				case 1:
					scopes = ParcelReader.readStringList(in, fieldHeader);
					break;
				case 2:
					token = ParcelReader.readString(in, fieldHeader);
					break;
				default:
					ParcelReader.skipField(in, fieldHeader);
			}
		}

		ParcelReader.checkEnd(in, blockEndPosition);
		return new ScopeListResult(scopes, token);
	}

	@Override
	public final ScopeListResult[] newArray(int size) {
		return new ScopeListResult[size];
	}

}
