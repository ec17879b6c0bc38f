/*
 * Holds the package name, title, description and icon for notifications in one shared instance
 * that callers reach through getInstance, setting values once and reading them later.
 */
package com.solrator.identityGuard.mobilesc.sdk;

public class SmartCredentialNotificationManager {

	/**
	 * Created eagerly when the class loads; the private constructor keeps it the only instance.
	 */
	private final static SmartCredentialNotificationManager INSTANCE = new SmartCredentialNotificationManager();

	private String packageName;
	private String notificationTitle;
	private String notificationDescription;
	/**
	 * Reads as 0 until setNotificationIcon is called, just as the three strings read as null until
	 * set.
	 */
	private int notificationIcon;

	private SmartCredentialNotificationManager() {}

	public static SmartCredentialNotificationManager getInstance() {
		return INSTANCE;
	}

	public String getNotificationDescription() {
		return notificationDescription;
	}

	public int getNotificationIcon() {
		return notificationIcon;
	}

	public String getNotificationTitle() {
		return notificationTitle;
	}

	public String getPackageName() {
		return packageName;
	}

	public void setNotificationDescription(String notificationDescription) {
		this.notificationDescription = notificationDescription;
	}

	public void setNotificationIcon(int notificationIcon) {
		this.notificationIcon = notificationIcon;
	}

	public void setNotificationTitle(String notificationTitle) {
		this.notificationTitle = notificationTitle;
	}

	public void setPackageName(String packageName) {
		this.packageName = packageName;
	}
}
