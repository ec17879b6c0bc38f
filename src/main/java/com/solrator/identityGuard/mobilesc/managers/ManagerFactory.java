/*
 * Builds and holds one instance of each app manager, picking a stub or a real class depending on
 * the runtime. The private constructor creates each manager, calls initialize with the context and
 * stores it in a map keyed by MANAGER_TYPE. A manager that throws ManagerInitException is logged
 * and left out. After all seven attempts, every manager is given the same set of peer references
 * through setPeers. The static instance(Context) builds the single shared factory on first use,
 * and getManager then serves lookups from the map.
 */
package com.solrator.identityGuard.mobilesc.managers;

import android.content.Context;

import com.solrator.identityGuard.mobilesc.exceptions.ManagerInitException;
import com.solrator.identityGuard.mobilesc.managers.impl.ActivityManagerImpl;
import com.solrator.identityGuard.mobilesc.managers.impl.AuthorizeBrowserManagerImpl;
import com.solrator.identityGuard.mobilesc.managers.impl.BluetoothManagerImpl;
import com.solrator.identityGuard.mobilesc.managers.impl.NfcManagerImpl;
import com.solrator.identityGuard.mobilesc.managers.impl.NotificationManagerImpl;
import com.solrator.identityGuard.mobilesc.managers.impl.SettingsManagerImpl;
import com.solrator.identityGuard.mobilesc.managers.impl.SmartCredentialManagerImpl;
import com.solrator.identityGuard.mobilesc.managers.stub.ActivityManagerStub;
import com.solrator.identityGuard.mobilesc.managers.stub.BluetoothManagerStub;
import com.solrator.identityGuard.mobilesc.managers.stub.NotificationManagerStub;
import com.solrator.identityGuard.mobilesc.managers.stub.SettingsManagerStub;
import com.solrator.identityGuard.mobilesc.managers.stub.SmartCredentialManagerStub;

import java.util.HashMap;
import java.util.Map;

import org.tinylog.Logger;

public final class ManagerFactory {
	/**
	 * Only STUB changes behavior: each branch below tests for STUB alone, so TEST picks the same
	 * real implementations as NORMAL.
	 */
	public static enum MANAGER_RUNTIME {NORMAL, STUB, TEST};
	public static enum MANAGER_TYPE {BLUETOOTH_MANAGER, SMART_CREDENTIAL_MANAGER,
		NOTIFICATION_MANAGER, SETTINGS_MANAGER, ACTIVITY_MAANAGER, NFC_MANAGER, AUTHORIZE_BROWSER_MANAGER};
	/**
	 * Filled once by the constructor; a type whose initialize threw has no entry here.
	 */
	private Map<MANAGER_TYPE, ManagerInterface> managers = new HashMap<>();
	private Context ctx;
	/**
	 * Shared singleton, null until instance(Context) first runs.
	 */
	private static ManagerFactory instance;
	
	private ManagerFactory() {}
	
	/**
	 * Order matters: every manager is created and initialized first, then fetched back and wired,
	 * so each setPeers call gets references to fully constructed peers rather than partly built
	 * ones.
	 */
	private ManagerFactory(Context ctx, MANAGER_RUNTIME runtime) {
		
		this.ctx = ctx;

		Logger.info("Initializing managers using runtime: " + runtime.name());
		
		try {
			
			ManagerInterface mi;
			
			if (runtime.equals(MANAGER_RUNTIME.STUB)) {
				mi = new BluetoothManagerStub();
			} else {
				mi = new BluetoothManagerImpl();				
			}
			
			// initialize runs before put, so when it throws the put is skipped and the type stays
			// absent from the map.
			mi.initialize(ctx);
			managers.put(MANAGER_TYPE.BLUETOOTH_MANAGER, mi);
		} catch (ManagerInitException mie) {
			Logger.error("Unable to initialize bluetooth manager", mie);
		}

		try {
			
			ManagerInterface mi;
			
			if (runtime.equals(MANAGER_RUNTIME.STUB)) {
				mi = new SmartCredentialManagerStub();
			} else {
				mi = new SmartCredentialManagerImpl();				
			}
			
			mi.initialize(ctx);
			managers.put(MANAGER_TYPE.SMART_CREDENTIAL_MANAGER, mi);
		} catch (ManagerInitException mie) {
			Logger.error("Unable to initialize SmartCredentialManager", mie);
		}
		
		try {
			
			ManagerInterface mi;
			
			if (runtime.equals(MANAGER_RUNTIME.STUB)) {
				mi = new NotificationManagerStub();
			} else {
				mi = new NotificationManagerImpl();				
			}
			
			mi.initialize(ctx);
			managers.put(MANAGER_TYPE.NOTIFICATION_MANAGER, mi);
		} catch (ManagerInitException mie) {
			Logger.error("Unable to initialize NotificationManager", mie);
		}

		try {
			
			ManagerInterface mi;
			
			if (runtime.equals(MANAGER_RUNTIME.STUB)) {
				mi = new SettingsManagerStub();
			} else {
				mi = new SettingsManagerImpl();				
			}

			mi.initialize(ctx);
			managers.put(MANAGER_TYPE.SETTINGS_MANAGER, mi);
		} catch (ManagerInitException mie) {
			Logger.error("Unable to initialize SettingsManager", mie);
		}
		
		try {
			
			ManagerInterface mi;
			
			if (runtime.equals(MANAGER_RUNTIME.STUB)) {
				mi = new ActivityManagerStub();
			} else {
				mi = new ActivityManagerImpl();				
			}
			
			mi.initialize(ctx);
			managers.put(MANAGER_TYPE.ACTIVITY_MAANAGER, mi);
		} catch (ManagerInitException mie) {
			Logger.error("Unable to initialize ActivityManager", mie);
		}
		
		try {
			
			ManagerInterface mi;
			
			// Both branches create NfcManagerImpl, so NFC uses the real class under every runtime.
			if (runtime.equals(MANAGER_RUNTIME.STUB)) {
				mi = new NfcManagerImpl();
			} else {
				mi = new NfcManagerImpl();
			}
			
			mi.initialize(ctx);
			managers.put(MANAGER_TYPE.NFC_MANAGER, mi);
		} catch (ManagerInitException mie) {
			Logger.error("Unable to initialize ActivityManager", mie);
		}

		try {
			
			// No runtime choice here; the real class is used under every runtime.
			ManagerInterface mi = new AuthorizeBrowserManagerImpl();
			
			mi.initialize(ctx);
			managers.put(MANAGER_TYPE.AUTHORIZE_BROWSER_MANAGER, mi);
		} catch (ManagerInitException mie) {
			Logger.error("Unable to initialize ActivityManager", mie);
		}

		// getManager returns the interface type, so each entry is cast to its abstract class;
		// under STUB the stub classes stored above must extend these same types for the casts to
		// hold.
		BluetoothManager bluetoothManager = (BluetoothManager)getManager(MANAGER_TYPE.BLUETOOTH_MANAGER);
		NotificationManager notificationManager = (NotificationManager)getManager(MANAGER_TYPE.NOTIFICATION_MANAGER);
		SettingsManager settingsManager = (SettingsManager)getManager(MANAGER_TYPE.SETTINGS_MANAGER);
		SmartCredentialManager smartCredentialManager = (SmartCredentialManager)getManager(MANAGER_TYPE.SMART_CREDENTIAL_MANAGER);
		ActivityManager activityManager = (ActivityManager)getManager(MANAGER_TYPE.ACTIVITY_MAANAGER);
		NfcManager nfcManager = (NfcManager)getManager(MANAGER_TYPE.NFC_MANAGER);
		AuthorizeBrowserManager authorizeBrowserManager = (AuthorizeBrowserManager)getManager(MANAGER_TYPE.AUTHORIZE_BROWSER_MANAGER);
				
		// Every manager, including the one being called, receives all six peers.
		// AuthorizeBrowserManager is wired as a receiver but is never handed to the others,
		// because setPeers has no parameter for it. These calls use every fetched entry, so each
		// one must be present in the map.
		bluetoothManager.setPeers(bluetoothManager, smartCredentialManager, notificationManager, settingsManager, activityManager, nfcManager);
		smartCredentialManager.setPeers(bluetoothManager, smartCredentialManager, notificationManager, settingsManager, activityManager, nfcManager);
		notificationManager.setPeers(bluetoothManager, smartCredentialManager, notificationManager, settingsManager, activityManager, nfcManager);
		settingsManager.setPeers(bluetoothManager, smartCredentialManager, notificationManager, settingsManager, activityManager,nfcManager);
		activityManager.setPeers(bluetoothManager, smartCredentialManager, notificationManager, settingsManager, activityManager, nfcManager);
		nfcManager.setPeers(bluetoothManager, smartCredentialManager, notificationManager, settingsManager, activityManager, nfcManager);
		authorizeBrowserManager.setPeers(bluetoothManager, smartCredentialManager, notificationManager, settingsManager, activityManager, nfcManager);
	}
	
	/**
	 * Only the first call builds the factory, and always with NORMAL runtime; later calls ignore
	 * their context and return the existing instance.
	 */
	public static ManagerFactory instance(Context context) {
		if (instance == null) {
			instance = new ManagerFactory(context, MANAGER_RUNTIME.NORMAL);
		}
		return instance;
	}
	
	/**
	 * Returns null until instance(Context) has been called once.
	 */
	public static ManagerFactory instance() {
		return instance;
	}
	
	/**
	 * Returns null for a type whose initialization failed.
	 */
	public ManagerInterface getManager(MANAGER_TYPE type) {
		return managers.get(type);
	}
}
