package com.selmeza.navigatorlite;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Looper;
import android.os.Process;
import android.service.notification.StatusBarNotification;
import android.util.Base64;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.samsung.android.sdk.accessory.SA;
import com.samsung.android.sdk.accessory.SAPeerAgent;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowLooper;

import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class NotificationsListenerTest {
    private static final String MAPS = "com.google.android.apps.maps";

    private Application app;
    private final SAPeerAgent watch = new SAPeerAgent("NavigatorLite", "peer-1", "Gear S3", 1024);
    private ServiceController<NotificationsListener> controller;
    private NotificationsListener listener;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        controller = Robolectric.buildService(NotificationsListener.class).create();
        listener = controller.get();
        idle();
    }

    @After
    public void tearDown() {
        watch.leaveRange();
        controller.destroy();
        SA.unsupportedType = -1;
    }

    /** Runs what the main looper and the agents' sender threads have queued, until all are idle. */
    static void idle() {
        for (int i = 0; i < 4; i++) {
            for (Looper looper : ShadowLooper.getAllLoopers()) shadowOf(looper).idle();
        }
    }

    private StatusBarNotification post(String packageName, String title, String text, String subText, Bitmap icon) {
        Notification notification = new Notification.Builder(app, "navigation")
                .setContentTitle(title).setContentText(text).setSubText(subText).setLargeIcon(icon).build();
        StatusBarNotification sbn = new StatusBarNotification(packageName, packageName, 1, null, 0, 0,
                notification, Process.myUserHandle(), null, 0);
        listener.onNotificationPosted(sbn);
        idle();
        return sbn;
    }

    private JsonObject received(int index) {
        return JsonParser.parseString(watch.getReceived().get(index)).getAsJsonObject();
    }

    @Test
    public void mapsNotificationReachesWatchAsShowJson() {
        watch.comeIntoRange();
        idle();
        Bitmap icon = Bitmap.createBitmap(4, 4, Bitmap.Config.ARGB_8888);

        post(MAPS, "A", "B", "C", icon);
        post("com.example.chat", "X", "Y", "Z", null);

        assertEquals(1, watch.getReceived().size());
        JsonObject show = received(0);
        assertEquals("show", show.get("command").getAsString());
        assertEquals("A - B", show.get("title").getAsString());
        assertEquals("C", show.get("text").getAsString());
        byte[] png = Base64.decode(show.get("icon").getAsString(), Base64.DEFAULT);
        assertArrayEquals(new byte[] {(byte) 0x89, 'P', 'N', 'G'}, Arrays.copyOf(png, 4));
    }
}
