package com.soldanex.mobile.astroclock.UpdateService;

import android.content.Context;
import android.content.Intent;

public class StartUpdateService {
    private Context context;

    public StartUpdateService(Context context){
        this.context =  context;
    }

    /**
     * Starts the hourly chain: ChangeReceiver updates the notification and arms the next hour.
     */
    public void startService(){
        Intent intent = new Intent(context, ChangeReceiver.class);
        intent.setAction(ChangeReceiver.CHANGE_ACTION);
        context.sendBroadcast(intent);
    }

}
