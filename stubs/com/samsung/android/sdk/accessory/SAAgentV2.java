/*
 * Stand-in for the Samsung Accessory SDK, which no registry here serves (see README): an agent is
 * one service profile of res/xml/accessoryservices.xml. Its answers are posted to the main looper,
 * as the SDK answers later.
 */
package com.samsung.android.sdk.accessory;

import android.content.Context;
import android.content.pm.PackageManager;
import android.content.res.XmlResourceParser;
import android.os.Handler;
import android.os.Looper;

import org.xmlpull.v1.XmlPullParser;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public abstract class SAAgentV2 {
    public static final int PEER_AGENT_FOUND = 0;
    public static final int PEER_AGENT_AVAILABLE = 0;
    public static final int FINDPEER_DEVICE_NOT_CONNECTED = 1;
    public static final int CONNECTION_SUCCESS = 0;
    public static final int CONNECTION_ALREADY_EXIST = 1;
    public static final int CONNECTION_FAILURE_PEER_AGENT_UNREACHABLE = 2;
    public static final int ERROR_AGENT_NOT_CREATED = 1;

    static final Map<String, SAAgentV2> liveAgents = new ConcurrentHashMap<>();

    final Map<SAPeerAgent, SASocket> sockets = new ConcurrentHashMap<>();
    private final Class<? extends SASocket> socketClass;
    private String profileName;
    private final List<Integer> channelIds = new ArrayList<>();

    public interface RequestAgentCallback {
        void onAgentAvailable(SAAgentV2 agent);

        void onError(int errorCode, String message);
    }

    protected SAAgentV2(String tag, Context context, Class<? extends SASocket> socketClass) {
        this.socketClass = socketClass;
        try {
            int services = context.getPackageManager().getApplicationInfo(context.getPackageName(),
                    PackageManager.GET_META_DATA).metaData.getInt("AccessoryServicesLocation");
            XmlResourceParser parser = context.getResources().getXml(services);
            boolean mine = false;
            for (int event = parser.getEventType(); event != XmlPullParser.END_DOCUMENT; event = parser.next()) {
                if (event != XmlPullParser.START_TAG) continue;
                if (parser.getName().equals("serviceProfile")) {
                    mine = getClass().getName().equals(parser.getAttributeValue(null, "serviceImpl"));
                    if (mine) profileName = parser.getAttributeValue(null, "name");
                } else if (mine && parser.getName().equals("serviceChannel")) {
                    channelIds.add(Integer.parseInt(parser.getAttributeValue(null, "id")));
                }
            }
        } catch (Exception e) {
            throw new IllegalStateException("No service profile for " + getClass().getName(), e);
        }
    }

    static void post(Runnable task) {
        new Handler(Looper.getMainLooper()).post(task);
    }

    /** Hands the live agent of that class to the callback, making it first if there is none. */
    public static void requestAgent(Context context, String className, RequestAgentCallback callback) {
        post(() -> {
            SAAgentV2 agent = liveAgents.get(className);
            if (agent == null) {
                try {
                    agent = (SAAgentV2) Class.forName(className).getConstructor(Context.class).newInstance(context);
                } catch (ReflectiveOperationException | ClassCastException e) {
                    callback.onError(ERROR_AGENT_NOT_CREATED, e.toString());
                    return;
                }
                liveAgents.put(className, agent);
            }
            callback.onAgentAvailable(agent);
        });
    }

    public void releaseAgent() {
        liveAgents.remove(getClass().getName(), this);
        for (SASocket socket : sockets.values()) socket.close();
    }

    public String getServiceProfileName() {
        return profileName;
    }

    public int getServiceChannelId(int index) {
        return channelIds.get(index);
    }

    protected void findPeerAgents() {
        post(() -> {
            // Every peer in range is reported here, whatever its app name or profile, unlike the
            // Accessory SDK, which reports only peer agents that offer the matching service
            // profile.
            if (SAPeerAgent.inRange.isEmpty()) {
                onFindPeerAgentsResponse(null, FINDPEER_DEVICE_NOT_CONNECTED);
            } else {
                onFindPeerAgentsResponse(SAPeerAgent.inRange.toArray(new SAPeerAgent[0]), PEER_AGENT_FOUND);
            }
        });
    }

    protected void requestServiceConnection(SAPeerAgent peer) {
        connect(peer);
    }

    protected void acceptServiceConnectionRequest(SAPeerAgent peer) {
        connect(peer);
    }

    private void connect(SAPeerAgent peer) {
        post(() -> {
            SASocket socket = sockets.get(peer);
            if (socket != null) {
                onServiceConnectionResponse(peer, socket, CONNECTION_ALREADY_EXIST);
            } else if (!SAPeerAgent.inRange.contains(peer)) {
                onServiceConnectionResponse(peer, null, CONNECTION_FAILURE_PEER_AGENT_UNREACHABLE);
            } else {
                try {
                    // The socket class is an inner class of the agent: the agent is its outer instance.
                    socket = socketClass.getDeclaredConstructor(socketClass.getEnclosingClass()).newInstance(this);
                } catch (ReflectiveOperationException e) {
                    throw new IllegalStateException(e);
                }
                socket.agent = this;
                socket.peer = peer;
                sockets.put(peer, socket);
                peer.links.add(socket);
                onServiceConnectionResponse(peer, socket, CONNECTION_SUCCESS);
            }
        });
    }

    protected void onFindPeerAgentsResponse(SAPeerAgent[] peers, int result) {
    }

    protected void onPeerAgentsUpdated(SAPeerAgent[] peers, int result) {
    }

    protected void onServiceConnectionRequested(SAPeerAgent peer) {
    }

    protected void onServiceConnectionResponse(SAPeerAgent peer, SASocket socket, int result) {
    }

    protected void onError(SAPeerAgent peer, String errorString, int error) {
    }
}
