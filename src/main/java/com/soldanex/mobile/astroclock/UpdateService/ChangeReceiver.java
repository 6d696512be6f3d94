/*
 * Routes broadcasts by action into background tasks. The hourly CHANGE_ACTION that Regular.update
 * arms with AlarmManager refreshes the planet-hour notification only if the planet changed.
 * ACTION_UPDATE redraws the digital widgets named in the intent's widget id extra. Any other
 * action, such as START_UPDATE from StartUpdateService, does both and forces the notification to
 * be rebuilt. Each Regular.update run also arms the next alarm, so the CHANGE_ACTION case keeps
 * the hourly chain going.
 */
package com.soldanex.mobile.astroclock.UpdateService;

import android.appwidget.AppWidgetManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.util.Log;

import com.soldanex.mobile.astroclock.Widgets.Digital.DigitalWidget;

public class ChangeReceiver extends BroadcastReceiver {

    public static String CHANGE_ACTION = "com.soldanex.mobile.astroclock.UpdateService.CHANGE_ACTION";
    public static String ACTION_UPDATE = "com.soldanex.mobile.astroclock.UpdateService.ACTION_UPDATE";

    @Override
    public void onReceive(Context context, Intent intent) {
        Log.e(Regular.LOG_TAG, "ChangeReceiver onReceive");
        if (intent.getAction()!=null) {
            Log.e(Regular.LOG_TAG, "ChangeReceiver " + intent.getAction());
        }else {
            Log.e(Regular.LOG_TAG, "ChangeReceiver " + intent.getAction());
        }
        if (intent.getAction()!=null) {
            // смотрим что у нас за action
            String action = intent.getAction();
            // Case labels must be constants, so literal strings repeat CHANGE_ACTION and
            // ACTION_UPDATE. Because those fields are not final, changing one without its label
            // would send that action to the default branch.
            switch (action) {
                // если пришло сообщение о смене планетного часа
                case "com.soldanex.mobile.astroclock.UpdateService.CHANGE_ACTION":
                    // false lets makeNotification skip reposting when the stored planet id matches
                    // the current one.
                    new AsyncUpdateRegular(false).execute(context);
                    break;
                case "com.soldanex.mobile.astroclock.UpdateService.ACTION_UPDATE":
                    new ChangeReceiver.AsyncUpdateWidget(intent.getIntArrayExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS)).execute(context);
                    break;
                default:
                    new AsyncUpdateRegular(true).execute(context);
                    new ChangeReceiver.AsyncUpdateWidget(intent.getIntArrayExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS)).execute(context);
            }
        }
    }

    static class AsyncUpdateRegular extends AsyncTask<Context, Void, Void> {
        private final boolean forceUpdate;
        AsyncUpdateRegular(boolean forceUpdate){
            this.forceUpdate = forceUpdate;
        }

        @Override
        protected Void doInBackground(Context... params) {
            Log.e(Regular.LOG_TAG, "doInBackground AsyncUpdateRegular");
            Regular regular = new Regular(params[0]);
            regular.update(forceUpdate);
            return null;
        }
    }

    static class AsyncUpdateWidget extends AsyncTask<Context, Void, Void> {
        private int[] allWidgetIds;

        public AsyncUpdateWidget(int[] allWidgetIds) {
            this.allWidgetIds = allWidgetIds;
        }

        @Override
        protected Void doInBackground(Context... params) {
            Log.e(Regular.LOG_TAG, "doInBackground AsyncUpdateWidget");
            DigitalWidget dwidget = new DigitalWidget();
            // Обновляем экземпляры виджетов через цикл по ID
            if (allWidgetIds != null) {
                for (int widgetID : allWidgetIds) {
                    dwidget.updateWidget(params[0], AppWidgetManager.getInstance(params[0]), widgetID);
                }
            }
            return null;
        }
    }

}
