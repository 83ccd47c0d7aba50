package app.model;

public class PendingRequest {
    private String token;
    private String sessionId = null;

    public String getSessionId() { return sessionId; }

    public String getToken() {return token;}

    public void setSessionId(String sessionId) { this.sessionId = sessionId; }

    public void setToken(String token) { this.token = token; }

    @Override
    public String toString() {
        return "PendingRequest[" + sessionId + "]";
    }
}
