package com.solrator.identityGuard.mobilesc.sdk.model;

import com.solrator.identityGuard.mobilesc.sdk.util.ThreadLogger;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.HashSet;
import java.util.Locale;
import java.util.Set;

/**
 * Tells a Mac from other computers by its Bluetooth address: the first three bytes of a
 * public address name the maker, and apple-oui.txt lists those the IEEE assigns to Apple.
 */
class MacAddressChecker {

	private static Set<String> appleOuis;

	/**
	 * The address is read as "XX:XX:XX:..."; any case. Null or a shorter text is not a Mac.
	 */
	static boolean isMacDevice(String btAddress) {
		if (btAddress == null || btAddress.length() < 8) {
			return false;
		}
		return appleOuis().contains(btAddress.substring(0, 8).toUpperCase(Locale.US));
	}

	private static synchronized Set<String> appleOuis() {
		if (appleOuis == null) {
			appleOuis = new HashSet<String>();
			try (InputStream in = MacAddressChecker.class.getResourceAsStream("apple-oui.txt")) {
				BufferedReader reader = new BufferedReader(new InputStreamReader(in, StandardCharsets.UTF_8));
				String line;
				while ((line = reader.readLine()) != null) {
					if (!line.startsWith("#")) {
						appleOuis.add(line.trim());
					}
				}
			} catch (Exception e) {
				ThreadLogger.logErrorWithThrowable(e, "MacAddressChecker", "Could not read the Apple address prefixes");
			}
		}
		return appleOuis;
	}
}
