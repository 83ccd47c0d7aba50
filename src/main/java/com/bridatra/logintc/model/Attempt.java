package com.bridatra.logintc.model;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * An authentication attempt.
 */
public class Attempt implements Parcelable {
    private String id, status, result;
    private String timestamp;

    public Attempt(String id, String timestamp, String status, String result) {
        this.id = id;
        this.timestamp = timestamp;
        this.status = status;
        this.result = result;
    }

    /**
     * Reads must follow writeToParcel's order: id, timestamp, status, result.
     */
    public Attempt(Parcel in) {
        id = in.readString();
        timestamp = in.readString();
        status = in.readString();
        result = in.readString();
    }

    public static final Parcelable.Creator<Attempt> CREATOR = new Parcelable.Creator<Attempt>() {
        public Attempt createFromParcel(Parcel in) {
            return new Attempt(in);
        }

        public Attempt[] newArray(int size) {
            return new Attempt[size];
        }
    };

    public String getStatus() {
        return status;
    }

    public String getId() {
        return id;
    }

    public String getResult() {
        return result;
    }

    @Override
    public int describeContents() {
        // The contents hold no file descriptors.
        return 0;
    }

    @Override
    public void writeToParcel(Parcel out, int flags) {
        out.writeString(id);
        out.writeString(timestamp);
        out.writeString(status);
        out.writeString(result);
    }
}
