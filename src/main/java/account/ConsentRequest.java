/*
 * A parcelable version-and-string value whose CREATOR is built by VersionedValue's creator helper
 * from this constructor.
 */
package account;

import android.os.Parcelable;

import safeparcel.VersionedValue;

/** Part of the sign-in service's answers: a version and the consented scope. */
public final class ConsentRequest extends VersionedValue {

    public static final Parcelable.Creator<ConsentRequest> CREATOR = creator(ConsentRequest::new, new ConsentRequest[0]);

    public ConsentRequest(int versionCode, String value) {
        super(versionCode, value);
    }
}
