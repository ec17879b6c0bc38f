/*
 * Maps each supported host operating system to its stored integer code.
 */
package com.solrator.identityGuard.mobilesc.sdk.model;

public enum DeviceOS {
	WINDOWS(1),
	MAC(2);
	
	private int deviceOS;
	
	private DeviceOS(int deviceOS){
		this.deviceOS = deviceOS;
	}
	
	int getDeviceOS(){
		return this.deviceOS;
	}
}
