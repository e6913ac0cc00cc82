/*
 * Abstract receiver for a byte payload delivered together with an owner object and an integer
 * status.
 */
package ble;

public abstract class DataCallback {
    public abstract void onReceive(byte[] data, Object owner, int status);
}
