/*
 * Two read-only endpoints that a POS terminal or mobile app calls while connecting to this server.
 * The handshake reports that the server answered, which terminal kinds PackagedClientFeatures
 * allows, and the minimum app version taken from configuration. The server-info endpoint scans the
 * network interfaces afresh on every call and returns their usable IPv4 addresses together with
 * the configured port.
 */
package com.landabex.backend.controller;

import com.landabex.backend.config.PackagedClientFeatures;

import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.net.SocketException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Enumeration;
import java.util.List;
import java.util.Map;

import lombok.RequiredArgsConstructor;

import org.springframework.beans.factory.annotation.Value;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.RestController;

@RestController
@RequiredArgsConstructor
public class PosController {

    /** Tells the handshake which POS features this installation allows. */
    private final PackagedClientFeatures clientFeatures;

    /**
     * There is no default here, so server.port must resolve when the bean is created or startup
     * fails.
     */
    @Value("${server.port}")
    private int serverPort;

    /**
     * Falls back to 1.0.0 when the property is unset; the server only reports this string and
     * compares nothing itself.
     */
    @Value("${daman.mobile.min-app-version:1.0.0}")
    private String minAppVersion;

    @GetMapping("/api/pos/handshake")
    public Map<String, Object> handshake() {
        // reachable is always true because producing any answer at all already shows the server
        // can be reached.
        return Map.of(
            "reachable", true,
            "posEnabled", clientFeatures.isPosTerminalsEnabled(),
            "mobileEnabled", clientFeatures.isMobilePosEnabled(),
            "minAppVersion", minAppVersion
        );
    }

    /**
     * Hands out this machine's LAN addresses and the server port so a terminal can be
     * configured by IP. Interfaces that are down, loopback or virtual and link-local
     * addresses are filtered out; only IPv4 addresses are listed.
     */
    @GetMapping("/api/pos/server-info")
    public Map<String, Object> serverInfo() {
        return Map.of(
                "ipAddresses", detectLanIpAddresses(),
                "port", serverPort
        );
    }

    private List<String> detectLanIpAddresses() {
        List<String> addresses = new ArrayList<>();
        Enumeration<NetworkInterface> interfaces;
        try {
            interfaces = NetworkInterface.getNetworkInterfaces();
        } catch (SocketException e) {
            // A failure to list the interfaces yields an empty list rather than an error response.
            return Collections.emptyList();
        }
        while (interfaces.hasMoreElements()) {
            NetworkInterface iface = interfaces.nextElement();
            try {
                // An interface whose state cannot be read is skipped, so one bad interface does
                // not stop the scan.
                if (!iface.isUp() || iface.isLoopback() || iface.isVirtual()) continue;
            } catch (SocketException e) {
                continue;
            }
            Enumeration<InetAddress> ifaceAddresses = iface.getInetAddresses();
            while (ifaceAddresses.hasMoreElements()) {
                InetAddress address = ifaceAddresses.nextElement();
                // Link-local 169.254.x.x addresses and every IPv6 address are dropped; the order
                // follows the system's enumeration, and the list can be empty.
                if (address instanceof Inet4Address && !address.isLinkLocalAddress()) {
                    addresses.add(address.getHostAddress());
                }
            }
        }
        return addresses;
    }
}
