/*
 * Relays any broadcast that carries an action to the alarm and reminder receivers as explicit
 * broadcasts with the action BOOT_ACTION, so that both get the same restart signal; intents
 * without an action are only logged.
 */
package com.soldanex.mobile.astroclock.UpdateService;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

import com.soldanex.mobile.astroclock.AlarmService.AlarmReceiver;
import com.soldanex.mobile.astroclock.ReminderService.ReminderReceiver;

public class BootReceiver extends BroadcastReceiver {
    private final String BOOT_ACTION = "BOOT_ACTION";

    @Override
    public void onReceive(Context context, Intent intent) {
        Log.e(Regular.LOG_TAG, "BootReceiver onReceive");
        // пересылаем событие загрузки приемникам будильника и напоминаний
        if (intent.getAction() != null) {
            Intent startIntent = new Intent(context, AlarmReceiver.class);
            startIntent.setAction(BOOT_ACTION);
            context.sendBroadcast(startIntent);
            // A fresh Intent is built because an explicit intent names one target component.
            startIntent = new Intent(context, ReminderReceiver.class);
            startIntent.setAction(BOOT_ACTION);
            context.sendBroadcast(startIntent);
        }
    }
}
