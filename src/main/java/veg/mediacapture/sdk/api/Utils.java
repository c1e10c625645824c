/*
 * Returns the first non-loopback address of the requested IP family found while walking every
 * network interface and its addresses, or "" when there is none or the lookup throws.
 */
package veg.mediacapture.sdk.api;

import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.util.Collections;

public class Utils {
    /**
     * This device's first non-loopback address of the given family, from its network interfaces;
     * "" when it has none.
     */
    public static String getIPAddress(boolean useIPv4) {
        try {
            for (NetworkInterface intf : Collections.list(NetworkInterface.getNetworkInterfaces())) {
                for (InetAddress addr : Collections.list(intf.getInetAddresses())) {
                    if (!addr.isLoopbackAddress() && (addr instanceof Inet4Address) == useIPv4) {
                        String s = addr.getHostAddress();
                        // IPv6 host strings can end in a scope zone, so "fe80::1%2" comes back as
                        // "fe80::1".
                        int zone = s.indexOf('%');
                        return zone < 0 ? s : s.substring(0, zone);
                    }
                }
            }
        } catch (Exception ignored) {
        }
        return "";
    }
}
