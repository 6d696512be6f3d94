package com.soldanex.mobile.astroclock.UpdateService;

import android.content.Context;
import android.content.Intent;

import com.soldanex.mobile.astroclock.Core.SharedParameters;

public class StartUpdateService {
    private Context context;

    public StartUpdateService(Context context){
        this.context =  context;
    }

    /**
     * Starts the hourly chain: ChangeReceiver posts the notification, whatever planet was
     * stored, and arms the next hour. Until the saved place has its zone, the first built hour
     * list starts it instead, so no day is cached in another zone.
     */
    public void startService(){
        SharedParameters parameters = new SharedParameters(context);
        if (parameters.timeZoneFlag.equals(parameters.city)) {
            Intent intent = new Intent(context, ChangeReceiver.class);
            // any other action than ChangeReceiver's own forces the update
            intent.setAction("START_UPDATE");
            context.sendBroadcast(intent);
        }
    }

}
