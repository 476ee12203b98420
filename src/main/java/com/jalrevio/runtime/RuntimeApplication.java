/*
 * Sets the process up once at start. The Utils and logging setup come first so that every later
 * step can use them. Then the engine is initialised and given its log adapter, config manager,
 * interceptors in a fixed order, modules and a view controller. Last, the debug receiver, the
 * locally stored plugins and the helper integrations are brought up.
 */
package com.jalrevio.runtime;

import android.app.Application;
import android.content.pm.ApplicationInfo;

import app.download.LocalPluginStore;
import app.log.LogDispatchAdapter;

import com.jalrevio.runtime.debug.DebugReceiver;
import com.jalrevio.runtime.dlna.DlnaHelper;
import com.jalrevio.runtime.gitv.GitvHelper;
import com.jalrevio.runtime.interceptors.BlockedAppInterceptor;
import com.jalrevio.runtime.interceptors.PolicyInterceptor;
import com.jalrevio.runtime.interceptors.UserPrivacyDialogInterceptor;
import com.jalrevio.runtime.m1905.M1905Helper;
import com.jalrevio.runtime.model.DefaultConfigManager;
import com.jalrevio.runtime.module.AppUtilsModule;
import com.jalrevio.runtime.module.ESVerifyModule;
import com.jalrevio.runtime.module.UcDeviceModule;
import com.jalrevio.runtime.usb.UsbConfig;
import com.jalrevio.runtime.utils.ActivityStack;
import com.talterio.toolkit.utils.Utils;
import com.talterio.toolkit.utils.log.L;
import com.tencent.extend.views.RelayMarqueePairViewController;

import dradelor.sdk.core.internal.EsManager;
import dradelor.sdk.core.plugin.PluginManager;

public class RuntimeApplication extends Application {

    @Override
    public void onCreate() {
        super.onCreate();
        // The flag comes from the manifest's debuggable bit, which debug builds set.
        L.init((getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE) != 0);
        Utils.init(this);
        ActivityStack.getInstance().register(this);

        EsManager engine = EsManager.get();
        // Runs before any setter so the engine holds the context first.
        engine.init(this);
        engine.setLogAdapter(new LogDispatchAdapter());
        engine.setConfigManager(new DefaultConfigManager());
        // The dialog first, so that agreeing or entering once reaches PolicyInterceptor as allowed.
        engine.addInterceptor(new UserPrivacyDialogInterceptor());
        engine.addInterceptor(new PolicyInterceptor());
        // Added last, so it runs after the privacy and policy steps.
        engine.addInterceptor(new BlockedAppInterceptor(this));
        engine.registerModule(new AppUtilsModule());
        engine.registerModule(new ESVerifyModule());
        engine.registerModule(new UcDeviceModule());
        engine.registerController(RelayMarqueePairViewController.class);

        DebugReceiver.register(this);
        // Registers plugins stored earlier. The debug test calls onCreate again to see uploads
        // come back after the manager is reset.
        LocalPluginStore.restoreLocalPlugins(PluginManager.getInstance());

        DlnaHelper.init(this, null);
        GitvHelper.init(this);
        M1905Helper.init(this);
        UsbConfig.skipConfig(this);
    }
}
