package com.solrator.identityGuard.mobilesc.sdk.model;

import java.io.Serializable;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONObject;

import com.solrator.identityGuard.mobilesc.sdk.util.ThreadLogger;

/**
 * Pairs a serial with a PIN and is persisted as a JSON object with "serial" and "pin" keys.
 */
public class IdentityPinMap implements Serializable {
    private static final long serialVersionUID = 5793312487329527042L;

	String pin = null;
	String serial = null;
	
	public IdentityPinMap(String serial, String pin) {
		this.serial = serial;
		this.pin = pin;
	}
	
	/**
	 * Throws if either key is missing or not a string, and decode then skips that element.
	 */
	public IdentityPinMap(JSONObject jo) throws Exception {
		this.serial = jo.getString("serial");
		this.pin = jo.getString("pin");
	}

	/**
	 * Decodes the JSON array of identity pin mappings encoded using the encode static method.
	 * @param ja the JSON array of identity pin mappings
	 * @return the decoded set
	 */
	public static Set<IdentityPinMap> decode(JSONArray ja) {
		if (ja == null)
			return new HashSet<IdentityPinMap>();

		int l = ja.length();
		// There is no equals or hashCode override, so the set keeps every decoded entry, even when
		// two share the same serial and PIN.
		Set<IdentityPinMap> pids = new HashSet<IdentityPinMap>(l);
		for (int i = 0; i < l; i++) {
			// A malformed element is logged and skipped, and the remaining elements still decode.
			try {
				JSONObject jo = ja.getJSONObject(i);
				IdentityPinMap pid = new IdentityPinMap(jo);
				pids.add(pid);
			}
			catch (Exception ex) {
				ThreadLogger.logErrorArgs(IdentityPinMap.class.getSimpleName(), "Unable to encode identity pin mapping JSON Array: {}", ex.toString());
			}
		}
		return pids;
	}
	
	/**
	 * Encodes the pin IdentityPinMap list as a JSONArray
	 * @param pidList the list of IdentityPinMap to encode
	 * @return the JSON array representation of the IdentityPinMap list
	 */
	public static JSONArray encode(Set<IdentityPinMap> pidList) {
		JSONArray jArr = new  JSONArray();
		
		if (pidList == null)
			return jArr;
		
		for (IdentityPinMap pid : pidList) {
			try {
				JSONObject jo = pid.encode();
				jArr.put(jo);
			} catch (Exception ex) {
				ThreadLogger.logErrorArgs(IdentityPinMap.class.getSimpleName(), "Unable to encode identity pin mapping JSON Array: {}", ex.toString());
			}
		}
		
		return jArr;
	}
	
	public JSONObject encode() throws Exception {
		JSONObject jo = new JSONObject();
		jo.put("serial", this.serial);
		jo.put("pin", this.pin);
		return jo;
	}
	
	public String getIdentityPin() {
		return pin;
	}

	public String getIdentitySerial() {
		return serial;
	}

	/**
	 * Serial has no setter, so only the PIN can change after construction.
	 */
	public void setIdentityPin(String pin) {
		this.pin = pin;
	}
}
