/*
 * Starts the app once inside Robolectric and prints the view tree at each stage. The launcher
 * activity is built from an Intent that may carry a package, and the next recorded start is
 * checked for the policy screen, which is answered from a system property. Then the main looper is
 * advanced against a wall-clock deadline, so posted work and other threads can run before the last
 * print and teardown. The two print overloads share one format: the first prints a heading and
 * hands the content root to the second, which walks the tree depth first.
 */
package com.jalrevio.runtime;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.jalrevio.runtime.activity.MainActivity;
import com.jalrevio.runtime.activity.UserPolicyActivity;
import com.quark.yun.tv.R;

import dradelor.sdk.core.internal.EsManager;

import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;

/**
 * Starts the app under Robolectric (README: mvn -q test -Pstart): the Application from the
 * manifest, then the launcher activity, printing the screen after each step. Options:
 * -Dapp.pkg (the app to start; empty for the home app), -Dapp.answer (agree, once, disagree or
 * back on the policy screen) and -Dapp.seconds (how long the main looper keeps running, while the
 * debug server answers on 127.0.0.1:36366).
 */
@RunWith(RobolectricTestRunner.class)
public class Launcher {

    /**
     * Printing starts at android.R.id.content, so the window's decor views above the app's own
     * layout are left out.
     */
    private static void print(String step, Activity activity) {
        System.out.println("== " + step + ": " + activity.getClass().getSimpleName());
        print(activity.getWindow().getDecorView().findViewById(android.R.id.content), "  ");
    }

    private static void print(View view, String indent) {
        StringBuilder line = new StringBuilder(indent).append(view.getClass().getSimpleName());
        // Only positive ids are looked up; View.NO_ID (-1) and other non-positive ids print no
        // name.
        if (view.getId() > 0) {
            try {
                line.append(" #").append(view.getResources().getResourceEntryName(view.getId()));
            } catch (RuntimeException ignored) {
                // an id without a name
            }
        }
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            line.append(" \"").append(((TextView) view).getText()).append('"');
        }
        if (view.getVisibility() != View.VISIBLE) {
            // Any state other than VISIBLE and GONE is reported as invisible.
            line.append(view.getVisibility() == View.GONE ? " (gone)" : " (invisible)");
        }
        System.out.println(line);
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                print(group.getChildAt(i), indent + "  ");
            }
        }
    }

    @Test
    public void start() throws Exception {
        System.out.println("== Application: " + RuntimeEnvironment.getApplication().getClass().getName());
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), MainActivity.class);
        String pkg = System.getProperty("app.pkg", "");
        if (!pkg.isEmpty()) {
            intent.putExtra(EsManager.EXTRA_PKG, pkg);
        }
        // setup() runs create, start, resume and makes the activity visible, so the launcher has
        // laid out its views before the first print.
        ActivityController<MainActivity> main = Robolectric.buildActivity(MainActivity.class, intent).setup();
        print("launcher", main.get());

        // Takes the next recorded startActivity Intent off the application shadow's queue; the
        // policy branch runs only when that start was UserPolicyActivity, otherwise the run goes
        // straight to the looper loop.
        Intent next = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        if (next != null && next.getComponent().getClassName().equals(UserPolicyActivity.class.getName())) {
            UserPolicyActivity policy = Robolectric.buildActivity(UserPolicyActivity.class, next).setup().get();
            print("policy screen", policy);
            String answer = System.getProperty("app.answer", "agree");
            System.out.println("== answer: " + answer);
            if ("back".equals(answer)) {
                policy.onBackPressed();
            } else {
                // Any answer other than once, disagree or back, misspellings included, clicks the
                // agree button.
                int button = "once".equals(answer) ? R.id.btn_once
                        : "disagree".equals(answer) ? R.id.btn_disagree : R.id.btn_agree;
                policy.findViewById(button).performClick();
            }
            // The launcher is printed again so the output shows what the answer changed on it.
            print("launcher", main.get());
        }

        // The value must parse as a long; anything else makes parseLong throw and the run fails.
        long seconds = Long.parseLong(System.getProperty("app.seconds", "3"));
        System.out.println("== main looper runs for " + seconds + " s (debug server on 127.0.0.1:36366)");
        // The deadline is in real time. Each pass advances the paused main looper by 100 ms and
        // then sleeps 100 ms, so threads off the main looper get wall-clock time too; the default
        // 3 s gives about 30 passes.
        long end = System.currentTimeMillis() + seconds * 1000;
        while (System.currentTimeMillis() < end) {
            ShadowLooper.idleMainLooper(100, TimeUnit.MILLISECONDS);
            Thread.sleep(100);
        }
        print("launcher after " + seconds + " s", main.get());
        // Pause, stop and destroy take the launcher through the rest of its lifecycle, so its
        // teardown code runs before the method returns.
        main.pause().stop().destroy();
    }
}
