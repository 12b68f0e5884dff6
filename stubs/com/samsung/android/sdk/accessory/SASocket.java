/*
 * Stand-in for the Samsung Accessory SDK, which no registry here serves (see README): a link
 * between one agent and one peer agent. SAAgentV2 makes it from the socket class that the agent
 * names.
 */
package com.samsung.android.sdk.accessory;

import java.io.IOException;

public abstract class SASocket {
    public static final int CONNECTION_LOST_DEVICE_DETACHED = 521;

    SAAgentV2 agent;
    volatile SAPeerAgent peer;

    protected SASocket(String tag) {
    }

    public SAPeerAgent getConnectedPeerAgent() {
        return peer;
    }

    public void send(int channelId, byte[] data) throws IOException {
        SAPeerAgent to = peer;
        if (to == null) throw new IOException("Socket is closed");
        to.receive(data);
    }

    public void close() {
        SAPeerAgent from = peer;
        if (from != null) {
            peer = null;
            from.links.remove(this);
            agent.sockets.remove(from, this);
        }
    }

    public abstract void onError(int channelId, String errorString, int error);

    public abstract void onReceive(int channelId, byte[] data);

    protected abstract void onServiceConnectionLost(int reason);
}
