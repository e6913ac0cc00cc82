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

    public void setListener(BroadcastListener lis) {
        listener = lis;
    }

    @Override
    public void run() {
        InetAddress mInetAddress;
        DatagramSocket sock = socket;
        String id = deviceId;

        if (id == null || sock == null) {
            return;
        }

        try {
            int cnt = 0;
            while (cnt < maxAttempts && running) {
                String bString = String.format("iLifeBroadcast:%s:%s", id, deviceName);
                byte[] buffer = bString.getBytes();
                DatagramPacket bdp;
                bdp = new DatagramPacket(buffer, buffer.length);
                String uaString = ConnectionManager.getInstance().getBroadcastAddress();
                mInetAddress = InetAddress.getByName(uaString);
                bdp.setAddress(mInetAddress);
                bdp.setPort(port);
                sock.send(bdp);
                Thread.sleep(1000);
                cnt++;
            }

            if (cnt >= maxAttempts) {
                if (listener != null) {
                    listener.onBroadcastFinished();
                }
            }
        } catch (InterruptedException | IOException e) {
            if (listener != null && running) {
                listener.onBroadcastFailed();
            }
        }
    }
}
