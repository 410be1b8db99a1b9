/*
 * Holds a string key and value, and carries them through an Android Parcel as a two-element string
 * array.
 */
package com.welmenex.irib.market.model;

import android.os.Parcel;
import android.os.Parcelable;

public final class KeyValue implements Parcelable {

    public String key;
    public String value;

    public KeyValue() {
    }

    public KeyValue(String key, String value) {
        this.key = key;
        this.value = value;
    }

    public KeyValue(Parcel in) {
        // Must read exactly the two strings that writeToParcel writes, key first and value second.
        // Changing one side without the other breaks unparcelling.
        final String[] data = new String[2];
        in.readStringArray(data);
        key = data[0];
        value = data[1];
    }

    /**
     * Parcelable requires this static CREATOR to rebuild single instances and arrays.
     */
    public static final Creator<KeyValue> CREATOR = new Creator<KeyValue>() {
        @Override
        public KeyValue createFromParcel(Parcel in) {
            return new KeyValue(in);
        }

        @Override
        public KeyValue[] newArray(int size) {
            return new KeyValue[size];
        }
    };

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel parcel, int i) {
        parcel.writeStringArray(new String[]{key, value});
    }
}
