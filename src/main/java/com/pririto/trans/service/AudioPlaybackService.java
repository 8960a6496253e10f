/*
 * Keeps a media-playback foreground service running while at least one playback is active. Callers
 * report each playback start and end through setPlaybackActive, which updates a shared static
 * counter and lets evaluate start the service when the count is positive or stop it when the count
 * reaches zero. The static started flag is set by the service's own lifecycle callbacks and
 * cleared on destroy or reset, so repeated start or stop requests are skipped. Once started, the
 * service goes to the foreground with a silent, low-priority notification that opens the app's
 * launch activity when tapped.
 */
package com.pririto.trans.service;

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
import android.translate.xuedianba.R;

import androidx.core.app.NotificationCompat;
import androidx.core.content.ContextCompat;

import com.pririto.trans.BaseApplication;
import com.pririto.trans.util.Logger;

import java.util.concurrent.atomic.AtomicInteger;

/**
 * 音频播放前台服务。
 */
public class AudioPlaybackService extends Service {
    private static final String TAG = "AudioPlaybackService";
    private static final String CHANNEL_ID = "app_audio_playback";
    private static final int NOTIFICATION_ID = 0x100E;

    /**
     * Number of playbacks currently reported active. A decrement from 0 briefly makes it -1 before
     * setPlaybackActive clamps it back.
     */
    private static final AtomicInteger playingCount = new AtomicInteger(0);
    /**
     * Volatile because the service lifecycle writes it on the main thread, while callers of the
     * static methods may read it from any thread.
     */
    private static volatile boolean started = false;

    /**
     * Each call with true must be paired with one call with false. Example: true, true, false
     * gives counts 1, 2, 1, so the service stays up until a second false brings the count to 0.
     */
    public static void setPlaybackActive(boolean active) {
        int count = active ? playingCount.incrementAndGet() : playingCount.decrementAndGet();
        // An extra false at count 0 gives -1, which is reset to 0 so that a later true still
        // yields 1 and starts the service.
        if (!active && count < 0) {
            playingCount.set(0);
            count = 0;
        }
        Logger.d(TAG, "setPlaybackActive(" + active + "), playingCount=" + count);
        evaluate(count > 0);
    }

    /**
     * Clears the counter whatever pairs are still open, and sends a stop request only when the
     * service is known to be started. started is cleared even when that request throws.
     */
    public static void resetPlaybackState() {
        playingCount.set(0);
        Context ctx = BaseApplication.getContext();
        if (ctx != null && started) {
            try {
                ctx.stopService(new Intent(ctx, AudioPlaybackService.class));
            } catch (Throwable t) {
                Logger.e(TAG, "停止音频前台服务失败", t);
            }
        }
        started = false;
    }

    /**
     * Does nothing while the application context is null. Any failure while starting or stopping
     * is logged and swallowed, and started is left unchanged.
     */
    private static void evaluate(boolean needForeground) {
        Context ctx = BaseApplication.getContext();
        if (ctx == null) {
            return;
        }
        try {
            if (needForeground) {
                // When started is already true, no second start request is sent.
                if (!started) {
                    ContextCompat.startForegroundService(ctx, new Intent(ctx, AudioPlaybackService.class));
                }
            } else {
                if (started) {
                    ctx.stopService(new Intent(ctx, AudioPlaybackService.class));
                }
            }
        } catch (Throwable t) {
            Logger.e(TAG, "更新音频前台服务状态失败, needForeground=" + needForeground, t);
        }
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Set as soon as the service exists, so that evaluate sends a stop request even before
        // onStartCommand has run.
        started = true;
        ensureChannel(this);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        started = true;
        try {
            // From Android Q onward the media-playback service type is passed along with the
            // notification.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                startForeground(NOTIFICATION_ID, buildNotification(this), ServiceInfo.FOREGROUND_SERVICE_TYPE_MEDIA_PLAYBACK);
            } else {
                startForeground(NOTIFICATION_ID, buildNotification(this));
            }
            // Playback may have ended before the service was created. evaluate() sends no stop
            // request then, so the service stops itself once it is in the foreground.
            if (playingCount.get() == 0) {
                stopSelf();
            }
        } catch (Throwable t) {
            // When startForeground fails, the service stops itself instead of staying started
            // without a notification.
            Logger.e(TAG, "启动前台通知失败", t);
            stopSelf();
        }
        // The system does not recreate the service after killing it.
        return START_NOT_STICKY;
    }

    @Override
    public void onDestroy() {
        // Cleared first so that a later evaluate(true) sends a fresh start request.
        started = false;
        try {
            // STOP_FOREGROUND_REMOVE also removes the notification.
            stopForeground(STOP_FOREGROUND_REMOVE);
        } catch (Throwable t) {
            Logger.e(t);
        }
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent) {
        // The service is only ever started, never bound.
        return null;
    }

    /**
     * Channels exist only on Android O and later. An existing channel is left untouched, so the
     * channel is created once and its settings are never updated afterwards.
     */
    private static void ensureChannel(Context ctx) {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
            return;
        }
        try {
            NotificationManager nm = (NotificationManager) ctx.getSystemService(Context.NOTIFICATION_SERVICE);
            if (nm == null) {
                return;
            }
            if (nm.getNotificationChannel(CHANNEL_ID) != null) {
                return;
            }
            NotificationChannel channel = new NotificationChannel(
                    CHANNEL_ID,
                    ctx.getString(R.string.notification_channel_audio_playback),
                    NotificationManager.IMPORTANCE_LOW
            );
            channel.setSound(null, null);
            channel.enableVibration(false);
            channel.setShowBadge(false);
            nm.createNotificationChannel(channel);
        } catch (Throwable t) {
            Logger.e(TAG, "创建通知渠道失败", t);
        }
    }

    /**
     * When the launch intent is null or building it fails, the notification is still built, but
     * without a tap action.
     */
    private static Notification buildNotification(Context ctx) {
        PendingIntent pendingIntent = null;
        try {
            Intent intent = ctx.getPackageManager().getLaunchIntentForPackage(ctx.getPackageName());
            if (intent != null) {
                // NEW_TASK is needed because the activity is started from a service context rather
                // than an activity.
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
                int flags = PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE;
                pendingIntent = PendingIntent.getActivity(ctx, 0, intent, flags);
            }
        } catch (Throwable t) {
            Logger.e(TAG, "构建通知点击意图失败", t);
        }

        NotificationCompat.Builder builder = new NotificationCompat.Builder(ctx, CHANNEL_ID)
                .setSmallIcon(R.drawable.ic_stat_audio_playback)
                .setContentTitle(ctx.getString(R.string.notification_audio_playback_title))
                .setContentText(ctx.getString(R.string.notification_audio_playback_text))
                .setPriority(NotificationCompat.PRIORITY_LOW)
                .setOngoing(true)
                .setShowWhen(false)
                .setSilent(true);
        if (pendingIntent != null) {
            builder.setContentIntent(pendingIntent);
        }
        return builder.build();
    }
}
