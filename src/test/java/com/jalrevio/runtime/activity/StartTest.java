/*
 * Drives the launcher MainActivity through its start paths under Robolectric: the first-run policy
 * screen answered with agree, once, disagree or back, another app started under the loading cover,
 * the broadcasts that change the API host or start an app by protocol, and the local debug server.
 * launch and policyScreen add every controller to started, so the @After method can tear them all
 * down. policyScreen takes the pending start from the application shadow, so it must come after
 * the launch that triggers it. page reaches the page view through the activity's page fragment.
 */
package com.jalrevio.runtime.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.util.Base64;
import android.view.View;
import android.webkit.WebView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.jalrevio.runtime.debug.DebugConfig;
import com.jalrevio.runtime.utils.RuntimePrefs;
import com.jalrevio.runtime.views.adapter.PolicyAdapter;
import com.jalrevio.runtime.views.cover.LoadingCoverView;
import com.jalrevio.runtime.views.cover.MyCustomCoverView;
import com.quark.yun.tv.R;
import com.talterio.toolkit.utils.log.L;

import dradelor.sdk.core.internal.EsManager;
import dradelor.sdk.core.internal.h;
import dradelor.sdk.core.pm.EsPageView;

import java.net.HttpURLConnection;
import java.net.URL;
import java.util.concurrent.TimeUnit;
import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class StartTest {

    /**
     * The home app's package, which also prefixes the broadcast actions used below.
     */
    private static final String HOME = "com.quark.yun.tv";

    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Controllers in start order; index 0 is the first launcher, which tests remove or recreate by
     * position.
     */
    private final List<ActivityController<?>> started = new ArrayList<>();

    /**
     * Tears down every started activity, then sets L.DEBUG back to true because one test turns it
     * off.
     */
    @After
    public void destroyAll() {
        for (ActivityController<?> controller : started) {
            controller.pause().stop().destroy();
        }
        L.DEBUG = true;
    }

    /**
     * A null pkg starts the default home app; the extra is set only for a non-null value.
     */
    private MainActivity launch(String pkg) {
        Intent intent = new Intent(app, MainActivity.class);
        if (pkg != null) {
            intent.putExtra(EsManager.EXTRA_PKG, pkg);
        }
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class, intent).setup();
        started.add(controller);
        return controller.get();
    }

    /**
     * Fails unless the next recorded start is UserPolicyActivity, then builds that activity from
     * the very Intent the launcher started.
     */
    private UserPolicyActivity policyScreen() {
        Intent next = shadowOf(app).getNextStartedActivity();
        assertNotNull("the policy screen opens", next);
        assertEquals(UserPolicyActivity.class.getName(), next.getComponent().getClassName());
        ActivityController<UserPolicyActivity> controller = Robolectric.buildActivity(UserPolicyActivity.class, next).setup();
        started.add(controller);
        return controller.get();
    }

    /**
     * Returns null while no page fragment exists, which is how the tests check that no page was
     * shown.
     */
    private static EsPageView page(MainActivity activity) {
        return activity.getPageFragment() == null ? null : activity.getPageFragment().getPageView();
    }

    /**
     * Polls up to 300 times, 100 ms apart (about 30 s), idling the main looper each time, until
     * the error panel's version view appears. On timeout it returns quietly and leaves the
     * assertions to fail.
     */
    private static void waitForErrorPanel(MainActivity activity) throws InterruptedException {
        for (int i = 0; i < 300 && activity.findViewById(R.id.tv_tip_versionname) == null; i++) {
            Thread.sleep(100);
            ShadowLooper.idleMainLooper();
        }
    }

    /**
     * Posts to the hello endpoint on the loopback port; a refused connection throws IOException,
     * which the first test uses to tell that the server is down.
     */
    private static int hello() throws Exception {
        HttpURLConnection c = (HttpURLConnection) new URL("http://127.0.0.1:36366/api/v1/hello").openConnection();
        c.setRequestMethod("POST");
        return c.getResponseCode();
    }

    @Test
    public void freshInstallAgreeShowsHomePageAndNextStartSkipsThePolicy() throws Exception {
        MainActivity activity = launch(null);
        // Before any answer, the home launch shows its custom cover and no page, and the debug
        // server already answers 200.
        assertTrue(activity.findViewById(R.id.cover) instanceof MyCustomCoverView);
        assertNull(page(activity));
        assertEquals(200, hello());
        // the splash ends while the policy screen waits: no error details for that
        ShadowLooper.idleMainLooper(2, TimeUnit.SECONDS);
        // The real-time sleep lets work off the main thread finish before the looper is idled
        // again.
        Thread.sleep(500);
        ShadowLooper.idleMainLooper();
        assertNull(activity.findViewById(R.id.tv_tip_versionname));

        UserPolicyActivity policy = policyScreen();
        RecyclerView list = policy.findViewById(R.id.policy_list);
        // The policy list has two entries. Rebinding the first holder with position 1 must keep
        // its text size.
        assertEquals(2, list.getAdapter().getItemCount());
        // an item bound again keeps its size
        PolicyAdapter.PolicyViewHolder item = (PolicyAdapter.PolicyViewHolder) list.findViewHolderForAdapterPosition(0);
        float textSize = ((TextView) item.itemView).getTextSize();
        ((PolicyAdapter) list.getAdapter()).bindViewHolder(item, 1);
        assertEquals(textSize, ((TextView) item.itemView).getTextSize(), 0.01F);
        // Clicking the second row loads the bundled privacy policy page into the policy WebView.
        list.getChildAt(1).performClick();
        assertEquals("file:///android_asset/policy/privacy_policy.html",
                shadowOf((WebView) policy.findViewById(R.id.policy_web)).getLastLoadedUrl());

        // Agreeing closes the policy screen, shows the home page to the user and stores the
        // privacy flag; three more seconds let the cover fade out and leave the view tree.
        policy.findViewById(R.id.btn_agree).performClick();
        assertTrue(policy.isFinishing());
        assertEquals(HOME, page(activity).getPageName());
        assertTrue(page(activity).isVisibleToUser());
        assertTrue(RuntimePrefs.isShowPrivacy());
        ShadowLooper.idleMainLooper(3, TimeUnit.SECONDS);
        assertNull("the cover faded out", activity.findViewById(R.id.cover));

        // Destroying the first launcher hides its page and shuts the debug server, so hello must
        // throw.
        started.remove(0).pause().stop().destroy();
        assertFalse(page(activity) != null && page(activity).isVisibleToUser());
        try {
            hello();
            throw new AssertionError("debug server still answers");
        } catch (java.io.IOException expected) {
            // the server is off once the launcher is gone
        }
        // With the flag stored, a second launch starts no policy screen and opens the home page
        // directly.
        MainActivity again = launch(null);
        assertNull(shadowOf(app).getNextStartedActivity());
        assertEquals(HOME, page(again).getPageName());
    }

    @Test
    public void enterOnceShowsThePageThisTimeOnly() {
        MainActivity activity = launch(null);
        // Enter once shows the page this time, yet the show-once flag reads false afterwards.
        policyScreen().findViewById(R.id.btn_once).performClick();
        assertEquals(HOME, page(activity).getPageName());
        assertFalse(RuntimePrefs.isShowOnce());

        MainActivity again = launch(null);
        // Backing out of the policy screen on the next launch leaves that launcher without a page.
        policyScreen().onBackPressed();
        assertNull(page(again));

        // recreated, the first launcher restores its page fragment empty while the policy is asked again
        MainActivity recreated = (MainActivity) started.get(0).recreate().get();
        policyScreen();
        assertNull(page(recreated));
    }

    @Test
    public void disagreeShowsTheErrorDetailsWithoutThePage() throws Exception {
        // After disagree and 3 s of splash time, the error panel shows the version name and
        // channel, the IP line is gone, the cover stays and no privacy flag is stored.
        MainActivity activity = launch(null);
        policyScreen().findViewById(R.id.btn_disagree).performClick();
        ShadowLooper.idleMainLooper(3, TimeUnit.SECONDS);
        waitForErrorPanel(activity);
        assertNull(page(activity));
        assertNotNull(activity.findViewById(R.id.cover));
        assertTrue(((TextView) activity.findViewById(R.id.tv_tip_versionname)).getText().toString().contains("1.0.0"));
        assertTrue(((TextView) activity.findViewById(R.id.tv_tip_channel)).getText().toString().contains("default"));
        assertEquals(View.GONE, activity.findViewById(R.id.tv_tip_ip).getVisibility());
        assertFalse(RuntimePrefs.isShowPrivacy());
    }

    @Test
    public void otherAppStartsUnderTheLoadingCoverWithLicenceNone() {
        // The home app's privacy is already accepted, so no policy screen appears. The licence
        // stored earlier for es.other reads NONE after the launch, and no cover is left.
        RuntimePrefs.setPrivacyShow(HOME, true);
        RuntimePrefs.setAppLicense("es.other", "L1");
        MainActivity activity = launch("es.other");
        assertEquals("es.other", page(activity).getPageName());
        assertEquals("NONE", RuntimePrefs.getAppLicense("es.other"));
        assertNull(activity.findViewById(R.id.cover));
    }

    @Test
    public void loadingCoverShowsItsErrorAfterTenSeconds() {
        // Without the privacy flag, another app waits behind the loading cover; its message stays
        // the loading text through 9 s and turns into the error message at 10 s.
        MainActivity activity = launch("es.other");
        UserPolicyActivity policy = policyScreen();
        assertTrue(activity.findViewById(R.id.cover) instanceof LoadingCoverView);
        TextView info = activity.findViewById(R.id.tv_info);
        ShadowLooper.idleMainLooper(9, TimeUnit.SECONDS);
        assertEquals(app.getString(R.string.es_loading), info.getText().toString());
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
        assertEquals(app.getString(R.string.es_load_err_msg), info.getText().toString());
        // Backing out of the policy screen leaves the launcher without a page.
        policy.onBackPressed();
        assertNull(page(activity));
    }

    @Test
    public void changeApiHostStoresItClearsCachesRelaunchesAndTheNextStartUsesIt() {
        // getDir creates app_rpk in the data folder, so the broadcast has a cache folder to
        // delete.
        app.getDir("rpk", 0);
        // Changing the host stores it, shows a toast and deletes app_rpk right away, but the
        // relaunch with CLEAR_TASK only starts once the looper moves a further second.
        app.sendBroadcast(new Intent(HOME + ".ACTION_CHANGE_API_HOST").putExtra("host", "http://127.0.0.1:9"));
        ShadowLooper.idleMainLooper();
        assertEquals("http://127.0.0.1:9", DebugConfig.getInstance().getApiHost());
        assertNotNull(ShadowToast.getTextOfLatestToast());
        assertFalse(new java.io.File(app.getDataDir(), "app_rpk").exists());
        assertNull(shadowOf(app).getNextStartedActivity());
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
        Intent relaunch = shadowOf(app).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), relaunch.getComponent().getClassName());
        assertTrue((relaunch.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TASK) != 0);

        // After a second onCreate the stored host is read back through h.k(). The value clear
        // removes it, so the next onCreate leaves null there.
        app.onCreate();
        assertEquals("http://127.0.0.1:9", h.k().getApiHost());
        app.sendBroadcast(new Intent(HOME + ".ACTION_CHANGE_API_HOST").putExtra("host", "clear"));
        ShadowLooper.idleMainLooper();
        app.onCreate();
        assertNull(h.k().getApiHost());
    }

    @Test
    public void testProtocolStartsTheNamedAppOnlyInADebuggableBuild() {
        RuntimePrefs.setPrivacyShow(HOME, true);
        MainActivity activity = launch(null);
        // The payload is a JSON object naming the package, encoded as URL-safe Base64 without line
        // wrapping.
        String data = Base64.encodeToString("{\"pkg\":\"es.proto\"}".getBytes(), Base64.URL_SAFE | Base64.NO_WRAP);

        // With L.DEBUG false, the protocol broadcast is ignored and the home page stays. With it
        // true, the named app replaces the page, gets es_referer 9999 in its args and licence
        // NONE.
        L.DEBUG = false;
        app.sendBroadcast(new Intent(HOME + ".ACTION_TEST_PROTOCOL").putExtra("data", data));
        ShadowLooper.idleMainLooper();
        assertEquals(HOME, page(activity).getPageName());

        L.DEBUG = true;
        app.sendBroadcast(new Intent(HOME + ".ACTION_TEST_PROTOCOL").putExtra("data", data));
        ShadowLooper.idleMainLooper();
        assertEquals("es.proto", page(activity).getPageName());
        assertEquals(9999, page(activity).getData().getArgs().get("es_referer"));
        assertEquals("NONE", RuntimePrefs.getAppLicense("es.proto"));
    }
}
