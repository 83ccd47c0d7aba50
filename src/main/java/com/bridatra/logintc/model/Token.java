/*
 * Models one authentication token: its identifiers, manager, key type and rules, a random secret
 * key and salt, OTP settings and an optional key pair. The token crosses Android components as a
 * Parcelable whose layout depends on the version field, so the Parcel constructor must read
 * exactly what writeToParcel writes, in the same order. validate checks a user-entered key against
 * getEffectiveRules, which adds a fixed minimum length of 4 to the stored rules. sign turns the
 * secret key, the salt and a caller-supplied secret into a signature string through CryptoUtils.
 */
package com.bridatra.logintc.model;

import android.os.Parcel;
import android.os.Parcelable;

import com.bridatra.logintc.LoginTCApplication;
import com.bridatra.logintc.R;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import app.core.CryptoUtils;

/**
 * Parcelable token. The parcel layout depends on the version field: fields after it are written
 * and read only for version 3 and up (otpEnabled, otpSeed) and version 4 and up (key pairs).
 */
public class Token implements Parcelable {

    /**
     * Chooses the violation message in MinLengthRule: PASSCODE gets the passcode text, while PIN
     * and ONE_STEP both get the PIN text.
     */
    public enum KeyType {
        PIN,
        PASSCODE,
        ONE_STEP
    }

    /**
     * Serializable because the whole rule list goes into the parcel through writeSerializable, so
     * subclasses and their attribute maps must serialize as well.
     */
    public static abstract class Rule implements Serializable {

        protected String name;
        /**
         * Rule parameters as strings; MinLengthRule reads its limit from the value key.
         */
        protected Map<String, String> attributes;

        public Rule(String name, Map<String, String> attributes) {
            this.name = name;
            this.attributes = attributes;
        }

        public abstract Boolean isValid(String value);
        public abstract String getViolationMessage(KeyType keyType, String value);
    }

    public static class MinLengthRule extends Token.Rule {

        public MinLengthRule(Map<String, String> attributes) {
            super("minLength", attributes);
        }

        @Override
        public Boolean isValid(String value) {
            // Parses the limit on every call: with value 6, an entry of 12345 gives false and
            // 123456 gives true. A missing or non-numeric value makes parseInt throw
            // NumberFormatException.
            return value.length() >= Integer.parseInt(this.attributes.get("value"));
        }

        @Override
        public String getViolationMessage(Token.KeyType keyType, String passcode) {
            // Only the key type picks the message; the limit string from the attributes is
            // formatted into the chosen resource.
            switch (keyType) {
                case PASSCODE:
                    return String.format(LoginTCApplication.getContext().getResources().getString(R.string.key_violation_passcode_length), this.attributes.get("value"));
                default:
                    return String.format(LoginTCApplication.getContext().getString(R.string.key_violation_pin_length), this.attributes.get("value"));
            }
        }
    }

    public static class RuleFactory {

        /**
         * Maps a server rule name to a Rule; minLength is the only name recognised, and any other
         * name returns null.
         */
        public static Token.Rule create(String name, Map<String, String> attributes) {
            if (name.equals("minLength")) {
                return new Token.MinLengthRule(attributes);
            }
            return null;
        }
    }

    /**
     * Android calls createFromParcel to rebuild a Token from a parcel written by writeToParcel.
     */
    public static final Creator<Token> CREATOR = new Creator<Token>() {

        @Override
        public Token createFromParcel(Parcel source) {
            return new Token(source);
        }

        @Override
        public Token[] newArray(int size) {
            return new Token[size];
        }
    };

    private String tokenId = null;
    private Manager manager = null;
    private String domainName = null;
    private String username = null;
    private String accountId = null;
    private KeyType keyType = null;
    private List<Token.Rule> rules = null;
    private String secretKey = null;
    private String salt = null;
    /**
     * Decides which trailing sections the parcel carries: 3 and up add the OTP fields, and 4 and
     * up add the key pair.
     */
    private int version = 1;
    private Boolean otpEnabled = false;
    private String otpSeed = null;
    /**
     * Key bytes; null means absent and is written as length 0.
     */
    private byte[] privateKey = null;
    private byte[] publicKey = null;

    /**
     * Builds a fresh token with the PIN key type, no rules, a random hex secret key and salt, and
     * version 4, so both optional parcel sections are written. Identifiers, manager and account
     * fields stay null until set.
     */
    public Token() {
        this.keyType = KeyType.PIN;
        this.rules = new ArrayList<Token.Rule>();
        this.secretKey = CryptoUtils.generateRandomHex();
        this.salt = CryptoUtils.generateRandomHex();
        this.version = 4;
    }

    /**
     * Reads fields in the order writeToParcel writes them; version is read before the optional
     * sections because it decides whether they exist.
     */
    public Token(Parcel in) {
        this.tokenId = in.readString();
        this.manager = in.readParcelable(Manager.class.getClassLoader());
        this.domainName = in.readString();
        this.username = in.readString();
        this.accountId = in.readString();
        this.keyType = (KeyType) in.readSerializable();
        // Unchecked cast: the parcel holds whatever list writeToParcel serialized.
        this.rules = (List<Rule>) in.readSerializable();
        this.secretKey = in.readString();
        this.salt = in.readString();
        this.version = in.readInt();

        // Defaults for missing values
        if (this.keyType == null) {
            this.keyType = KeyType.PIN;
        }
        if (this.rules == null) {
            this.rules = new ArrayList<Token.Rule>();
        }

        // Parcels below version 3 carry no otpEnabled or otpSeed, so otpEnabled stays false and
        // otpSeed stays null.
        if (this.version >= 3) {
            // Any nonzero int reads as true, matching the 1 or 0 that is written.
            this.otpEnabled = in.readInt() == 0 ? false : true;
            this.otpSeed = in.readString();
        }
        if (this.version >= 4) {
            // A length of 0, written for a null key, leaves the field null, so a null key comes
            // back null.
            int privateKeyLength = in.readInt();
            if (privateKeyLength > 0) {
                // readByteArray fills a preallocated array whose size must match the stored array,
                // so the length written first sizes it.
                this.privateKey = new byte[privateKeyLength];
                in.readByteArray(this.privateKey);
            }
            int publicKeyLength = in.readInt();
            if (publicKeyLength > 0) {
                this.publicKey = new byte[publicKeyLength];
                in.readByteArray(this.publicKey);
            }
        }
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // Order must mirror the Parcel constructor; a new field has to be added on both sides
        // under the same version check.
        dest.writeString(this.tokenId);
        dest.writeParcelable(this.manager, flags);
        dest.writeString(this.domainName);
        dest.writeString(this.username);
        dest.writeString(this.accountId);
        dest.writeSerializable(this.keyType);
        dest.writeSerializable((Serializable)this.rules);
        dest.writeString(this.secretKey);
        dest.writeString(this.salt);
        dest.writeInt(this.version);
        // Uses the same version thresholds as the reader; a setVersion below 3 drops the OTP data,
        // and below 4 the keys, from the next copy.
        if (this.version >= 3) {
            dest.writeInt(this.otpEnabled ? 1 : 0);
            dest.writeString(this.otpSeed);
        }
        if (this.version >= 4) {
            if (this.privateKey != null) {
                dest.writeInt(this.privateKey.length);
                dest.writeByteArray(this.privateKey);
            } else {
                dest.writeInt(0);
            }
            if (this.publicKey != null) {
                dest.writeInt(this.publicKey.length);
                dest.writeByteArray(this.publicKey);
            } else {
                dest.writeInt(0);
            }
        }
    }

    /**
     * Hashes the secret key with the reason through hashPair, then hashes the given secret with
     * the Android id, the salt and that pair hash, concatenated in that order. The inline approval
     * passes reason one_step and the attempt's SRP salt as the secret.
     */
    public String sign(String reason, String secret) {
        String pk = CryptoUtils.hashPair(this.secretKey, reason);
        String id = CryptoUtils.getAndroidId();
        return CryptoUtils.hashPassword(secret, id + this.salt + pk);
    }

    public boolean validate(String keyValue) {
        // Stops at the first failing rule. Because of the appended length-4 rule, even an empty
        // rule list rejects 123.
        for (Rule rule : getEffectiveRules()) {
            if (!rule.isValid(keyValue)) {
                return false;
            }
        }

        return true;
    }

    @Override
    public boolean equals(Object object) {
        // Equality and hashCode use only tokenId, so two tokens with the same id are equal even if
        // their other fields differ.
        Token anotherToken = (Token) object;
        return this.getTokenId().equals(anotherToken.getTokenId());
    }

    @Override
    public int hashCode() {
        return this.getTokenId().hashCode();
    }

    @Override
    public String toString() {
        return "Token[" + this.tokenId + "]";
    }

    public String getTokenId() {
        return this.tokenId;
    }

    public Manager getManager() {
        return this.manager;
    }

    public String getSalt() {
        return this.salt;
    }

    public String getUsername() {
        return this.username;
    }

    public String getAccountId() {
        return this.accountId;
    }

    public KeyType getKeyType() {
        return this.keyType;
    }

    public List<Token.Rule> getRules() {
        return this.rules;
    }

    public List<Token.Rule> getEffectiveRules() {
        // A new list is built on each call, so adding the fixed rule never changes the stored
        // rules. Stored rules come first: with minLength 6 stored, 12345 fails that rule before
        // the length-4 one is reached.
        final List<Token.Rule> effectiveRules = new ArrayList<Token.Rule>();

        effectiveRules.addAll(this.rules);

        // Always enforce a minimum length of 4.
        Map<String, String> legacyPinMinLengthRuleAttributes = new HashMap<String, String>();
        legacyPinMinLengthRuleAttributes.put("value", "4");
        effectiveRules.add(new Token.MinLengthRule(legacyPinMinLengthRuleAttributes));

        return effectiveRules;
    }

    public String getSecretKey() {
        return this.secretKey;
    }

    public String getDomainName() {
        return this.domainName;
    }

    public int getVersion() {
        return this.version;
    }

    public Boolean getOtpEnabled() {
        return this.otpEnabled;
    }

    public String getOtpSeed() {
        return this.otpSeed;
    }

    public byte[] getPrivateKey() {
        return this.privateKey;
    }

    public byte[] getPublicKey() {
        return this.publicKey;
    }

    public void setTokenId(String tokenId) {
        this.tokenId = tokenId;
    }

    public void setManager(Manager manager) {
        this.manager = manager;
    }

    public void setSalt(String salt) {
        this.salt = salt;
    }

    public void setUsername(String username) {
        this.username = username;
    }

    public void setAccountId(String accountId) {
        this.accountId = accountId;
    }

    public void setKeyType(KeyType keyType) {
        // A null key type is ignored and the current one is kept; setRules does the same for a
        // null list.
        if (keyType != null) {
            this.keyType = keyType;
        }
    }

    public void setRules(List<Token.Rule> rules) {
        if (rules != null) {
            // The given list itself is stored, so later changes to it show up in this token.
            this.rules = rules;
        }
    }

    public void setSecretKey(String secretKey) {
        this.secretKey = secretKey;
    }

    public void setDomainName(String domainName) {
        this.domainName = domainName;
    }

    public void setVersion(int version) {
        // Changes the parcel layout from the next writeToParcel call on.
        this.version = version;
    }

    public void setOtpEnabled(Boolean otpEnabled) {
        this.otpEnabled = otpEnabled;
    }

    public void setOtpSeed(String otpSeed) {
        this.otpSeed = otpSeed;
    }

    public void setPrivateKey(byte[] privateKey) {
        this.privateKey = privateKey;
    }

    public void setPublicKey(byte[] publicKey) {
        this.publicKey = publicKey;
    }

}
