package com.selmeza.navigatorlite;

import android.app.Application;
import android.app.Notification;
import android.os.Process;
import android.service.notification.StatusBarNotification;

import com.samsung.android.sdk.accessory.SAPeerAgent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

/**
 * The start: Robolectric plays the phone and binds NotificationsListener as Android would, a
 * stand-in watch connects, and a Maps notification made from -Dtitle, -Dtext and -DsubText is
 * posted, then removed. It prints what the watch received and what the provider agent reports.
 * Run it with: mvn -q test -Dtest=NavigatorLiteStart -Dtitle=... -Dtext=... [-DsubText=...]
 */
@RunWith(RobolectricTestRunner.class)
public class NavigatorLiteStart {
    private static final String MAPS = "com.google.android.apps.maps";

    @Test
    public void run() {
        Application app = RuntimeEnvironment.getApplication();
        ServiceController<NotificationsListener> controller = Robolectric.buildService(NotificationsListener.class).create();
        NotificationsListener listener = controller.get();
        listener.onListenerConnected();
        NotificationsListenerTest.idle();

        SAPeerAgent watch = new SAPeerAgent("NavigatorLite", "watch-1", "Gear S3", 1024);
        watch.comeIntoRange();
        NotificationsListenerTest.idle();
        watch.send(AccessoryProviderAgent.class, "{\"commandId\":\"welcomeCommand\",\"data1\":\"navigatorlite-watch\"}".getBytes());
        AccessoryProviderAgent provider = NotificationsListenerTest.agent(AccessoryProviderAgent.class);
        System.out.println("provider: connected " + provider.isConnected() + ", device " + provider.getConnectedDeviceName()
                + ", app id " + provider.getConnectedAppId());

        Notification notification = new Notification.Builder(app, "navigation")
                .setContentTitle(System.getProperty("title", "")).setContentText(System.getProperty("text", ""))
                .setSubText(System.getProperty("subText")).build();
        StatusBarNotification sbn = new StatusBarNotification(MAPS, MAPS, 1, null, 0, 0, notification,
                Process.myUserHandle(), null, System.currentTimeMillis());
        listener.onNotificationPosted(sbn);
        NotificationsListenerTest.idle();
        listener.onNotificationRemoved(sbn);
        NotificationsListenerTest.idle();

        for (String message : watch.getReceived()) System.out.println("watch received: " + message);
        watch.leaveRange();
        controller.destroy();
    }
}
