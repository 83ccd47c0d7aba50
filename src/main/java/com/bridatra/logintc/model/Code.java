/*
 * Pairs a code value with the Manager it belongs to and makes both parcelable, nesting the
 * Manager's own Parcel form inside this one. The value is set at construction, and the manager is
 * attached later through setManager.
 */
package com.bridatra.logintc.model;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * A code and the manager it belongs to.
 */
public class Code implements Parcelable {
    // Value of the code.
    private String value;

    // The manager this code belongs to.
    private Manager manager;


    public Code() { }


    public Code(String value) {
        this.value = value;
    }


    public Code(Parcel in) {
        value = in.readString();
        // The order must match writeToParcel, with value first; Manager's class loader is passed
        // so the nested Parcelable class can be resolved.
        manager = in.readParcelable(Manager.class.getClassLoader());
    }


    public static final Parcelable.Creator<Code> CREATOR
            = new Parcelable.Creator<Code>() {
        public Code createFromParcel(Parcel in) {
            return new Code(in);
        }

        public Code[] newArray(int size) {
            return new Code[size];
        }
    };

    public String getValue() {
        return value;
    }

    public Manager getManager() {
        return manager;
    }

    public void setManager(Manager manager) {
        this.manager = manager;
    }


    @Override
    public String toString() {
        return "Core[" + value + ", + " + manager + "]";
    }


    @Override
    public int describeContents() {
        return 0;
    }


    @Override
    public void writeToParcel(Parcel out, int flags) {
        out.writeString(value);
        // The flags are passed through so the nested Manager is written under the same conditions
        // as this Code.
        out.writeParcelable(manager, flags);
    }
}
