/*
 * Checks the KeepAlive plugin from the page's side. Start sets the keep-screen-on window flag and
 * asks Android to start KeepAliveService, whose recorded start intent the tests then run through
 * create and startCommand themselves. The running service is checked for a foreground microphone
 * notification on a low-importance channel and for a held partial, non-reference-counted wake
 * lock. Stop clears the flag and asks for the service to stop, and destroying it releases the lock
 * and removes the notification. The second test covers the notification permission request and
 * where tapping the notification leads.
 */
package com.welvibex.app;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;
import android.content.pm.ServiceInfo;
import android.os.PowerManager;
import android.view.WindowManager;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowPowerManager;
import org.robolectric.util.ReflectionHelpers;

/** KeepAlive as the page calls it; the started service runs through its own lifecycle. */
@RunWith(RobolectricTestRunner.class)
public class KeepAliveTest {
    private static final String PLUGIN = "KeepAlive";

    private final Application app = RuntimeEnvironment.getApplication();

    /** J5 */
    @Test
    public void keepsScreenServiceAndWakeLockUntilStopped() throws Exception {
        Page page = Page.launch();
        JSONObject started = page.answer(page.call(PLUGIN, "start", "{}"));
        assertTrue(started.getBoolean("started"));
        assertTrue(keepsScreenOn(page));

        ServiceController<KeepAliveService> service = runStartedService();
        KeepAliveService running = service.get();
        // The service went foreground with notification id 1 and the microphone type.
        assertEquals(1, shadowOf(running).getLastForegroundNotificationId());
        assertEquals(ServiceInfo.FOREGROUND_SERVICE_TYPE_MICROPHONE, running.getForegroundServiceType());
        Notification notification = shadowOf(running).getLastForegroundNotification();
        assertEquals("echo_listening", notification.getChannelId());
        NotificationManager notifications = app.getSystemService(NotificationManager.class);
        assertEquals(NotificationManager.IMPORTANCE_LOW,
            notifications.getNotificationChannel("echo_listening").getImportance());
        // An ongoing notification cannot be swiped away.
        assertTrue((notification.flags & Notification.FLAG_ONGOING_EVENT) != 0);
        assertEquals(R.mipmap.ic_launcher, notification.getSmallIcon().getResId());
        assertEquals(1, shadowOf(notifications).getAllNotifications().size());
        PowerManager.WakeLock lock = ShadowPowerManager.getLatestWakeLock();
        assertTrue(lock.isHeld());
        assertEquals(PowerManager.PARTIAL_WAKE_LOCK, (int) ReflectionHelpers.getField(lock, "mFlags"));
        // Not reference counted, so one release frees the lock however often it was acquired.
        assertFalse(shadowOf(lock).isReferenceCounted());
        assertTrue(page.answer(page.call(PLUGIN, "isRunning", "{}")).getBoolean("running"));

        // Stop is only recorded as a stop request; the lock and notification go away when destroy
        // runs the service's onDestroy.
        page.call(PLUGIN, "stop", "{}");
        assertFalse(keepsScreenOn(page));
        Intent stopped = shadowOf(app).getNextStoppedService();
        assertEquals(KeepAliveService.class.getName(), stopped.getComponent().getClassName());
        service.destroy();
        assertFalse(lock.isHeld());
        assertEquals(0, shadowOf(notifications).getAllNotifications().size());
        assertFalse(page.answer(page.call(PLUGIN, "isRunning", "{}")).getBoolean("running"));
    }

    /** J6: Robolectric runs SDK 35, past Android 13. */
    @Test
    public void asksForNotificationsWhichOpenTheApp() throws Exception {
        Page page = Page.launch();
        JSONObject started = page.answer(page.call(PLUGIN, "start", "{}"));
        // On SDK 35 POST_NOTIFICATIONS is a runtime permission not granted by default, so start
        // reports false and requests it.
        assertFalse(started.getBoolean("notificationsAllowed"));
        ShadowActivity.PermissionsRequest asked = shadowOf(page.activity).getLastRequestedPermission();
        assertEquals(4801, asked.requestCode);
        assertArrayEquals(new String[] {Manifest.permission.POST_NOTIFICATIONS},
            asked.requestedPermissions);

        // isRunning reports the permission as it is now, so a grant after start shows up.
        shadowOf(app).grantPermissions(Manifest.permission.POST_NOTIFICATIONS);
        assertTrue(page.answer(page.call(PLUGIN, "isRunning", "{}"))
            .getBoolean("notificationsAllowed"));

        Notification notification =
            shadowOf(runStartedService().get()).getLastForegroundNotification();
        // Tapping the notification starts MainActivity in a new task, clearing activities above
        // it.
        Intent opens = shadowOf(notification.contentIntent).getSavedIntent();
        assertTrue(shadowOf(notification.contentIntent).isActivityIntent());
        assertEquals(MainActivity.class.getName(), opens.getComponent().getClassName());
        assertEquals(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP, opens.getFlags());
    }

    private static boolean keepsScreenOn(Page page) {
        // True while the window carries FLAG_KEEP_SCREEN_ON.
        return (page.activity.getWindow().getAttributes().flags
            & WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON) != 0;
    }

    /** Robolectric records a started service; this runs it as Android would. */
    private ServiceController<KeepAliveService> runStartedService() {
        // Takes the next recorded start intent, so each call consumes one start.
        Intent intent = shadowOf(app).getNextStartedService();
        assertEquals(KeepAliveService.class.getName(), intent.getComponent().getClassName());
        // startCommand gets flags 0 and start id 1.
        return Robolectric.buildService(KeepAliveService.class, intent).create().startCommand(0, 1);
    }
}
