/*
 * Drives NotificationsListener under Robolectric against a simulated watch (an SAPeerAgent) and
 * checks what reaches the watch, the broadcasts, the preferences and the logs. Each test gets a
 * freshly created listener service from setUp. connectWatch brings the watch into range, post
 * hands a StatusBarNotification straight to onNotificationPosted, and idle drains the loopers so
 * the agents' queued answers and sends have run before anything is asserted. The in-range list,
 * the live agents and SA.unsupportedType are static and outlive a test, so tearDown takes the
 * watch out of range, destroys the service and resets the unsupported type after every test.
 */
package com.selmeza.navigatorlite;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.os.Environment;
import android.os.FileObserver;
import android.os.Looper;
import android.os.Process;
import android.preference.PreferenceManager;
import android.service.notification.StatusBarNotification;
import android.util.Base64;
import android.widget.RemoteViews;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.samsung.android.sdk.SsdkUnsupportedException;
import com.samsung.android.sdk.accessory.SA;
import com.samsung.android.sdk.accessory.SAAgentV2;
import com.samsung.android.sdk.accessory.SAPeerAgent;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowSystemClock;

import java.io.File;
import java.io.IOException;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;

@RunWith(RobolectricTestRunner.class)
public class NotificationsListenerTest {
    private static final String MAPS = "com.google.android.apps.maps";
    /**
     * A welcome command naming app id app-7; the tests expect the provider agent to keep data1 as
     * the connected app id only when commandId is welcomeCommand.
     */
    private static final String HELLO = "{\"commandId\":\"welcomeCommand\",\"data1\":\"app-7\"}";

    /**
     * One watch per test instance, so its received lists start empty and received(n) counts from
     * this test's first message.
     */
    private final SAPeerAgent watch = new SAPeerAgent("NavigatorLite", "peer-1", "Gear S3", 1024);
    private Application app;
    private ServiceController<NotificationsListener> controller;
    private NotificationsListener listener;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        startListener();
    }

    @After
    public void tearDown() {
        // The in-range list is static, so without this the watch of a finished test would still be
        // in range when the next one starts.
        watch.leaveRange();
        controller.destroy();
        // Setting -1 keeps the failure chosen by the unsupported-framework test from leaking into
        // later tests.
        SA.unsupportedType = -1;
    }

    /**
     * Creates the service without binding it; idle runs whatever onCreate queued on the loopers
     * before the test goes on.
     */
    private void startListener() {
        controller = Robolectric.buildService(NotificationsListener.class).create();
        listener = controller.get();
        idle();
    }

    /** Runs what the main looper and the agents' sender threads have queued, until all are idle. */
    static void idle() {
        // Several passes, because a task run on one looper may post new work to another looper or
        // to the same one, which a single pass could leave queued.
        for (int i = 0; i < 4; i++) {
            for (Looper looper : ShadowLooper.getAllLoopers()) shadowOf(looper).idle();
        }
    }

    private void connectWatch() {
        watch.comeIntoRange();
        idle();
    }

    private Notification notification(String title, String text, String subText, Bitmap icon) {
        return new Notification.Builder(app, "navigation")
                .setContentTitle(title).setContentText(text).setSubText(subText).setLargeIcon(icon).build();
    }

    /**
     * Each call uses the same id, no tag and post time 0, so repeated posts from one package are
     * the same notification to the listener; idle lets the resulting sends reach the watch before
     * the caller checks.
     */
    private StatusBarNotification post(String packageName, String title, String text, String subText) {
        StatusBarNotification sbn = new StatusBarNotification(packageName, packageName, 1, null, 0, 0,
                notification(title, text, subText, null), Process.myUserHandle(), null, 0);
        listener.onNotificationPosted(sbn);
        idle();
        return sbn;
    }

    /**
     * The clock moves 61 seconds, just over a minute, and a Maps post follows, because the tests
     * expect the minute-based work (time totals, voice pack resends) to run when a notification
     * arrives, not on the clock alone.
     */
    private void minutePasses() {
        ShadowSystemClock.advanceBy(Duration.ofSeconds(61));
        post(MAPS, "A", "B", null);
    }

    /**
     * Parses the message at that index; if fewer messages arrived, get throws and the test fails.
     */
    private JsonObject received(int index) {
        return JsonParser.parseString(watch.getReceived().get(index)).getAsJsonObject();
    }

    private static String field(JsonObject json, String name) {
        return json.get(name).getAsString();
    }

    /** The live agent of that class, as the stand-in SDK hands it to every caller. */
    static <T extends SAAgentV2> T agent(Class<T> agentClass) {
        List<SAAgentV2> found = new ArrayList<>();
        SAAgentV2.requestAgent(RuntimeEnvironment.getApplication(), agentClass.getName(), new SAAgentV2.RequestAgentCallback() {
            @Override
            public void onAgentAvailable(SAAgentV2 agent) {
                found.add(agent);
            }

            @Override
            public void onError(int errorCode, String message) {
            }
        });
        // requestAgent answers on the main looper, so found stays empty until idle runs; if
        // onError was called instead, found.get(0) throws, since onError adds nothing.
        idle();
        return agentClass.cast(found.get(0));
    }

    private static long logged(String tag, String start) {
        // Matches by prefix, so a log message may carry more text after the given start and still
        // count.
        return ShadowLog.getLogsForTag(tag).stream().filter(item -> item.msg.startsWith(start)).count();
    }

    private static SharedPreferences preferences() {
        return PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication());
    }

    private static File write(File file, String content) throws IOException {
        file.getParentFile().mkdirs();
        Files.write(file.toPath(), content.getBytes());
        return file;
    }

    /**
     * The Maps voice folder for the current locale plus a suffix such as _1; the tests make
     * several of them and set their modification times to mark one as newest.
     */
    private static File voiceFolder(String suffix) {
        return new File(Environment.getExternalStorageDirectory(),
                "Android/data/com.google.android.apps.maps/testdata/voice/" + Locale.getDefault() + suffix);
    }

    /**
     * One voice zip in the _1 folder, a connected watch and a Maps post; the tests that call this
     * expect the pack to be copied and one file to reach the watch before they go on.
     */
    private void navigateWithVoicePack() throws IOException {
        write(new File(voiceFolder("_1"), "voice_x.zip"), "zip");
        connectWatch();
        post(MAPS, "A", "B", null);
    }

    private static String packFile() throws IOException {
        return write(new File(Environment.getExternalStorageDirectory(), "pack.zip"), "zip").getPath();
    }

    /**
     * Where the tests expect the listener's copy of a pack: for locale en_US and voice voice_x
     * this is NavigatorLite/en_us_voice_x.zip under external storage.
     */
    private static File voiceCopy(String voice) {
        return new File(Environment.getExternalStorageDirectory(),
                "NavigatorLite/" + Locale.getDefault().toString().toLowerCase() + "_" + voice + ".zip");
    }

    @Test
    public void mapsNotificationReachesWatchAsShowJsonAndBroadcast() throws ReflectiveOperationException {
        connectWatch();
        // A 4x4 large icon; the test expects it to arrive base64-encoded as a PNG in the icon
        // field.
        Bitmap icon = Bitmap.createBitmap(4, 4, Bitmap.Config.ARGB_8888);
        listener.onNotificationPosted(new StatusBarNotification(MAPS, MAPS, 1, null, 0, 0,
                notification("A", "B", "C", icon), Process.myUserHandle(), null, 0));
        idle();
        // A notification from another package; the size check below shows that only the Maps one
        // is forwarded.
        post("com.example.chat", "X", "Y", "Z");

        assertEquals(1, watch.getReceived().size());
        JsonObject show = received(0);
        assertEquals("show", field(show, "command"));
        assertEquals("A - B", field(show, "title"));
        assertEquals("C", field(show, "text"));
        byte[] png = Base64.decode(field(show, "icon"), Base64.DEFAULT);
        // A PNG file starts with byte 0x89 and then the ASCII letters PNG, so decoded bytes 1 to 3
        // must read PNG.
        assertEquals("PNG", new String(png, 1, 3));

        List<Intent> broadcasts = shadowOf(app).getBroadcastIntents();
        assertEquals(1, broadcasts.size());
        assertEquals(NotificationsListener.broadcastName, broadcasts.get(0).getAction());
        // The broadcast's json extra must be the very string the watch received.
        assertEquals(watch.getReceived().get(0), broadcasts.get(0).getStringExtra("json"));

        // No title or text in the extras, only a content view whose actions carry text: the test
        // expects the first text label to become the title and the second the text.
        Notification labelsOnly = new Notification.Builder(app, "navigation").build();
        labelsOnly.contentView = new RemoteViews(app.getPackageName(), 0);
        // mActions is a private field of RemoteViews; reflection swaps in a list of TextAction
        // objects, and layout id 0 is never inflated here.
        Field actions = RemoteViews.class.getDeclaredField("mActions");
        actions.setAccessible(true);
        actions.set(labelsOnly.contentView, new ArrayList<>(Arrays.asList(new TextAction("Turn left"), new TextAction("200 m"))));
        listener.onNotificationPosted(new StatusBarNotification(MAPS, MAPS, 1, null, 0, 0,
                labelsOnly, Process.myUserHandle(), null, 0));
        idle();
        assertEquals("Turn left", field(received(1), "title"));
        assertEquals("200 m", field(received(1), "text"));
    }

    /** A setText action with the field names that older platforms give it. */
    private static class TextAction {
        final String methodName = "setText";
        final String value;

        TextAction(String value) {
            this.value = value;
        }
    }

    @Test
    public void removingMapsNotificationSendsExitDropsLastJsonAndReleasesConsumer() {
        connectWatch();
        // The show is message 0 and the exit that the removal triggers is message 1.
        listener.onNotificationRemoved(post(MAPS, "A", "B", null));
        idle();
        assertEquals("exit", field(received(1), "command"));

        // After reconnecting the count is still two, so nothing was replayed: the last JSON was
        // dropped when the notification went away.
        watch.leaveRange();
        connectWatch();
        assertEquals(2, watch.getReceived().size());

        post(MAPS, "A", "B", null);
        // The post after the removal must create a new consumer agent, giving two creation log
        // lines in all.
        assertEquals(2, logged("AccessoryConsumer", "AccessoryConsumerAgent created"));
    }

    @Test
    public void activeMapsNotificationsAreReplayedOnBind() {
        connectWatch();
        // Robolectric's shadow lists this notification as active, and onListenerConnected is
        // expected to replay it to the watch as a show.
        shadowOf(listener).addActiveNotification(MAPS, 1, notification("A", "B", "C", null));
        listener.onListenerConnected();
        idle();

        assertEquals("A - B", field(received(0), "title"));
    }

    @Test
    public void autostartStartsWatchAppAndOffSendsClear() {
        connectWatch();
        StatusBarNotification sbn = post(MAPS, "A", "B", null);
        // Autostart is on unless set otherwise, so the first Maps post makes the consumer connect
        // to the watch app named NavigatorLite.
        assertEquals(1, logged("AccessoryConsumer", "Connection to: NavigatorLite"));

        listener.onNotificationRemoved(sbn);
        preferences().edit().putBoolean("autostartPreference", false).commit();
        listener.onNotificationRemoved(post(MAPS, "A", "B", null));
        idle();

        // One creation only, so with autostart off the second navigation does not start the watch
        // app; the messages run show, exit, show, clear, so the removal now sends clear instead of
        // exit.
        assertEquals(1, logged("AccessoryConsumer", "AccessoryConsumerAgent created"));
        assertEquals("clear", field(received(3), "command"));
    }

    @Test
    public void mapsNotificationAfterAMinuteAddsSixtySeconds() {
        post(MAPS, "A", "B", null);
        // The first post only marks the start, so nothing is added; after 61 seconds the next post
        // adds 60, not 61.
        assertEquals(0, preferences().getInt("totalTimeSpentPreference", 0));

        minutePasses();
        assertEquals(60, preferences().getInt("totalTimeSpentPreference", 0));
    }

    @Test
    public void newestVoicePackIsCopiedAndSentToWatch() throws IOException {
        File old = voiceFolder("_1");
        write(new File(old, "voice_old.zip"), "old");
        File newest = voiceFolder("_2");
        write(new File(newest, "cue.wav"), "cue");
        write(new File(newest, "sub/voice_x.zip"), "zip");
        write(new File(newest, "sub/cue2.wav"), "cue");
        // Only the folders' times decide: _2 is newer, so voice_x.zip from its subfolder is copied
        // and sent rather than voice_old.zip, and neither .wav file is sent.
        old.setLastModified(1000000);
        newest.setLastModified(2000000);
        connectWatch();

        post(MAPS, "A", "B", null);
        assertEquals("zip", new String(Files.readAllBytes(voiceCopy("voice_x").toPath())));
        assertEquals(1, watch.getReceivedFiles().size());
        assertEquals("zip", new String(watch.getReceivedFiles().get(0)));

        // With no transfer result reported, a minute tick does not send the pack again.
        minutePasses();
        assertEquals(1, watch.getReceivedFiles().size());
    }

    @Test
    public void voicePackIsSentAgainAtMinuteTickUnlessTransferEndedWith0Or9() throws IOException {
        navigateWithVoicePack();
        String copy = voiceCopy("voice_x").getPath();

        // A result other than 0 or 9 lets the next minute tick send the pack again, so two files
        // have arrived.
        listener.onFileTransferCompleted(copy, 1);
        minutePasses();
        assertEquals(2, watch.getReceivedFiles().size());

        // A 9 coming after a 1 is enough to stop the resend, so the count stays at two.
        listener.onFileTransferCompleted(copy, 1);
        listener.onFileTransferCompleted(copy, 9);
        minutePasses();
        assertEquals(2, watch.getReceivedFiles().size());
    }

    @Test
    public void voiceCueIsForwardedOnceWithinFiveSeconds() throws Exception {
        navigateWithVoicePack();
        // The listener's private fileObserver is read by reflection so the test can feed it events
        // directly instead of touching files.
        Field field = NotificationsListener.class.getDeclaredField("fileObserver");
        field.setAccessible(true);
        FileObserver observer = (FileObserver) field.get(listener);

        // The same close event twice gives one voice message, titled with the leading ._ removed
        // and carrying the lower-cased locale as text.
        observer.onEvent(FileObserver.CLOSE_NOWRITE, "._cue.wav");
        observer.onEvent(FileObserver.CLOSE_NOWRITE, "._cue.wav");
        idle();
        assertEquals(2, watch.getReceived().size());
        JsonObject voice = received(1);
        assertEquals("voice", field(voice, "command"));
        assertEquals("cue.wav", field(voice, "title"));
        assertEquals(Locale.getDefault().toString().toLowerCase(), field(voice, "text"));

        // Exactly five seconds later the cue is forwarded again, so only repeats less than five
        // seconds apart are dropped.
        ShadowSystemClock.advanceBy(Duration.ofSeconds(5));
        observer.onEvent(FileObserver.CLOSE_NOWRITE, "._cue.wav");
        idle();
        assertEquals(3, watch.getReceived().size());
    }

    @Test
    public void watchThatAsksToConnectGetsLastNotificationAndIsReported() {
        post(MAPS, "A", "B", null);
        // No watch is connected, so nothing is sent yet, but the notification is kept as the last
        // one.
        assertEquals(0, watch.getReceived().size());

        // Calls onServiceConnectionRequested on the live provider agent; the test expects it to
        // accept and then send the stored notification.
        watch.requestConnection(AccessoryProviderAgent.class);
        idle();

        assertEquals("A", field(received(0), "title"));
        AccessoryProviderAgent provider = agent(AccessoryProviderAgent.class);
        assertTrue(provider.isConnected());
        assertEquals("Gear S3", provider.getConnectedDeviceName());
        assertEquals(1, logged("NotificationsListener", "onConnectionStatusChanged: true, deviceName: Gear S3"));
    }

    @Test
    public void welcomeCommandSetsConnectedAppId() {
        connectWatch();
        // send calls onReceive on the socket at once, without the loopers, so the app id is
        // already set when it is read.
        watch.send(AccessoryProviderAgent.class, HELLO.getBytes());

        assertEquals("app-7", agent(AccessoryProviderAgent.class).getConnectedAppId());
        assertEquals(1, logged("NotificationsListener", "onConnectedAppIdReceived: deviceName: Gear S3, appId: app-7"));
    }

    @Test
    public void messagesOtherThanWelcomeLeaveAppIdUnset() {
        connectWatch();
        watch.send(AccessoryProviderAgent.class, "not json".getBytes());
        // Text that is not JSON is logged as a JSON error; a different commandId and a missing
        // commandId both leave the app id null.
        assertEquals(1, logged("PServiceConnection", "Json error!"));

        watch.send(AccessoryProviderAgent.class, "{\"commandId\":\"lastCommand\",\"data1\":\"app-7\"}".getBytes());
        watch.send(AccessoryProviderAgent.class, "{\"data1\":\"app-7\"}".getBytes());
        assertNull(agent(AccessoryProviderAgent.class).getConnectedAppId());
    }

    @Test
    public void lostOrRefusedConnectionIsClearedAndClosedSocketsGetNothing() {
        connectWatch();
        watch.send(AccessoryProviderAgent.class, HELLO.getBytes());
        AccessoryProviderAgent provider = agent(AccessoryProviderAgent.class);

        watch.leaveRange();
        // leaveRange closes the socket and reports the loss directly, so the provider is
        // disconnected and its app id cleared at once.
        assertFalse(provider.isConnected());
        assertNull(provider.getConnectedAppId());
        assertEquals(1, logged("NotificationsListener", "onConnectionStatusChanged: false"));

        // Any connection queued between these two calls only runs at idle, after the watch has
        // left, so it fails as unreachable; the test expects that refusal as a second false
        // status.
        watch.comeIntoRange();
        watch.leaveRange();
        idle();
        assertEquals(2, logged("NotificationsListener", "onConnectionStatusChanged: false"));

        connectWatch();
        post(MAPS, "A", "B", null);
        // With both agents' connections closed, data from the watch reaches neither: the one
        // provider onReceive log is still the HELLO sent at the start, and the consumer has none.
        provider.closeConnection();
        agent(AccessoryConsumerAgent.class).closeConnection();
        assertFalse(provider.isConnected());
        watch.send(AccessoryProviderAgent.class, HELLO.getBytes());
        watch.send(AccessoryConsumerAgent.class, HELLO.getBytes());
        assertEquals(1, logged("PServiceConnection", "onReceive"));
        assertEquals(0, logged("CServiceConnection", "onReceive"));
    }

    @Test
    public void cancelledTransfersAreReportedAndNotDelivered() throws IOException {
        connectWatch();
        String path = packFile();
        AccessoryProviderAgent provider = agent(AccessoryProviderAgent.class);
        List<String> results = new ArrayList<>();
        // Records each result as name:error so both order and codes can be compared.
        AccessoryProviderAgent.FileTransferObserver observer = (name, error) -> results.add(name + ":" + error);

        assertTrue(provider.sendFile(path, observer));
        provider.cancelFileTransfer(1); // the stand-in numbers transfers from 1
        assertTrue(provider.sendFile(path, observer));
        provider.cancelAllFileTransfers();
        idle();
        assertEquals(0, watch.getReceivedFiles().size());
        // The single cancel reports the path with error 2, while cancelling all reports one result
        // with an empty name and error 0.
        assertEquals(Arrays.asList(path + ":2", ":0"), results);

        // Sending after the cancellations still delivers a file.
        assertTrue(provider.sendFile(path, observer));
        idle();
        assertEquals(1, watch.getReceivedFiles().size());
    }

    @Test
    public void sendFileRefusesEmptyPathOrNoConnectionAndKeepsOneTransferPending() throws IOException {
        String path = packFile();
        AccessoryProviderAgent provider = agent(AccessoryProviderAgent.class);
        AccessoryProviderAgent.FileTransferObserver observer = (name, error) -> { };
        // With no watch connected, sendFile returns false.
        assertFalse(provider.sendFile(path, observer));

        connectWatch();
        assertFalse(provider.sendFile("", observer));
        assertTrue(provider.sendFile(path, observer));
        // A second send while the first is pending is accepted, yet only one file arrives, so the
        // pending transfer is not duplicated.
        assertTrue(provider.sendFile(path, observer));
        idle();
        assertEquals(1, watch.getReceivedFiles().size());
    }

    @Test
    public void unsupportedFrameworkSetsErrorCodeAndAllButRecommendedStopSetup() throws IOException {
        String path = packFile();
        // With the framework supported, the error code is -1.
        assertEquals(-1, agent(AccessoryProviderAgent.class).getErrorCode());
        // Pairs each unsupported type with the error code the provider should report: vendor and
        // device both give 0, the others their own type number, and only 4 (update recommended)
        // still lets sendFile succeed.
        int[][] typesAndCodes = {
                {SsdkUnsupportedException.VENDOR_NOT_SUPPORTED, 0},
                {SsdkUnsupportedException.DEVICE_NOT_SUPPORTED, 0},
                {SsdkUnsupportedException.LIBRARY_NOT_INSTALLED, 2},
                {SsdkUnsupportedException.LIBRARY_UPDATE_IS_REQUIRED, 3},
                {SsdkUnsupportedException.LIBRARY_UPDATE_IS_RECOMMENDED, 4}};
        for (int[] typeAndCode : typesAndCodes) {
            // Each round destroys the service, takes the watch out of range, sets the type that SA
            // will throw and builds a fresh listener before reconnecting.
            controller.destroy();
            watch.leaveRange();
            SA.unsupportedType = typeAndCode[0];
            startListener();
            connectWatch();

            AccessoryProviderAgent provider = agent(AccessoryProviderAgent.class);
            assertEquals(typeAndCode[1], provider.getErrorCode());
            assertEquals(typeAndCode[1] == 4, provider.sendFile(path, (name, error) -> { }));
        }
    }

    @Test
    public void titleWithoutSubTextStaysAndUnchangedRepeatIsNotSent() {
        connectWatch();
        // An empty title: the text moves up to the title and the subText becomes the text.
        post(MAPS, "", "B", "C");
        // The identical repeat is not sent.
        post(MAPS, "", "B", "C");
        // No subText, so the title stays A and the text B, rather than the A - B with the subText
        // as text that the first test gets.
        post(MAPS, "A", "B", null);

        assertEquals(2, watch.getReceived().size());
        assertEquals("B", field(received(0), "title"));
        assertEquals("C", field(received(0), "text"));
        assertEquals("A", field(received(1), "title"));
        assertEquals("B", field(received(1), "text"));
    }

    @Test
    public void payloadJsonEscapesQuoteBackslashAndLineBreak() {
        String json = new NotificationsListener.NotificationPayload("show", "say \"hi\"", "a\\b\nc", "").toJson();

        // The newline must be written as an escape, so no raw line break remains, and parsing must
        // give back the quote, backslash and newline unchanged.
        assertFalse(json.contains("\n"));
        JsonObject parsed = JsonParser.parseString(json).getAsJsonObject();
        assertEquals("say \"hi\"", field(parsed, "title"));
        assertEquals("a\\b\nc", field(parsed, "text"));
    }
}
