package com.solrator.identityGuard.mobilesc.sdk.model;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import android.os.ParcelUuid;

import java.io.IOException;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

import com.solrator.identityGuard.mobilesc.sdk.bluetooth.bluetoothLE.UuidNames;
import com.solrator.identityGuard.mobilesc.sdk.util.ThreadLogger;

/**
 * Represents a Bluetooth device with a user-friendly name associated to it.
 */
public class NamedBluetoothDevice implements Serializable {
    private static final long serialVersionUID = 1994070356033672723L;

	private String name = null;
	/**
	 * Transient: the device and socket are not serialized and are null after deserialization. The
	 * JSON constructor also leaves the device null.
	 */
	private transient BluetoothDevice bluetoothDevice = null;
	private String address;
	private int deviceOS;
	private int deviceType;
	private boolean isConnectionSupported;
	
	private transient BluetoothSocket currentConnection = null;

	/**
	 * Create a named bluetooth device with the provided information.
	 *
	 * @param dev the bluetooth device
	 * @param name the user-friendly name
	 * @param address the device address
	 * @param deviceType the bluetooth device type
	 */
	public NamedBluetoothDevice(BluetoothDevice dev, String name, String address, int deviceType) {
		this.bluetoothDevice = dev;
		this.name = name;
		this.address = address;
		// The OS is guessed from the address here. setServiceUUID can override it once service
		// UUIDs are known.
		this.deviceOS = detectDeviceOs(address);
		this.deviceType = deviceType;
		// Must run after deviceOS and deviceType are set, because it reads both.
		normalizeConnectionType();
	}

	/**
	 * Reconstitutes a named bluetooth device encoded using the encode method.
	 * Note that it is not possible to persist and restore the bluetooth devices
	 * and as such there is a risk that the device is unavailable or reference
	 * to the underlying bluetooth device is otherwise lost. As this class is
	 * provided in the context of persistence by serialization.
	 *
	 * @param jObj
	 * @throws Exception
	 */
	public NamedBluetoothDevice(JSONObject jObj) throws Exception {
		// A missing name, address or type throws. A missing "os" key falls back to address
		// detection, so entries without it still load.
		this.name = jObj.getString("name");
		this.address = jObj.getString("address");
		this.deviceType = jObj.getInt("type");		
		
		this.deviceOS = jObj.has("os")? jObj.getInt("os") : detectDeviceOs(this.address);
		// isConnectionSupported is recomputed here; the value written by encode is never read
		// back.
		normalizeConnectionType();
	}

	private int detectDeviceOs(String address) {
		return  MacAddressChecker.isMacDevice(address)? DeviceOS.MAC.getDeviceOS() : DeviceOS.WINDOWS.getDeviceOS();
	}

	/**
	 * Dual-mode devices become LE and stay supported. Classic-only devices are supported only when
	 * the OS is WINDOWS; LE devices are always supported.
	 */
	private void normalizeConnectionType() {
		this.isConnectionSupported = true;
		if(this.deviceType == BluetoothDevice.DEVICE_TYPE_DUAL){
			this.deviceType = BluetoothDevice.DEVICE_TYPE_LE;
		} else if(this.deviceOS != DeviceOS.WINDOWS.getDeviceOS() && this.deviceType == BluetoothDevice.DEVICE_TYPE_CLASSIC) {
			this.isConnectionSupported = false;
		}
	}

	/**
	 * Decodes the JSON array of named bluetooth devices encoded using the encode static method.
	 * @param jArr the JSON array of named bluetooth devices
	 * @return the decoded list
	 */
	public static List<NamedBluetoothDevice> decode(JSONArray jArr) {
		if (jArr == null)
			return new ArrayList<NamedBluetoothDevice>();

		int l = jArr.length();
		List<NamedBluetoothDevice> deviceList = new ArrayList<NamedBluetoothDevice>(l);
		for (int i = 0; i < l; i++) {
			try {
				// A malformed entry is logged and skipped, and the rest still decode.
				JSONObject jo = jArr.getJSONObject(i);
				NamedBluetoothDevice dev = new NamedBluetoothDevice(jo);
				deviceList.add(dev);
			}
			catch (Exception ex) {
				ThreadLogger.logErrorArgs(NamedBluetoothDevice.class.getSimpleName(), "Unable to decode Paired Devices JSON Array: {}", ex.toString());
			}
		}
		return deviceList;
	}

	/**
	 * Encodes the named bluetooth device list as a JSON array.
	 * @param devList the list of bluetooth devices and their names
	 * @return the JSON representation of the bluetooth device list
	 */
	public static JSONArray encode(List<NamedBluetoothDevice> devList) {
		JSONArray jArr = new  JSONArray();
		
		if (devList == null)
			return jArr;
		
		for (NamedBluetoothDevice namedDev : devList) {
			try {
				JSONObject jo = namedDev.encode();
				jArr.put(jo);
			} catch (Exception ex) {
				ThreadLogger.logErrorArgs(NamedBluetoothDevice.class.getSimpleName(), "Unable to encode Paired Devices JSON Array: {}", ex.toString());
			}
		}
		
		return jArr;
	}
	
	public static long getSerialVersionUID() {
		return serialVersionUID;
	}
	
	/**
	 * If there is an active connection when a disconnect request is required,
	 * to which only the device is known, this method may be used.
	 */
	public synchronized void cancelConnection() {
		if (this.currentConnection != null) {
			try {
				// Close errors are ignored. The reference is cleared either way, so a second call
				// does nothing.
				this.currentConnection.close();
			} catch (IOException e) { 
				//Ignore
			}
			this.currentConnection = null;
		}
	}

	/**
	 * Encodes the device as a JSON object for persistence.
	 * @return the JSON object
	 * @throws Exception
	 */
	public JSONObject encode() throws Exception {
		JSONObject jObj = new JSONObject();
		jObj.put("name", this.name);
		jObj.put("type", this.deviceType);
		jObj.put("address", this.address);
		jObj.put("os", this.deviceOS);
		jObj.put("isConnectionSupported", this.isConnectionSupported);
		return jObj;
	}

	@Override
	public boolean equals(Object obj) {
		if (this == obj) return true;
		if (obj == null) return false;
		if (!(obj instanceof NamedBluetoothDevice)) return false;
		NamedBluetoothDevice other = (NamedBluetoothDevice) obj;
		if (this.bluetoothDevice == null) {
			if (other.bluetoothDevice != null)
				return false;
			return this.address == null ? other.address == null : this.address.equals(other.address);
		} else if (!this.bluetoothDevice.equals(other.bluetoothDevice))
			return false;

		return true;
	}

	/**
	 * @return the address
	 */
	public String getAddress() {
		return address;
	}

	/**
	 * @return Bluetooth device.
	 */
	public BluetoothDevice getDevice() { return this.bluetoothDevice; }

	public int getDeviceOS() {
		return this.deviceOS;
	}
	
	public int getDeviceType() {
		return deviceType;
	}

	public boolean getIsConnectionSupported(){ return this.isConnectionSupported; }

	/**
	 * @return Returns the name.
	 */
	public String getName() {
		return this.name;
	}

	@Override
	public int hashCode() {
		final int prime = 31;
		int result = 1;
		result = prime * result + ((bluetoothDevice == null) ? 0 : bluetoothDevice.hashCode());

		return result;
	}

	/**
	 * @return true if the connection is supported on this device, false otherwise
	 */
	public boolean isConnectionSupported() {
		return this.isConnectionSupported;
	}

	/**
	 * Sets the current connection to the device. Only one connection per named bluetooth 
	 * device is allowed.
	 * 
	 * @param connection BluetoothSocket of connection to set current.
	 */
	public synchronized void setCurrentConnection(BluetoothSocket connection) {
		// Replaces the stored socket without closing any previous one.
		this.currentConnection = connection;
	}

    /**
     * The first UUID matching either service decides the OS. If none match, the OS is unchanged,
     * but the connection type is still normalized. A null list throws.
     */
    public void setServiceUUID(List<ParcelUuid> uuids) {
	    for (ParcelUuid uuid : uuids) {
            // Compared case-insensitively against the UUID's string form.
            if (uuid.toString().equalsIgnoreCase("F2C6FB99-7DA3-40B5-AAA0-B8377ED0D8E4")) {
                this.deviceOS = DeviceOS.WINDOWS.getDeviceOS();
                break;
            } else if (uuid.toString().equalsIgnoreCase(UuidNames.MAC_SERVICE_UUID)) {
                this.deviceOS = DeviceOS.MAC.getDeviceOS();
                break;
            }
        }
        normalizeConnectionType();
    }

	@Override
	public String toString() {
		// Returns the name, which can be null if the device was built with a null name.
		return this.getName();
	}

}
