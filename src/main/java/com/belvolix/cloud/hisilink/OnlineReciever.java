package com.belvolix.cloud.hisilink;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.SocketTimeoutException;

/**
 * Waits for provisioned devices to report that they are online: a TCP server on
 * ONLINE_PORT_BY_TCP that reads one message per connection and hands it to the listener (on the
 * server thread).
 */
public class OnlineReciever {

    /**
     * The port given to the devices in HisiLibApi.setNetworkInfo (ConnectPIRActivity).
     */
    public static final int ONLINE_PORT_BY_TCP = 13590;
    private static final int SOCKET_TIMEOUT = 5000;

    private final onOnlineRecievedListener mListener;
    private ServerSocket mServerSocket;
    private Thread mThread;
    private volatile boolean mRunning;

    public OnlineReciever(onOnlineRecievedListener listener) {
        this.mListener = listener;
    }

    public synchronized void start() {
        if (mRunning) {
            return;
        }
        mRunning = true;
        mThread = new Thread(new Runnable() {
            @Override
            public void run() {
                receive();
            }
        }, "OnlineReciever");
        mThread.start();
    }

    /**
     * Closes the server socket, which ends the accept loop.
     */
    public synchronized void stop() {
        mRunning = false;
        if (mServerSocket != null) {
            try {
                mServerSocket.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
            mServerSocket = null;
        }
    }

    private void receive() {
        ServerSocket serverSocket;
        try {
            serverSocket = new ServerSocket();
            serverSocket.setReuseAddress(true);
            serverSocket.bind(new InetSocketAddress(ONLINE_PORT_BY_TCP));
        } catch (IOException e) {
            e.printStackTrace();
            mRunning = false;
            return;
        }
        synchronized (this) {
            if (!mRunning) {
                // stop() came first.
                closeQuietly(serverSocket);
                return;
            }
            mServerSocket = serverSocket;
        }
        while (mRunning) {
            try (Socket socket = serverSocket.accept()) {
                socket.setSoTimeout(SOCKET_TIMEOUT);
                String msg = readMessage(socket.getInputStream());
                if (msg != null && mRunning && mListener != null) {
                    mListener.onOnlineReceived(msg);
                }
            } catch (IOException e) {
                // The socket was closed by stop(), or this connection failed: the loop decides.
            }
        }
        closeQuietly(serverSocket);
    }

    /**
     * Reads what the device sends until it closes the connection or pauses; null when nothing
     * came. The bytes are turned into a String the same way ConnectPIRActivity builds the expected
     * message, so the two compare equal.
     */
    private static String readMessage(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buf = new byte[256];
        int len;
        try {
            while ((len = in.read(buf)) != -1) {
                out.write(buf, 0, len);
                if (in.available() == 0) {
                    break;
                }
            }
        } catch (SocketTimeoutException e) {
            // The device keeps the connection open: use what has arrived.
        }
        if (out.size() == 0) {
            return null;
        }
        byte[] data = out.toByteArray();
        return new String(data, 0, data.length);
    }

    private static void closeQuietly(ServerSocket serverSocket) {
        try {
            serverSocket.close();
        } catch (IOException ignored) {
        }
    }

    public interface onOnlineRecievedListener {
        void onOnlineReceived(String msg);
    }
}
