/*
 * Mutable pair of a token ID and a request ID; both stay null until set.
 */
package app.model;

public class PendingRequest {
    private String tokenId;
    private String requestId = null;

    public String getRequestId() { return requestId; }

    public String getTokenId() {return tokenId;}

    public void setRequestId(String requestId) { this.requestId = requestId; }

    public void setTokenId(String tokenId) { this.tokenId = tokenId; }

    @Override
    public String toString() {
        return "PendingRequest[" + requestId + "]";
    }
}
