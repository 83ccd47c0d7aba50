package com.bridatra.logintc.client;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.ProtocolException;
import java.net.URI;
import java.net.URISyntaxException;
import java.util.HashMap;
import java.util.Map;

import app.io.StreamUtils;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONTokener;

/**
 * API client for making HTTP requests and parsing their responses.
 */
public abstract class HttpApiClient {
    /**
     * Interface for preparing request bodies.
     */
    private interface RequestBodyProvider {
        /**
         * Called after the connection is opened but before anything is sent, so it can still set
         * the method and headers. It returns the bytes to write, or null to send no body.
         */
        byte[] buildBody(HttpURLConnection connection) throws ProtocolException;
    }

    /**
     * Exception for when the client is unable to process a response or a response has an error
     * status code.
     * <p/>
     * The status code is 0 when no HTTP status is known. The body is only set when the server
     * returned an error status with a JSON object body; otherwise it is null.
     */
    public class ApiException extends Exception {
        private JSONObject body = null;
        private Integer statusCode;

        public ApiException(Integer statusCode, String message) {
            super(message);

            this.statusCode = statusCode;
        }

        public ApiException(Integer statusCode, String message, JSONObject body) {
            super(message);

            this.body = body;
            this.statusCode = statusCode;
        }

        public ApiException(String message) {
            super(message);

            statusCode = 0;
        }

        public JSONObject getBody() {
            return body;
        }

        public Integer getStatusCode() {
            return statusCode;
        }
    }


    /**
     * The URL scheme of the API server to communicate with.
     */
    private String scheme;

    /**
     * The hostname of the API server to communicate with.
     */
    private String host;

    /**
     * The port of the API server to connect to.
     */
    private Integer port;

    /**
     * The token to use to authenticate with the API.
     */
    private String token;

    /**
     * Additional parameters to include in the 'Authorization' header.
     */
    private Map<String, String> headers = null;

    /**
     * The User-Agent string to use for HTTP requests.
     */
    private String userAgent;


    /**
     * Constructor.
     *
     * @param scheme      the URL scheme of the API server to communicate with
     * @param host        the hostname of the API server to communicate with
     * @param port        the port of the API server to connect to
     * @param token       the token to use to authenticate with the API
     * @param userAgent   the User-Agent string to use for HTTP requests
     */
    protected HttpApiClient(String scheme, String host, Integer port, String token, String userAgent) {
        this.scheme = scheme;
        this.host = host;
        this.port = port;
        this.token = token;
        this.userAgent = userAgent;
        // Starts empty, so until putHeader is called the Authorization header carries only the key
        // parameter.
        headers = new HashMap<String, String>();
    }


    /**
     * Execute an HTTP request and fetch its result.
     *
     * @param connection Preconfigured HTTP connection
     * @param body       Body to send
     * @return The HTTP response body.
     */
    private byte[] execute(HttpURLConnection connection, byte[] body)
            throws ApiException, IOException {
        // Declared outside the try so the JSONException handler can report the status of the
        // response whose error body failed to parse.
        Integer statusCode = 0;

        try {
            // Common authentication parameters.
            connection.setRequestProperty("User-Agent", userAgent);

            // With no token the whole Authorization header is left out, including any parameters
            // added through putHeader.
            if (token != null) {
                String header = buildAuthorizationHeader();
                connection.setRequestProperty("Authorization", header);
            }

            // Send the body, if applicable.
            if (body != null) {
                // HttpURLConnection only allows getOutputStream after setDoOutput(true), which
                // preparePost and preparePut set only when they return a body.
                OutputStream os = connection.getOutputStream();
                StreamUtils.writeBytes(body, os);
            }

            // Make the request and get the result.
            statusCode = connection.getResponseCode();

            byte[] responseBody;

            // Only 200, 201 and 202 count as success; every other status, including other 2xx
            // codes such as 204, ends in an ApiException.
            switch (statusCode) {
                case HttpURLConnection.HTTP_OK:
                case HttpURLConnection.HTTP_CREATED:
                case HttpURLConnection.HTTP_ACCEPTED:
                    responseBody = StreamUtils.readAllBytes(connection.getInputStream());
                    break;

                default:
                    // This is null when the server sent no error body; only the status is reported
                    // then.
                    if (connection.getErrorStream() != null) {
                        byte[] errorBody = StreamUtils.readAllBytes(connection.getErrorStream());
                        // Decoded with the platform default charset.
                        String errorString = new String(errorBody);

                        JSONObject errorObj = new JSONObject();

                        // An empty error body still attaches an empty JSONObject, so getBody() is
                        // non-null whenever an error stream existed.
                        if (!errorString.equals("")) {
                            Object errorDataObj = new JSONTokener(errorString).nextValue();

                            if (errorDataObj instanceof JSONObject) {
                                errorObj = (JSONObject) errorDataObj;
                            }
                            else {
                                // A JSON value that is not an object becomes the message, with no
                                // body attached; an error body of "denied" in quotes gives the
                                // message denied.
                                throw new ApiException(statusCode, errorDataObj.toString());
                            }
                        }

                        throw new ApiException(statusCode, "HTTP " + statusCode, errorObj);
                    }
                    else {
                        throw new ApiException(statusCode, "HTTP " + statusCode);
                    }

            }

            return responseBody;

        }
        catch (JSONException ex) {
            // Error bodies that cannot be parsed surface as ApiException with the HTTP status,
            // never as JSONException.
            throw new ApiException(statusCode, ex.getMessage());

        }
        finally {
            // Runs on every path, including thrown exceptions, so every request opens a fresh
            // connection.
            connection.disconnect();
        }
    }

    /**
     * Prepare and execute an HTTP request.
     *
     * @param path     The request path component
     * @param provider A method to configure and deliver the body of the request
     * @return The HTTP response body
     */
    private byte[] send(String path, RequestBodyProvider provider) throws ApiException, IOException {
        HttpURLConnection connection = openConnection(host, path);

        // Must run before execute: the method and request properties cannot be changed once the
        // connection has connected.
        byte[] body = provider.buildBody(connection);

        return execute(connection, body);
    }

    /**
     * Build the value of the 'Authorization' header.
     *
     * @return The value of the 'Authorization' header
     */
    private String buildAuthorizationHeader() {
        // Copies into a new map so the shared headers map is not changed. putAll runs after the
        // token is added, so a parameter named "key" replaces the token. HashMap order is
        // unspecified, so parameter order in the header is not fixed.
        Map<String, String> params = new HashMap();
        params.put("key", token);
        params.putAll(headers);

        StringBuilder builder = new StringBuilder();

        String separator = "";

        for (Map.Entry<String, String> entry : params.entrySet()) {
            builder.append(separator);
            // Token "abc" plus parameter device=d1 gives: LoginTC key="abc", device="d1" (order
            // may vary).
            builder.append(entry.getKey() + "=\"" + entry.getValue() + "\"");
            separator = ", ";
        }

        return "LoginTC " + builder.toString();
    }

    /**
     * Configure the client to execute a DELETE an HTTP request.
     *
     * @param connection HTTP connection to configure
     * @return Request body to send
     */
    private static byte[] prepareDelete(HttpURLConnection connection) throws ProtocolException {
        connection.setRequestMethod("DELETE");
        connection.setRequestProperty("Accept", "application/vnd.logintc.v1+json");
        // Length is stated explicitly because DELETE sends no body.
        connection.setRequestProperty("Content-Length", "0");

        return null;
    }

    /**
     * Configure the client to execute a GET an HTTP request.
     *
     * @param connection HTTP connection to configure
     * @return Request body to send
     */
    private static byte[] prepareGet(HttpURLConnection connection) throws ProtocolException {
        connection.setRequestMethod("GET");
        connection.setRequestProperty("Accept", "application/vnd.logintc.v1+json");

        return null;
    }

    /**
     * Configure the client to execute a GET an HTTP request for an image.
     *
     * @param connection HTTP connection to configure
     * @return Request body to send
     */
    private static byte[] prepareGetImage(HttpURLConnection connection) throws ProtocolException {
        connection.setRequestMethod("GET");
        connection.setRequestProperty("Accept", "image/png");
        connection.setRequestProperty("Content-Type", "image/png");

        return null;
    }

    /**
     * Configure the client to execute a POST an HTTP request.
     *
     * @param body       Optional request body string
     * @param connection HTTP connection to configure
     * @return Request body to send
     */
    private static byte[] preparePost(String body, HttpURLConnection connection) throws ProtocolException {
        connection.setRequestMethod("POST");
        connection.setRequestProperty("Accept", "application/vnd.logintc.v1+json");

        // A null body gives a POST with no Content-Type, and doOutput stays false.
        if (body != null) {
            connection.setRequestProperty("Content-Type", "application/vnd.logintc.v1+json");
            connection.setDoOutput(true);

            // Encoded with the platform default charset.
            return body.getBytes();

        }
        else {
            return null;
        }
    }

    /**
     * Configure the client to execute a PUT an HTTP request.
     *
     * @param body       Optional request body string
     * @param connection HTTP connection to configure
     * @return Request body to send
     */
    private static byte[] preparePut(String body, HttpURLConnection connection) throws ProtocolException {
        connection.setRequestMethod("PUT");
        connection.setRequestProperty("Accept", "application/vnd.logintc.v1+json");

        if (body != null) {
            connection.setRequestProperty("Content-Type", "application/vnd.logintc.v1+json");
            connection.setDoOutput(true);

            return body.getBytes();

        }
        else {
            return null;
        }
    }

    /**
     * Open a connection to an API endpoint on a host.
     *
     * @param host Host to create the endpoint for
     * @param path Path to use for the URL
     * @return A connection to the endpoint
     */
    private HttpURLConnection openConnection(String host, String path)
            throws ApiException, IOException {
        try {
            // This constructor quotes characters not legal in a path, so path is passed unencoded.
            // Because a host is given, path must start with '/' or a URISyntaxException is thrown.
            URI uri = new URI(scheme, null, host, port, path, null, null);
            HttpURLConnection connection = (HttpURLConnection) uri.toURL().openConnection();

            // Ten seconds to connect and ten seconds per read; a timeout surfaces as an
            // IOException.
            connection.setConnectTimeout(10000);
            connection.setReadTimeout(10000);

            return connection;
        }
        catch (URISyntaxException ex) {
            // No HTTP exchange took place, so the status code is 0.
            throw new ApiException(ex.getMessage());
        }
    }


    /**
     * Perform a DELETE request on an API endpoint.
     *
     * @param path Relative URL path to query
     * @return Response body
     */
    protected String delete(String path) throws ApiException, IOException {
        byte[] response = send(path, connection -> prepareDelete(connection));

        // Decoded with the platform default charset.
        return new String(response);
    }

    /**
     * Perform a GET request on an API endpoint.
     *
     * @param path Relative URL path to query
     * @return Response body
     */
    protected String get(String path) throws ApiException, IOException {
        byte[] response = send(path, connection -> prepareGet(connection));

        return new String(response);
    }

    /**
     * Perform a GET request for an image on an API endpoint.
     *
     * @param path Relative URL path to query
     * @return Response body
     */
    protected InputStream getImage(String path) throws ApiException, IOException {
        byte[] response = send(path, connection -> prepareGetImage(connection));

        // The whole image is already buffered in memory and the connection is closed.
        return new ByteArrayInputStream(response);
    }


    /**
     * Convert a JSON string into a JSONArray object structure.
     *
     * @param str String to parse and return a JSON array object representation of
     * @return The JSON array object representation of str
     */
    protected JSONArray parseJsonArray(String str) throws ApiException {
        // str must not be null. An empty response yields an empty array instead of an error.
        if (str.equals("")) {
            return new JSONArray();
        }

        try {
            // nextValue reads one value only; any text after it is not checked.
            Object parsed = new JSONTokener(str).nextValue();

            if (!(parsed instanceof JSONArray)) {
                throw new ApiException("Response is not a JSON array");
            }

            return (JSONArray) parsed;

        }
        catch (JSONException ex) {
            throw new ApiException(ex.getMessage());
        }
    }

    /**
     * Convert a JSON string into a JSONObject object structure.
     *
     * @param str String to parse and return a JSON object object representation of
     * @return The JSON object object representation of str
     */
    protected JSONObject parseJsonObject(String str) throws ApiException {
        // str must not be null. An empty response yields an empty object instead of an error.
        if (str.equals("")) {
            return new JSONObject();
        }

        try {
            Object parsed = new JSONTokener(str).nextValue();

            if (!(parsed instanceof JSONObject)) {
                throw new ApiException("Response is not a JSON object");
            }

            return (JSONObject) parsed;

        }
        catch (JSONException ex) {
            throw new ApiException(ex.getMessage());
        }
    }

    /**
     * Perform a POST request on an API endpoint.
     *
     * @param path Relative URL path to query
     * @param body Request body
     * @return Response body
     */
    protected String post(String path, String body) throws ApiException, IOException {
        byte[] response = send(path, connection -> preparePost(body, connection));

        return new String(response);
    }

    /**
     * Perform a PUT request on an API endpoint.
     *
     * @param path Relative URL path to query
     * @param body Request body
     * @return Response body
     */
    protected String put(String path, String body) throws ApiException, IOException {
        byte[] response = send(path, connection -> preparePut(body, connection));

        return new String(response);
    }

    /**
     * Set the token to use to authenticate to the API.
     *
     * @param token Token to use to authenticate to the API
     */
    protected void setToken(String token) {
        // A null token drops the Authorization header from later requests.
        this.token = token;
    }

    /**
     * Save an additional parameter to include in the HTTP 'Authorization' header.
     *
     * @param key   Key of the parameter
     * @param value Value of the parameter
     */
    protected void putHeader(String key, String value) {
        // Parameters persist for all later requests, and a key of "key" overrides the token value.
        headers.put(key, value);
    }

    /**
     * Set the the value of the User-Agent for requests.
     *
     * @param userAgent Value of the User-Agent for requests
     */
    public void setUserAgent(String userAgent) {
        this.userAgent = userAgent;
    }

}
