package com.dorrono.seesay;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.dorrono.elertssharedsdk.ECApplication;
import com.dorrono.elertssharedsdk.activity.ECOnboardingActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** Starts the app as Android does: the Application named by the manifest, then the launcher through its intent. */
@RunWith(RobolectricTestRunner.class)
public class LaunchTest {

    /** The launcher activity, started through its intent. */
    static Activity launch() {
        Application app = RuntimeEnvironment.getApplication();
        Backend.point(app);
        return start(app.getPackageManager().getLaunchIntentForPackage(app.getPackageName()));
    }

    @SuppressWarnings("unchecked")
    static Activity start(Intent intent) {
        try {
            Class<? extends Activity> type = (Class<? extends Activity>) Class.forName(intent.getComponent().getClassName());
            return Robolectric.buildActivity(type, intent).setup().get();
        } catch (ClassNotFoundException e) {
            throw new AssertionError(e);
        }
    }

    /** Follows the activities that each one starts, as Android would show them, to the one that stays. */
    static Activity follow(Activity activity) {
        for (Intent next; (next = shadowOf(activity).getNextStartedActivity()) != null; ) {
            if (next.getComponent() != null) { // else a system screen, such as the permission prompt
                activity = start(next);
            }
        }
        return activity;
    }

    @Test
    public void firstLaunchShowsOnboarding() {
        assertTrue(RuntimeEnvironment.getApplication() instanceof ECApplication);
        Activity main = launch();
        Intent onboarding = shadowOf(main).peekNextStartedActivity();
        assertEquals(ECOnboardingActivity.class.getName(), onboarding.getComponent().getClassName());

        Activity first = follow(main);
        StringBuilder shown = new StringBuilder();
        texts(first.getWindow().getDecorView(), shown);
        System.out.println("First screen (" + first.getClass().getSimpleName() + "):" + shown);
        assertTrue(shown.length() > 0);
    }

    static void texts(View view, StringBuilder out) {
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            out.append("\n  ").append(((TextView) view).getText());
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                texts(((ViewGroup) view).getChildAt(i), out);
            }
        }
    }
}
