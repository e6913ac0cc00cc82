/*
 * Runs one transfer at a time between two phones on the same network, as the sender or the
 * receiver chosen by start. start first clears any earlier run. It then starts either the accept
 * and broadcast threads with a fresh password, or the UDP receiver. accepted and connect each end
 * in a SocketWorker, and TransferListener turns that worker's events into listener calls. The
 * sender's files are framed and queued in sendPrepareResult, which does nothing until a worker
 * exists; the worker and thread fields and the searching and finished flags are shared by the
 * public calls and the callbacks, and stop resets them.
 */
package app.dialog;

import android.content.Context;
import android.os.Build;
import android.preference.PreferenceManager;

import java.io.DataInputStream;
import java.io.File;
import java.io.IOException;
import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.net.Socket;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Phone-to-phone transfer over the local network. The sender (start(0)) announces itself by UDP
 * broadcast ("iLifeBroadcast:&lt;address&gt;:&lt;name&gt;", once a second) and waits for one TCP
 * connection; the receiver (start(1)) listens for the announcement, connects and sends the
 * password shown on the sender, which the sender checks. The sender then writes the packed files
 * one way to the receiver.
 * <p>
 * Packets are a 4-byte id and a 4-byte length (big-endian) before the payload: PASSWORD (the 4
 * digits, receiver to sender), PREPARE (4-byte result, 0 ok), COUNT (4-byte number of files), FILE
 * (4-byte index, 4-byte count, 4-byte name length, the name, the content), END. The broadcast
 * address and both ports are settings
 * (default shared preferences "transfer_broadcast_address", "transfer_udp_port",
 * "transfer_tcp_port", and "transfer_local_address" for the address announced), else the system
 * properties "fenvazo.transfer.broadcast", "fenvazo.transfer.udp", "fenvazo.transfer.tcp".
 * <p>
 * Status codes to the listeners: 1 searching, 2 connected, 3 packing, 4 sending, 5 receiving, 6
 * completed, 7 failed, 8 cancelled. Dialog actions: 1 network lost, 2 read timeout.
 */
public class ConnectionManager {

    public interface NetworkStateListener {
        /**
         * status uses the codes listed above. packetCount carries pack progress for 3 and a
         * percentage for 4 and 5, and transferCount carries the bytes so far in the current
         * packet.
         */
        void onTransferStatus(int status, int packetCount, int transferCount);

        void onPeerConnected(String address);

        /**
         * port is this phone's own TCP port setting, not a value taken from the announcement, so
         * both phones need the same setting.
         */
        void onTargetAddressFound(String address, int port);

        void onChunkSent();

        void setTotalCount(int count);

        /**
         * Gets each whole FILE payload, which still starts with the index, count and name length
         * ints.
         */
        void onDataChunk(byte[] data);

        void onStatusMessage(String message);

        void onErrorMessage(String message);

        void onDialogAction(int action);

        void onNetworkUnavailable();
    }

    /**
     * Written as the first int of every frame; both phones must use the same ids.
     */
    static final int PACKET_PREPARE = 1;
    static final int PACKET_COUNT = 2;
    static final int PACKET_FILE = 3;
    static final int PACKET_END = 4;
    static final int PACKET_PASSWORD = 5;

    /**
     * Application context set by init; while it is null, setting skips preferences and reads only
     * system properties.
     */
    private static Context context;

    /**
     * Copy-on-write, so each dispatch loop iterates a snapshot and listeners may be added or
     * removed during a callback.
     */
    private final List<NetworkStateListener> listeners = new CopyOnWriteArrayList<>();
    private boolean active;
    /**
     * Volatile, so writes made in the thread callbacks are seen by other threads that read them.
     */
    private volatile boolean searching;
    /**
     * Set once END is sent or received; after that, onEndOfStream no longer reports failure and
     * stop no longer reports cancel.
     */
    private volatile boolean finished;
    private String localAddress = "---.---.---.---";
    private String remoteAddress = "---.---.---.---";
    private String password;
    private String targetPassword;
    private BroadcastThread broadcaster;
    private UdpReceiverThread receiver;
    private AcceptThread acceptor;
    private SocketWorker worker;
    /**
     * Sent in COUNT exactly as given, independent of files.size().
     */
    private int fileCount;
    private ArrayList<File> files = new ArrayList<>();

    ConnectionManager() {
    }

    public static ConnectionManager getInstance() {
        return SingletonHolder.INSTANCE;
    }

    public static void init(Context ctx) {
        context = ctx.getApplicationContext();
        getInstance().updateAddresses();
    }

    /**
     * A stored preference wins, then the system property, then fallback; fallback may be null, as
     * it is for the local address.
     */
    private static String setting(String key, String property, String fallback) {
        String value = context != null ? PreferenceManager.getDefaultSharedPreferences(context).getString(key, null) : null;
        return value != null ? value : System.getProperty(property, fallback);
    }

    String getBroadcastAddress() {
        return setting("transfer_broadcast_address", "fenvazo.transfer.broadcast", "255.255.255.255");
    }

    int getUdpPort() {
        // Integer.parseInt throws NumberFormatException when the setting is not a decimal integer.
        return Integer.parseInt(setting("transfer_udp_port", "fenvazo.transfer.udp", "18900"));
    }

    int getTcpPort() {
        return Integer.parseInt(setting("transfer_tcp_port", "fenvazo.transfer.tcp", "18901"));
    }

    public void addListener(NetworkStateListener listener) {
        // Registering the same listener twice is ignored, so it gets each event once.
        if (!listeners.contains(listener)) {
            listeners.add(listener);
        }
    }

    public void removeListener(NetworkStateListener listener) {
        listeners.remove(listener);
    }

    private void status(int status, int packetCount, int transferCount) {
        for (NetworkStateListener listener : listeners) {
            listener.onTransferStatus(status, packetCount, transferCount);
        }
    }

    /** Stops any transfer when the screen goes away. */
    public void setActive(boolean active) {
        this.active = active;
        if (!active) {
            stop();
        }
    }

    public boolean isSearching() {
        return searching;
    }

    /** The announced address: the setting, else this phone's first IPv4 network address. */
    public void updateAddresses() {
        // When an address is set, the loop runs over an empty list and the setting is kept as it
        // is.
        String address = setting("transfer_local_address", "fenvazo.transfer.local", null);
        try {
            for (NetworkInterface nif : address == null ? Collections.list(NetworkInterface.getNetworkInterfaces())
                    : Collections.<NetworkInterface>emptyList()) {
                for (InetAddress inet : Collections.list(nif.getInetAddresses())) {
                    // The address == null test keeps the first non-loopback IPv4 address found;
                    // later interfaces are still walked but not taken.
                    if (address == null && inet instanceof Inet4Address && !inet.isLoopbackAddress()) {
                        address = inet.getHostAddress();
                    }
                }
            }
        } catch (IOException e) {
            // A SocketException from listing interfaces lands here and is treated as no network.
            address = null;
        }
        if (address == null) {
            for (NetworkStateListener listener : listeners) {
                listener.onNetworkUnavailable();
            }
        }
        // The dashed placeholder keeps getLocalAddress non-null when no address is known.
        localAddress = address != null ? address : "---.---.---.---";
    }

    public String getLocalAddress() {
        return localAddress;
    }

    public String getRemoteAddress() {
        return remoteAddress;
    }

    /** The 4 digits the sender shows, drawn at random: the announcement does not give them away. */
    static String newPassword() {
        // nextInt(10000) gives 0 to 9999, and %04d keeps leading zeros, e.g. 42 becomes "0042", so
        // the password is always 4 digits.
        return String.format(Locale.US, "%04d", new SecureRandom().nextInt(10000));
    }

    /** Keeps the password typed on the receiver for connect to send; false unless it is 4 digits. */
    public boolean checkPassword(String key) {
        // Stored even when the check fails, so connect sends whatever was typed last.
        targetPassword = key;
        return key != null && key.matches("[0-9]{4}");
    }

    public int bytesToInt(byte[] bytes) {
        // Reads the first 4 bytes big-endian, ByteBuffer's default order; fewer than 4 bytes
        // throws BufferUnderflowException.
        return ByteBuffer.wrap(bytes).getInt();
    }

    /**
     * 0 sends: shows the password, announces this phone and waits for the receiver; 1 receives:
     * listens for a sender.
     */
    public void start(int mode) {
        // stop closes any earlier threads and worker first, reporting 8 if a transfer was
        // unfinished, before status 1 opens the new run.
        stop();
        updateAddresses();
        searching = true;
        finished = false;
        status(1, 0, 0);
        // Any mode other than 0 takes the receiving branch.
        if (mode == 0) {
            String name = Build.MODEL;
            password = newPassword();
            for (NetworkStateListener listener : listeners) {
                listener.onStatusMessage("Password: " + password);
            }
            try {
                // If the TCP port cannot be bound, start ends with status 7 and no broadcast is
                // sent.
                acceptor = new AcceptThread(getTcpPort());
            } catch (IOException e) {
                searching = false;
                status(7, 0, 0);
                return;
            }
            acceptor.setListener(new AcceptThread.ConnectionListener() {
                @Override
                public void onClientAccepted(Socket clientSocket) {
                    accepted(clientSocket);
                }
            });
            acceptor.start();
            // The acceptor is already running here, so a receiver reacting to the first
            // announcement finds the port listening.
            broadcaster = new BroadcastThread(localAddress, getUdpPort(), name);
            broadcaster.setListener(new BroadcastThread.BroadcastListener() {
                @Override
                public void onBroadcastFinished() {
                    searching = false;
                }

                @Override
                public void onBroadcastFailed() {
                    searching = false;
                    status(7, 0, 0);
                }
            });
            broadcaster.start();
        } else {
            receiver = new UdpReceiverThread(getUdpPort(), context);
            receiver.setListener(new UdpReceiverThread.ReceiverListener() {
                @Override
                public void onMessageReceived(String msg) {
                    String[] parts = msg.split(":", 3);
                    if (parts.length == 3 && parts[0].equals("iLifeBroadcast")) {
                        for (NetworkStateListener listener : listeners) {
                            listener.onTargetAddressFound(parts[1], getTcpPort());
                        }
                    }
                }

                @Override
                public void onSearchTimeout() {
                    status(7, 0, 0);
                }
            });
            receiver.start();
        }
    }

    private void accepted(Socket socket) {
        // The broadcast stops as soon as a client is accepted, even if its password then fails, so
        // a wrong password ends the run.
        searching = false;
        if (broadcaster != null) {
            broadcaster.stopBroadcast();
        }
        // Nothing is sent until the one who connected sends the password shown here.
        byte[] expected = packet(PACKET_PASSWORD, password.getBytes(StandardCharsets.US_ASCII)).array();
        // Reads exactly as many bytes as the whole expected packet, header included. For password
        // 0042 that is 12 bytes: id 5, length 4, then the four ASCII digits, compared byte for
        // byte.
        byte[] received = new byte[expected.length];
        try {
            // Five seconds without the full packet counts as a wrong password.
            socket.setSoTimeout(5 * 1000);
            new DataInputStream(socket.getInputStream()).readFully(received);
        } catch (IOException e) {
            // null never equals the expected array, so a read error takes the reject path.
            received = null;
        }
        if (!Arrays.equals(expected, received)) {
            try {
                socket.close();
            } catch (IOException e) {
                // Nothing
            }
            status(7, 0, 0);
            return;
        }
        // remoteAddress is set only after the password matches.
        remoteAddress = socket.getInetAddress().getHostAddress();
        worker = new SocketWorker(socket);
        worker.setListener(new TransferListener());
        worker.start();
        status(2, 0, 0);
        for (NetworkStateListener listener : listeners) {
            listener.onPeerConnected(remoteAddress);
        }
    }

    /** Connects the receiver to the sender found. */
    public void connect(String address) {
        // Stops listening so no more announcements arrive, then opens the TCP connection to
        // address on this phone's TCP port.
        searching = false;
        if (receiver != null) {
            receiver.shutdown();
            receiver = null;
        }
        try {
            worker = new SocketWorker(InetAddress.getByName(address), getTcpPort(), SocketWorker.MODE_READ);
        } catch (IOException e) {
            status(7, 0, 0);
            return;
        }
        // Queued before start, so it is the first packet written. With no password stored none is
        // sent, and the sender closes the connection after its 5 second wait.
        if (targetPassword != null) {
            worker.enqueue(PACKET_PASSWORD, packet(PACKET_PASSWORD, targetPassword.getBytes(StandardCharsets.US_ASCII)), false);
        }
        worker.setListener(new TransferListener());
        worker.start();
    }

    public void setFileCount(int count) {
        fileCount = count;
    }

    public void setFiles(ArrayList<File> files) {
        // Copies the list, so later changes to the caller's list do not change what is sent.
        this.files = new ArrayList<>(files);
    }

    public void setPackProgress(int progress) {
        status(3, progress, 0);
    }

    private static ByteBuffer packet(int id, byte[] payload) {
        // Frames one packet as 8 header bytes then the payload, e.g. a 4-byte payload gives a
        // 12-byte buffer with id and length big-endian.
        ByteBuffer buffer = ByteBuffer.allocate(8 + payload.length);
        buffer.putInt(id).putInt(payload.length).put(payload);
        return buffer;
    }

    /**
     * Sends the sender's packing result; with 0 the files follow (read here, so the caller may
     * delete them afterwards), else the connection closes.
     */
    public void sendPrepareResult(int result) {
        // Read once into a local, so every packet below goes to the same worker even if the field
        // changes meanwhile.
        SocketWorker sender = worker;
        if (sender == null) {
            return;
        }
        // The files are read before anything is sent, so one that cannot be read fails the prepare.
        ArrayList<ByteBuffer> packets = new ArrayList<>();
        try {
            // A nonzero result skips reading, and any read error turns result into 1, so the
            // receiver gets a failing PREPARE.
            for (int i = 0; result == 0 && i < files.size(); i++) {
                byte[] name = files.get(i).getName().getBytes(StandardCharsets.UTF_8);
                byte[] content = Files.readAllBytes(files.get(i).toPath());
                // Example: a file named "a.db" with 100 bytes gives a payload of 12 + 4 + 100 =
                // 116 bytes and a 124-byte packet.
                ByteBuffer payload = ByteBuffer.allocate(12 + name.length + content.length)
                        .putInt(i).putInt(files.size()).putInt(name.length).put(name).put(content);
                packets.add(packet(PACKET_FILE, payload.array()));
            }
        } catch (IOException e) {
            result = 1;
        }
        // The last argument is true only with the last packet queued: a failing PREPARE here, or
        // END below.
        sender.enqueue(PACKET_PREPARE, packet(PACKET_PREPARE, ByteBuffer.allocate(4).putInt(result).array()), result != 0);
        if (result != 0) {
            status(7, 0, 0);
            return;
        }
        sender.enqueue(PACKET_COUNT, packet(PACKET_COUNT, ByteBuffer.allocate(4).putInt(fileCount).array()), false);
        for (ByteBuffer file : packets) {
            sender.enqueue(PACKET_FILE, file, false);
        }
        sender.enqueue(PACKET_END, packet(PACKET_END, new byte[0]), true);
    }

    public void stop() {
        // Taken before the fields are cleared, so only a run that had a worker, acceptor or
        // receiver can report cancel.
        boolean running = worker != null || acceptor != null || receiver != null;
        searching = false;
        if (broadcaster != null) {
            broadcaster.stopBroadcast();
            broadcaster = null;
        }
        if (acceptor != null) {
            acceptor.shutdown();
            acceptor = null;
        }
        if (receiver != null) {
            receiver.shutdown();
            receiver = null;
        }
        if (worker != null) {
            worker.closeSocket();
            worker.interrupt();
            worker = null;
        }
        // A finished transfer or an idle manager reports nothing, so status 8 follows only an
        // interrupted run.
        if (running && !finished) {
            status(8, 0, 0);
        }
    }

    /** Turns the socket's events into the listeners' status. */
    private class TransferListener implements SocketWorker.SocketListener {
        /**
         * size and done are shared by the read and write paths and reset at the start of each
         * packet.
         */
        private int size;
        private int done;

        @Override
        public void onConnected(String address) {
            remoteAddress = address;
            status(2, 0, 0);
        }

        @Override
        public void onEndOfStream() {
            if (!finished) {
                status(7, 0, 0);
            }
        }

        @Override
        public void onIOError() {
            // Socket errors reach the dialog as action 1 (network lost) rather than as status 7.
            for (NetworkStateListener listener : listeners) {
                listener.onDialogAction(1);
            }
        }

        @Override
        public void onReadTimeout() {
            for (NetworkStateListener listener : listeners) {
                listener.onDialogAction(2);
            }
        }

        @Override
        public void onTimeout() {
            // A general timeout is shown the same way as a read timeout, dialog action 2.
            onReadTimeout();
        }

        @Override
        public void onReadStarted(int packetId, int packetSize) {
            size = packetSize;
            done = 0;
        }

        @Override
        public void onBytesRead(int packetId, int bytes) {
            done += bytes;
            if (packetId == PACKET_FILE) {
                // done * 100L is computed in long, so large files cannot overflow int: 50,000 of
                // 200,000 bytes gives 25. An empty packet shows 100.
                status(5, size > 0 ? (int) (done * 100L / size) : 100, done);
            }
        }

        @Override
        public void onPacketReceived(int packetId, byte[] packetBuffer) {
            // The first payload int: the result for PREPARE and the file count for COUNT. END has
            // an empty payload and gives 0.
            int value = packetBuffer.length >= 4 ? ByteBuffer.wrap(packetBuffer).getInt() : 0;
            // A PREPARE of 0 matches no branch and reports nothing; the transfer goes on with
            // COUNT.
            if (packetId == PACKET_PREPARE && value != 0) {
                status(7, 0, 0);
            } else if (packetId == PACKET_COUNT) {
                for (NetworkStateListener listener : listeners) {
                    listener.setTotalCount(value);
                }
            } else if (packetId == PACKET_FILE) {
                for (NetworkStateListener listener : listeners) {
                    listener.onDataChunk(packetBuffer);
                }
            } else if (packetId == PACKET_END) {
                // finished is set before status 6, so a socket close that follows reports neither
                // 7 nor 8.
                finished = true;
                status(6, 0, 0);
            }
        }

        @Override
        public void onWriteStarted(int packetId, int packetSize) {
            size = packetSize;
            done = 0;
        }

        @Override
        public void onBytesWritten(int packetId, int bytes) {
            done += bytes;
            if (packetId == PACKET_FILE) {
                status(4, size > 0 ? (int) (done * 100L / size) : 100, done);
            }
        }

        @Override
        public void onWriteComplete(int packetId) {
            // onChunkSent fires once per FILE packet written, and status 6 comes only after the
            // END packet is out.
            if (packetId == PACKET_FILE) {
                for (NetworkStateListener listener : listeners) {
                    listener.onChunkSent();
                }
            } else if (packetId == PACKET_END) {
                finished = true;
                status(6, 0, 0);
            }
        }

        @Override
        public void onWriteError() {
            status(7, 0, 0);
        }
    }
}
