/*
 * Holds one select option and implements Parcelable, so it can travel in an Intent or Bundle.
 */
package ru.lorvimex.tds.sdk.model;

import android.os.Parcel;
import android.os.Parcelable;

/** One option of a select challenge: the key sent to the ACS and the label shown. */
public class ChallengeSelectInfoItem implements Parcelable {

    public final String key;
    public final String value;

    public ChallengeSelectInfoItem(String key, String value) {
        this.key = key;
        this.value = value;
    }

    @Override
    public int describeContents() {
        // No file descriptors inside, so 0.
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // Key is written first and value second. createFromParcel reads them in the same order,
        // since Java evaluates constructor arguments left to right.
        dest.writeString(key);
        dest.writeString(value);
    }

    public static final Creator<ChallengeSelectInfoItem> CREATOR = new Creator<ChallengeSelectInfoItem>() {
        @Override
        public ChallengeSelectInfoItem createFromParcel(Parcel in) {
            return new ChallengeSelectInfoItem(in.readString(), in.readString());
        }

        @Override
        public ChallengeSelectInfoItem[] newArray(int size) {
            return new ChallengeSelectInfoItem[size];
        }
    };
}
