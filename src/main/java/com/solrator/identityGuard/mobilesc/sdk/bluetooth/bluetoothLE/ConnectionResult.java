/*
 * Carries the outcome of a BLE connection change: a status, a detail, the numeric GATT status and
 * the device involved. The constructor is private, so instances come only from the nested Builder,
 * and the class has getters but no setters. A PeripheralScanListener receives it through
 * onConnectionStateChanged.
 */
package com.solrator.identityGuard.mobilesc.sdk.bluetooth.bluetoothLE;

import com.solrator.identityGuard.mobilesc.sdk.bluetooth.BluetoothConnectionDetail;
import com.solrator.identityGuard.mobilesc.sdk.bluetooth.BluetoothConnectionStatus;
import com.solrator.identityGuard.mobilesc.sdk.model.NamedBluetoothDevice;

public class ConnectionResult {
    private int gattStatus;
    private BluetoothConnectionDetail detail;
    private BluetoothConnectionStatus status;
    private NamedBluetoothDevice device;

    public BluetoothConnectionDetail getDetail() {
        return detail;
    }

    public NamedBluetoothDevice getDevice() {
        return device;
    }

    public int getGattStatus() {
        return gattStatus;
    }

    public BluetoothConnectionStatus getStatus() {
        return status;
    }

    /**
     * Parameter order is status, detail, gattStatus, device, which build follows. Builder fields
     * left unset arrive as null, or as 0 for gattStatus.
     */
    private ConnectionResult(BluetoothConnectionStatus st, BluetoothConnectionDetail dt, int gs, NamedBluetoothDevice bd) {
        status = st;
        detail = dt;
        device = bd;
        gattStatus = gs;
    }

    /**
     * Package-private, so only code in this package can create results. Each setter returns the
     * builder so calls can be chained.
     */
    static class Builder {
        private BluetoothConnectionStatus status;
        private BluetoothConnectionDetail detail;
        private NamedBluetoothDevice device;
        private int gattStatus;

        public ConnectionResult.Builder setGattStatus(int gattStatus) {
            this.gattStatus = gattStatus;

            return this;
        }

        public ConnectionResult.Builder setDetail(BluetoothConnectionDetail detail) {
            this.detail = detail;

            return this;
        }

        public ConnectionResult.Builder setStatus(BluetoothConnectionStatus status) {
            this.status = status;

            return this;
        }

        public ConnectionResult.Builder setDevice(NamedBluetoothDevice device) {
            this.device = device;

            return this;
        }

        /**
         * Each call makes a new result from the builder's current values, so one builder can
         * produce several results.
         */
        public ConnectionResult build() {
            return new ConnectionResult(status, detail, gattStatus, device);
        }
    }
}
