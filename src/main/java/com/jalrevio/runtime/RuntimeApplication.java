package com.jalrevio.runtime;

import android.app.Application;
import android.content.pm.ApplicationInfo;

import com.jalrevio.runtime.dlna.DlnaHelper;
import com.jalrevio.runtime.gitv.GitvHelper;
import com.jalrevio.runtime.m1905.M1905Helper;
import com.jalrevio.runtime.usb.UsbConfig;
import com.jalrevio.runtime.utils.ActivityStack;
import com.talterio.toolkit.utils.Utils;
import com.talterio.toolkit.utils.log.L;

public class RuntimeApplication extends Application {

    @Override
    public void onCreate() {
        super.onCreate();
        L.init((getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE) != 0);
        Utils.init(this);
        ActivityStack.getInstance().register(this);
        DlnaHelper.init(this, null);
        GitvHelper.init(this);
        M1905Helper.init(this);
        UsbConfig.skipConfig(this);
    }
}
