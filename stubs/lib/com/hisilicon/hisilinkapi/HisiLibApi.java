// Stand-in for the HiSilink Wi-Fi provisioning library (com.hisilicon.hisilinkapi.HisiLibApi), which
// is not served: it is a vendor jar with native code and no registry coordinates. Written from the
// app's one call (ConnectPIRActivity.connectDevice): it keeps the network info the app hands over
// and passes it to the devices in range that wait to be provisioned (the device stand-ins register
// with listen; the vendor library would send it on the air). Returns 0 for success.
package com.hisilicon.hisilinkapi;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class HisiLibApi {

    private static int security;
    private static int port;
    private static int protocol;
    private static int ip;
    private static String ssid;
    private static String password;
    private static String deviceName;

    /** A device in range that takes the network info when it is sent. */
    public interface Device {
        void onNetworkInfo(int security, int port, int protocol, int ip, String ssid, String pwd, String devName);
    }

    private static final List<Device> devices = new CopyOnWriteArrayList<>();

    /** A device comes into range (once). */
    public static void listen(Device device) {
        if (!devices.contains(device)) {
            devices.add(device);
        }
    }

    /**
     * The network the device is to join, and how it reports back once online.
     *
     * @param security Wi-Fi security type of the network
     * @param port     port the device's online message goes to
     * @param protocol how the device reports (the app passes 1 for TCP)
     * @param ip       this phone's IPv4 address as an int
     * @param ssid     network name
     * @param pwd      network password
     * @param devName  name given to the device
     */
    public static synchronized int setNetworkInfo(int security, int port, int protocol, int ip,
                                                  String ssid, String pwd, String devName) {
        HisiLibApi.security = security;
        HisiLibApi.port = port;
        HisiLibApi.protocol = protocol;
        HisiLibApi.ip = ip;
        HisiLibApi.ssid = ssid;
        HisiLibApi.password = pwd;
        HisiLibApi.deviceName = devName;
        for (Device device : devices) {
            device.onNetworkInfo(security, port, protocol, ip, ssid, pwd, devName);
        }
        return 0;
    }
}
