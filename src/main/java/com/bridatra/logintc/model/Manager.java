package com.bridatra.logintc.model;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * A manager used to respond to authentication requests.
 */
public class Manager implements Parcelable {

    // Manager's identifier.
    private String id;

    // URL scheme of the manager's API.
    private String protocol;

    // Hostname of the manager's API.
    private String host;

    // Port of the manager's API.
    private Integer port;

    // This device's identifier at the manager.
    private String clientId;

    // API key of this device at the manager.
    private String apiKey;

    public Manager() {
    }

    /**
     * Reads must follow writeToParcel's order exactly.
     */
    public Manager(Parcel in) {
        id = in.readString();
        protocol = in.readString();
        host = in.readString();
        // readInt yields a primitive, so port is never null after unparcelling.
        port = in.readInt();
        clientId = in.readString();
        apiKey = in.readString();
    }

    public static final Parcelable.Creator<Manager> CREATOR = new Parcelable.Creator<Manager>() {
        public Manager createFromParcel(Parcel in) {
            return new Manager(in);
        }

        public Manager[] newArray(int size) {
            return new Manager[size];
        }
    };

    public String getApiKey() {
        return apiKey;
    }

    public String getClientId() {
        return clientId;
    }

    public String getHost() {
        return host;
    }

    public String getId() {
        return id;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    public Integer getPort() {
        return port;
    }

    @Override
    public boolean equals(Object other) {
        Manager m = (Manager) other;

        // Equality, like hashCode, uses only id; id must be non-null and other must be a Manager.
        return this.id.equals(m.getId());
    }

    public String getProtocol() {
        return protocol;
    }

    /**
     * Both the client id and the API key are needed; if either is null the result is false.
     */
    public Boolean isEnrolled() {
        if (clientId != null && apiKey != null) {
            return true;
        }

        return false;
    }

    public void setApiKey(String apiKey) {
        this.apiKey = apiKey;
    }

    @Override
    public int hashCode() {
        return this.id.hashCode();
    }

    public void setClientId(String clientId) {
        this.clientId = clientId;
    }

    public void setHost(String host) {
        this.host = host;
    }

    public void setId(String id) {
        this.id = id;
    }

    public void setPort(Integer port) {
        this.port = port;
    }

    public void setProtocol(String protocol) {
        this.protocol = protocol;
    }

    @Override
    public String toString() {
        return "Manager[" + id + "]";
    }

    @Override
    public void writeToParcel(Parcel out, int flags) {
        out.writeString(id);
        out.writeString(protocol);
        out.writeString(host);
        // writeInt unboxes port, so port must be set before parcelling.
        out.writeInt(port);
        out.writeString(clientId);
        out.writeString(apiKey);
    }
}
