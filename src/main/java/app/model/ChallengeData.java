package app.model;

public class ChallengeData {
    private String transactionId;
    private String signature;
    private String publicKey;
    private String deviceName;
    private Integer version;

    public String getSignature() { return signature; }

    public String getPublicKey() { return publicKey; }

    public String getDeviceName() { return deviceName; }

    public Integer getVersion() {
        return version;
    }

    public String getTransactionId() {
        return transactionId;
    }

    public Boolean isComplete() {
        return publicKey != null && signature != null;
    }

    public void setSignature(String signature) { this.signature = signature; }

    public void setPublicKey(String publicKey) { this.publicKey = publicKey; }

    public void setDeviceName(String deviceName) { this.deviceName = deviceName; }

    public void setVersion(Integer version) { this.version = version; }

    public void setTransactionId(String transactionId) { this.transactionId = transactionId; }
}
