/*
 * Keeps a started service in the foreground that, while it is alive, listens for the
 * power-connected broadcast and opens WeatherServer when the "onpower" preference is on,
 * optionally only inside a stored hour-and-minute window. onCreate and onStartCommand both post
 * the same ongoing notification with startForeground, through a notification channel on Android O
 * and later or through NotificationCompat on API 21 to 25. The first onStartCommand call registers
 * the receiver and keeps it in powerReceiver, and serviceStarted stops later start commands from
 * registering it again. onDestroy unregisters that receiver.
 */
package prinodor.weathernightdockpro;

import android.annotation.TargetApi;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.os.Build;
import android.os.IBinder;
import android.preference.PreferenceManager;
import android.support.v4.app.NotificationCompat;

import java.util.Calendar;

@TargetApi(Build.VERSION_CODES.LOLLIPOP)
public class BatteryStartService extends Service {
    /**
     * Becomes true after the first onStartCommand, so repeated start commands on the same instance
     * skip the notification and receiver setup; a new instance created by the system starts again
     * at false.
     */
    Boolean serviceStarted = false;
    /** The power receiver, unregistered when the service is destroyed. */
    BroadcastReceiver powerReceiver;

    /**
     * Returning null means the service cannot be bound and runs only through start commands.
     */
    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @TargetApi(Build.VERSION_CODES.O)
    private void startForegroundWithChannel() {
        // Runs on every call, so the channel is created again each time with the same id, name and
        // importance.
        String CHANNEL_ID = "prinodor.weathernightdockpro"; // The id of the channel.
        CharSequence name = "WeatherNightDock Service"; // The user-visible name of the channel.
        int importance = NotificationManager.IMPORTANCE_LOW;
        NotificationChannel notificationChannel = new NotificationChannel(CHANNEL_ID, name, importance);
        notificationChannel.enableVibration(false);
        // VISIBILITY_SECRET keeps the notification off the lock screen.
        notificationChannel.setLockscreenVisibility(Notification.VISIBILITY_SECRET);
        NotificationManager manager = ((NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE));
        assert manager != null;
        manager.createNotificationChannel(notificationChannel);

        @SuppressWarnings("deprecation")
        Notification notification = new Notification.Builder(this,CHANNEL_ID)
                .setOngoing(true)
                .setSmallIcon(R.drawable.ic_launcher)
                .setLargeIcon(BitmapFactory.decodeResource(this.getResources(), R.mipmap.ic_launcher))
                .setColor(Color.BLACK)
                .setContentTitle("Weather Night Dock Service")
                .setContentText(getString(R.string.service_text))
                .setCategory(Notification.CATEGORY_SERVICE)
                .build();
        // All three startForeground calls in this class use id 10101, so a later call replaces the
        // notification instead of adding a second one.
        startForeground(10101, notification);
    }

    @Override
    public void onCreate() {
        // On API levels below 21 neither branch runs, so no foreground notification is posted
        // there.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
        {
            startForegroundWithChannel();
        }
        else if (Build.VERSION.SDK_INT >= 21) {
            @SuppressWarnings("deprecation")
            Notification notification = new NotificationCompat.Builder(this).setContentTitle("Weather Night Dock Service")
                    .setContentText(getString(R.string.service_text)).setSmallIcon(R.drawable.ic_launcher).setLargeIcon(BitmapFactory.decodeResource(getResources(), R.mipmap.ic_launcher)).setColor(Color.BLACK)
                    .setCategory(Notification.CATEGORY_SERVICE).setPriority(Notification.PRIORITY_DEFAULT).build();

            startForeground(10101, notification);
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startid) {
        // onCreate has already called startForeground; this first start command repeats it before
        // the receiver is registered.
        if (!this.serviceStarted) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
            {
                startForegroundWithChannel();
            }
            else if (Build.VERSION.SDK_INT >= 21) {
                    @SuppressWarnings("deprecation")
                    Notification notification = new NotificationCompat.Builder(this).setContentTitle("Weather Night Dock Service")
                            .setContentText(getString(R.string.service_text)).setSmallIcon(R.drawable.ic_launcher).setLargeIcon(BitmapFactory.decodeResource(getResources(), R.mipmap.ic_launcher)).setColor(Color.BLACK)
                            .setCategory(Notification.CATEGORY_SERVICE).setPriority(Notification.PRIORITY_DEFAULT).build();

                    startForeground(10101, notification);
            }
            // The receiver is registered at runtime, so it only fires while this service is
            // alive.
            registerReceiver(powerReceiver = new BroadcastReceiver() {
                @Override
                public void onReceive(Context context, Intent intent) {
                    // Preferences are read on each broadcast, so changed settings apply without
                    // restarting the service.
                    SharedPreferences SP = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
                    Boolean startedOnPower = false;
                    Boolean timeToStart = SP.getBoolean("onpower", false);
                    if (timeToStart) {
                        Intent intent2;
                        // Any value other than "1" skips the time check and launches on every
                        // power connection.
                        if (SP.getString("timetostart", "0").equals("1")) {
                            Calendar c = Calendar.getInstance();
                            // HOUR gives 0 to 11; adding 12 for PM makes a 0 to 23 value, e.g. 3
                            // PM gives 3 + 12 = 15.
                            int hourOfDay = c.get(Calendar.HOUR);
                            int minuteOfHour = c.get(Calendar.MINUTE);
                            if (c.get(Calendar.AM_PM) == Calendar.PM)
                                hourOfDay += 12;
                            Boolean needStartTimetoStart = false;

                            // Window wraps past midnight, e.g. 22:00 to 8:00. At 23:10 the hour is
                            // not below 22, so it stays true; at 12:00 the hour is below 22 and
                            // above 8, so it is false. At 22:05 with minstart 30 it is false, and
                            // at 8:15 with minstop 0 it is false.
                            if (SP.getInt("chasstart", 22) > SP.getInt("chasstop", 8)) {
                                needStartTimetoStart = true;
                                if (hourOfDay < SP.getInt("chasstart",22) && hourOfDay > SP.getInt("chasstop",8)) needStartTimetoStart = false;
                                if (hourOfDay == SP.getInt("chasstart",22))
                                    if (minuteOfHour < SP.getInt("minstart", 0)) needStartTimetoStart = false;
                                if (hourOfDay == SP.getInt("chasstop",8))
                                    if (minuteOfHour >= SP.getInt("minstop", 0)) needStartTimetoStart = false;
                            }
                            // Window inside one day, e.g. 9:00 to 17:00: hours 9 to 17 count, then
                            // the boundary hours are trimmed by minstart and minstop.
                            if (SP.getInt("chasstart",22) < SP.getInt("chasstop",8)) {
                                needStartTimetoStart = false;
                                if (hourOfDay >= SP.getInt("chasstart",22) && hourOfDay <= SP.getInt("chasstop",8)) needStartTimetoStart = true;
                                if (hourOfDay == SP.getInt("chasstart",22))
                                    if (minuteOfHour < SP.getInt("minstart", 0)) needStartTimetoStart = false;
                                if (hourOfDay == SP.getInt("chasstop",8))
                                    if (minuteOfHour >= SP.getInt("minstop", 0)) needStartTimetoStart = false;
                            }
                            // Start and stop share an hour, e.g. 22:10 to 22:40: true only at hour
                            // 22 with a minute from 10 up to 39.
                            if (SP.getInt("chasstart",22) == SP.getInt("chasstop",8)) {
                                needStartTimetoStart = false;
                                if (hourOfDay == SP.getInt("chasstart",22))
                                    needStartTimetoStart = true;
                                if (minuteOfHour >= SP.getInt("minstop", 0)) needStartTimetoStart = false;
                                if (minuteOfHour < SP.getInt("minstart", 0)) needStartTimetoStart = false;
                            }

                            // Outside the window the broadcast is ignored and nothing is launched.
                            if (needStartTimetoStart) {
                                intent2 = (new Intent(getApplicationContext(), WeatherServer.class));
                            } else return;
                        } else {
                            intent2 = (new Intent(getApplicationContext(), WeatherServer.class));
                        }
                        // NEW_TASK is needed because the activity is started from the application
                        // context, not from an activity; CLEAR_TASK clears the existing task for
                        // it.
                        intent2.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                        intent2.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK);
                        intent2.putExtra("autostart", true);
                        getApplicationContext().startActivity(intent2);
                    }
                }
            }, new IntentFilter(
                    "android.intent.action.ACTION_POWER_CONNECTED"));
        }
        // Set even when the block above was skipped, which leaves it true.
        this.serviceStarted = true;

        // START_STICKY asks the system to recreate the service after it is killed; the intent
        // argument is never read, so a null intent on restart is not a problem here.
        return START_STICKY;
    }

    @Override
    public void onDestroy() {
        // powerReceiver is still null if onStartCommand never ran, so the check avoids
        // unregistering a receiver that was never registered.
        if (powerReceiver != null) unregisterReceiver(powerReceiver);
        super.onDestroy();
    }
}
