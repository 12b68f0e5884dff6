/*
 * Connects this app as the consumer side of an accessory service. findPeers starts discovery, and
 * the discovery response asks to connect to the first peer found. A successful connection response
 * stores the socket in the shared connection field. Incoming connection requests from peers are
 * accepted as well. The inner socket class clears that field when the link is lost, and
 * closeConnection closes and clears it.
 */
package com.selmeza.navigatorlite;

import android.content.Context;
import android.util.Log;

import com.samsung.android.sdk.SsdkUnsupportedException;
import com.samsung.android.sdk.accessory.SA;
import com.samsung.android.sdk.accessory.SAAgentV2;
import com.samsung.android.sdk.accessory.SAPeerAgent;
import com.samsung.android.sdk.accessory.SASocket;

public class AccessoryConsumerAgent extends SAAgentV2 {
    private static final String logTag = "AccessoryConsumer";
    private ServiceConnection connection;
    private Context context;

    public AccessoryConsumerAgent(Context context) {
        // The socket class passed to the base class is the type that onServiceConnectionResponse
        // later casts the socket to.
        super(AccessoryConsumerAgent.class.getName(), context, AccessoryConsumerAgent.ServiceConnection.class);
        Log.d(logTag, "AccessoryConsumerAgent created");
        this.context = context;
        this.connection = null;

        // Initialization failures are only printed, so the agent is still built when the accessory
        // SDK is unavailable.
        SA accessory = new SA();
        try {
            accessory.initialize(context);
        } catch (SsdkUnsupportedException e) {
            e.printStackTrace();
        } catch (Exception e1) {
            e1.printStackTrace();
        }

    }

    public void closeConnection() {
        Log.d(logTag, "closeConnection");
        // The null check and reset let closeConnection be called repeatedly; only the first call
        // after a connection closes anything.
        if (connection != null) {
            connection.close();
            connection = null;
        }
    }

    public void findPeers() {
        Log.d(logTag, "findPeers");
        findPeerAgents();
    }

    @Override
    protected void onFindPeerAgentsResponse(SAPeerAgent[] peers, int result) {
        Log.d(logTag, "onFindPeerAgentResponse: " + result);
        // Only peers[0] is used, even when several peers are found, and any non-found result is
        // only logged.
        if ((result == SAAgentV2.PEER_AGENT_FOUND) && (peers != null) && (peers.length > 0)) {
            requestServiceConnection(peers[0]);
        }
    }

    @Override
    protected void onServiceConnectionRequested(SAPeerAgent peerAgent) {
        Log.d(logTag, "onServiceConnectionRequested: " + peerAgent);
        // Every incoming request is accepted without checking which peer sent it.
        acceptServiceConnectionRequest(peerAgent);
    }

    @Override
    protected void onServiceConnectionResponse(SAPeerAgent peerAgent, SASocket connectSocket, int result) {
        Log.d(logTag, "onServiceConnectionResponse: " + connectSocket + ", " + result);
        String conn = null;
        if (result == SAAgentV2.CONNECTION_SUCCESS) {
            if (connectSocket != null) {
                this.connection = (AccessoryConsumerAgent.ServiceConnection) connectSocket;
                conn = "Connection to: " + connection.getConnectedPeerAgent().getAppName();
            } else {
                conn = "Connection is null";
            }
        } else if (result == SAAgentV2.CONNECTION_ALREADY_EXIST) {
            conn = "Connection already exists";
        } else {
            Log.e(logTag, "Connection error: " + result);
            // Returns before the final log, and the stored connection is left unchanged.
            return;
        }

        Log.d(logTag, conn);
    }

    public class ServiceConnection
                extends SASocket {
        private static final String logTag = "CServiceConnection";

        public ServiceConnection() {
            super(AccessoryConsumerAgent.ServiceConnection.class.getName());
            Log.d(logTag, "ServiceConnection created");
        }

        @Override
        public void onError(int channelId, String errorString, int error) {
            Log.d(logTag, "onError: " + errorString + " [" + error + "]");
        }

        @Override
        public void onReceive(int channelId, byte[] message) {
            Log.d(logTag, "onReceive");
        }

        @Override
        protected void onServiceConnectionLost(int result) {
            Log.e(logTag, "onServiceConnectionLost: " + result);
            // Clearing the outer field makes a later closeConnection a no-op.
            connection = null;
        }

    }
}
