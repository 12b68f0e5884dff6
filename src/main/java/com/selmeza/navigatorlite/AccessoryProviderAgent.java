/*
 * Runs the provider side of an accessory service: it holds at most one socket to a peer, sends
 * byte data and files to it, and reads JSON command messages back. Peer updates and incoming
 * requests both lead to onServiceConnectionResponse, which stores the socket, resends the last
 * notification JSON and tells the ConnectionListener. The connection, connectedAppId and
 * lastNotificationJsonData fields are shared by the agent's callbacks, the inner socket and the
 * send queue. A fileTransferId of -1 on the socket means no transfer is pending, and sendFile
 * refuses a new file until a completion callback resets it. releaseAgent also stops the sender
 * thread.
 */
package com.selmeza.navigatorlite;

import android.content.Context;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.util.Log;

import com.samsung.android.sdk.SsdkUnsupportedException;
import com.samsung.android.sdk.accessory.SA;
import com.samsung.android.sdk.accessory.SAAgentV2;
import com.samsung.android.sdk.accessory.SAPeerAgent;
import com.samsung.android.sdk.accessory.SASocket;
import com.samsung.android.sdk.accessoryfiletransfer.SAFileTransfer;
import com.samsung.android.sdk.accessoryfiletransfer.SAft;

import com.google.gson.Gson;
import com.google.gson.JsonSyntaxException;
import com.google.gson.annotations.SerializedName;

public class AccessoryProviderAgent extends SAAgentV2 {
    private static final String logTag = "AccessoryProvider";
    private ServiceConnection connection;
    private Context context;
    private Gson gson;
    /**
     * Kept across connections and resent by each successful or already-existing connection
     * response.
     */
    private String lastNotificationJsonData;
    private String connectedAppId;
    /**
     * Stays -1 unless processUnsupportedException sets it during construction.
     */
    private int errorCode;
    private ConnectionListener connectionStatusObserver;
    private SAFileTransfer fileTransfer;
    /**
     * Replaced by each sendFile that starts a transfer, and told about every completion and
     * cancel-all, not only the pending id.
     */
    private FileTransferObserver fileTransferObserver;
    /**
     * One background thread runs the posted sends one after another, off the caller's thread.
     */
    private HandlerThread dataSenderThread;
    private Looper dataSenderLooper;
    private Handler dataSender;

    public AccessoryProviderAgent(Context context) {
        super(AccessoryProviderAgent.class.getName(), context, ServiceConnection.class);
        Log.d(logTag, "AccessoryProviderAgent created");
        this.context = context;
        this.connection = null;
        this.lastNotificationJsonData = null;
        this.connectedAppId = null;
        this.errorCode = -1;
        this.gson = new Gson();

        // Starting the thread before SDK setup means dataSender exists even when the constructor
        // returns early below.
        dataSenderThread = new HandlerThread("AccessoryProviderThread");
        dataSenderThread.start();
        dataSenderLooper = dataSenderThread.getLooper();
        // getLooper gives null when the thread is not alive; dataSender then stays null and
        // sendData returns false.
        if (dataSenderLooper != null) {
            dataSender = new Handler(dataSenderLooper);
        }

        SA accessory = new SA();
        try {
            accessory.initialize(context);
        } catch (SsdkUnsupportedException e) {
            e.printStackTrace();
            // An early return skips file transfer setup, leaving fileTransfer null; sendFile and
            // cancelFileTransfer check for that.
            if (processUnsupportedException(e)) return;
        }
        catch (Exception e1) {
            e1.printStackTrace();
        }

        SAft ft	= new SAft();
        try {
            ft.initialize(context);
        } catch (SsdkUnsupportedException e) {
            if (processUnsupportedException(e))
                return;
        } catch (Exception e1) {
            e1.printStackTrace();
        }
        // Completion callbacks reset the pending transfer id so that sendFile can start another
        // file.
        fileTransfer = new SAFileTransfer(this, new SAFileTransfer.EventListener() {
            @Override
            public void onCancelAllCompleted(int error) {
                Log.e(logTag, "onCancelAllCompleted: " + error);
                if (fileTransferObserver != null) {
                    // Cancel-all has no single file, so the observer receives an empty name.
                    fileTransferObserver.onFileTransferCompleted("", error);
                }
                if (connection != null) {
                    connection.setFileTransferId(-1);
                }
            }

            @Override
            public void onProgressChanged(int id, int progress) {
                Log.d(logTag, "onProgressChanged: " + id + ", " + progress);
            }

            @Override
            public void onTransferCompleted(int id, String fileName, int error) {
                Log.d(logTag, "onTransferCompleted: " + fileName + ", error: " + error);
                if (fileTransferObserver != null) {
                    fileTransferObserver.onFileTransferCompleted(fileName, error);
                }
                // A completion for some other id leaves the pending one in place. For example,
                // with id 7 pending, a completion for id 3 still blocks new sends.
                if (connection != null && id == connection.getFileTransferId()) {
                    connection.setFileTransferId(-1);
                }
            }

            @Override
            public void onTransferRequested(int id, String fileName) {}
        });
    }

    /**
     * Returns whether the constructor should stop. Only LIBRARY_UPDATE_IS_RECOMMENDED returns
     * false and lets setup go on. An unknown type returns true without changing errorCode. For
     * example, DEVICE_NOT_SUPPORTED sets errorCode to 0 and returns true.
     */
    private boolean processUnsupportedException(SsdkUnsupportedException e) {
        e.printStackTrace();
        int errType = e.getType();
        if (errType == SsdkUnsupportedException.VENDOR_NOT_SUPPORTED || errType == SsdkUnsupportedException.DEVICE_NOT_SUPPORTED) {
            // Your application can not use Samsung Accessory SDK. Your application should work smoothly without using this SDK, or you may want to notify user and close your application gracefully (release resources, stop Service threads, close UI threads, etc.)
            errorCode = 0;
            return true;
        }
        else if (errType == SsdkUnsupportedException.LIBRARY_NOT_INSTALLED) {
            Log.e(logTag, "You need to install Samsung Accessory SDK to use this application.");
            errorCode = SsdkUnsupportedException.LIBRARY_NOT_INSTALLED;
            return true;
        }
        else if (errType == SsdkUnsupportedException.LIBRARY_UPDATE_IS_REQUIRED) {
            Log.e(logTag, "You need to update Samsung Accessory SDK to use this application.");
            errorCode = SsdkUnsupportedException.LIBRARY_UPDATE_IS_REQUIRED;
            return true;
        }
        else if (errType == SsdkUnsupportedException.LIBRARY_UPDATE_IS_RECOMMENDED) {
            Log.e(logTag, "We recommend that you update your Samsung Accessory SDK before using this application.");
            errorCode = SsdkUnsupportedException.LIBRARY_UPDATE_IS_RECOMMENDED;
            return false;
        }
        return true;
    }

    public void cancelAllFileTransfers() {
        try {
            fileTransfer.cancelAll();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public void cancelFileTransfer(int id) {
        Log.d(logTag, "cancelFileTransfer: " + id);
        try {
            if (fileTransfer != null) {
                fileTransfer.cancel(id);
            }
        }
        catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void releaseAgent() {
        super.releaseAgent();
        // The sender thread ends with the agent, after the sends already posted.
        dataSenderThread.quitSafely();
    }

    public void closeConnection() {
        if (connection != null) {
            connection.close();
            connection = null;
        }
    }

    public String getConnectedAppId() {
        return connectedAppId;
    }

    /**
     * Gives the accessory product id, the same value passed as deviceName to the
     * ConnectionListener.
     */
    public String getConnectedDeviceName() {
        return connection != null ? connection.getConnectedPeerAgent().getAccessory().getProductId() : null;
    }

    public int getErrorCode()
    {
        return errorCode;
    }

    public boolean isConnected() {
        return connection != null;
    }

    @Override
    protected void onError(SAPeerAgent peerAgent, String errorString, int error) {
        super.onError(peerAgent, errorString, error);
        Log.e(logTag, "onError: " + errorString + " [" + error + "]");
    }

    @Override
    protected void onFindPeerAgentsResponse(SAPeerAgent[] peers, int result) {
        Log.d(logTag, "onFindPeerAgentResponse: " + result);
    }

    @Override
    protected void onPeerAgentsUpdated(SAPeerAgent[] peers, int result) {
        Log.d(logTag, "onPeerAgentUpdated: " + result);
        // Connects only when peers become available, and only to the first one listed.
        if ((result == SAAgentV2.PEER_AGENT_AVAILABLE) && (peers.length > 0)) {
            requestServiceConnection(peers[0]);
        }
    }

    @Override
    protected void onServiceConnectionRequested(SAPeerAgent peerAgent) {
        if (peerAgent != null) {
            // The maximum payload is only logged. Any non-null peer is accepted, and a null peer
            // is ignored.
            int maxpayload = peerAgent.getMaxAllowedDataSize();
            Log.d(logTag, "onServiceConnectionRequested: " + peerAgent + " max payload: " + maxpayload);
            acceptServiceConnectionRequest(peerAgent);
        }
    }

    @Override
    protected void onServiceConnectionResponse(SAPeerAgent peerAgent, SASocket connectSocket, int result) {
        Log.d(logTag, "onServiceConnectionResponse: " + result);
        // The success and already-exists branches act alike: they adopt the socket, replay the
        // last notification and report connected. With a null socket, neither branch does
        // anything.
        if (result == SAAgentV2.CONNECTION_SUCCESS) {
            Log.d(logTag, "connection success");
            if (connectSocket != null) {
                connection = (ServiceConnection) connectSocket;
                if (lastNotificationJsonData != null) {
                    // The replay comes after connection is set, because sendData only queues while
                    // connection is non-null.
                    sendData(lastNotificationJsonData.getBytes());
                }

                if (connectionStatusObserver != null) {
                    connectionStatusObserver.onConnectionStatusChanged(true, connection.getConnectedPeerAgent().getAccessory().getProductId());
                }
            }
        }
        else if (result == SAAgentV2.CONNECTION_ALREADY_EXIST) {
            Log.d(logTag, "connection already exists");
            if (connectSocket != null) {
                connection = (ServiceConnection) connectSocket;
                if (lastNotificationJsonData != null) {
                    sendData(lastNotificationJsonData.getBytes());
                }

                if (connectionStatusObserver != null) {
                    connectionStatusObserver.onConnectionStatusChanged(true, connection.getConnectedPeerAgent().getAccessory().getProductId());
                }
            }
        }
        else {
            // Any other result is treated as a disconnect, so the connection and app id are
            // cleared and listeners are told.
            Log.d(logTag, "error: " + result);
            connection = null;
            connectedAppId = null;
            if (connectionStatusObserver != null) {
                connectionStatusObserver.onConnectionStatusChanged(false, null);
            }
        }
    }

    /**
     * Returns true once the data is queued, not once it is delivered. Errors on the sender thread
     * are only printed. The runnable reads the connection field when it runs, not when it is
     * posted, and sends on the service's first channel.
     */
    public boolean sendData(final byte[] data) {
        Log.d(logTag, "sendData");
        if (connection != null && dataSender != null) {
            dataSender.post(new Runnable() {
                @Override
                public void run() {
                    try {
                        connection.send(getServiceChannelId(0), data);
                    } catch(Exception e) {
                        e.printStackTrace();
                    }
                }
            });
            return true;
        }

        return false;
    }

    /**
     * Returns false for an empty path, no connection, no file transfer object, or a failed send.
     * It returns true when a transfer starts, when the file counts as already sent, or when
     * another transfer is pending. For example, with id 5 pending, sendFile("b") only logs,
     * returns true and keeps the old observer.
     */
    public boolean sendFile(String filepath, FileTransferObserver observer) {
        Log.d(logTag, "sendFile: " + filepath);
        if (filepath != null && filepath.length() != 0 && connection != null && fileTransfer != null) {
            if (connection.getFileTransferId() == -1) {
                int id = -1;
                if (!connection.isFileAlreadySent(filepath)) {
                    try {
                        id = fileTransfer.send(connection.getConnectedPeerAgent(), filepath);
                        Log.d(logTag, "Sending new file id: " + id);
                        connection.setFileTransferId(id);
                        // The observer is replaced only when a new transfer actually starts.
                        fileTransferObserver = observer;
                        return true;
                    } catch (Exception e) {
                        Log.e(logTag, "Sending file exception! " + e.getMessage());
                        e.printStackTrace();
                        // The id is still -1 if send itself threw, so cancel runs only when an id
                        // was obtained before a later step failed.
                        if (id != -1) cancelFileTransfer(id);
                        connection.setFileTransferId(-1);
                        return false;
                    }
                }
                else {
                    Log.e(logTag, "File already sent");
                    return true;
                }
            }
            else {
                Log.e(logTag, "Transfer already pending");
                return true;
            }
        }
        else
            return false;
    }

    public void setConnectionStatusObserver(ConnectionListener service) {
        Log.d(logTag, "setConnectionStatusObserver");
        connectionStatusObserver = service;
    }

    public void setLastNotificationJsonData(String data) {
        lastNotificationJsonData = data;
    }

    public interface FileTransferObserver
    {
        void onFileTransferCompleted(String filename, int error);
    }

    public interface ConnectionListener
    {
        void onConnectionStatusChanged(boolean isConnected, String deviceName);

        /**
         * deviceName carries the accessory product id, as in onConnectionStatusChanged.
         */
        void onConnectedAppIdReceived(String deviceName, String appId);
    }

    /**
     * Gson maps the peer's JSON onto these fields by the serialized key names.
     */
    public static class CommandMessage
    {
        @SerializedName("commandId")
        public String commandId;
        @SerializedName("data1")
        public String data1;
        @SerializedName("data2")
        public String data2;
        @SerializedName("data3")
        public String data3;

        @Override
        public String toString() {
            return "commandId: " + commandId + ", data1: " + data1 + ", data2: " + data2 + ", data3: " + data3;
        }
    }

    /**
     * Compared by name against commandId in onReceive, where only welcomeCommand has an effect.
     */
    public enum ConnectionCommand
    {
        welcomeCommand,
        lastCommand
    }

    public class ServiceConnection
            extends SASocket {
        private static final String logTag = "PServiceConnection";
        /**
         * Holds -1 when no transfer is pending, otherwise the id returned by SAFileTransfer.send.
         */
        private int fileTransferId;

        public ServiceConnection() {
            super(AccessoryProviderAgent.ServiceConnection.class.getName());
            fileTransferId = -1;
            Log.d(logTag, "ServiceConnection created");
        }

        public int getFileTransferId() {
            return fileTransferId;
        }

        public boolean isFileAlreadySent(String filePath) {
            return false;
        }

        @Override
        public void onError(int channelId, String errorString, int error) {
            Log.d(logTag, "onError: " + errorString + " [" + error + "]");
        }

        @Override
        public void onReceive(int channelId, byte[] message) {
            Log.d(logTag, "onReceive ( + " + channelId + "): " + new String(message));
            // Messages are ignored while the agent holds no connection.
            if (connection == null) return;
            Log.i(logTag, "Connection to app: " + connection.getConnectedPeerAgent().getAppName() + ", peer id: " + connection.getConnectedPeerAgent().getPeerId());
            try {
                // For example, {"commandId":"welcomeCommand","data1":"abc"} sets connectedAppId to
                // "abc" and reports it with the product id. A message without commandId throws,
                // and the general catch prints it.
                CommandMessage msg = gson.fromJson(new String(message), CommandMessage.class);
                if (msg != null) {
                    Log.d(logTag, "ExchangeData: " + msg);
                    if (msg.commandId.compareTo(ConnectionCommand.welcomeCommand.name()) == 0) {
                        connectedAppId = msg.data1;
                        if (connectionStatusObserver != null) {
                            connectionStatusObserver.onConnectedAppIdReceived(connection.getConnectedPeerAgent().getAccessory().getProductId(), connectedAppId);
                        }
                    }
                }
            } catch(JsonSyntaxException e) {
                Log.e(logTag, "Json error!");
                e.printStackTrace();
            } catch(Exception e1) {
                e1.printStackTrace();
            }
        }

        /**
         * Resets the same state as a failed connection response and reports the disconnect.
         */
        @Override
        protected void onServiceConnectionLost(int result) {
            Log.e(logTag, "onServiceConnectionLost: " + result);
            connection = null;
            connectedAppId = null;
            if (connectionStatusObserver != null) {
                connectionStatusObserver.onConnectionStatusChanged(false, null);
            }
        }

        public void setFileTransferId(int id) {
            fileTransferId = id;
        }
    }
}
