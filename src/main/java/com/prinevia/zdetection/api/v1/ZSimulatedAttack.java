package com.prinevia.zdetection.api.v1;

/**
 * Contains simulated attack details.
 */
public class ZSimulatedAttack {
    /**
     * All fields may stay null. The tester maps each getter directly into the simulated event.
     */
    private String gatewayIP;
    private String gatewayMAC;
    private String ip;
    private String mac;

    /**
     * Gets the gateway IP.
     *
     * @return the gateway IP dot-notation address
     */
    public String getGatewayIP() {
        return gatewayIP;
    }

    /**
     * Gets the gateway MAC.
     *
     * @return the MAC address
     */
    public String getGatewayMAC() {
        return gatewayMAC;
    }

    /**
     * Gets the IP.
     *
     * @return the dot-notation address
     */
    public String getIp() {
        return ip;
    }

    /**
     * Gets the MAC.
     *
     * @return the MAC address
     */
    public String getMac() {
        return mac;
    }

    /**
     * Sets the gateway IP.
     *
     * @param gatewayIP the gateway IP in dot-notation address
     */
    public void setGatewayIP(String gatewayIP) {
        this.gatewayIP = gatewayIP;
    }

    /**
     * Sets the gateway MAC.
     *
     * @param gatewayMAC the MAC address
     */
    public void setGatewayMAC(String gatewayMAC) {
        this.gatewayMAC = gatewayMAC;
    }

    /**
     * Sets the IP.
     *
     * @param ip the dot-notation address
     */
    public void setIp(String ip) {
        this.ip = ip;
    }

    /**
     * Sets the MAC.
     *
     * @param mac the MAC address
     */
    public void setMac(String mac) {
        this.mac = mac;
    }
}
