/*
 * Runs one TCP connection on its own thread in one of two modes. In read mode it connects unless a
 * socket was supplied, sends the head of the queue if any, and reports onConnected. It then reads
 * framed messages, each a 4-byte id and a 4-byte length followed by that many payload bytes, until
 * end of stream or close. In write mode it drains queued packets every 100 ms to an already
 * connected socket. Other threads may call enqueue, since every queue access locks the queue
 * itself.
 */
package app.dialog;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.SocketException;
import java.net.SocketTimeoutException;
import java.nio.ByteBuffer;
import java.util.ArrayList;

public class SocketWorker extends Thread  {
    private static final String TAG = SocketWorker.class.getSimpleName();

    private InetAddress address;
    private int port;
    private int mode;
    private Socket socket;
    /**
     * Both timeouts are in milliseconds: 5 s to connect, and 180 s of silence before a read throws
     * SocketTimeoutException.
     */
    private int connectTimeout=5 * 1000;
    private int soTimeout=180 * 1000;
    private BufferedInputStream inputStream;
    private BufferedOutputStream outputStream;
    private boolean running;

    private ArrayList<QueuedPacket> queue;
    private SocketListener listener;

    public static final int MODE_WRITE = 0;
    public static final int MODE_READ = 1;

    protected interface SocketListener {
        void onConnected(String address);
        void onEndOfStream();
        void onIOError();
        void onReadTimeout();
        void onReadStarted(int packetId, int packetSize);
        void onPacketReceived(int packetId, byte[] packetBuffer);
        void onBytesRead(int packetId, int bytes);
        void onTimeout();
        void onWriteStarted(int packetId, int packetSize);
        void onWriteComplete(int packetId);
        void onWriteError();
        void onBytesWritten(int packetId, int bytes);
    }

    private class QueuedPacket {
        private ByteBuffer buffer;
        private int type;
        private boolean closeAfter;

        public QueuedPacket(int type, ByteBuffer buffer, boolean closeAfter) {
            this.type = type;
            this.buffer = buffer;
            this.closeAfter = closeAfter;
        }
    }

    public SocketWorker(InetAddress address, int port, int mode) {
        queue = new ArrayList<>();
        this.address = address;
        this.port = port;
        this.mode = mode;
    }

    /**
     * Wraps an already connected socket. mode stays 0, which is MODE_WRITE, and the read timeout
     * applies here too.
     */
    public SocketWorker(Socket sock) {
        queue = new ArrayList<>();
        socket = sock;
        try {
            socket.setSoTimeout(soTimeout);
        } catch (SocketException e) {
            // Nothing
        }
    }

    /**
     * Reads one framed message. A -1 from either header read means end of stream, timeout or read
     * error; it stops the worker and reports onEndOfStream. Any other negative size throws.
     * onPacketReceived fires only when exactly packetSize payload bytes arrived.
     */
    private void readMessage() throws IOException {
        int packetSize, bytesRead, packetId, sizeRead, bufSize;
        byte[] temp = new byte[1024], buffer;

        ByteArrayOutputStream packetBuffer = new ByteArrayOutputStream();

        // メッセージタイプ(4バイト)
        packetId = readHeader(inputStream);
        if (packetId == -1) {
            running = false;
            if (listener != null) {
                listener.onEndOfStream();
            }
            return;
        }
        packetSize = readHeader(inputStream);
        if (packetSize == -1) {
            running = false;
            if (listener != null) {
                listener.onEndOfStream();
            }
            return;
        }
        if (packetSize < 0) {
            throw new IOException("Invalid packet size: " + packetSize);
        }

        if (listener != null) {
            listener.onReadStarted(packetId, packetSize);
        }

        sizeRead = 0;
        bufSize = 1024;
        // Chunks never go past the declared size: packetSize 2500 is read as 1024, 1024, then 452.
        // A zero-length packet does one 0-byte read and completes with an empty buffer.
        bufSize = Math.min(packetSize - sizeRead, bufSize);

        while ((bytesRead = inputStream.read(temp, 0, bufSize)) != -1) {
            sizeRead += bytesRead;
            bufSize = 1024;
            bufSize = Math.min(packetSize - sizeRead, bufSize);
            packetBuffer.write(temp, 0, bytesRead);

            if (listener != null) {
                listener.onBytesRead(packetId, bytesRead);
            }

            // Once sizeRead equals packetSize, bufSize is 0 and further reads would return 0
            // without end, so the loop must break here.
            if (sizeRead == packetSize) {
                break;
            }
        }

        packetBuffer.flush();
        buffer = packetBuffer.toByteArray();

        if (listener != null) {
            if (sizeRead == packetSize) {
                listener.onPacketReceived(packetId, buffer);
            }
        }
    }

    /**
     * Sends the head of the queue and removes it only after the whole packet is out, so it stays
     * queued while being written. The buffer is rewound to position 0 first, so everything from
     * the start up to its limit is sent, wherever the caller left the position.
     */
    private void writePending() throws IOException {
        QueuedPacket packet;
        synchronized (queue) {
            if (queue.size() == 0) {
                return;
            }
            packet = queue.get(0);
        }
        boolean writeError = false;

        // 書き込み位置を最初に戻す
        packet.buffer.position(0);

        int sizeWritten = 0;
        int packetSize = packet.buffer.remaining();

        if (listener != null) {
            listener.onWriteStarted(packet.type, packetSize);
        }

        while (sizeWritten < packetSize) {
            // Example: a 600-byte packet goes out as 256, 256 and 88 bytes, each flushed and
            // reported through onBytesWritten.
            int bytes = Math.min(packetSize - sizeWritten, 256);
            byte[] chunk = new byte[bytes];
            packet.buffer.get(chunk, 0, bytes);
            sizeWritten += bytes;

            // A null stream, as closeSocket leaves it, ends the write and reports onWriteError
            // instead of completion.
            if (outputStream == null) {
                writeError = true;
                break;
            }

            outputStream.write(chunk);
            outputStream.flush();

            if (listener != null) {
                listener.onBytesWritten(packet.type, bytes);
            }
        }
        if (listener != null) {
            if (writeError) {
                listener.onWriteError();
            } else {
                listener.onWriteComplete(packet.type);
            }
        }
        // Closing after this packet also clears running, which ends the write-mode loop.
        if (packet.closeAfter) {
            closeSocket();
        }
        synchronized (queue) {
            queue.remove(0);
        }
    }

    // ヘッダリード
    private int readHeader(BufferedInputStream in) {
        // Loops until all four header bytes arrive, since a single read may return fewer.
        // ConnectionManager.bytesToInt turns them into the value. End of stream, read timeout
        // (after onReadTimeout) and other I/O errors all return -1.
        try {
            byte[] header = new byte[4];
            int offset = 0;
            while (offset < 4) {
                int n = in.read(header, offset, 4 - offset);
                if (n == -1) {
                    return -1;
                }
                offset += n;
            }
            return ConnectionManager.getInstance().bytesToInt(header);
        } catch (java.net.SocketTimeoutException e) {
            if (listener != null) {
                listener.onReadTimeout();
            }
            return -1;
        } catch (IOException e) {
            return -1;
        }
    }

    /**
     * The buffer is queued by reference, and writePending rewinds it before sending.
     */
    public void enqueue(int packetType, ByteBuffer buf, boolean closeAfter) {
        QueuedPacket packet = new QueuedPacket(packetType, buf, closeAfter);
        synchronized (queue) {
            queue.add(packet);
        }
    }

    /**
     * Clears running so the read or write loop stops, then closes both streams and the socket,
     * ignoring close errors. Once socket is null, further calls return at once.
     */
    public void closeSocket() {
        if (socket == null) {
            return;
        }
        running = false;

        try {
            if (inputStream != null) {
                inputStream.close();
            }
            if (outputStream != null) {
                outputStream.close();
            }
            socket.close();
        } catch (IOException e) {
            // Nothing
        }
        socket = null;
        inputStream = null;
        outputStream = null;
    }

    public void setListener(SocketListener listener) {
        this.listener = listener;
    }

    @Override
    public void run() {
        try {
            running = true;
            // A connection is only created here when the constructor did not supply one.
            if (mode == MODE_READ) {
                if(socket == null) {
                    socket = new Socket();
                    socket.connect(new InetSocketAddress(address, port), connectTimeout);
                    socket.setSoTimeout(soTimeout);
                    inputStream = new BufferedInputStream(socket.getInputStream());
                    outputStream = new BufferedOutputStream(socket.getOutputStream());
                }
                // the password queued by connect goes first
                writePending();
                if(listener != null) {
                    listener.onConnected(address.getHostAddress());
                }
                while (!isInterrupted() && running) {
                    readMessage();
                }
            } else if (mode == MODE_WRITE){
                // Write mode needs a socket passed to the constructor; without one the thread
                // exits immediately.
                if (socket == null) {
                    return;
                }
                if (outputStream == null) {
                    outputStream = new BufferedOutputStream(socket.getOutputStream());
                }
                while (!isInterrupted() && running) {
                    writePending();
                    sleep(100);
                }
            }
        } catch (SocketTimeoutException e) {
            // Catches connect timeouts and payload read timeouts; header read timeouts are already
            // handled inside readHeader.
            running = false;
            if(listener != null) {
                listener.onTimeout();
            }
        } catch (IOException e) {
            running = false;
            if(listener != null) {
                listener.onIOError();
            }
        } catch (InterruptedException e) {
            running = false;
        }
    }
}
