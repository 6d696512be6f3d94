package com.soldanex.mobile.astroclock.UpdateService;

import android.content.Context;

public class StartUpdateService {
    private Context context;

    public StartUpdateService(Context context){
        this.context =  context;
    }

    public void startService(){
    }

}
