/*
 * Listens on a TCP port and hands the first accepted client socket to the registered listener,
 * after which the thread ends. The server socket opens in the constructor. A shutdown call from
 * another thread closes the socket, so the blocked accept throws and the loop ends without
 * printing a trace.
 */
package app.dialog;

import java.io.IOException;
import java.net.ServerSocket;
import java.net.Socket;

 public class AcceptThread extends Thread {
    private static final String TAG = AcceptThread.class.getSimpleName();

    private volatile ServerSocket serverSocket;
    private volatile ConnectionListener listener;
    private volatile boolean running=true;

    protected interface ConnectionListener {
        void onClientAccepted(Socket clientSocket);
    }

    public AcceptThread(int port) throws IOException {
        serverSocket = new ServerSocket(port);
    }

    public void shutdown() {
        if (serverSocket == null) {
            return;
        }
        try {
            running = false;
            serverSocket.close();
            serverSocket = null;
            listener = null;
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    public void setListener(ConnectionListener listener) {
        this.listener = listener;
    }

    @Override
    public void run() {
        // Reads the volatile field once, so shutdown nulling it mid-loop cannot cause a null
        // dereference here.
        ServerSocket socket = serverSocket;
        if (socket == null) {
            return;
        }
        while (running) {
            try {
                Socket clientSocket = socket.accept();
                ConnectionListener current = listener;
                // With no listener set yet, the client socket is not handed on and the loop
                // accepts again.
                if (current != null) {
                    current.onClientAccepted(clientSocket);
                    running = false;
                }
            } catch (IOException e) {
                // After shutdown, running is already false, so the expected exception from the
                // closed socket is not printed.
                if (running) {
                    e.printStackTrace();
                }
                break;
            }
        }
    }
}
