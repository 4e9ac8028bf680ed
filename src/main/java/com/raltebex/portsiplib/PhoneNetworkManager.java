/*
 * Picks one local IP address for the device through a single process-wide instance. getLocalIP
 * walks every network interface and keeps one non-loopback address of the requested family per
 * interface name. It then prefers a VPN interface, then the Wi-Fi address, then any collected
 * address. getWifiIpAddress and intToIp turn the Wi-Fi connection's packed integer address into
 * dotted text.
 */
package com.raltebex.portsiplib;

import android.content.Context;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.util.Log;

import java.net.Inet4Address;
import java.net.Inet6Address;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.net.SocketException;
import java.util.Enumeration;
import java.util.HashMap;

public class PhoneNetworkManager {
    static final Object sLock = new Object();
    static PhoneNetworkManager sInstance;

    private static final String TAG = ".PhoneNetworkManager";
    /**
     * Checked in this order, so tun0 is chosen over ppp0 when both have an address.
     */
    private static final String[] VPN_INTERFACENAME={"tun0","ppp0"};

    private Context context;
    private WifiManager wifiManager;

    private PhoneNetworkManager(Context context) {
        Log.v(TAG, "PhoneNetworkManager initialization");
        this.context = context;
        // The Wi-Fi service is looked up once here and reused by every later call.
        wifiManager = (WifiManager) this.context.getSystemService(Context.WIFI_SERVICE);
    }

    public static PhoneNetworkManager getInstance(Context context) {
        synchronized (sLock) {
            if (sInstance == null) {
                sInstance = new PhoneNetworkManager(context.getApplicationContext());
            }
            return sInstance;
        }
    }

    /**
     * Returns null when no interface has a matching address or when listing the interfaces throws
     * SocketException.
     */
    public String getLocalIP(boolean ipv6){
        HashMap<String, String> addressList = new HashMap<>();
        try {
            for (Enumeration<NetworkInterface> en = NetworkInterface.getNetworkInterfaces(); en.hasMoreElements();) {
                NetworkInterface intf = en.nextElement();
                for (Enumeration<InetAddress> enumIpAddr = intf.getInetAddresses(); enumIpAddr.hasMoreElements();) {
                    InetAddress inetAddress = enumIpAddr.nextElement();
                    if (!inetAddress.isLoopbackAddress() &&
                            (((inetAddress instanceof Inet4Address) && (!ipv6)) ||
                                    ((inetAddress instanceof Inet6Address) && ipv6))) {
                        // The map is keyed by interface name, so if an interface has several
                        // addresses of the family, the last one enumerated replaces the earlier
                        // ones.
                        addressList.put(intf.getName(), inetAddress.getHostAddress());
                    }
                }
            }
            // VPN interfaces first, then Wi-Fi (its address is IPv4), then any other interface
            if (addressList.size() > 0) {
                for (int i = 0; i < VPN_INTERFACENAME.length; i++) {
                    String ipAddress = addressList.get(VPN_INTERFACENAME[i]);
                    if (ipAddress != null && ipAddress.length() > 0) {
                        return ipAddress;
                    }
                }
                // For IPv6 the Wi-Fi step is skipped and control goes straight to the fallback.
                String interfaceAddress = ipv6 ? null : getWifiIpAddress();
                if (interfaceAddress != null && interfaceAddress.length() > 0) {
                    return interfaceAddress;
                }
                else {
                    // HashMap iteration order is unspecified, so which interface's address is
                    // returned here is not fixed.
                    return addressList.values().iterator().next();
                }
            }
        }
        catch (SocketException e) {
            Log.v(TAG, e.toString());
        }
        return null;
    }

    /**
     * Returns null when Wi-Fi is switched off, and likewise when it has no address.
     */
    public String getWifiIpAddress() {
        if (!wifiManager.isWifiEnabled()) {
            return null;
        }
        WifiInfo wifiInfo = wifiManager.getConnectionInfo();
        int ipAddress = wifiInfo.getIpAddress();
        return ipAddress == 0 ? null : intToIp(ipAddress); // 0: enabled but not connected
    }

    /**
     * Reads the low byte first. For example, 0x0101A8C0 gives 192.168.1.1. Masking each shifted
     * value with 0xFF removes the sign bits that >> copies in when the top byte is 128 or more.
     */
    private String intToIp(int i) {
        return ((i & 0xFF) + "." +
                ((i >> 8) & 0xFF) + "." +
                ((i >> 16) & 0xFF) + "." +
                (i >> 24 & 0xFF));
    }

}
