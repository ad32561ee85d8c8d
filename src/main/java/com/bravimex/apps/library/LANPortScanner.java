package com.bravimex.apps.library;

import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.util.Collections;

public class LANPortScanner {

    /**
     * The first IPv4 address of the first interface that is up and not loopback, for example
     * "192.168.1.20", or null when there is none.
     */
    public static String getLocalIpAddress() {
        try {
            // Interfaces are visited in the order the system lists them, so "first" depends on
            // that order.
            for (NetworkInterface networkInterface : Collections.list(NetworkInterface.getNetworkInterfaces())) {
                if (!networkInterface.isUp() || networkInterface.isLoopback()) continue;

                for (InetAddress address : Collections.list(networkInterface.getInetAddresses())) {
                    // IPv6 addresses are skipped. The first IPv4 address of an interface ends the
                    // search.
                    if (address instanceof Inet4Address) return address.getHostAddress();
                }
            }
        } catch (Exception e) {
            // Any failure while listing interfaces is only printed, and the method then returns
            // null.
            e.printStackTrace();
        }
        return null;
    }
}
