/*
 * Wraps the manager server's "/mobile/v3" API for tokens, authentication requests and their
 * attempts. Each method builds a path from ids held by a Token, Request or Code, or by the Manager
 * given at construction. It sends JSON through the HttpApiClient verbs and copies response fields
 * into model objects, usually mutating and returning the object it was given. JSON build and parse
 * failures become ApiException. getTokenForCode, getPendingRequest, deleteToken and verifyAttempt
 * map status codes or error bodies to narrower outcomes. createAttempt returns the Attempt whose
 * id verifyAttempt later takes.
 */
package com.bridatra.logintc.client;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.Base64;

import app.core.CryptoUtils;
import app.model.PendingRequest;

import com.bridatra.logintc.model.Attempt;
import com.bridatra.logintc.model.Code;
import com.bridatra.logintc.model.Manager;
import com.bridatra.logintc.model.Request;
import com.bridatra.logintc.model.Token;

import java.io.IOException;
import java.io.InputStream;
import java.security.PublicKey;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ManagerClient extends HttpApiClient {

	/**
	 * Only FRAUD changes what updateRequestState sends: LOCKED, UNLOCKED and IGNORE all send
	 * "ignore".
	 */
	public enum RequestState {
	    LOCKED, UNLOCKED, IGNORE, FRAUD
	}

	/**
	 * A non-static inner class, so it is instantiated through an enclosing ManagerClient, as
	 * getDeviceTokens does.
	 */
	public class TokenSummary {
		public String id;
		public Boolean otpEnabled;
	};

	/**
	 * Thrown by verifyAttempt when retries remain and the error reason is "InvalidPushNumber".
	 */
	public class PushNumberInvalidException extends HttpApiClient.ApiException {
		public PushNumberInvalidException() {
			super("PushNumberInvalidException");
		}
	};

	/**
	 * Thrown by verifyAttempt when retries remain and the reason is anything other than
	 * "InvalidPushNumber", including a missing reason.
	 */
	public class TokenInvalidException extends HttpApiClient.ApiException {
		public TokenInvalidException() {
			super("TokenInvalidException");
		}
	};

	/**
	 * Thrown by verifyAttempt when the error body reports zero or fewer retries.
	 */
	public class TokenRevokedException extends HttpApiClient.ApiException {
		public TokenRevokedException() {
			super("TokenRevokedException");
		}
	};

	/**
	 * Thrown by getTokenForCode when the code lookup answers 403 or 404.
	 */
	public class InvalidCodeException extends HttpApiClient.ApiException {
		public InvalidCodeException() {
			super("InvalidCodeException");
		}
	};

	/**
	 * Read only by getDeviceTokens, for its client id. registerDevice works on the Manager passed
	 * to it instead.
	 */
	private Manager manager;
	
	public ManagerClient (Manager manager, String userAgent) {
		super (manager.getProtocol(), manager.getHost(), manager.getPort(), manager.getApiKey(), userAgent);
		this.manager = manager;
	}

	public void updateRequestState (Request request, RequestState requestState) throws ApiException, IOException {
		
		String state = "ignore";
		
		switch (requestState) {
		case FRAUD:
			state = "fraud";
			break;
		default:
			break;
		}
		
		JSONObject json = new JSONObject();
		
		try {
			json.put("state", state);
		} catch (JSONException e) {
			throw new ApiException (e.getMessage());
		}
		
		String path = "/mobile/v3/requests/" + request.getId();
		put (path, json.toString());
	}
	
	public Token refreshTokenOtp (Token token) throws ApiException, IOException {
		// The seed is read first and the token's OTP resource is deleted afterwards, so the
		// returned token carries the fetched seed. If the delete throws, the token object has
		// already been updated.
		Token returnToken = fetchTokenOtp(token);
		String path = "/mobile/v3/tokens/" + returnToken.getTokenId() + "/otp";
		delete(path);
		return returnToken;
	}	
	
	public Bitmap fetchCodeImage(Code code) throws ApiException, IOException {
		String path = "/mobile/v3/codes/" + code.getValue();
		InputStream inputStream = getImage(path);
		// decodeStream returns null when the bytes cannot be decoded, so callers can receive a
		// null Bitmap without an exception.
		return BitmapFactory.decodeStream(inputStream);
	}
	
	/**
	 * Updates and returns the same token object. The seed is set before "otpEnabled" is read, so a
	 * response without "otpEnabled" still changes the OTP seed before the ApiException.
	 */
	public Token fetchTokenOtp (Token token) throws ApiException, IOException {
		String path = "/mobile/v3/tokens/" + token.getTokenId() + "/otp";
		JSONObject json = parseJsonObject (get(path));
		try {
			token.setOtpSeed(json.getString("otpSeed"));
			token.setOtpEnabled(json.getBoolean("otpEnabled"));
		} catch (JSONException e) {
			throw new ApiException (e.getMessage());
		}
		return token;
	}
	
    public PendingRequest getPendingRequest () throws ApiException, IOException {
    		PendingRequest pendingRequest = new PendingRequest ();
    		String path = "/mobile/v3/requests/pending";
		JSONObject json;
		try {
			json = parseJsonObject (get(path));
			pendingRequest.setRequestId(json.getString("id"));
		    pendingRequest.setTokenId(json.getString("tokenId"));
		} catch (ApiException e) {
			// A 404 means nothing is pending and yields null rather than an exception. Other
			// errors propagate.
			if (e.getStatusCode() == 404) return null;
			else throw e;
		} catch (JSONException e) {
			throw new ApiException (e.getMessage());
		}
		return pendingRequest;
    }
	
	public List<String> getQrTokenIds () throws ApiException, IOException {
		String path = "/mobile/v3/migrate/qrtokens"; 
		JSONArray json = null;
		try {
			json = parseJsonArray (get(path));
			List<String> ids = new ArrayList<String>();
			for (int i = 0; i < json.length(); i++) {
				// Each element goes through toString, so a numeric id such as 42 comes back as
				// "42".
				ids.add(json.get(i).toString());
			}
			return ids;
		} catch (JSONException e) {
			throw new ApiException (e.getMessage());
		}
	}
	
	/**
	 * "metadata" is required and each of its values is read as a string. "pushNumbers" is
	 * optional; without it, setPushNumbers is not called.
	 */
	public Request getRequest (String id, Token token) throws ApiException, IOException {
		String path = "/mobile/v3/requests/" + id; 
		JSONObject json = parseJsonObject (get(path));
		Request request = new Request (id, token);
		try {
			Map<String, String> params = new HashMap<String, String>();
			JSONObject jsonParams = json.getJSONObject("metadata");
			Iterator<?> paramsIt = jsonParams.keys();
			while(paramsIt.hasNext() ) {
				String key = (String)paramsIt.next();
				String value = jsonParams.getString(key);
				params.put(key, value);
			}
			request.setParams(params);
			// Push 
			if (json.has("pushNumbers")) {
				// Push numbers keep the order of the response array, and every entry is read as a
				// string.
				JSONArray jsonPushNumbers = json.getJSONArray("pushNumbers");
				List<String> numbers = new ArrayList<String>();
				for (int i = 0; i < jsonPushNumbers.length(); ++i) {
					numbers.add (jsonPushNumbers.getString(i));
				}
				request.setPushNumbers(numbers);
			}
		} catch (JSONException e) {
			throw new ApiException (e.getMessage());
		}
		return request;
	}
	
	/**
	 * 403 and 404 become InvalidCodeException; other errors are rethrown.
	 */
	public Token getTokenForCode (Code code) throws ApiException, IOException {
		String path = "/mobile/v3/codes/" + code.getValue(); 
		JSONObject json = null;
		try {
			json = parseJsonObject (get(path));
		} catch (ApiException e) {
			int statusCode = e.getStatusCode();
			if (statusCode == 403 || statusCode == 404) {
				throw new InvalidCodeException();
			}
			throw e;
		} catch (IOException e) {
			e.printStackTrace();
			throw e;
		}
		Token token = new Token();
		try {
			// "domainName" and "username" are required. "keyType" and "keyPolicies" are optional,
			// and when they are absent the token keeps its defaults.
			token.setDomainName (json.getString("domainName"));
			token.setUsername(json.getString("username"));
			
			// Set key type on token
			if (json.has("keyType")) {
				String keyType = json.getString("keyType");
				// Upper-cased with Locale.ENGLISH so the result does not depend on the device
				// locale; for example, "abc" is looked up as ABC. A name with no matching constant
				// makes valueOf throw IllegalArgumentException, which is not caught here.
				token.setKeyType (Token.KeyType.valueOf (keyType.toUpperCase (Locale.ENGLISH)));
			}
			
			// Create rules based on JSON object
			if (json.has("keyPolicies")) {
				List<Token.Rule> rules = new ArrayList<Token.Rule>();
				// Each policy needs a "name" and a "metadata" object whose values become string
				// parameters. Token.RuleFactory turns each name and parameter map into a rule, and
				// the rules keep the array's order.
				JSONArray jsonRules = json.getJSONArray ("keyPolicies");
				for (int i = 0; i < jsonRules.length(); i++) {
					JSONObject jsonRule = jsonRules.getJSONObject (i);
					String ruleName = jsonRule.getString ("name");
					// Parse rule parameters
					Map<String, String> params = new HashMap<String, String>();
					JSONObject jsonParams = jsonRule.getJSONObject("metadata");
					Iterator<?> paramsIt = jsonParams.keys();
					while(paramsIt.hasNext() ) {
						String key = (String)paramsIt.next();
						String value = jsonParams.getString(key);
						params.put(key, value);
					}
					
					// Build the rule itself
					Token.Rule rule = Token.RuleFactory.create (ruleName, params);
					
					// Add the rule to the list of rules
					rules.add (rule);
				}
				
				token.setRules (rules);
			}
		} catch (JSONException e) {
			throw new ApiException (e.getMessage());
		}
		return token;
	}
	
	public Bitmap fetchTokenImage(Token token) throws ApiException, IOException {
		String path = "/mobile/v3/tokens/" + token.getTokenId();
		InputStream inputStream = getImage (path);
		return BitmapFactory.decodeStream(inputStream);
	}
	
	public List<TokenSummary> getDeviceTokens() throws ApiException, IOException {
		
		// Devices are addressed by their client id at the manager.
		String path = "/mobile/v3/devices/" + manager.getClientId() + "/tokens";
		JSONArray response = parseJsonArray (get (path));
		List<TokenSummary> summaries = new ArrayList<TokenSummary>();
		
		try {
			// Every element needs an "id" and a boolean "otpEnabled". A single malformed entry
			// fails the whole call, and no partial list is returned.
			for (int i = 0; i < response.length(); i++) {
				JSONObject token = response.getJSONObject(i);
				TokenSummary tokenSummary = new TokenSummary();
				tokenSummary.id = token.getString ("id");
				tokenSummary.otpEnabled = token.getBoolean ("otpEnabled");
				summaries.add (tokenSummary);
			}
		} catch (JSONException e) {
			throw new ApiException (e.getMessage());
		}
		return summaries;
	}
	
	/**
	 * Sends only the code's value. The server's "id" becomes the token id on the given token, and
	 * later paths such as fetchTokenOtp, updateToken and deleteToken are built from it.
	 */
	public Token createToken (Code code, Token token) throws ApiException, IOException {
		JSONObject json = new JSONObject();
		try {
			json.put ("codeId", code.getValue());
		}  catch (JSONException e) {
			throw new ApiException (e.getMessage());
		}
		String path = "/mobile/v3/tokens";
		JSONObject results = parseJsonObject (post (path, json.toString()));
		try {
			token.setTokenId(results.getString("id"));
		} catch (JSONException e) {
			throw new ApiException (e.getMessage());
		}
		return token;
	}
	
	public void migrateTokenPublicKey (Token token, PublicKey publicKey) throws ApiException, IOException {
		try {
			JSONObject json = new JSONObject();
			// The key bytes are encoded as URL-safe Base64 without line breaks, the same encoding
			// updateToken uses for "publicKeyToken".
			json.put("publicKeyToken", Base64.encodeToString(CryptoUtils.publicKeyBytes(publicKey), Base64.URL_SAFE | Base64.NO_WRAP));
			String path = String.format("/mobile/v3/migrate/token/%s/publickey", token.getTokenId());
			put(path, json.toString());
		} catch (JSONException e) {
			throw new ApiException (e.getMessage());
		}
	}
	
	/**
	 * Addresses the device by the client id of the Manager passed in, not the one held by this
	 * client. The returned "apiKey" replaces this client's credential and is also stored on that
	 * Manager.
	 */
	public Manager registerDevice (Manager manager) throws ApiException, IOException {
		JSONObject json = new JSONObject();
		try {
			json.put("type", "android");
		}  catch (JSONException e) {
			throw new ApiException (e.getMessage());
		}
		String path = "/mobile/v3/devices/" + manager.getClientId();
		JSONObject results;
		try {
			results = parseJsonObject (put (path, json.toString()));
			// Set token as current API authentication token
			setToken(results.getString("apiKey"));
			manager.setApiKey(results.getString("apiKey"));
		}  catch (JSONException e) {
			throw new ApiException (e.getMessage());
		}
		return manager;
	}

	/**
	 * A 404 counts as success, so deleting a token the server no longer has does not fail. Any
	 * other status propagates.
	 */
	public void deleteToken (Token token) throws ApiException, IOException {
		String path = "/mobile/v3/tokens/" + token.getTokenId();
		try{
			delete (path);
		} catch (ApiException e) {
			if(e.getStatusCode()!=404) throw e;
		}
	}

	/**
	 * Sends the SRP salt, the verifier and the public key in one PUT. The response body is
	 * ignored.
	 */
	public void updateToken (Token token, String srpSalt, String srpV, PublicKey publicKey) throws ApiException, IOException {
		String path = "/mobile/v3/tokens/" + token.getTokenId();
		JSONObject json = new JSONObject();
		try {
			json.put("srpSalt", srpSalt);
			json.put("srpV", srpV);
			json.put("publicKeyToken", Base64.encodeToString(CryptoUtils.publicKeyBytes(publicKey), Base64.URL_SAFE | Base64.NO_WRAP));
		} catch (JSONException e) {
			throw new ApiException (e.getMessage());
		}
		put (path, json.toString());
	}
	
	/**
	 * Proves the attempt by sending M in a "verifier" header, plus a "pushNumber" header when
	 * given, on a DELETE of the attempt; returning without an exception means success. On
	 * ApiException the error body decides the outcome: no "retries" gives a plain ApiException
	 * with the original message, and retries of 0 or less gives TokenRevokedException. When
	 * retries remain, a reason of "InvalidPushNumber" gives PushNumberInvalidException and any
	 * other reason TokenInvalidException. For example, {"retries":2,"reason":"Other"} ends in
	 * TokenInvalidException.
	 */
	public void verifyAttempt (Request request, String attemptId, String M, String pushNumber) throws ApiException, IOException {
		JSONObject body = null;
		Integer retries = null;
		String reason = null;
		try {
			putHeader("verifier", M);
			if (pushNumber != null) {
				putHeader("pushNumber", pushNumber);
			}
			String path = "/mobile/v3/requests/" + request.getId() + "/attempts/" + attemptId;
			delete (path);
		} catch (ApiException e) {
			body = e.getBody();
			try {
				retries = body.getInt("retries");
			} catch (JSONException ignored) {
			}
			try {
				reason = body.getString("reason");
			} catch (JSONException ignored) {
			}
			
			if (retries == null) {
				throw new ApiException (e.getMessage());
			} else if (retries <= 0) {
				throw new TokenRevokedException ();
			} else {
				if ("InvalidPushNumber".equals(reason)) {
					throw new PushNumberInvalidException ();
				} else {
					throw new TokenInvalidException ();
				}
			}
		}
	}
	
	/**
	 * Posts the client's SRP value A and builds an Attempt from the returned "id", "srpB" and
	 * "srpSalt", all three of which are required. A is stored on the Attempt unchanged.
	 */
	public Attempt createAttempt (Request request, String A) throws ApiException, IOException {
		JSONObject json = new JSONObject();
		try {
			json.put("srpA", A);
			Attempt attempt;
			String path = "/mobile/v3/requests/" + request.getId() + "/attempts";
			JSONObject response = parseJsonObject(post(path, json.toString()));
			attempt = new Attempt(response.getString("id"), A, response.getString("srpB"), response.getString("srpSalt"));
			return attempt;
		} catch (JSONException e) {
			throw new ApiException (e.getMessage());
		}
	}
}
