/*
 * Forwards the navigation notifications of the com.google.android.apps.maps package to a connected
 * accessory as small JSON messages, and mirrors each one as a local broadcast. Each posted
 * notification from that package is turned into a title, text and base64 PNG icon, read from the
 * notification extras or, failing that, by reflection over the RemoteViews action list. The first
 * notification of a navigation session also starts a watch on the maps voice folder, copies the
 * newest voice zip to external storage for transfer, and adds up navigation time in a preference.
 * Removing the notification sends an exit or clear message and ends the session. Both accessory
 * agents arrive asynchronously through onAgentAvailable, so every send is guarded by a null check
 * on providerAgent.
 */
package com.selmeza.navigatorlite;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Icon;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.FileObserver;
import android.service.notification.NotificationListenerService;
import android.service.notification.StatusBarNotification;
import android.util.Base64;
import android.util.Log;
import android.widget.RemoteViews;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.google.gson.Gson;
import com.samsung.android.sdk.accessory.SAAgentV2;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FilenameFilter;
import java.io.IOException;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Serves as notification listener, as the callback for both agents requested through
 * SAAgentV2.requestAgent, and as the observer of voice file transfers and provider connection
 * changes.
 */
public class NotificationsListener extends NotificationListenerService implements SAAgentV2.RequestAgentCallback, AccessoryProviderAgent.FileTransferObserver, AccessoryProviderAgent.ConnectionListener {

    private final static String logTag = "NotificationsListener";

    /**
     * Intent action of the local broadcast that carries each show payload in its "json" extra.
     */
    public final static String broadcastName = "NavigatorLiteBroadcast";

    /**
     * One minute in milliseconds; once more than this has passed between two maps notifications,
     * 60 seconds are added to the stored total time.
     */
    private final static int timerTick = 60 * 1000;

    /**
     * lastTitle, lastText and lastIcon hold the values of the last handled notification, used to
     * skip resending unchanged data; clearNotification resets them to empty strings.
     */
    private String lastTitle;
    private String lastText;
    private String lastIcon;
    private String lastPath;
    /**
     * Locale string used for the last successful scan of the voices folder; createFileObserver
     * returns early while it still equals the current default locale.
     */
    private String languageCode;
    /**
     * Path of the voice zip found inside the maps data folder; a new copy is made only when this
     * path changes.
     */
    private String googleVoicesFilePath;
    /**
     * Destination of that copy, which is the file handed to providerAgent.sendFile.
     */
    private String voicesFilePath;
    private boolean isNavigationStarted;
    /**
     * Set by onFileTransferCompleted; while false, each navigation start and each minute tick
     * tries the transfer again.
     */
    private boolean isVoicesFileSent;
    /**
     * Voice file events are sent only while this is true; onCreate sets it to true.
     */
    private boolean isVersionValid;

    private Context context;
    private Gson gson;
    /**
     * File name to the time it was last sent, used by the file observer to drop repeats within 5
     * seconds.
     */
    private Map<String, Long> fileEvents;
    private FileObserver fileObserver;

    /**
     * Both agents stay null until onAgentAvailable delivers them.
     */
    private AccessoryProviderAgent providerAgent;
    private AccessoryConsumerAgent consumerAgent;
    private boolean isConnected;
    private boolean isAutostart;
    /**
     * Marks that the consumer agent has been requested for this session, so the asynchronous
     * request is not repeated on every notification.
     */
    private boolean isConsumerAgent;
    /**
     * Result of the last sendData; duplicate suppression only applies after a successful send, so
     * a failed payload is retried even when unchanged.
     */
    private boolean wasLastSent;
    private BroadcastReceiver localeReceiver;

    /**
     * Start of the current one-minute window of the navigation timer.
     */
    private long timeStamp;
    private int totalTimeInSeconds = 0;

    /**
     * Message sent to the accessory; the command values used in this class are "show", "clear",
     * "exit" and "voice".
     */
    public static class NotificationPayload {
        public String command;
        public String title;
        public String text;
        public String icon;

        /**
         * Starts the three text fields as empty strings, so a command-only message still carries
         * all four keys.
         */
        public NotificationPayload(String command) {
            this.command = command;
            this.title = "";
            this.text = "";
            this.icon = "";
        }

        public NotificationPayload(String command, String title, String text, String icon) {
            this.command = command;
            this.title = title;
            this.text = text;
            this.icon = icon;
        }

        // escapes characters that would break the JSON string
        private static String escape(String value) {
            // Backslashes are doubled first; done later, the backslashes inserted for quotes and
            // control characters would be doubled again. For example, a"b becomes a\"b.
            if (value == null) return null;
            return value.replace("\\", "\\\\").replace("\"", "\\\"")
                    .replace("\n", "\\n").replace("\r", "\\r").replace("\t", "\\t");
        }

        /**
         * Builds the JSON by hand with string concatenation; new NotificationPayload("clear")
         * gives {"command":"clear","title":"","text":"","icon":"" }.
         */
        public String toJson() {
            return "{" +
                    "\"command\":" + "\"" + escape(this.command) +"\"," +
                    "\"title\":" + "\"" + escape(this.title) +"\"," +
                    "\"text\":" + "\"" + escape(this.text) +"\"," +
                    "\"icon\":" + "\"" + escape(this.icon) +"\" }";
        }
    }

    /**
     * Resets all session state; isAutostart starts true until the preference is read in
     * sendNotification.
     */
    @Override
    public void onCreate()
    {
        super.onCreate();

        Log.d(logTag, "onCreate");

        this.lastTitle = "";
        this.lastText = "";
        this.lastIcon = "";
        this.lastPath = "";
        this.languageCode = null;
        this.googleVoicesFilePath = null;
        this.voicesFilePath = null;
        this.providerAgent = null;
        this.consumerAgent = null;
        this.isConnected = false;
        this.isAutostart = true;
        this.isConsumerAgent = false;
        this.isNavigationStarted = false;
        this.isVoicesFileSent = false;
        this.isVersionValid = true;
        this.wasLastSent = false;
        this.totalTimeInSeconds = 0;

        this.context = getApplicationContext();
        this.gson = new Gson();
        this.fileEvents = new HashMap<>();

        // Scans the voices folder once at startup and records languageCode, so later calls rescan
        // only if the locale changes or this scan found no folder; the observer is not started
        // here.
        createFileObserver();

        // Asks for the provider agent; the answer comes later in onAgentAvailable, and until then
        // providerAgent is null and nothing is sent.
        SAAgentV2.requestAgent(this.context, AccessoryProviderAgent.class.getName(), this);
    }

    @Override
    public void onDestroy()
    {
        super.onDestroy();

        Log.d(logTag, "onDestroy");

        // Releases both agents and stops the folder watch, so no events arrive after the service
        // is gone.
        if (providerAgent != null) {
            providerAgent.releaseAgent();
            providerAgent = null;
        }

        if (consumerAgent != null) {
            consumerAgent.releaseAgent();
            consumerAgent = null;
        }

        isConsumerAgent = false;

        if (fileObserver != null)
            fileObserver.stopWatching();
    }

    /**
     * Replays notifications that are already showing, so a navigation started before the listener
     * was bound is still picked up; any failure in reading or sending is only printed.
     */
    @Override
    public void onListenerConnected() {
        super.onListenerConnected();

        Log.d(logTag, "onListenerConnected");

        this.isConnected = true;

        try {
            StatusBarNotification[] activeNotifications = this.getActiveNotifications();

            for (StatusBarNotification notification : activeNotifications) {
                sendNotification(notification);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onListenerDisconnected() {
        super.onListenerDisconnected();

        Log.d(logTag, "onListenerDisconnected");

        this.isConnected = false;
    }

    @Override
    public void onNotificationPosted(StatusBarNotification sbn)
    {
        Log.d(logTag, "onNotificationPosted");

        // sendNotification ignores every package other than the maps one.
        sendNotification(sbn);
    }

    @Override
    public void onNotificationRemoved(StatusBarNotification sbn)
    {
        Log.d(logTag, "onNotificationRemoved");

        clearNotification(sbn);
    }

    /**
     * LocalBroadcastManager keeps the intent inside this app's process.
     */
    private void broadcastNotification(String json) {
        Log.d(logTag, "broadcastNotification");

        Intent intent = new Intent(broadcastName);
        intent.putExtra("json", json);
        LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
    }

    /**
     * Reads the private mActions field of RemoteViews by reflection and collects the value of each
     * action whose methodName is "setText". Returns null for a null view and an empty list when
     * the field is absent or is not an ArrayList. For actions [setText "200 m", setImageBitmap,
     * setText "Main St"] the result is ["200 m", "Main St"].
     */
    private List<String> getTexts(RemoteViews contentView) {
        Log.d(logTag, "getTexts");

        if (contentView == null) return null;

        List<String> result = new ArrayList<>();

        try {
            Field action_list_field = contentView.getClass().getDeclaredField("mActions");
            if (action_list_field == null) return result;

            action_list_field.setAccessible(true);

            // Throws ClassCastException when mActions is not an ArrayList; the catch then returns
            // the empty list, and sendNotification falls back to getTexts2.
            ArrayList<Object> actions = (ArrayList<Object>) action_list_field.get(contentView);

            if (actions == null) return result;

            boolean isTextMethod = false;
            String textValue = null;

            // A text is added when the next action starts, so each text belongs to the action before
            // it; the last one is added after the loop.
            for (Object action : actions) {

                // the text found in the previous action is added to the result
                if (textValue != null) {
                    result.add(textValue);
                    textValue = null;
                }

                // reset
                isTextMethod = false;

                for (Field field : action.getClass().getDeclaredFields()) {

                    field.setAccessible(true);

                    // A "value" field is taken only if "methodName" was already seen earlier in
                    // the same field scan and was exactly "setText".
                    if (field.getName().equals("methodName")) {
                        // get the method name
                        String methodName = (String) field.get(action);

                        isTextMethod = (methodName != null && methodName.compareTo("setText") == 0); // true if the method is set text
                    } else if (isTextMethod && field.getName().equals("value")) {
                        // A value that is not a String raises ClassCastException, which ends the
                        // whole scan; the texts already added are still returned.
                        textValue = (String) field.get(action);
                    }
                }
            }

            // the text of the last action has no next action to add it
            if (textValue != null) result.add(textValue);
        } catch (NoSuchFieldException | IllegalAccessException | ClassCastException e) {
            e.printStackTrace();
        }

        return result;
    }

    /**
     * Same scan as getTexts, but for an mActions held in a CopyOnWriteArrayList, so exactly one of
     * the two casts can succeed for a given view.
     */
    private List<String> getTexts2(RemoteViews contentView) {
        Log.d(logTag, "getTexts2");

        if (contentView == null) return null;

        List<String> result = new ArrayList<>();

        try {
            Field action_list_field = contentView.getClass().getDeclaredField("mActions");
            if (action_list_field == null) return result;

            action_list_field.setAccessible(true);

            CopyOnWriteArrayList<Object> actions = (CopyOnWriteArrayList<Object>) action_list_field.get(contentView);

            if (actions == null) return result;

            boolean isTextMethod = false;
            String textValue = null;

            for (Object action : actions) {

                // the text found in the previous action is added to the result
                if (textValue != null) {
                    result.add(textValue);
                    textValue = null;
                }

                // reset
                isTextMethod = false;

                for (Field field : action.getClass().getDeclaredFields()) {

                    field.setAccessible(true);

                    if (field.getName().equals("methodName")) {
                        // get the method name
                        String methodName = (String) field.get(action);

                        isTextMethod = (methodName != null && methodName.compareTo("setText") == 0); // true if the method is set text
                    } else if (isTextMethod && field.getName().equals("value")) {
                        textValue = (String) field.get(action);
                    }
                }
            }

            // the text of the last action has no next action to add it
            if (textValue != null) result.add(textValue);

        } catch (NoSuchFieldException | IllegalAccessException | ClassCastException e) {
            e.printStackTrace();
        }

        return result;
    }

    /**
     * Returns the bitmap of a "setImageBitmap" action in an ArrayList mActions, or null. Each
     * action's "bitmap" field is read whatever its method name, so the result depends on which
     * action was scanned last.
     */
    private Bitmap getBitmap(RemoteViews contentView) {
        Log.d(logTag, "getBitmap");

        if (contentView == null) return null;

        Bitmap bitmap = null;
        boolean isImageMethod = false;

        try
        {
            Field action_list_field = contentView.getClass().getDeclaredField("mActions");
            if (action_list_field == null) return null;

            action_list_field.setAccessible(true);

            ArrayList<Object> actions = null;

            try {
                actions = (ArrayList<Object>) action_list_field.get(contentView);
            } catch (ClassCastException cce) {
                // A non-ArrayList mActions gives null here, which lets sendNotification try
                // getBitmapV2.
                return null;
            }

            if (actions == null) return null;

            for (Object action : actions) {

                // Stops at the start of the action after a setImageBitmap action that yielded a
                // bitmap. For [setImageBitmap(b), setText] the loop breaks with b; for [setText,
                // setImageBitmap(b)] it ends naturally with isImageMethod true.
                if (isImageMethod && bitmap != null) break;

                // reset
                isImageMethod = false;

                for (Field field : action.getClass().getDeclaredFields()) {

                    field.setAccessible(true);

                    if (field.getName().equals("methodName")) {
                        // get the method name
                        String methodName = (String) field.get(action);

                        isImageMethod = (methodName != null && methodName.compareTo("setImageBitmap") == 0);
                    } else if (field.getName().equals("bitmap")) {
                        bitmap = (Bitmap) field.get(action);
                    }
                }
            }
        }
        catch (NoSuchFieldException | IllegalAccessException e)
        {
            e.printStackTrace();
        }

        // Only when the last scanned action was setImageBitmap is its bitmap returned; for
        // [setText] alone the result is null.
        return (isImageMethod) ? bitmap : null;
    }

    /**
     * Same bitmap scan as getBitmap, for an mActions held in a CopyOnWriteArrayList.
     */
    private Bitmap getBitmapV2(RemoteViews contentView) {
        Log.d(logTag, "getBitmapV2");

        if (contentView == null) return null;

        Bitmap bitmap = null;
        boolean isImageMethod = false;

        try
        {
            Field action_list_field = contentView.getClass().getDeclaredField("mActions");
            if (action_list_field == null) return null;

            action_list_field.setAccessible(true);

            CopyOnWriteArrayList<Object> actions = null;

            try {
                actions = (CopyOnWriteArrayList<Object>) action_list_field.get(contentView);
            } catch (ClassCastException cce) {
                return null;
            }

            if (actions == null) return null;

            for (Object action : actions) {

                if (isImageMethod && bitmap != null) break;

                // reset
                isImageMethod = false;

                for (Field field : action.getClass().getDeclaredFields()) {

                    field.setAccessible(true);

                    if (field.getName().equals("methodName")) {
                        // get the method name
                        String methodName = (String) field.get(action);

                        isImageMethod = (methodName != null && methodName.compareTo("setImageBitmap") == 0);
                    } else if (field.getName().equals("bitmap")) {
                        bitmap = (Bitmap) field.get(action);
                    }
                }
            }
        }
        catch (NoSuchFieldException | IllegalAccessException e)
        {
            e.printStackTrace();
        }

        return (isImageMethod) ? bitmap : null;
    }

    /**
     * Ends a navigation session when the maps notification is removed; notifications from other
     * packages are ignored.
     */
    private void clearNotification(StatusBarNotification sbn) {
        if (sbn == null) return;

        if (sbn.getPackageName().compareTo("com.google.android.apps.maps") == 0) {
            Log.d(logTag, "clearNotification");

            this.isNavigationStarted = false;

            // Stops the voice folder watch, so file events are sent only while a navigation
            // notification is showing.
            if (fileObserver != null)
                fileObserver.stopWatching();

            if (providerAgent != null) {
                // Sends "exit" when autostart was on for this session and "clear" otherwise, so
                // the accessory can tell the two apart.
                NotificationPayload payload = new NotificationPayload((this.isAutostart) ? "exit" : "clear");
                try {
                    String json = payload.toJson();

                    // Drops the stored show payload that sendNotification set earlier, because the
                    // notification is gone.
                    providerAgent.setLastNotificationJsonData(null);

                    providerAgent.sendData(json.getBytes());
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
            // Empty last values make the first notification of the next session differ from them,
            // so it is not suppressed as a duplicate.
            this.lastTitle = "";
            this.lastText = "";
            this.lastIcon = "";

            // Releasing the consumer agent and clearing the flag lets the next session request it
            // again.
            if (consumerAgent != null) {
                consumerAgent.releaseAgent();
                consumerAgent = null;
            }

            isConsumerAgent = false;
        }
    }

    /**
     * Finds the newest voice zip for the current locale under the maps data folder, copies it for
     * transfer, and builds an unstarted FileObserver on the folder that holds it.
     */
    private void createFileObserver() {
        Log.d(logTag, "createFileObserver: " + languageCode);

        if (this.languageCode != null && this.languageCode.compareTo(Locale.getDefault().toString()) == 0)  return;

        final String voicesFolder = Environment.getExternalStorageDirectory().getAbsolutePath() + "/Android/data/com.google.android.apps.maps/testdata/voice/";

        File directory = new File(voicesFolder);
        final File[] files = directory.listFiles();

        // A missing or unreadable folder returns before languageCode is set, so the next call
        // scans again.
        if (files == null)  return;

        String dirPath = null;
        this.languageCode = Locale.getDefault().toString();

        //
        // there can be several subfolders per language,
        // the newest subfolder must be used always, not the random one
        // so subfolders are sorted by date, then searching for zip file starts from the newest subfolder
        //

        // creating a map to store file lastModified() for future sorting
        Map<File, Long> lastModifiedFiles = new HashMap<>();

        // pull date to compare from the files
        for (File dir : files) {
            // Times are read once into the map, so the comparator compares fixed values even if a
            // file changes during the sort.
            lastModifiedFiles.put(dir, dir.lastModified());
        }

        // sort the files by their last modification time
        Arrays.sort(files, new Comparator<File>() {
            @Override
            public int compare(File first, File second) {
                // Sorts ascending by modification time, so the loop below walks from the last
                // index to start with the newest subfolder.
                return lastModifiedFiles.get(first).compareTo(lastModifiedFiles.get(second));
            }
        });

        File dir = null;
        for (int pos = files.length - 1; pos >= 0; pos--) {
            dir = files[pos];
            // Only directories whose names start with the locale string, such as "en_US", are
            // considered.
            if (!dir.isDirectory() || !dir.getName().startsWith(this.languageCode))
                continue;

            dirPath = voicesFolder + dir.getName();

            File[] vFiles = dir.listFiles(new FilenameFilter() {
                @Override
                public boolean accept(File dir, String name) {
                    // Looks first for voice*zip files directly inside the subfolder.
                    return name.endsWith("zip") && name.startsWith("voice");
                }
            });

            if (vFiles == null || vFiles.length == 0) {
                FilenameFilter filter = new FilenameFilter() {
                    public boolean accept(File dir, String name) {
                        // The fallback filter accepts directories as well as voice zips and is
                        // passed to NavUtils.searchFiles over the subfolder.
                        return (name.endsWith("zip") && name.startsWith("voice") || new File(dir, name).isDirectory());
                    }
                };

                ArrayList<File> list = new ArrayList<>();

                NavUtils.searchFiles(dir, filter, list);

                vFiles = list.toArray(new File[0]);

                // When the zip is found deeper, the watch moves to the folder that holds it.
                if (vFiles != null && vFiles.length > 0)
                    dirPath = vFiles[0].getParent();
            }

            if (vFiles != null && vFiles.length > 0) {
                String newFilePath = vFiles[0].getAbsolutePath();
                // The copy is made only when the found zip path differs from the last one, so
                // repeated scans of the same file cause no copying.
                if (this.googleVoicesFilePath == null || this.googleVoicesFilePath.compareTo(newFilePath) != 0) {
                    this.googleVoicesFilePath = newFilePath;
                    String voice = NavUtils.getVoiceName(this.googleVoicesFilePath);
                    if (voice != null) {
                        // A new copy has not been transferred yet, so the flag is cleared for the
                        // retry logic in sendNotification.
                        this.isVoicesFileSent = false;
                        // The name is the lower-cased locale plus the voice name; locale "en_US"
                        // with voice name v gives NavigatorLite/en_us_v.zip under external
                        // storage.
                        this.voicesFilePath = Environment.getExternalStorageDirectory().getAbsolutePath() + "/NavigatorLite/" + this.languageCode.toLowerCase() + "_" + voice + ".zip";
                        try {
                            NavUtils.copyFile(new File(this.googleVoicesFilePath), new File(this.voicesFilePath));
                            // Success leaves the loop here; a failed copy is only logged and the
                            // break below ends the loop anyway.
                            break;
                        } catch (IOException e) {
                            e.printStackTrace();
                            Log.e(logTag, "File copy error: " + e.getMessage());
                        } catch (SecurityException e) {
                            e.printStackTrace();
                            Log.e(logTag, "File copy error: " + e.getMessage());
                        }
                    }
                }
            }

            // only the newest matching subfolder is used
            break;
        }

        Log.d(logTag, "Google voices file path: " + this.googleVoicesFilePath);
        Log.d(logTag, "Voices file path: " + this.voicesFilePath);

        // Without a found folder, any older observer is kept unchanged.
        if (dirPath != null) {
            if (fileObserver != null) {
                fileObserver = null;
            }

            // CLOSE_NOWRITE fires when a file that was opened without write access is closed, so
            // reading a voice file in the watched folder sends a "voice" message.
            fileObserver = new FileObserver(dirPath, FileObserver.CLOSE_NOWRITE) {
                @Override
                public void onEvent(int event, String file) {
                    Log.d(logTag, "File event: " + event + " on file: " + file);

                    // The event path can be null, in which case there is no file name to send.
                    if (file == null) return;

                    Long time = fileEvents.get(file);

                    // Repeats of the same name within 5000 ms are dropped. With sends at t=0, 3000
                    // and 6000 ms, the second is dropped and the third is sent.
                    if (time != null && System.currentTimeMillis() - time < 5000) {
                        Log.d(logTag, "Too early, not sending: " + file);
                        return;
                    }

                    // The time is stored under the raw name, before the "._" strip and the version
                    // check, so even an unsent event starts the 5-second window.
                    fileEvents.put(file, System.currentTimeMillis());

                    Log.d(logTag, "Sending: " + file);

                    // A name like "._abc" is sent as "abc".
                    if (file.startsWith("._"))
                        file = file.substring(2);

                    if (!isVersionValid) return;

                    // The voice message carries the file name as title and the lower-cased locale
                    // as text.
                    NotificationPayload payload = new NotificationPayload("voice", file, languageCode.toLowerCase(), "");

                    try {
                        String json = payload.toJson();

                        if (providerAgent != null) {
                            providerAgent.sendData(json.getBytes());
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            };
        }
    }

    /**
     * Handles each maps notification in order: session start, consumer start, minute timer, text
     * and icon extraction, then the send unless the data is unchanged. The caller must pass a
     * non-null notification.
     */
    private void sendNotification(StatusBarNotification sbn)
    {
        String packageName = sbn.getPackageName();

        if (packageName.compareTo("com.google.android.apps.maps") == 0) {
            Log.d(logTag, "sendNotification");

            // Reloads the stored total, so the counter continues across service restarts.
            this.totalTimeInSeconds = NavUtils.getIntPreference(this, "totalTimeSpentPreference", 0);

            // Runs once per session, until clearNotification resets the flag.
            if (!(this.isNavigationStarted)) {
                this.isNavigationStarted = true;

                // create file observer for voice file events
                // and start watching for changes
                createFileObserver();

                // The observer is started only here, so folder events are ignored outside
                // navigation.
                if (fileObserver != null)
                    fileObserver.startWatching();

                this.timeStamp = System.currentTimeMillis();

                // The send result is only logged; the outcome arrives later in
                // onFileTransferCompleted.
                if (providerAgent != null && !this.isVoicesFileSent)
                    Log.d(logTag, "Trying to send voices file: " + providerAgent.sendFile(this.voicesFilePath, this));

                Log.d(logTag, "Navigation started, timestamp: " + this.timeStamp + ", total time: " + this.totalTimeInSeconds);
            }

            // The flag is set before the asynchronous request returns, so further notifications do
            // not request the agent again.
            if (!(this.isConsumerAgent)) {
                // run consumer application
                this.isAutostart = NavUtils.getBooleanPreference(this, "autostartPreference", true);

                if (this.isAutostart) {
                    this.isConsumerAgent = true;
                    SAAgentV2.requestAgent(this, AccessoryConsumerAgent.class.getName(), this);
                    Log.d(logTag, "starting consumer app...");
                }
            }

            // catch one minute passed event
            if ((System.currentTimeMillis() - this.timeStamp) > this.timerTick) {

                // The timer advances only when a notification arrives, and each gap of more than
                // 60000 ms adds exactly 60 seconds. With timeStamp 0 and a notification at 90000
                // ms, 60 is added and timeStamp becomes 90000; a gap of 180000 ms still adds only
                // 60.
                this.totalTimeInSeconds = NavUtils.getIntPreference(this, "totalTimeSpentPreference", 0)
                        + (this.timerTick / 1000);
                NavUtils.setIntPreference(this, "totalTimeSpentPreference", this.totalTimeInSeconds);

                if (providerAgent != null && !this.isVoicesFileSent)
                    Log.d(logTag, "Trying to send voices file: " + providerAgent.sendFile(this.voicesFilePath, this));
                Log.d(logTag, "Minute passed, timestamp: " + this.timeStamp + ", total time: " + this.totalTimeInSeconds);

                this.timeStamp = System.currentTimeMillis();
            }

            String key = sbn.getKey();
            int id = sbn.getId();

            RemoteViews contentView = sbn.getNotification().contentView;
            Bundle extras = sbn.getNotification().extras;
            CharSequence charSequenceTitle = extras.getCharSequence("android.title");
            CharSequence charSequenceText = extras.getCharSequence("android.text");
            CharSequence charSequenceSubject = extras.getCharSequence("android.subText");
            String title = charSequenceTitle != null ? charSequenceTitle.toString() : null;
            String text = charSequenceText != null ? charSequenceText.toString() : null;
            String subject = charSequenceSubject != null ? charSequenceSubject.toString() : null;

            // With all three extras set, title "200 m", text "Main St" and subText "10 min" become
            // title "200 m - Main St" and text "10 min".
            if (title != null && text != null && subject != null) {
                // An empty title gets no separator, so the merged title is just the text.
                if (title.length() > 0) title += " - ";

                // merge title and text, subject becomes the text
                title += text;
                text = subject;
            }

            // for two label extracted from contentView:
            // first will be used as title and second as text
            if (text == null && title == null) {
                // Reflection is used only when the extras gave neither title nor text; the first
                // label becomes the title and the second the text.
                List<String> labels = getTexts(contentView);
                // getTexts yields an empty list when mActions is not an ArrayList, which triggers
                // the CopyOnWriteArrayList version.
                if (labels == null || labels.size() == 0) labels = getTexts2(contentView);
                if (labels != null) {
                    if (labels.size() >= 1) title = labels.get(0);
                    if (labels.size() >= 2) text = labels.get(1);
                }
            }

            // Tries, in order: a setImageBitmap action in either list type, the largeIcon field,
            // then on API 23 and above the large Icon, used only when it loads as a
            // BitmapDrawable.
            Bitmap bitmap = getBitmap(contentView);

            if (bitmap == null) {
                bitmap = getBitmapV2(contentView);
                if (bitmap == null) {
                    bitmap = sbn.getNotification().largeIcon;
                    if (bitmap == null && Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                        Icon icon = sbn.getNotification().getLargeIcon();
                        if (icon != null) {
                            android.graphics.drawable.Drawable drawable = icon.loadDrawable(this.context);
                            if (drawable != null && drawable instanceof BitmapDrawable) {
                                BitmapDrawable bitmapDrawable = (BitmapDrawable) drawable;
                                if (bitmapDrawable.getBitmap() != null)
                                    bitmap = bitmapDrawable.getBitmap();
                            }
                        }
                    }
                }
            }

            // get id of the connected app and the device name
            String deviceName = null;
            String appId = null;

            // The connected app id and device name are only logged.
            if (providerAgent != null) {
                appId = providerAgent.getConnectedAppId();
                deviceName = providerAgent.getConnectedDeviceName();
            }

            Log.d(logTag, "deviceName: " + deviceName);
            Log.d(logTag, "appId: " + appId);

            // The icon stays an empty string when no bitmap is found, so the payload never holds a
            // null icon.
            String icon = "";

            if (bitmap != null) {
                ByteArrayOutputStream stream = new ByteArrayOutputStream();
                // PNG is lossless, so the quality value 50 has no effect on the output.
                bitmap.compress(Bitmap.CompressFormat.PNG, 50, stream);

                // NO_WRAP keeps line breaks out of the encoded string placed in the JSON.
                icon = Base64.encodeToString(stream.toByteArray(), Base64.NO_WRAP);

                try {
                    stream.flush();
                    stream.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }

            Log.d(logTag, "sendNotification: id: " + id + ", key: " + key + ", package: " + packageName + ", title: " + title + ", text: " + text);

            Log.d(logTag, "sendNotification bitmap: " + ((bitmap == null) ? "null" : bitmap.getWidth() + "x" + bitmap.getHeight()));

            if (providerAgent != null) {
                // Skips the send only after a successful previous send when each field is null or
                // equal to its last value; because icon is never null here, it is always compared.
                if (this.wasLastSent && ((title == null || lastTitle.compareTo(title) == 0) && (text == null || lastText.compareTo(text) == 0) && (icon == null || lastIcon.compareTo(icon) == 0))) {
                    Log.d(logTag, "no changes, data not sent");
                } else {
                    NotificationPayload payload = new NotificationPayload("show", title, text, icon);

                    try {
                        String json = payload.toJson();
                        Log.d(logTag, "json to send: " + json);

                        // The payload is stored on the provider and broadcast locally before
                        // sendData, so the broadcast happens even if the accessory send fails.
                        providerAgent.setLastNotificationJsonData(json);

                        broadcastNotification(json);

                        // A false result makes the next notification be sent even if it is
                        // unchanged.
                        this.wasLastSent = providerAgent.sendData(json.getBytes());

                        Log.d(logTag, "data sent: " + this.wasLastSent);

                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }

            // The last values are updated even when providerAgent is null or the send was skipped;
            // a null field keeps its previous value.
            if (title != null)
                this.lastTitle = title;

            if (text != null)
                this.lastText = text;

            if (icon != null)
                this.lastIcon = icon;
        }
    }

    @Override
    public void onAgentAvailable(SAAgentV2 agent) {
        String appName = agent.getServiceProfileName();
        Log.d(logTag, "onAgentAvailable: " + appName);
        // The service profile name "gearnavigatorlite2" marks the consumer agent; any other agent
        // is cast and stored as the provider.
        if (appName.compareTo("gearnavigatorlite2") == 0) {
            this.consumerAgent = (AccessoryConsumerAgent) agent;
            this.consumerAgent.findPeers();
        } else {
            // Registers this service for connection status and app id callbacks, which here are
            // only logged.
            this.providerAgent = (AccessoryProviderAgent) agent;
            this.providerAgent.setConnectionStatusObserver(this);
        }
    }

    /**
     * Errors are only logged; if the consumer request fails, isConsumerAgent stays true until
     * clearNotification, so no new request is made in that session.
     */
    @Override
    public void onError(int error, String message) {
        Log.e(logTag, "onAgentError [" + error + "]: " + message);
    }

    @Override
    public void onConnectionStatusChanged(boolean isConnected, String deviceName) {
        Log.d(logTag, "onConnectionStatusChanged: " + isConnected + ", deviceName: " + deviceName);
    }

    @Override
    public void onConnectedAppIdReceived(String deviceName, String appId) {
        Log.d(logTag, "onConnectedAppIdReceived: deviceName: " + deviceName + ", appId: " + appId);
    }

    @Override
    public void onFileTransferCompleted(String fileName, int result) {
        Log.d(logTag, "onFileTransferCompleted: " + result);
        // Only results 0 and 9 mark the voices file as sent; any other result leaves it unsent, so
        // the next navigation start or minute tick tries again.
        this.isVoicesFileSent = (result == 0 || result == 9);
    }
}
