/*
 * Adds node networking settings for the realtime app to the base model. The IP is prefilled from
 * the host's LAN address when construction runs, and the node and cluster registration ports start
 * at fixed defaults, all kept as strings.
 */
package com.lanveto.bootstrap.installation.common.context.model;

import com.lanveto.jinstallation.components.Tools;

public class RealtimeInstallerModel extends AppInstallerModel {

    private String nodeIpAddress = "";
    private String nodePort = "9082";
    private String clusterRegistrationPort = "9092";

    public RealtimeInstallerModel() {
        try {
            // Any failure while looking up the LAN address is ignored, which leaves the IP as the
            // empty string.
            nodeIpAddress = Tools.getLocalHostLANAddress().getHostAddress();
        } catch (Exception ignored) {}
    }

    public String getNodeIpAddress() {
        return nodeIpAddress;
    }

    public void setNodeIpAddress(String nodeIpAddress) {
        this.nodeIpAddress = nodeIpAddress;
    }

    public String getNodePort() {
        return nodePort;
    }

    public void setNodePort(String nodePort) {
        this.nodePort = nodePort;
    }

    public String getClusterRegistrationPort() {
        return clusterRegistrationPort;
    }

    public void setClusterRegistrationPort(String clusterRegistrationPort) {
        this.clusterRegistrationPort = clusterRegistrationPort;
    }
}
