/*
 * Sends a UDP broadcast with a device id and name once per second, up to 180 times, to the port
 * given at construction. Each send looks up the current broadcast host from the shared
 * ConnectionManager. Reaching the limit reports onBroadcastFinished. An I/O error or interrupt
 * while still running reports onBroadcastFailed. stopBroadcast and setKeepRunning(false) end the
 * loop with no callback at all.
 */
package app.dialog;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.SocketException;

public class BroadcastThread extends Thread {
    private static final String TAG = BroadcastThread.class.getSimpleName();

    private volatile boolean running=true;
    private volatile DatagramSocket socket;
    private BroadcastListener listener;
    private volatile String deviceId;
    private int port;
    private String deviceName;
    private final int maxAttempts = 180;

    protected interface BroadcastListener {
        void onBroadcastFinished();
        void onBroadcastFailed();
    }

    public BroadcastThread(String id, int port, String name) {
        deviceId = id;
        this.port = port;
        deviceName = name;
        try {
            // If socket creation fails, socket stays null and run returns at once without calling
            // either listener method.
            socket = new DatagramSocket();
            socket.setBroadcast(true);
        } catch (SocketException e) {
            // Nothing
        }
    }

    public void setKeepRunning(boolean keep) {
        if (!keep) {
            running = false;
        }
    }

    public void stopBroadcast() {
        if (socket == null) {
            return;
        }
        try {
            running = false;
            socket.setBroadcast(false);
            socket.close();
            socket = null;
            deviceId = null;
        } catch (SocketException e) {
            // Nothing
        }
    }

    public void setListener(BroadcastListener listener) {
        this.listener = listener;
    }

    @Override
    public void run() {
        InetAddress broadcastAddress;
        DatagramSocket sock = socket;
        String id = deviceId;

        if (id == null || sock == null) {
            return;
        }

        try {
            int cnt = 0;
            while (cnt < maxAttempts && running) {
                // The message is a fixed prefix, the id and the device name separated by colons,
                // encoded with the platform default charset.
                String message = String.format("iLifeBroadcast:%s:%s", id, deviceName);
                byte[] buffer = message.getBytes();
                DatagramPacket packet;
                packet = new DatagramPacket(buffer, buffer.length);
                // The host is resolved again on every pass, so a changed broadcast address is used
                // from the next send on.
                String broadcastHost = ConnectionManager.getInstance().getBroadcastAddress();
                broadcastAddress = InetAddress.getByName(broadcastHost);
                packet.setAddress(broadcastAddress);
                packet.setPort(port);
                sock.send(packet);
                Thread.sleep(1000);
                cnt++;
            }

            // A count below the limit means the loop ended because running went false, and that
            // case gets no callback.
            if (cnt >= maxAttempts) {
                if (listener != null) {
                    listener.onBroadcastFinished();
                }
            }
        } catch (InterruptedException | IOException e) {
            // stopBroadcast clears running before closing the socket, so the send failure it
            // causes is not reported as a failure.
            if (listener != null && running) {
                listener.onBroadcastFailed();
            }
        }
    }
}
