package app.dialog;

import java.io.IOException;
import java.net.ServerSocket;
import java.net.Socket;

 public class AcceptThread extends Thread {
    private static final String TAG = AcceptThread.class.getSimpleName();

    private ServerSocket serverSocket;
    private ConnectionListener listener;
    private boolean running=true;

    protected interface ConnectionListener {
        void onClientAccepted(Socket clientSocket);
    }

    public AcceptThread(int port) {
        try {
            serverSocket = new ServerSocket(port);
        } catch (IOException e) {
            // Nothing
        }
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

    public void setListener(ConnectionListener lis) {
        listener = lis;
    }

    @Override
    public void run() {
        if (serverSocket == null) {
            return;
        }
        while (running) {
            try {
                Socket clientSocket = serverSocket.accept();
                if (listener != null) {
                    listener.onClientAccepted(clientSocket);
                    running = false;
                }
            } catch (IOException e) {
                // Nothing
            }
        }
    }
}
