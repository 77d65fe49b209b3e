/*
 * A foreground service that counts drinks. Each tick adds one to drinks, takes one from left,
 * posts a notification with the chosen sound and vibration, and schedules the next tick. The first
 * tick comes ttd ms after the start. Later ticks are spaced by the "interval" setting, counted
 * from the previous target time so that late runs do not add up. A partial wake lock is held from
 * start to stop. The bound activity reads and writes the counts through the binder, and stop saves
 * the remaining time into ttd so that a later start resumes from it.
 */
package org.galvarix.gobletmaster;

import android.annotation.SuppressLint;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Binder;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.PowerManager;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.util.Log;

public class TimerService extends Service {
    private static final String TAG = "TimerService";

    private final IBinder binder = new GobletBinder();
    private boolean running;
    private PendingIntent showActivityIntent;
    private PowerManager.WakeLock lock;

    private int drinks = -1;
    private int left = -1;
    /**
     * Uptime in milliseconds at which the next tick is due. It has meaning only while running.
     */
    private long next = -1;
    /**
     * Milliseconds before the first tick while stopped. While running, the remaining time is
     * worked out from next.
     */
    private int ttd = -1;
    private Handler handler = new Handler();
    
    private SharedPreferences settings;

    public class GobletBinder extends Binder {
        TimerService getService() {
            return TimerService.this;
        }
    }

    @Override
    public void onCreate() {
        Log.d(TAG, "Created");

        settings = PreferenceManager.getDefaultSharedPreferences(getBaseContext());

        showActivityIntent = PendingIntent.getActivity(this, 0, new Intent(
                this, MainActivity.class), 0);
        
        PowerManager pm = (PowerManager)getSystemService(Context.POWER_SERVICE);
        // A partial wake lock keeps the CPU running so the uptime-based schedule and the Handler
        // keep moving while the screen is off.
        lock = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, TAG);
    }

    @Override
    public void onDestroy() {
        Log.d(TAG, "Destroyed");
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        Log.d(TAG, "Got start command");

        // Repeated start commands are ignored. So is a start with nothing left, which includes
        // left still at -1 because it was never set.
        if (!running && left > 0) {
            next = SystemClock.uptimeMillis() + ttd;
            handler.postAtTime(ticker, next);

            lock.acquire();

            showNotification(false);
            running = true;
        }

        // A sticky restart creates a new instance with its counts at -1, so the check above keeps
        // that instance idle.
        return START_STICKY;
    }

    @Override
    public IBinder onBind(Intent intent) {
        return binder;
    }

    public boolean isRunning() {
        return running;
    }

    public int getDrinks() {
        return drinks;
    }

    public void setDrinks(int value) {
        drinks = value;
    }

    public int getLeft() {
        return left;
    }

    public void setLeft(int value) {
        left = value;
    }

    public int getTTD() {
        int result;

        if (running) {
            // For example, with next at 50000 and uptime at 47500 this returns 2500. It is
            // negative if the tick is overdue.
            result = (int)(next - SystemClock.uptimeMillis());
        } else {
            result = ttd;
        }

        return result;
    }

    public void setTTD(int value) {
        // While running, only next takes the value, and ttd keeps the value saved at the last
        // stop.
        if (running) {
            next = SystemClock.uptimeMillis() + value;
        } else {
            ttd = value;
        }
    }

    public void stop() {
        // The remaining time has to be read before running is cleared, because getTTD uses next
        // only while running.
        ttd = getTTD();

        running = false;
        handler.removeCallbacks(ticker);
        
        stopForeground(true);

        lock.release();
        stopSelf();
    }

    private Runnable ticker = new Runnable() {
        public void run() {
            Log.d(TAG, "Drink!");
            drinks++;
            left--;

            if (left <= 0) {
                showNotification(true);
                stop();
                // After the last drink, stop saves a remaining time near zero or below it. This
                // then sets it to exactly zero for display.
                ttd = 0;
            } else {
                showNotification(false);
                // For example, a 5 s lead and a 60 s interval give targets at 5 s and 65 s after
                // the start, however late this run actually ran.
                next += getIntervalMillis();
                handler.postAtTime(ticker, next);
            }
        }
    };

    private int getIntervalMillis() {
        int result = 60000;
        try {
            // The setting is in seconds, so "60" gives 60000 ms.
            result = 1000 * Integer.parseInt(settings.getString("interval", "60"));
        } catch (NumberFormatException e) {
            // An empty or non-numeric setting keeps the default of 60 seconds.
        }
        return result;
    }

    private long[] getVibratePattern(boolean finished) {
        String val;
        
        if (finished) {
            val = settings.getString("done_pattern",
                    getString(R.string.setting_done_pattern_default));
        } else {
            val = settings.getString("pattern",
                    getString(R.string.setting_pattern_default));            
        }
        
        // The pattern is a comma-separated list of millisecond durations, e.g. "0,200,100,200"
        // gives {0,200,100,200}. Unlike the interval setting, an entry that is not a whole number
        // throws NumberFormatException here.
        String[] vals = val.split(",");
        long[] result = new long[vals.length];
        
        for (int i = 0; i < vals.length; i++) {
            result[i] = Long.parseLong(vals[i]);
        }

        return result;
    }

    @SuppressLint("NewApi")
	@SuppressWarnings("deprecation")
    private void showNotification(boolean finished) {
        String text;
        Uri sound;

        if (finished) {
            text = getString(R.string.notification_done);
            sound = Uri.parse(settings.getString("done_ringtone",
                    getString(R.string.setting_ringtone_default)));
        } else {
            text = getString(R.string.notification, left);
            sound = Uri.parse(settings.getString("ringtone",
                    getString(R.string.setting_ringtone_default)));
        }
        
        Notification result;

        // Newer platforms use the builder, and older ones use the deprecated constructor with
        // flags that have the same effect.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
            Notification.Builder builder = new Notification.Builder(this);
            
            builder.setSmallIcon(R.drawable.notify);
            builder.setTicker(text);
            builder.setContentIntent(showActivityIntent);
            builder.setWhen(0);
            builder.setContentTitle(getString(R.string.app_name));
            builder.setContentText(text);
            builder.setLargeIcon(BitmapFactory.decodeResource(getResources(), R.drawable.icon));

            if (settings.getBoolean("notify", true)) {
                builder.setSound(sound);
            }

            if (settings.getBoolean("vibrate", true)) {
                builder.setVibrate(getVibratePattern(finished));
            }

            if (finished) {
                builder.setAutoCancel(true);
            } else {
                builder.setOngoing(true);
                // For example, 30 drinks taken with 70 left shows a bar at 30 of 100.
                builder.setProgress(left + drinks, drinks, false);
            }
            
            result = builder.getNotification();
        } else {
            result = new Notification(R.drawable.notify, text, 0);
            result.setLatestEventInfo(this, getString(R.string.app_name), text,
                    showActivityIntent);
            
            if (settings.getBoolean("notify", true)) {
                result.sound = sound;
            }

            if (settings.getBoolean("vibrate", true)) {
                result.vibrate = getVibratePattern(finished);
            }

            if (finished) {
                result.flags |= Notification.FLAG_AUTO_CANCEL;
            } else {
                result.flags |= Notification.FLAG_ONGOING_EVENT;
                result.flags |= Notification.FLAG_NO_CLEAR;
            }
        }

        // The final notification gets its own id and is posted directly, so the stopForeground
        // call that follows in stop removes only the ongoing one. Ongoing updates reuse one id
        // through startForeground, so each update replaces the last.
        if (finished) {
            NotificationManager nm = (NotificationManager)getSystemService(NOTIFICATION_SERVICE);
            nm.notify(R.string.notification_done, result);
        } else {
            startForeground(R.string.notification, result);
        }
    }
}
