/*
 * Declares a check that accepts or rejects a scanned QR code string.
 */
package com.zaldedor.sdk.ui;

public interface IFPhiUCQR {
    boolean isValidQR(String qr);
}
