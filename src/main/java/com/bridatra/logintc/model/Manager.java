package com.bridatra.logintc.model;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * A manager used to respond to authentication requests.
 */
public class Manager implements Parcelable {

    // User's identifier.
    private String id;

    // User's name.
    private String name;

    // User's email.
    private String email;

    // User's type.
    private Integer type;

    // Push token
    private String pushToken;

    // Push public key
    private String publicKey;

    public Manager() {
    }

    /**
     * Reads must follow writeToParcel's order exactly.
     */
    public Manager(Parcel in) {
        id = in.readString();
        name = in.readString();
        email = in.readString();
        // readInt yields a primitive, so type is never null after unparcelling.
        type = in.readInt();
        pushToken = in.readString();
        publicKey = in.readString();
    }

    public static final Parcelable.Creator<Manager> CREATOR = new Parcelable.Creator<Manager>() {
        public Manager createFromParcel(Parcel in) {
            return new Manager(in);
        }

        public Manager[] newArray(int size) {
            return new Manager[size];
        }
    };

    public String getPublicKey() {
        return publicKey;
    }

    public String getPushToken() {
        return pushToken;
    }

    public String getEmail() {
        return email;
    }

    public String getId() {
        return id;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    public Integer getType() {
        return type;
    }

    @Override
    public boolean equals(Object other) {
        Manager m = (Manager) other;

        // Equality, like hashCode, uses only id; id must be non-null and other must be a Manager.
        return this.id.equals(m.getId());
    }

    public String getName() {
        return name;
    }

    /**
     * Both the push token and the public key are needed; if either is null the result is false.
     */
    public Boolean isEnrolled() {
        if (pushToken != null && publicKey != null) {
            return true;
        }

        return false;
    }

    public void setPublicKey(String publicKey) {
        this.publicKey = publicKey;
    }

    @Override
    public int hashCode() {
        return this.id.hashCode();
    }

    public void setPushToken(String pushToken) {
        this.pushToken = pushToken;
    }

    public void setEmail(String email) {
        this.email = email;
    }

    public void setId(String id) {
        this.id = id;
    }

    public void setType(Integer type) {
        this.type = type;
    }

    public void setName(String name) {
        this.name = name;
    }

    @Override
    public String toString() {
        return "Manager[" + id + "]";
    }

    @Override
    public void writeToParcel(Parcel out, int flags) {
        out.writeString(id);
        out.writeString(name);
        out.writeString(email);
        // writeInt unboxes type, so type must be set before parcelling.
        out.writeInt(type);
        out.writeString(pushToken);
        out.writeString(publicKey);
    }
}
