/*
 * Talks to a device-registration API whose address and starting key come from a ChallengeData
 * record, and writes server-assigned values back into that same record. registerFcmPushKey must
 * run before updatePushKey, because the latter addresses the device by the id the former stores.
 * Server errors arrive as ApiException from the base class, and JSON failures are rewrapped as
 * ApiException carrying the parser's message. getCode narrows 403 and 404 to InvalidCodeException.
 */
package com.bridatra.logintc.client;

import com.bridatra.logintc.model.Code;
import com.bridatra.logintc.model.Manager;

import app.model.ChallengeData;

import java.io.IOException;

import org.json.JSONException;
import org.json.JSONObject;

public class DeviceClient extends HttpApiClient {

	/**
	 * An inner, non-static class, so each instance belongs to a DeviceClient. getCode throws it
	 * when the server answers 403 or 404.
	 */
	public class InvalidCodeException extends HttpApiClient.ApiException {
		public InvalidCodeException() {
			super("InvalidCodeException");
		}
	};

	/**
	 * The same object the caller passed in. registerFcmPushKey mutates it, and updatePushKey reads
	 * its client id.
	 */
	private ChallengeData device;
	
	public DeviceClient (ChallengeData device, String userAgent) {
		super (device.getProtocol(), device.getHost(), device.getPort(), device.getApiKey(), userAgent);
		this.device = device;
	}

	/**
	 * The server's "id" is kept via setClientId and "apiKey" via setApiKey. updatePushKey
	 * later builds its path from that id.
	 */
	public ChallengeData registerFcmPushKey (String pushKey) throws ApiException, IOException {
		JSONObject json = new JSONObject();
		try {
			json.put("type", "android_fcm");
			json.put("pushKey", pushKey);
		}  catch (JSONException e) {
			throw new ApiException (e.getMessage());
		}
		String path = "/devices";
		JSONObject results;
		try {
			results = parseJsonObject (post (path, json.toString()));
			// Set token as current API authentication token
			setToken(results.getString("apiKey"));
			device.setClientId(results.getString("id"));
			device.setApiKey(results.getString("apiKey"));
		}  catch (JSONException e) {
			throw new ApiException (e.getMessage());
		}
		return device;
	}
	
	/**
	 * Posts with no body to the manager's device collection and stores the returned "id" as the
	 * manager's client id. The returned Manager is the instance passed in.
	 */
	public Manager registerManagerDevice (Manager manager) throws ApiException, IOException {
		JSONObject json = null;
		String path = "/managers/" + manager.getId() + "/devices";
		
		// Outside the try, so errors from the request or from parsing propagate unchanged.
		json = parseJsonObject(post(path, null));
		
		try {
			manager.setClientId(json.getString("id"));
		}  catch (JSONException e) {
			throw new ApiException (e.getMessage());
		}
		return manager;
	}

	public void updatePushKey (String pushKey) throws ApiException, IOException {
		JSONObject json = new JSONObject();
		try {
			json.put ("type", "android_fcm");
			json.put ("pushKey", pushKey);
		} catch (JSONException e) {
			throw new ApiException (e.getMessage());
		}
		// Uses the id stored on device by registerFcmPushKey. The response body is ignored.
		String path = "/devices/" + device.getClientId();
		put (path, json.toString());
	}

	public void sendDiagnosticTest (String message) throws ApiException, IOException {
		JSONObject json = new JSONObject();
		try {
			json.put("message", message);
		} catch (JSONException e) {
			throw new ApiException (e.getMessage());
		}
		String path = "/diagnostics/tests";
		post (path, json.toString());
	}

	public Code getCode (String code) throws ApiException, IOException {
		String path = "/codes/" + code; 
		JSONObject json = null;
		try {
			json = parseJsonObject (get(path));
			Code returnCode = new Code (json.getString("id"));
			
			// The nested "manager" object gives the address of the server that issued the code.
			// Its port arrives as a string and goes through Integer.parseInt, so a non-numeric
			// port throws NumberFormatException, which neither catch below handles.
			JSONObject jsonManager = json.getJSONObject("manager");
			Manager manager = new Manager();
			manager.setId (jsonManager.getString("id"));
			manager.setPort (Integer.parseInt (jsonManager.getString("port")));
			manager.setProtocol (jsonManager.getString("protocol"));
			manager.setHost (jsonManager.getString("host"));
			returnCode.setManager (manager);
			
			return returnCode;
		} catch (ApiException e) { 
			// A 403 or 404 from get becomes InvalidCodeException. Any other status is rethrown as
			// the same exception object.
			int statusCode = e.getStatusCode();
			if (statusCode == 403 || statusCode == 404) {
				throw new InvalidCodeException();
			} else {
				throw e;
			}
		} catch (JSONException e) {
			throw new ApiException (e.getMessage());
		}
	}

}
