package com.belvolix.cloud.hisilink;

import android.content.Context;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.InetAddress;
import java.net.MulticastSocket;
import java.nio.charset.StandardCharsets;
import java.util.Locale;

/**
 * Multicast side of provisioning: while running, it repeatedly sends a UDP datagram to a
 * link-local multicast group telling devices where to report online, i.e. the phone's Wi-Fi
 * address and OnlineReciever's TCP port ("ip:port", e.g. "192.168.1.5:13590"). The TTL of 1
 * keeps the packets on the local network, and they go out on the Wi-Fi network (the interface with
 * the phone's Wi-Fi address), not on whatever network is the default.
 */
public class MessageSend {

    public static final String MULTICAST_GROUP = "239.255.1.131";
    public static final int MULTICAST_PORT = 1131;
    private static final int SEND_INTERVAL_MS = 200;

    private final WiFiAdmin mWiFiAdmin;
    private volatile boolean mSending;
    private Thread mThread;
    private MulticastSocket mSocket;

    public MessageSend(Context context) {
        mWiFiAdmin = new WiFiAdmin(context);
    }

    /**
     * Starts the sending thread; it runs until stopMultiCast.
     */
    public synchronized void multiCastThread() {
        if (mSending) {
            return;
        }
        mSending = true;
        final int ip = mWiFiAdmin.getWifiIPAdress();
        final byte[] message = buildMessage(ip);
        mThread = new Thread(new Runnable() {
            @Override
            public void run() {
                send(ip, message);
            }
        }, "MessageSend");
        mThread.start();
    }

    public synchronized void stopMultiCast() {
        mSending = false;
        if (mThread != null) {
            mThread.interrupt();
            mThread = null;
        }
        if (mSocket != null) {
            mSocket.close();
            mSocket = null;
        }
    }

    private void send(int ip, byte[] message) {
        MulticastSocket socket;
        try {
            socket = new MulticastSocket();
            socket.setTimeToLive(1);
            socket.setInterface(InetAddress.getByAddress(new byte[]{(byte) ip, (byte) (ip >> 8),
                    (byte) (ip >> 16), (byte) (ip >> 24)}));
        } catch (IOException e) {
            e.printStackTrace();
            mSending = false;
            return;
        }
        synchronized (this) {
            if (!mSending) {
                socket.close();
                return;
            }
            mSocket = socket;
        }
        try {
            DatagramPacket packet = new DatagramPacket(message, message.length,
                    InetAddress.getByName(MULTICAST_GROUP), MULTICAST_PORT);
            while (mSending) {
                socket.send(packet);
                Thread.sleep(SEND_INTERVAL_MS);
            }
        } catch (IOException | InterruptedException e) {
            // Closed or interrupted by stopMultiCast, or the network is gone.
        } finally {
            socket.close();
        }
    }

    /**
     * WifiInfo gives the address as a little-endian int: its lowest byte is the first octet.
     */
    private static byte[] buildMessage(int ip) {
        String text = String.format(Locale.US, "%d.%d.%d.%d:%d", ip & 0xff, (ip >> 8) & 0xff,
                (ip >> 16) & 0xff, (ip >> 24) & 0xff, OnlineReciever.ONLINE_PORT_BY_TCP);
        return text.getBytes(StandardCharsets.US_ASCII);
    }
}
