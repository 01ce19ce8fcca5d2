/*
 * Scans the device's network interfaces for a Wi-Fi one that is up, so it needs no Context; any
 * lookup error counts as no Wi-Fi.
 */
package com.ralteza.custom.charlysfunradio;

import java.net.NetworkInterface;
import java.net.SocketException;
import java.util.Collections;

final class NetworkUtils {
    private NetworkUtils() {
    }

    /**
     * True when a Wi-Fi interface (wlan*) is up.
     */
    static boolean isWifiConnected() {
        try {
            // Collections.list throws on a null enumeration, which the catch below turns into
            // false.
            for (NetworkInterface network : Collections.list(NetworkInterface.getNetworkInterfaces())) {
                if (network.getName().startsWith("wlan") && network.isUp()) {
                    return true;
                }
            }
        } catch (SocketException | NullPointerException e) {
            e.printStackTrace();
        }
        return false;
    }
}
