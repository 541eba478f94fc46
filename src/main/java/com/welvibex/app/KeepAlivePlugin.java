/*
 * Gives the JavaScript side three calls, start, stop and isRunning, for keeping listening alive
 * with the screen off. start turns on the keep-screen-on window flag and then starts
 * KeepAliveService, as a foreground service from API 26 on. It then asks for notification
 * permission on API 33 and up, without waiting for the answer. stop clears the flag and stops the
 * service. The notificationsAllowed value returned by start shows the permission at that moment,
 * so a grant made in the dialog only shows up in a later isRunning call.
 */
package com.welvibex.app;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Build;
import android.view.WindowManager;

import com.getcapacitor.JSObject;
import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;
import com.getcapacitor.annotation.CapacitorPlugin;

/**
 * 백그라운드 듣기(연속 듣기) 유지를 위한 플러그인.
 *
 *   1) 화면이 켜져 있는 동안: FLAG_KEEP_SCREEN_ON 으로 화면이 꺼지지 않게 함
 *   2) 화면이 꺼진 뒤에도: KeepAliveService(포그라운드 서비스)로 프로세스를 살리고
 *      부분 WakeLock으로 음성 인식 콜백이 계속 도는 것을 보장
 */
@CapacitorPlugin(name = "KeepAlive")
public class KeepAlivePlugin extends Plugin {

    /**
     * Request code for the notification permission dialog; nothing in this class reads the result
     * it comes back with.
     */
    private static final int REQ_NOTIFICATIONS = 4801;

    /** 화면 켜짐 유지. UI 스레드에서 실행해야 한다. */
    private void setKeepScreenOn(boolean on) {
        Activity act = getActivity();
        if (act == null) return;
        // The flag change is queued onto the UI thread, so it can take effect after start or stop
        // has already resolved.
        act.runOnUiThread(() -> {
            try {
                if (on) act.getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
                else act.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
            } catch (Exception ignored) {}
        });
    }

    @PluginMethod
    public void start(PluginCall call) {
        try {
            setKeepScreenOn(true);

            Intent intent = new Intent(getContext(), KeepAliveService.class);
            // From API 26 on, a service started this way must call startForeground soon, which
            // KeepAliveService does in onStartCommand.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                getContext().startForegroundService(intent);
            } else {
                getContext().startService(intent);
            }

            // Runs after the service start, and the dialog is not awaited, so start resolves while
            // the prompt may still be on screen.
            maybeAskNotificationPermission();

            JSObject ret = new JSObject();
            ret.put("started", true);
            ret.put("notificationsAllowed", hasNotificationPermission());
            call.resolve(ret);
        } catch (Exception e) {
            // Undoes the screen flag so a failed start does not leave the screen held on without
            // the service.
            setKeepScreenOn(false);
            call.reject("서비스를 시작하지 못했습니다: " + e.getMessage());
        }
    }

    @PluginMethod
    public void stop(PluginCall call) {
        try {
            setKeepScreenOn(false);
            getContext().stopService(new Intent(getContext(), KeepAliveService.class));
            call.resolve();
        } catch (Exception e) {
            call.reject("서비스를 멈추지 못했습니다: " + e.getMessage());
        }
    }

    @PluginMethod
    public void isRunning(PluginCall call) {
        JSObject ret = new JSObject();
        ret.put("running", KeepAliveService.isRunning());
        ret.put("notificationsAllowed", hasNotificationPermission());
        call.resolve(ret);
    }

    private void maybeAskNotificationPermission() {
        // Below API 33 notifications need no runtime grant, and hasNotificationPermission reports
        // true there.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU) return;
        if (hasNotificationPermission()) return;
        if (getActivity() == null) return;
        try {
            getActivity().requestPermissions(
                new String[]{ Manifest.permission.POST_NOTIFICATIONS }, REQ_NOTIFICATIONS);
        } catch (Exception ignored) {}
    }

    private boolean hasNotificationPermission() {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU) return true;
        return getContext().checkSelfPermission(
            Manifest.permission.POST_NOTIFICATIONS) == PackageManager.PERMISSION_GRANTED;
    }
}
