/*
 * Listens for UDP datagrams on a fixed port while holding a Wi-Fi multicast lock, and passes each
 * payload to the listener as a string. The 1-second receive timeout lets the loop check each
 * second whether ConnectionManager still reports a search. When no search is running, the thread
 * stops and reports onSearchTimeout. The lock is released when the loop ends or on shutdown,
 * whichever comes first.
 */
package app.dialog;

import android.content.Context;
import android.net.wifi.WifiManager;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.SocketException;
import java.net.SocketTimeoutException;

class UdpReceiverThread extends Thread {
    private static final String TAG = UdpReceiverThread.class.getSimpleName();

    private volatile boolean running=true;
    private DatagramSocket socket;
    private ReceiverListener listener;
    private WifiManager.MulticastLock multicastLock = null;

    protected interface ReceiverListener {
        void onMessageReceived(String msg);
        void onSearchTimeout();
    }

    public UdpReceiverThread(int port, Context context) {
        try {
            // If binding fails, socket stays null and no lock is taken, so run reports
            // onSearchTimeout at once.
            socket = new DatagramSocket(port);
            socket.setSoTimeout(1000);
            acquireMulticastLock(context);
        } catch (SocketException e) {
            // Nothing
        }
    }

    // マルチキャスト受信権の解除
    private synchronized void releaseMulticastLock(){
        // Synchronized and a no-op once the lock is cleared, so both shutdown and the end of run
        // can call it.
        if(multicastLock==null){
            return;
        }
        multicastLock.release();
        multicastLock=null;
    }

    // マルチキャスト受信権の取得
    private void acquireMulticastLock(Context context){
        //すでにロックされていたらreturn
        if(multicastLock!=null){
            return;
        }
        //マルチキャストロックの取得
        WifiManager wifi=null;
        wifi=(WifiManager)context.getSystemService(Context.WIFI_SERVICE);
        if(wifi!=null){
            // The lock lets the Wi-Fi interface pass multicast and broadcast packets to the app;
            // it is held until releaseMulticastLock.
            multicastLock=wifi.createMulticastLock("mylock");
            multicastLock.acquire();
        }
    }

    public void setKeepRunning(boolean keep) {
        if (!keep) {
            running = false;
        }
    }

    public void shutdown() {
        if (socket == null) {
            return;
        }
        // Closing the socket makes a blocked receive throw; that exception is swallowed and the
        // loop then sees running false.
        running = false;
        socket.close();
        releaseMulticastLock();
        socket = null;
        listener = null;
    }

    public void setListener(ReceiverListener listener) {
        this.listener = listener;
    }

    @Override
    public void run() {
        DatagramSocket sock = socket;
        if (sock == null) {
            if (listener != null) {
                listener.onSearchTimeout();
            }
            return;
        }
        int maxBufSize = 1024;
        byte[] buff = new byte[maxBufSize];
        // One 1024-byte buffer is reused for every datagram. Only the first dp.getLength() bytes
        // form the current message, decoded with the default charset.
        DatagramPacket dp  = new DatagramPacket(buff, buff.length);
        try {
            while (running) {
                try {
                    sock.receive(dp);
                    String message = new String(buff, 0, dp.getLength());
                    if (listener != null) {
                        listener.onMessageReceived(message);
                    }
                } catch (SocketTimeoutException e) {
                    // A timeout alone does not end listening; the thread stops only once the
                    // search is over.
                    if(!ConnectionManager.getInstance().isSearching()) {
                        running = false;
                        if (listener != null) {
                            listener.onSearchTimeout();
                        }
                    }
                } catch (IOException e) {
                    // Nothing
                }
            }
        } finally {
            // Runs however the loop ends, even if the listener throws, so the lock does not
            // outlive the thread.
            releaseMulticastLock();
        }
    }
}
