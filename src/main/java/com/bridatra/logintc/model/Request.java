package com.bridatra.logintc.model;

import android.os.Parcel;
import android.os.Parcelable;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Class for storing information needed for sending a response.
 */
public class Request implements Parcelable {
    // The identifier of the authentication request.
    private String id = null;

    // The authentication token for this request.
    private Token token = null;

    // The authentication params sent by the server.
    private Map<String, String> params = null;

    // The push numbers to choose from when approving.
    private List<String> pushNumbers = null;


    public Request(String id, Token token) {
        super();

        this.id = id;
        this.token = token;

        // A new request starts with empty collections rather than null.
        this.params = new HashMap<String, String>();
        this.pushNumbers = new ArrayList<String>();
    }


    /**
     * Reads must follow writeToParcel's order: id, token, params, pushNumbers.
     */
    public Request(Parcel in) {
        id = in.readString();
        token = in.readParcelable(Token.class.getClassLoader());
        // Unchecked casts; they hold because writeToParcel stores exactly these two objects.
        params = (Map<String, String>)in.readSerializable();
        pushNumbers = (List<String>)in.readSerializable();
    }


    public static final Parcelable.Creator<Request> CREATOR = new Parcelable.Creator<Request>() {
        public Request createFromParcel(Parcel in) {
            return new Request(in);
        }


        public Request[] newArray(int size) {
            return new Request[size];
        }
    };


    /**
     * @return The identifier of the authentication request.
     */
    public String getId() {
        return id;
    }


    /**
     * @return The authentication params sent by the server.
     */
    public Map<String, String> getParams() {
        // Returns the live map, so changes made by the caller affect this request.
        return params;
    }


    /**
     * @return The push numbers to choose from when approving.
     */
    public List<String> getPushNumbers() {
        return pushNumbers;
    }


    /**
     * @return The authentication token for this request.
     */
    public Token getToken() {
        return token;
    }


    @Override
    public int describeContents() {
        return 0;
    }


    /**
     * @param params The new authentication params for this request.
     */
    public void setParams(Map<String, String> params) {
        this.params = params;
    }


    /**
     * @param pushNumbers The new push numbers to choose from when approving.
     */
    public void setPushNumbers(List<String> pushNumbers) {
        this.pushNumbers = pushNumbers;
    }


    /**
     * @param token The authentication token for this request.
     */
    public void setToken(Token token) {
        this.token = token;
    }


    @Override
    public String toString() {
        return "Request[" + id + "]";
    }


    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(id);
        dest.writeParcelable(token, flags);
        // The cast requires a Serializable map, and likewise for pushNumbers below. HashMap and
        // ArrayList from the constructor qualify; collections passed to the setters must qualify
        // as well.
        dest.writeSerializable((Serializable)params);
        dest.writeSerializable((Serializable)pushNumbers);
    }
}
