package com.solrator.identityGuard.mobilesc.sdk.crypto.common;

public abstract class MessageDigestBase {

	/**
     * One byte buffer for digesting a single byte.
     *
     */
    private byte [] m_oneByte;

    /**
     * Package-private, so only classes in this package can subclass it.
     */
    MessageDigestBase() {}
}
