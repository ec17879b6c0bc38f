/*
 * Pairs a name with an RSSI value and converts sets of them to and from JSON arrays of objects
 * with "name" and "rssi" fields, the form OptionsStore keeps under its proximity-disconnect key.
 * equals and hashCode use both fields, so entries with the same name but different RSSI are
 * separate set members. Elements that fail to decode or encode are logged and skipped.
 */
package com.solrator.identityGuard.mobilesc.sdk.model;

import java.io.Serializable;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONObject;

import com.solrator.identityGuard.mobilesc.sdk.util.ThreadLogger;

public class ProximityDisconnect implements Serializable {
    private static final long serialVersionUID = 1416576372547869477L;

	String name = null;
	int rssi = 0;
	
	public ProximityDisconnect(String name, int rssi) {
		this.name = name;
		this.rssi = rssi;
	}
	
	public ProximityDisconnect(JSONObject jo) throws Exception {
		this.name = jo.getString("name");
		this.rssi = jo.getInt("rssi");
	}

	/**
	 * Decodes the JSON array of proximity disconnect entries encoded using the encode static method.
	 * @param ja the JSON array of proximity disconnect entries
	 * @return the decoded set
	 */
	public static Set<ProximityDisconnect> decode(JSONArray ja) {
		if (ja == null)
			return new HashSet<ProximityDisconnect>();

		int l = ja.length();
		// A HashSet collapses equal entries in the array, so the result can be smaller than l.
		Set<ProximityDisconnect> proximityDisconnectList = new HashSet<ProximityDisconnect>(l);
		for (int i = 0; i < l; i++) {
			try {
				JSONObject jo = ja.getJSONObject(i);
				ProximityDisconnect pd = new ProximityDisconnect(jo);
				proximityDisconnectList.add(pd);
			}
			catch (Exception ex) {
				// One bad element is dropped and the loop carries on with the rest.
				ThreadLogger.logErrorArgs(ProximityDisconnect.class.getSimpleName(), "Unable to decode Proximity Disconnect JSON Array: {}", ex.toString());
			}
		}
		return proximityDisconnectList;
	}
	
	/**
	 * Encodes the ProximityDisconnect set as a JSONArray
	 * @param proximityDisconnect the set of ProximityDisconnect to encode
	 * @return the JSON array representation of the ProximityDisconnect set
	 */
	public static JSONArray encode(Set<ProximityDisconnect> proximityDisconnect) {
		JSONArray jArr = new  JSONArray();
		
		// A null set encodes as an empty array, not null.
		if (proximityDisconnect == null)
			return jArr;
		
		for (ProximityDisconnect pid : proximityDisconnect) {
			try {
				JSONObject jo = pid.encode();
				jArr.put(jo);
			} catch (Exception ex) {
				ThreadLogger.logErrorArgs(ProximityDisconnect.class.getSimpleName(), "Unable to encode Proximity Disconnect JSON Array: {}", ex.toString());
			}
		}
		
		return jArr;
	}
	
	public JSONObject encode() throws Exception {
		JSONObject jo = new JSONObject();
		jo.put("name", this.name);
		jo.put("rssi", this.rssi);
		return jo;
	}

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        // Comparing classes rather than using instanceof means an instance of a subclass never
        // equals an instance of this class.
        if (o == null || getClass() != o.getClass()) return false;

        ProximityDisconnect that = (ProximityDisconnect) o;

        if (rssi != that.rssi) return false;
        // Null-safe name comparison: two null names are equal, and a null name never equals a
        // non-null one.
        return !(name != null ? !name.equals(that.name) : that.name != null);

    }

    public String getName() {
        return name;
    }

    public int getRssi() {
        return rssi;
    }

    @Override
    public int hashCode() {
        int result = name != null ? name.hashCode() : 0;
        result = 31 * result + rssi;
        return result;
    }

    /**
     * rssi feeds hashCode, so changing it on an entry already inside a HashSet leaves it in the
     * wrong bucket, and contains or remove may then miss it.
     */
    public void setRssi(int rssi) {
        this.rssi = rssi;
    }
}
