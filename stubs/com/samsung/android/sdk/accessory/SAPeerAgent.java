/*
 * Stand-in for the Samsung Accessory SDK, which no registry here serves (see README): a peer agent
 * is the watch app. A test or the start makes one, brings it into range, lets it ask for a
 * connection, send bytes back or drop its links, and reads what it received in order.
 */
package com.samsung.android.sdk.accessory;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class SAPeerAgent {
    static final List<SAPeerAgent> inRange = new CopyOnWriteArrayList<>();

    private final String appName;
    private final String peerId;
    private final SAPeerAccessory accessory;
    private final int maxDataSize;
    final List<SASocket> links = new CopyOnWriteArrayList<>();
    private final List<String> received = new CopyOnWriteArrayList<>();
    private final List<byte[]> receivedFiles = new CopyOnWriteArrayList<>();

    public SAPeerAgent(String appName, String peerId, String productId, int maxDataSize) {
        this.appName = appName;
        this.peerId = peerId;
        this.accessory = new SAPeerAccessory(productId);
        this.maxDataSize = maxDataSize;
    }

    public String getAppName() {
        return appName;
    }

    public String getPeerId() {
        return peerId;
    }

    public SAPeerAccessory getAccessory() {
        return accessory;
    }

    public int getMaxAllowedDataSize() {
        return maxDataSize;
    }

    /** The messages that the phone's sockets sent, in order. */
    public List<String> getReceived() {
        return received;
    }

    /** The contents of the files that were transferred, in order. */
    public List<byte[]> getReceivedFiles() {
        return receivedFiles;
    }

    /** Comes into range, and each live agent is told that this peer is available. */
    public void comeIntoRange() {
        inRange.add(this);
        for (SAAgentV2 agent : SAAgentV2.liveAgents.values()) {
            agent.onPeerAgentsUpdated(new SAPeerAgent[] {this}, SAAgentV2.PEER_AGENT_AVAILABLE);
        }
    }

    /** Leaves range: each link is closed and its socket told that the connection is lost. */
    public void leaveRange() {
        inRange.remove(this);
        for (SASocket socket : links) {
            socket.close();
            socket.onServiceConnectionLost(SASocket.CONNECTION_LOST_DEVICE_DETACHED);
        }
    }

    /** Asks the live agent of that class to accept a connection from this peer, which is in range. */
    public void requestConnection(Class<? extends SAAgentV2> agentClass) {
        if (!inRange.contains(this)) inRange.add(this);
        SAAgentV2.liveAgents.get(agentClass.getName()).onServiceConnectionRequested(this);
    }

    /** Sends bytes over this peer's link with the agent of that class. */
    public void send(Class<? extends SAAgentV2> agentClass, byte[] data) {
        for (SASocket socket : links) {
            if (socket.agent.getClass() == agentClass) {
                socket.onReceive(socket.agent.getServiceChannelId(0), data);
            }
        }
    }

    void receive(byte[] data) {
        received.add(new String(data, java.nio.charset.StandardCharsets.UTF_8));
    }
}
