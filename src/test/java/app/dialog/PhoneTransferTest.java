package app.dialog;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.preference.PreferenceManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.net.ServerSocket;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * The phone-to-phone transfer between a sender and a receiver on this machine (loopback): the
 * receiver finds the sender's announcement, checks the password the sender shows and gets the
 * files.
 */
@RunWith(RobolectricTestRunner.class)
public class PhoneTransferTest {

    /** Records what a screen would show. */
    static class Screen implements ConnectionManager.NetworkStateListener {
        final List<Integer> states = new CopyOnWriteArrayList<>();
        final List<byte[]> chunks = new CopyOnWriteArrayList<>();
        volatile String message;
        volatile String found;
        volatile String peer;

        public void onTransferStatus(int status, int packetCount, int transferCount) { states.add(status); }
        public void onPeerConnected(String address) { peer = address; }
        public void onTargetAddressFound(String address, int port) { found = address; }
        public void onChunkSent() { }
        public void setTotalCount(int count) { }
        public void onDataChunk(byte[] data) { chunks.add(data); }
        public void onStatusMessage(String text) { message = text; }
        public void onErrorMessage(String text) { }
        public void onDialogAction(int action) { }
        public void onNetworkUnavailable() { }
    }

    private static int freePort() throws Exception {
        try (ServerSocket socket = new ServerSocket(0)) {
            return socket.getLocalPort();
        }
    }

    private static void await(List<Integer> states, int state) throws InterruptedException {
        for (int i = 0; i < 500 && !states.contains(state); i++) {
            Thread.sleep(10);
        }
    }

    @Test
    public void sendsFilesToTheReceiverFound() throws Exception {
        Context app = RuntimeEnvironment.getApplication();
        PreferenceManager.getDefaultSharedPreferences(app).edit()
                .putString("transfer_broadcast_address", "127.0.0.1")
                .putString("transfer_local_address", "127.0.0.1")
                .putString("transfer_udp_port", Integer.toString(freePort()))
                .putString("transfer_tcp_port", Integer.toString(freePort())).commit();
        ConnectionManager.init(app);

        File diary = new File(app.getCacheDir(), "diary.xml");
        Files.write(diary.toPath(), "<diary/>".getBytes(StandardCharsets.UTF_8));
        final ArrayList<File> files = new ArrayList<>();
        files.add(diary);

        final ConnectionManager sender = ConnectionManager.getInstance();
        final ConnectionManager receiver = new ConnectionManager();
        final Screen tx = new Screen() {
            @Override
            public void onPeerConnected(String address) {
                super.onPeerConnected(address);
                sender.setFileCount(files.size());
                sender.setFiles(files);
                sender.sendPrepareResult(0);
            }
        };
        final Screen rx = new Screen();
        sender.addListener(tx);
        receiver.addListener(rx);

        receiver.start(1);
        sender.start(0);
        for (int i = 0; i < 300 && rx.found == null; i++) {
            Thread.sleep(10);
        }
        assertEquals("127.0.0.1", rx.found);
        assertFalse(receiver.checkPassword("no"));
        assertTrue(receiver.checkPassword(tx.message.substring("Password: ".length())));
        receiver.connect(rx.found);

        await(rx.states, 6);
        assertTrue(rx.states.contains(6));
        assertEquals("127.0.0.1", tx.peer);
        ByteBuffer chunk = ByteBuffer.wrap(rx.chunks.get(0));
        assertEquals(0, chunk.getInt());
        assertEquals(1, chunk.getInt());
        byte[] name = new byte[chunk.getInt()];
        chunk.get(name);
        assertEquals("diary.xml", new String(name, StandardCharsets.UTF_8));
        byte[] content = new byte[chunk.remaining()];
        chunk.get(content);
        assertArrayEquals("<diary/>".getBytes(StandardCharsets.UTF_8), content);
        sender.stop();
        receiver.stop();
    }
}
