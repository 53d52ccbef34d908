package com.belvolix.cloud.hisilink;

import android.content.Context;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;

import java.util.ArrayList;
import java.util.List;

/**
 * Wi-Fi helper for provisioning: the phone's current network (name, security, address), the
 * scan of nearby access points, and removal of saved device networks.
 */
public class WiFiAdmin {

    /**
     * Security types returned by getSecurity.
     */
    public static final int SECURITY_NONE = 0;
    public static final int SECURITY_WEP = 1;
    public static final int SECURITY_PSK = 2;
    public static final int SECURITY_EAP = 3;

    private final WifiManager mWifiManager;

    public WiFiAdmin(Context context) {
        mWifiManager = (WifiManager) context.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
    }

    /**
     * Name of the connected network without the quotes WifiInfo puts around it; "" when not
     * connected.
     */
    public String getWifiSSID() {
        WifiInfo info = mWifiManager.getConnectionInfo();
        if (info == null || info.getSSID() == null) {
            return "";
        }
        return unquote(info.getSSID());
    }

    /**
     * IPv4 address of the phone on the Wi-Fi network, as WifiInfo gives it (little-endian int);
     * 0 when not connected.
     */
    public int getWifiIPAdress() {
        WifiInfo info = mWifiManager.getConnectionInfo();
        return info == null ? 0 : info.getIpAddress();
    }

    /**
     * Security of the connected network, read from the scan entry with the same BSSID (or name):
     * SECURITY_NONE, SECURITY_WEP, SECURITY_PSK or SECURITY_EAP.
     */
    public int getSecurity() {
        WifiInfo info = mWifiManager.getConnectionInfo();
        if (info == null) {
            return SECURITY_NONE;
        }
        String ssid = unquote(info.getSSID());
        String bssid = info.getBSSID();
        for (ScanResult result : getScanResults()) {
            if ((bssid != null && bssid.equalsIgnoreCase(result.BSSID)) || ssid.equals(result.SSID)) {
                return getSecurity(result);
            }
        }
        return SECURITY_NONE;
    }

    /**
     * Removes every saved configuration of the network named ssid.
     */
    @SuppressWarnings("deprecation")
    public void forgetWifi(String ssid) {
        if (ssid == null) {
            return;
        }
        List<WifiConfiguration> configs = mWifiManager.getConfiguredNetworks();
        if (configs == null) {
            return;
        }
        boolean removed = false;
        for (WifiConfiguration config : configs) {
            if (config.SSID != null && ssid.equals(unquote(config.SSID))) {
                removed |= mWifiManager.removeNetwork(config.networkId);
            }
        }
        if (removed) {
            mWifiManager.saveConfiguration();
        }
    }

    /**
     * Asks for a new scan; the results are announced by WifiManager.SCAN_RESULTS_AVAILABLE_ACTION.
     */
    @SuppressWarnings("deprecation")
    public boolean startScan() {
        return mWifiManager.startScan();
    }

    /**
     * Results of the latest scan (never null).
     */
    public List<ScanResult> getScanResults() {
        List<ScanResult> results = mWifiManager.getScanResults();
        return results == null ? new ArrayList<ScanResult>() : results;
    }

    private static int getSecurity(ScanResult result) {
        String cap = result.capabilities == null ? "" : result.capabilities;
        if (cap.contains("WEP")) {
            return SECURITY_WEP;
        } else if (cap.contains("PSK") || cap.contains("SAE")) {
            return SECURITY_PSK;
        } else if (cap.contains("EAP")) {
            return SECURITY_EAP;
        }
        return SECURITY_NONE;
    }

    private static String unquote(String ssid) {
        if (ssid.length() >= 2 && ssid.startsWith("\"") && ssid.endsWith("\"")) {
            return ssid.substring(1, ssid.length() - 1);
        }
        return ssid;
    }
}
