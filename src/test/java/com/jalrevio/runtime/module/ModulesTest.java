/*
 * Exercises modules registered with EsManager and a view it creates. Each module is looked up by
 * class through module() and answers through a callback that writes the shared resolved field;
 * every assertion reads that field right after the call, so the callbacks must run before the call
 * returns. It also checks the log listeners and config manager during an app launch. Last, it
 * covers the RelayMarqueePairView built from Hippy props: colours, sizes, widths, the alternating
 * scroll of its two texts while focused, and the split of its width by ratio.
 */
package com.jalrevio.runtime.module;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.graphics.Color;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.jalrevio.runtime.activity.MainActivity;
import com.jalrevio.runtime.model.DefaultConfigManager;
import com.jalrevio.runtime.utils.RuntimePrefs;
import com.tencent.extend.views.RelayMarqueePairView;
import com.tencent.mtt.hippy.common.HippyArray;
import com.tencent.mtt.hippy.common.HippyMap;
import com.tencent.mtt.hippy.utils.PixelUtil;

import dradelor.sdk.core.f;
import dradelor.sdk.core.internal.EsManager;
import dradelor.sdk.support.args.EsMap;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowLooper;

@RunWith(RobolectricTestRunner.class)
public class ModulesTest {

    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * The last value passed to a module callback; each call overwrites it.
     */
    private Object resolved;

    /**
     * asSubclass throws ClassCastException before the lookup if the type does not implement
     * IEsModule.
     */
    private <T> T module(Class<T> type) {
        return type.cast(EsManager.get().getModule(type.asSubclass(dradelor.sdk.support.module.IEsModule.class)));
    }

    @Test
    public void appUtilsModuleImageFlagPolicyAndRestart() {
        AppUtilsModule m = module(AppUtilsModule.class);
        // relieveImageSize(true) sets the flag that is read back through f.a().
        m.relieveImageSize(true);
        assertTrue(f.a().isRelieveImageSize());

        // The policy answer is true only for the package stored with the privacy flag; another
        // package or an empty one gives false.
        RuntimePrefs.setPrivacyShow("es.a", true);
        m.isShowPolicy("es.a", v -> resolved = v);
        assertEquals(true, resolved);
        m.isShowPolicy("es.b", v -> resolved = v);
        assertEquals(false, resolved);
        m.isShowPolicy("", v -> resolved = v);
        assertEquals(false, resolved);

        // An empty package leaves the stored flag alone, while disagreePolicyAndRestart clears it
        // and relaunches MainActivity with CLEAR_TASK.
        m.disagreePolicy("");
        assertTrue(RuntimePrefs.isShowPrivacy());
        m.disagreePolicyAndRestart("es.a");
        assertFalse(RuntimePrefs.isShowPrivacy());
        Intent relaunch = shadowOf(app).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), relaunch.getComponent().getClassName());
        assertTrue((relaunch.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TASK) != 0);
    }

    @Test
    public void verifyModuleAnswersStoredLicencesOnly() {
        // A licence comes back only when a real one is stored. The runtime licence, nothing stored
        // and the stored value NONE all answer an empty string, while GITV comes back as it is.
        ESVerifyModule m = module(ESVerifyModule.class);
        m.getRuntimeLicense(v -> resolved = v);
        assertEquals("", ((EsMap) resolved).get("license"));
        m.getLicense("es.a", v -> resolved = v);
        assertEquals("", ((EsMap) resolved).get("license"));
        RuntimePrefs.setAppLicense("es.a", "NONE");
        m.getLicense("es.a", v -> resolved = v);
        assertEquals("", ((EsMap) resolved).get("license"));
        RuntimePrefs.setAppLicense("es.a", "GITV");
        m.getLicense("es.a", v -> resolved = v);
        assertEquals("GITV", ((EsMap) resolved).get("license"));
    }

    @Test
    public void deviceModuleRectPerActivityAndGpuFallback() {
        UcDeviceModule m = module(UcDeviceModule.class);
        // With no activity running, the rect map is empty.
        m.getActivityRect(v -> resolved = v);
        assertEquals(0, ((EsMap) resolved).size());

        // Once an activity is set up, the rect has positive width and height. Asking again returns
        // the same map object, while setting up a second activity yields a new one.
        ActivityController<Activity> first = Robolectric.buildActivity(Activity.class).setup();
        m.getActivityRect(v -> resolved = v);
        EsMap rect = (EsMap) resolved;
        assertTrue((Integer) rect.get("right") > (Integer) rect.get("left"));
        assertTrue((Integer) rect.get("bottom") > (Integer) rect.get("top"));
        m.getActivityRect(v -> resolved = v);
        assertSame(rect, resolved);
        Robolectric.buildActivity(Activity.class).setup();
        m.getActivityRect(v -> resolved = v);
        assertNotSame(rect, resolved);
        first.destroy();

        // The GPU query answers an empty string here.
        m.getGPUInfo(v -> resolved = v);
        assertEquals("", resolved);
    }

    @Test
    public void engineLogLinesReachEveryListenerAndConfigManagerIsHeld() {
        assertTrue(EsManager.get().getConfigManager() instanceof DefaultConfigManager);
        List<String> first = new ArrayList<>();
        List<String> second = new ArrayList<>();
        EsManager.get().getLogListeners().add((level, msg) -> first.add(level + " " + msg));
        EsManager.get().getLogListeners().add((level, msg) -> second.add(msg));
        // Privacy is marked for the app's own package, so the launch of es.log goes ahead without
        // the policy screen.
        RuntimePrefs.setPrivacyShow(app.getPackageName(), true);
        ActivityController<MainActivity> c = Robolectric.buildActivity(MainActivity.class,
                new Intent(app, MainActivity.class).putExtra(EsManager.EXTRA_PKG, "es.log")).setup();
        assertTrue(first.contains("I start es app es.log"));
        assertTrue(second.contains("show es app es.log"));
        c.pause().stop().destroy();
    }

    /**
     * Creates the view by its registered name through EsManager inside a fresh activity, gives it
     * a 300 by 40 px frame, and runs the looper for 100 ms so layout is done before the caller
     * measures anything.
     */
    private RelayMarqueePairView relay(HippyMap props) throws Exception {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        FrameLayout root = new FrameLayout(activity);
        activity.setContentView(root);
        RelayMarqueePairView view = (RelayMarqueePairView) EsManager.get().createView(activity, "RelayMarqueePairView", props);
        root.addView(view, new FrameLayout.LayoutParams(300, 40));
        ShadowLooper.idleMainLooper(100, TimeUnit.MILLISECONDS);
        return view;
    }

    @Test
    public void relayViewTakesItsPropsAndScrollsOneTextAtATimeWhileFocused() throws Exception {
        HippyMap props = new HippyMap();
        // The 200 extra characters make each text much longer than its box, so both have room to
        // scroll.
        props.pushObject("text0", "first " + "x".repeat(200));
        props.pushObject("text1", "second " + "y".repeat(200));
        props.pushObject("text0Color", "#FF0000");
        props.pushObject("text1Color", "#00FF00");
        props.pushObject("text0Width", 100);
        props.pushObject("textGap", 20);
        props.pushObject("text0Size", 12);
        props.pushObject("text1Size", 14);
        RelayMarqueePairView view = relay(props);
        TextView text0 = (TextView) view.getChildAt(0);
        TextView text1 = (TextView) view.getChildAt(1);
        assertTrue(text0.getText().toString().startsWith("first"));
        assertEquals(Color.RED, text0.getCurrentTextColor());
        assertEquals(Color.GREEN, text1.getCurrentTextColor());
        assertEquals(14F, text1.getTextSize(), 0.01F);
        // text0 keeps its 100 px width and text1 gets the rest after the 20 px gap: 300 - 100 - 20
        // = 180; text1Size 14 also comes out as 14 px.
        assertEquals(100, text0.getWidth());
        assertEquals(180, text1.getWidth());

        StringBuilder turns = new StringBuilder();
        // The scroll listeners report forward moves to turn, so turns records which text scrolled,
        // in order. Within 10 s of focus it must begin 0101, with the texts taking turns.
        text0.setOnScrollChangeListener((v, x, y, oldX, oldY) -> turn(turns, '0', x > oldX && x > 0));
        text1.setOnScrollChangeListener((v, x, y, oldX, oldY) -> turn(turns, '1', x > oldX && x > 0));
        assertTrue(view.requestFocus());
        assertTrue(view.isSelected());
        ShadowLooper.idleMainLooper(10, TimeUnit.SECONDS);
        assertTrue(turns.toString(), turns.toString().startsWith("0101"));

        // Moving focus to another view deselects the relay and leaves neither text focused. It
        // also puts text0 back at scroll 0 and stops any further turns.
        View other = new View(view.getContext());
        other.setFocusable(true);
        ((FrameLayout) view.getParent()).addView(other, new FrameLayout.LayoutParams(10, 10));
        assertTrue(other.requestFocus());
        ShadowLooper.idleMainLooper(10, TimeUnit.SECONDS);
        assertFalse(view.isSelected());
        assertFalse(text0.isFocused() || text1.isFocused());
        assertEquals(0, text0.getScrollX());
        int stopped = turns.length();
        ShadowLooper.idleMainLooper(10, TimeUnit.SECONDS);
        assertEquals(stopped, turns.length());
    }

    /** Notes which text scrolled forward, once per turn. */
    private static void turn(StringBuilder turns, char text, boolean forward) {
        // Only forward moves count, and a repeat of the last text is dropped, so one long scroll
        // of a text adds a single letter.
        if (forward && (turns.length() == 0 || turns.charAt(turns.length() - 1) != text)) {
            turns.append(text);
        }
    }

    @Test
    @Config(qualifiers = "xhdpi")
    public void relayViewSplitsItsWidthByRatio() throws Exception {
        // A 2:1 textRatio splits the 300 px frame into 200 and 100 px; with no gap prop set, the
        // two widths fill the frame exactly.
        HippyMap props = new HippyMap();
        HippyArray ratio = new HippyArray();
        ratio.pushObject(2);
        ratio.pushObject(1);
        props.pushObject("textRatio", ratio);
        RelayMarqueePairView view = relay(props);
        view.requestLayout();
        ShadowLooper.idleMainLooper(100, TimeUnit.MILLISECONDS);
        assertEquals(200, view.getChildAt(0).getWidth());
        assertEquals(100, view.getChildAt(1).getWidth());
        assertEquals(LinearLayout.HORIZONTAL, view.getOrientation());
        // the default size is 18 dp in pixels
        assertEquals(PixelUtil.dp2px(18), ((TextView) view.getChildAt(0)).getTextSize(), 0.01F);
        assertEquals(View.VISIBLE, view.getChildAt(1).getVisibility());
    }
}
