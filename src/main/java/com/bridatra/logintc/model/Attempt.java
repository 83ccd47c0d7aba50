/*
 * Carries an authentication attempt's identifier and three SRP values, and lets Android pass it
 * between components as a Parcel. writeToParcel and the Parcel constructor must keep the same
 * field order, and CREATOR is what Android uses to rebuild instances.
 */
package com.bridatra.logintc.model;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * An authentication attempt.
 */
public class Attempt implements Parcelable {
    private String id, srpB, srpSalt;
    private String srpA;

    public Attempt(String id, String srpA, String srpB, String srpSalt) {
        this.id = id;
        this.srpA = srpA;
        this.srpB = srpB;
        this.srpSalt = srpSalt;
    }

    /**
     * Reads must follow writeToParcel's order: id, srpA, srpB, srpSalt.
     */
    public Attempt(Parcel in) {
        id = in.readString();
        srpA = in.readString();
        srpB = in.readString();
        srpSalt = in.readString();
    }

    /**
     * Android looks this field up by name to rebuild an Attempt from a Parcel; newArray returns an
     * array of the given size holding only nulls.
     */
    public static final Parcelable.Creator<Attempt> CREATOR = new Parcelable.Creator<Attempt>() {
        public Attempt createFromParcel(Parcel in) {
            return new Attempt(in);
        }

        public Attempt[] newArray(int size) {
            return new Attempt[size];
        }
    };

    public String getSrpB() {
        return srpB;
    }

    public String getId() {
        return id;
    }

    public String getSrpSalt() {
        return srpSalt;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel out, int flags) {
        out.writeString(id);
        out.writeString(srpA);
        out.writeString(srpB);
        out.writeString(srpSalt);
    }
}
