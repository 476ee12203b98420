package dradelor.sdk.core.internal;

import android.content.Context;
import android.content.Intent;
import android.view.View;

import app.log.LogListener;

import com.talterio.toolkit.bolts.interceptor.a;
import com.tencent.extend.ESBaseConfigManager;
import com.tencent.mtt.hippy.adapter.DefaultLogAdapter;
import com.tencent.mtt.hippy.annotation.HippyController;
import com.tencent.mtt.hippy.annotation.HippyControllerProps;
import com.tencent.mtt.hippy.common.HippyMap;
import com.tencent.mtt.hippy.uimanager.HippyViewController;

import dradelor.sdk.core.EsData;
import dradelor.sdk.core.plugin.PluginManager;
import dradelor.sdk.core.pm.EsPageView;
import dradelor.sdk.support.EsException;
import dradelor.sdk.support.module.IEsModule;

import java.lang.reflect.Method;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.CopyOnWriteArraySet;

/**
 * Stand-in for the engine's manager (the engine is not in this repository). It holds what the
 * app registers (launch interceptors, JS modules, config manager, log adapter, Hippy view
 * controllers) and starts ES apps: it runs the interceptors in order, each answering at once or
 * later, then hands a placeholder page to the host activity, telling the host's cover how the
 * launch goes.
 */
public class EsManager {

    /** The intent extra that names the app the launcher activity starts. */
    public static final String EXTRA_PKG = "es_pkg";

    /** The activity that shows ES apps. */
    public interface Host {
        dradelor.sdk.support.cover.a createCover(String pkg);

        void showPage(EsPageView page);
    }

    private static final EsManager INSTANCE = new EsManager();

    private Context context;
    private final List<a<EsData>> interceptors = new CopyOnWriteArrayList<>();
    private final Map<Class<?>, IEsModule> modules = new ConcurrentHashMap<>();
    private final Map<String, Class<? extends HippyViewController<?>>> controllers = new ConcurrentHashMap<>();
    private final Set<LogListener> logListeners = new CopyOnWriteArraySet<>();
    private ESBaseConfigManager configManager;
    private DefaultLogAdapter logAdapter;
    private SoManagerImpl soManager;
    private Host host;

    public static EsManager get() {
        return INSTANCE;
    }

    /** Starts the engine clean for this application. */
    public void init(Context c) {
        context = c.getApplicationContext();
        interceptors.clear();
        modules.clear();
        controllers.clear();
        logListeners.clear();
        configManager = null;
        logAdapter = new DefaultLogAdapter();
        soManager = new SoManagerImpl();
        host = null;
        PluginManager.getInstance().reset();
        h.k().L(null);
        dradelor.sdk.core.f.a().e(false);
    }

    public Context getContext() {
        return context;
    }

    public SoManagerImpl getSoManager() {
        return soManager;
    }

    public void addInterceptor(a<EsData> interceptor) {
        interceptors.add(interceptor);
    }

    public void registerModule(IEsModule module) {
        module.init(context);
        modules.put(module.getClass(), module);
    }

    public <T extends IEsModule> T getModule(Class<T> type) {
        return type.cast(modules.get(type));
    }

    public void setConfigManager(ESBaseConfigManager manager) {
        configManager = manager;
    }

    public ESBaseConfigManager getConfigManager() {
        return configManager;
    }

    public void setLogAdapter(DefaultLogAdapter adapter) {
        logAdapter = adapter;
    }

    public Set<LogListener> getLogListeners() {
        return logListeners;
    }

    public void registerController(Class<? extends HippyViewController<?>> controller) {
        controllers.put(controller.getAnnotation(HippyController.class).name(), controller);
    }

    /** Makes the view of a page node through its registered controller and applies its props. */
    public View createView(Context c, String name, HippyMap props) throws Exception {
        HippyViewController<?> controller = controllers.get(name).getDeclaredConstructor().newInstance();
        View view = controller.createView(c, props);
        for (String key : props.keySet()) {
            for (Method method : controller.getClass().getMethods()) {
                HippyControllerProps prop = method.getAnnotation(HippyControllerProps.class);
                if (prop != null && prop.name().equals(key)) {
                    Object value = props.get(key);
                    if (HippyControllerProps.NUMBER.equals(prop.defaultType())) {
                        value = ((Number) value).intValue();
                    }
                    method.invoke(controller, view, value);
                }
            }
        }
        return view;
    }

    public void setHost(Host host) {
        this.host = host;
    }

    public Host getHost() {
        return host;
    }

    /** Starts an app in the host activity, or opens the launcher activity for it. */
    public void start(EsData data) {
        logAdapter.log("I", "start es app " + data.i());
        if (host == null) {
            Intent intent = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
            intent.putExtra(EXTRA_PKG, data.i()).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            context.startActivity(intent);
            return;
        }
        Host target = host;
        dradelor.sdk.support.cover.a cover = target.createCover(data.i());
        if (context.getPackageName().equals(data.i())) {
            cover.a(null);
        }
        cover.c(data.i());
        next(0, data, target, cover);
    }

    private void next(int index, EsData data, Host target, dradelor.sdk.support.cover.a cover) {
        if (index == interceptors.size()) {
            logAdapter.log("I", "show es app " + data.i());
            target.showPage(new EsPageView((Context) target, data));
            cover.b();
            cover.e();
            return;
        }
        interceptors.get(index).a(data, new a.a_2() {
            private boolean answered;

            @Override
            public void a() {
                if (!answered) {
                    answered = true;
                    logAdapter.log("W", "es app " + data.i() + " stopped by interceptor " + index);
                    cover.d(new EsException("launch of " + data.i() + " was stopped"));
                }
            }

            @Override
            public void b() {
                if (!answered) {
                    answered = true;
                    next(index + 1, data, target, cover);
                }
            }
        });
    }
}
