// Stands in for the platform: network address helpers.
package kd.bos.util;

import java.net.InetAddress;
import java.net.UnknownHostException;

public class NetAddressUtils {

    private NetAddressUtils() {
    }

    /** This host's IP address, or the loopback address when the host name does not resolve. */
    public static String getLocalIpAddress() {
        try {
            return InetAddress.getLocalHost().getHostAddress();
        } catch (UnknownHostException e) {
            return InetAddress.getLoopbackAddress().getHostAddress();
        }
    }
}
