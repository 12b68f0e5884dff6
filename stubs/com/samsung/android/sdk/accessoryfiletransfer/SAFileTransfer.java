/*
 * Stand-in for the Samsung Accessory SDK, which no registry here serves (see README): a transfer
 * delivers the file's bytes to the peer agent (the watch), posted to the main looper.
 */
package com.samsung.android.sdk.accessoryfiletransfer;

import android.os.Handler;
import android.os.Looper;

import com.samsung.android.sdk.accessory.SAAgentV2;
import com.samsung.android.sdk.accessory.SAPeerAgent;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Gives each send a rising id and later, on the main looper, copies the file's bytes into the
 * peer's received files, reporting completion, a read error or cancellation to the listener but
 * never progress.
 */
public class SAFileTransfer {
    public static final int ERROR_NONE = 0;
    public static final int ERROR_FILE_NOT_READ = 1;
    public static final int ERROR_CANCELLED = 2;

    private final EventListener listener;
    private final Map<Integer, String> pending = new ConcurrentHashMap<>();
    private int lastId = 0;

    public interface EventListener {
        void onProgressChanged(int id, int progress);

        void onTransferCompleted(int id, String fileName, int error);

        void onTransferRequested(int id, String fileName);

        void onCancelAllCompleted(int error);
    }

    public SAFileTransfer(SAAgentV2 agent, EventListener listener) {
        this.listener = listener;
    }

    public int send(SAPeerAgent peer, String path) {
        int id = ++lastId;
        pending.put(id, path);
        new Handler(Looper.getMainLooper()).post(() -> {
            if (pending.remove(id) == null) return;
            try {
                peer.getReceivedFiles().add(Files.readAllBytes(new File(path).toPath()));
                listener.onTransferCompleted(id, path, ERROR_NONE);
            } catch (IOException e) {
                listener.onTransferCompleted(id, path, ERROR_FILE_NOT_READ);
            }
        });
        return id;
    }

    public void cancel(int id) {
        String path = pending.remove(id);
        if (path != null) listener.onTransferCompleted(id, path, ERROR_CANCELLED);
    }

    public void cancelAll() {
        pending.clear();
        listener.onCancelAllCompleted(ERROR_NONE);
    }
}
