package com.soldanex.mobile.astroclock.UpdateService;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Build;
import android.preference.PreferenceManager;
import android.util.Log;

import androidx.core.app.NotificationCompat;

import com.soldanex.mobile.astroclock.Core.AstroDay;
import com.soldanex.mobile.astroclock.Core.AstroDayProvider;
import com.soldanex.mobile.astroclock.Core.LocalTime;
import com.soldanex.mobile.astroclock.Core.PlanetHour;
import com.soldanex.mobile.astroclock.Core.SharedParameters;
import com.soldanex.mobile.astroclock.Core.TimeStandardization;
import com.soldanex.mobile.astroclock.MainActivity;
import com.soldanex.mobile.astroclock.R;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

/**
 * Keeps the planet hour status bar notification current and re-arms a one-shot alarm to
 * ChangeReceiver at each hour boundary.
 */
public class Regular {

    public static int ALARM_MANAGER_ID = 3719;
    Context context;
    public static final String LOG_TAG = "my_logs";
    Notification notification;
    NotificationManager notificationManager; // Менеджер уведомлений
    private static final String KEY = "personalizing_hour_ringtone";
    private static final String PREVIOUS_PLANET_ID = "PREVIOUS_PLANET_ID";

    public Regular(Context context) {
        this.context = context;
    }

    public void update(boolean forceUpdate) {

        PlanetHour planetHour = getCurrentPlanetHour();

        SharedPreferences spStatusBar = PreferenceManager.getDefaultSharedPreferences(context);
        String statusBar = spStatusBar.getString("status_bar", "on");

        if (statusBar.equals("on")) {
            // Without a current hour no notification is made, but the next alarm is still armed
            // below.
            if (planetHour == null) {
                Log.e(LOG_TAG, "PLANET HOUR - NULL");
            } else makeNotification(planetHour, forceUpdate);
        } else {
            // With the status bar switched off, the alarm is still re-armed below, so updates keep
            // running each hour.
            deleteNotification();
        }

        // Posts a broadcast to call the update method after the current hour
        Intent nextIntent = new Intent(context, ChangeReceiver.class);
        // устанавливаем ему action
        nextIntent.setAction(ChangeReceiver.CHANGE_ACTION);
        // создаем pendingIntent
        PendingIntent pendingIntent = PendingIntent.getBroadcast(context, ALARM_MANAGER_ID, nextIntent, PendingIntent.FLAG_UPDATE_CURRENT);
        // Выставляем alarm на следующий час
        AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        // The same request code, component and action give the same PendingIntent each time, so
        // this replaces the previous alarm instead of adding one, and cancel() can match it.
        // Without an astro day there is no next hour to arm.
        Date nextHourDate = getNextHourDate();
        if (nextHourDate != null) alarmManager.set(AlarmManager.RTC_WAKEUP, nextHourDate.getTime(), pendingIntent);

    }


    /**
     * Returns, in device time, the start of the planet hour after the current one, moving into
     * tomorrow's astro day after the last hour; null when no astro day can be provided.
     */
    public Date getNextHourDate() {

        // получили местное время, соответствующее местоположению телефона
        LocalTime localTime = new LocalTime(context);
        Calendar localDateTime = localTime.getLocalTime();
        // параметры последней передачи долготы и широты
        SharedParameters parameters = new SharedParameters(context);
        // получили АстроДень по местному времени
        AstroDay astroDay = AstroDayProvider.smartProvide(localDateTime, parameters.lat, parameters.lng, context, true);
        if (astroDay == null) return null;
        // определили текущий час
        localDateTime = localTime.getLocalTime();
        // The time is read again after smartProvide, so the lookup uses the moment the provider
        // returned.
        PlanetHour currentHour = astroDay.getCurrent(localDateTime);
        // получили следующий час
        Date nextHourDate; // следующий час
        // Hour numbers run 1 to 24 over a 0-based list, so index hourNumber is the following hour:
        // current hour 7 sits at index 6, and index 7 holds hour 8. A null current hour also takes
        // the tomorrow path.
        if (currentHour!=null&&currentHour.getHourNumber()!=24) {
            PlanetHour nextHour = astroDay.getPlanetHourList().get(currentHour.getHourNumber());
            nextHourDate = nextHour.getHourBegin();
        }else {
            // получаем завтрашний день
            localDateTime.add(Calendar.DAY_OF_YEAR, 1);
            AstroDay tomorrowAstroDay = AstroDayProvider.smartProvide(localDateTime, parameters.lat, parameters.lng, context, true);
            Date firstHourTomorrow = tomorrowAstroDay == null ? null : tomorrowAstroDay.getPlanetHourList().get(0).getHourBegin();

            // определили последний час сегодняшнего дня
            PlanetHour lastHour = astroDay.getPlanetHourList().get(23);
            // If tomorrow's day cannot be provided, or today's last hour starts after tomorrow's
            // first hour (so that first hour is already behind it), the end of the last hour is
            // used instead.
            if (firstHourTomorrow == null || lastHour.getHourBegin().after(firstHourTomorrow)) {
                nextHourDate = lastHour.getHourEnd();
            }else {
                nextHourDate = firstHourTomorrow;
            }
        }

        // перевели местное время этой даты во время телефона
        Calendar hourCalendar = localTime.getLocalTime();
        // RTC_WAKEUP alarms are read against the device clock, which is why the local-time
        // boundary is converted.
        hourCalendar.setTime(nextHourDate);
        Calendar phoneCalendar = localTime.convertLocalToPhone(hourCalendar);

        return phoneCalendar.getTime();
    }

    /**
     * Returns null when no astro day can be provided or when getCurrent finds no hour for the
     * current local time.
     */
    public PlanetHour getCurrentPlanetHour() {
        // получили местное время, соответствующее местоположению телефона
        LocalTime localTime = new LocalTime(context);
        Calendar localDateTime = localTime.getLocalTime();
        // параметры последней передачи долготы и широты
        SharedParameters parameters = new SharedParameters(context);
        // получили АстроДень по местному времени
        AstroDay astroDay = AstroDayProvider.smartProvide(localDateTime, parameters.lat, parameters.lng, context, true);
        if (astroDay==null) return null;

        // определяем текущий планетный час
        localDateTime = localTime.getLocalTime();

        SimpleDateFormat sdf = new SimpleDateFormat("dd.MM.yyyy HH:mm");
        Log.e(LOG_TAG, "GET CURRENT PLANET HOUR: city= "+parameters.city+" time= "+sdf.format(localDateTime.getTime()));

        return astroDay.getCurrent(localDateTime);
    }

    public void makeNotification(PlanetHour planetHour, boolean forceUpdate) {
        String planetString = planetHour.getHourPlanetString();
        String interval = planetHour.getTimeIntervalString();
        int planetRes = planetHour.getHourPlanetResource();
        // Shows the 12-hour form, then the 1-24 number: hour 13 gives "1/13, ", hour 12 gives
        // "12/12, " and hour 24 gives "12/24, ".
        String hourContentString = String.valueOf(planetHour.getHourNumber()%12==0 ? 12:planetHour.getHourNumber()%12)
                                  +"/"+String.valueOf(planetHour.getHourNumber())+", ";
        TimeStandardization timeStandardization = new TimeStandardization(context);
        String deStandardizedInterval = timeStandardization.deStandardizeInterval(interval);
        hourContentString = hourContentString+deStandardizedInterval;
        // Создаем билдер и передаем контекст приложения
        NotificationCompat.Builder builder = new NotificationCompat.Builder(context, "AstroClockNotification");
        // иконка
        builder.setSmallIcon(getIconResourceFromPlanetResource(planetRes));
        // большая иконка
        Bitmap bitmap = BitmapFactory.decodeResource(context.getResources(),
                getBigIconResourceFromPlanetResource(planetRes));
        builder.setLargeIcon(bitmap);
        // текст бегущей строки
        builder.setTicker("");
        // время показа уведомления
        builder.setWhen(System.currentTimeMillis());
        // заголовок уведомления
        builder.setContentTitle(planetString);
        // тескт основного уведомления
        builder.setContentText(hourContentString);

        // Главное активити, которое будет запущено по нажатию на уведомление
        Intent notificationIntent = new Intent(context, MainActivity.class);
        //FLAG_ACTIVITY_CLEAR_TOP - запустит активити, установив его в качестве корневого элемента стэка
        //FLAG_ACTIVITY_SINGLE_TOP - активити не будет создано повторно, если оно находится в верхней точке стэка.
        // См. также onNewIntent(Intent(новое намерение)).
        notificationIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP |
                Intent.FLAG_ACTIVITY_SINGLE_TOP);

        // создаем для интента ожидающее событие - тогда нотификация станет активной
        PendingIntent contentIntent = PendingIntent.getActivity(context, 0, notificationIntent, 0);
        // поместили его в билдер
        builder.setContentIntent(contentIntent);
        // создание NotificationManager для вывода уведомлений - уведомление
        notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);

        // The ringtone URI string, or null when none was chosen; it is only applied below Android
        // O.
        String ringtone = context.getSharedPreferences(KEY, Context.MODE_PRIVATE).getString(KEY, null);

        SharedPreferences spPrevious = context.getSharedPreferences(PREVIOUS_PLANET_ID, Context.MODE_PRIVATE);
        // -1 never equals a resource id, so the first run, or a call after deleteNotification,
        // always posts.
        int prevId = spPrevious.getInt(PREVIOUS_PLANET_ID, -1);
        Log.e(LOG_TAG, "MAKE NOTIFICATION planet= "+planetString+" interval= "+deStandardizedInterval);
        Log.e(LOG_TAG, "previousPlanetId = "+prevId+" planetId= "+planetRes);

        // планета не сменилась - уведомление не обновляем
        if (!forceUpdate && prevId == planetRes) {
            return;
        }

        // для версий 8 и выше нужен канал уведомлений
        if (Build.VERSION.SDK_INT>=Build.VERSION_CODES.O){
            // The channel id must match the one given to the builder; on O and later the channel,
            // not the notification, decides the sound.
            NotificationChannel notificationChannel = new NotificationChannel(
                    "AstroClockNotification", "AstroClock",
                    NotificationManager.IMPORTANCE_LOW);
            // Configure the notification channel.
            notificationChannel.enableLights(true);
            notificationChannel.enableVibration(true);
            notificationManager.createNotificationChannel(notificationChannel);
            Log.i(LOG_TAG, "channel - 2");
        }

        // The flags assignment below replaces every flag build() set rather than adding to them.
        notification = builder.build();
        // Notification.FLAG_ONGOING_EVENT - Flag, означающий, что уведомление не удаляется, например, из шторки
        notification.flags = Notification.FLAG_ONGOING_EVENT;
        // добавляем звук для уведомления через notification
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
            if (ringtone != null)
                notification.sound = Uri.parse(ringtone);
        }
        // The planet id is stored before posting, so the next hourly call can skip an unchanged
        // planet.
        spPrevious.edit().putInt(PREVIOUS_PLANET_ID, planetRes).apply();
        // Id 1 is the id deleteNotification cancels; both must stay equal.
        notificationManager.notify(1, notification);
    }

    /**
     * Resetting the stored planet to -1 makes the next makeNotification post even without
     * forceUpdate.
     */
    public void deleteNotification(){

        Log.e(LOG_TAG, "deleteNotification()");
        SharedPreferences previousPlanet = context.getSharedPreferences(PREVIOUS_PLANET_ID, Context.MODE_PRIVATE);
        previousPlanet.edit().putInt(PREVIOUS_PLANET_ID, -1).apply();


        notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        notificationManager.cancel(1);

    }

    // удаление уведомления
    // а также бегущей строки и
    // alarm manager
    public void cancel(){
        // The intent and request code must match those built in update(), or the alarm will not be
        // found.
        Intent nextIntent = new Intent(context, ChangeReceiver.class);
        // устанавливаем ему action
        nextIntent.setAction(ChangeReceiver.CHANGE_ACTION);
        // создаем pendingIntent
        PendingIntent pendingIntent = PendingIntent.getBroadcast(context, ALARM_MANAGER_ID, nextIntent, PendingIntent.FLAG_UPDATE_CURRENT);
        AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        // убираем alarm manager
        alarmManager.cancel(pendingIntent);
        // Also invalidates the PendingIntent itself, not just the alarm holding it.
        pendingIntent.cancel();
        // убираем уведомление
        deleteNotification();
    }

    /**
     * Maps a planet string resource to its large icon; any other value returns -1.
     */
    public int getBigIconResourceFromPlanetResource(int planetRes){
        switch (planetRes){
            case R.string.mercury : return R.mipmap.mercury_big;
            case R.string.venus : return R.mipmap.venus_big;
            case R.string.moon : return R.mipmap.moon_big;
            case R.string.sun : return R.mipmap.sun_big;
            case R.string.mars : return R.mipmap.mars_big;
            case R.string.jupiter : return R.mipmap.jupiter_big;
            case R.string.saturn : return R.mipmap.saturn_big;
        }
        return -1;
    }

    /**
     * Maps a planet string resource to its small icon; any other value returns -1.
     */
    public int getIconResourceFromPlanetResource(int planetRes){
        switch (planetRes){
            case R.string.mercury : return R.mipmap.mercury;
            case R.string.venus : return R.mipmap.venus;
            case R.string.moon : return R.mipmap.moon;
            case R.string.sun : return R.mipmap.sun;
            case R.string.mars : return R.mipmap.mars;
            case R.string.jupiter : return R.mipmap.jupiter;
            case R.string.saturn : return R.mipmap.saturn;
        }
        return -1;
    }

}
