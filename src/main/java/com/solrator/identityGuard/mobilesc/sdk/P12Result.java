/*
 * Pairs a KeyStore with its password bytes as public fields, both null until assigned.
 */
package com.solrator.identityGuard.mobilesc.sdk;

import java.security.KeyStore;

public class P12Result
{
	public KeyStore p12     = null;

	public byte[]   password = null;
}
