/*
 * Runs as a foreground service with an ongoing low-importance notification and holds a partial
 * wake lock until it is destroyed. onCreate makes the notification channel. Each onStartCommand
 * promotes the service to the foreground, with the microphone type on API 29 and up, and then
 * takes the lock. onDestroy releases the lock and removes the notification. The static running
 * flag is what KeepAlivePlugin.isRunning reports. It becomes true only after startForeground
 * succeeds and is cleared when promotion fails or the service is destroyed.
 */
package com.welvibex.app;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ServiceInfo;
import android.os.Build;
import android.os.IBinder;
import android.os.PowerManager;

/**
 * 화면이 꺼져도 앱 프로세스를 살려 두는 포그라운드 서비스.
 *
 * 역할:
 *  - 포그라운드(상태바 알림이 떠 있는) 서비스로 돌려, 화면이 꺼져도 마이크를 쓸 수 있게 한다.
 *  - 부분 WakeLock으로 CPU가 잠들지 않게 해서, 음성 인식 재시작/응답 처리가 멈추지 않게 함.
 */
public class KeepAliveService extends Service {

    private static final String CHANNEL_ID = "echo_listening";
    private static final int NOTIFICATION_ID = 1;
    /**
     * Static and volatile so the plugin can read it from its own thread without holding a
     * reference to the service.
     */
    private static volatile boolean running = false;

    private PowerManager.WakeLock cpuLock;

    public static boolean isRunning() { return running; }

    @Override public IBinder onBind(Intent intent) { return null; }

    @Override
    public void onCreate() {
        super.onCreate();
        createChannel();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Built again on every start command; because NOTIFICATION_ID is fixed, repeated starts
        // replace one notification rather than adding more.
        Notification notification = buildNotification();

        try {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                // 안드로이드 10+: 서비스 유형을 명시(microphone)
                startForeground(NOTIFICATION_ID, notification,
                    ServiceInfo.FOREGROUND_SERVICE_TYPE_MICROPHONE);
            } else {
                startForeground(NOTIFICATION_ID, notification);
            }
        } catch (Exception e) {
            // 알림 권한 없음 등 — 포그라운드로 올리지 못하면 서비스를 접는다.
            running = false;
            stopSelf();
            // Not sticky here, so the system does not recreate a service that could not get into
            // the foreground.
            return START_NOT_STICKY;
        }

        // CPU만 깨워 두는 부분 WakeLock(화면과 무관하게 CPU 유지).
        // 음성 인식기 콜백이 화면이 꺼진 뒤에도 계속 동작하기 위함.
        if (cpuLock == null) {
            PowerManager pm = (PowerManager) getSystemService(Context.POWER_SERVICE);
            cpuLock = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "WelviBex::listening");
            // Without reference counting, the single release in onDestroy frees the lock however
            // many start commands reached it.
            cpuLock.setReferenceCounted(false);
        }
        // Taken with no timeout, so it stays held until onDestroy releases it.
        if (!cpuLock.isHeld()) cpuLock.acquire();

        running = true;
        // If the system kills the process, it may recreate the service and call onStartCommand
        // again, possibly with a null intent, which this method never reads.
        return START_STICKY; // 혹시 꺼지면 시스템이 다시 살려줌
    }

    @Override
    public void onDestroy() {
        running = false;
        if (cpuLock != null && cpuLock.isHeld()) cpuLock.release();
        cpuLock = null;
        // STOP_FOREGROUND_REMOVE also takes the ongoing notification off the status bar.
        stopForeground(STOP_FOREGROUND_REMOVE);
        super.onDestroy();
    }

    private void createChannel() {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) return;
        NotificationManager nm = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        // An existing channel is kept as it is, so settings the user changed on it survive service
        // restarts.
        if (nm.getNotificationChannel(CHANNEL_ID) != null) return;
        NotificationChannel ch = new NotificationChannel(
            CHANNEL_ID, "대화 듣는 중", NotificationManager.IMPORTANCE_LOW);
        ch.setDescription("화면이 꺼져도 대화를 계속 듣기 위해 표시됩니다.");
        ch.setShowBadge(false);
        nm.createNotificationChannel(ch);
    }

    private Notification buildNotification() {
        Intent open = new Intent(this, MainActivity.class);
        // CLEAR_TOP brings back the existing MainActivity instead of stacking a new one when the
        // notification is tapped.
        open.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
        PendingIntent pending = PendingIntent.getActivity(
            this, 0, open,
            PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);

        Notification.Builder b;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            b = new Notification.Builder(this, CHANNEL_ID);
        } else {
            b = new Notification.Builder(this);
        }
        return b
            .setContentTitle("에코영어 — 듣는 중")
            .setContentText("화면을 꺼도 대화를 영어로 들려드립니다.")
            .setSmallIcon(R.mipmap.ic_launcher)
            .setContentIntent(pending)
            .setOngoing(true)
            .setShowWhen(false)
            .build();
    }
}
