/*
 * Mutable holder for connection details (protocol, API key, client ID, host and port), each
 * nullable and set through setters.
 */
package app.model;

public class ChallengeData {
    private String protocol;
    private String apiKey;
    private String clientId;
    private String host;
    private Integer port;

    public String getApiKey() { return apiKey; }

    public String getClientId() { return clientId; }

    public String getHost() { return host; }

    public Integer getPort() {
        return port;
    }

    public String getProtocol() {
        return protocol;
    }

    /**
     * Only clientId and apiKey are required; protocol, host and port may still be null.
     */
    public Boolean isComplete() {
        return clientId != null && apiKey != null;
    }

    public void setApiKey(String apiKey) { this.apiKey = apiKey; }

    public void setClientId(String clientId) { this.clientId = clientId; }

    public void setHost(String host) { this.host = host; }

    public void setPort(Integer port) { this.port = port; }

    public void setProtocol(String protocol) { this.protocol = protocol; }
}
