package com.solrator.identityGuard.mobilesc.sdk.bluetooth;

/**
 * One connection attempt to a device: run() connects and starts the session, abort() tears the
 * attempt down from another thread.
 */
public abstract class BluetoothServiceFinder implements Runnable {

	/**
	 * @return true when the attempt was stopped
	 */
	public abstract boolean abort();
}
