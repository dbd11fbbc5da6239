package com.dorrono.seesay;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.ContentProvider;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ProviderInfo;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.lang.reflect.Field;

/**
 * The app in its host: Robolectric makes the Application that the manifest names for each test; this starts the
 * content providers that the manifest declares, as Android does at a process start (WorkManager and the process
 * lifecycle start there), points the app at the backend stand-in and, after the test, drops what a process keeps in
 * statics, as a new process would.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTest {

    private static final String[][] PROCESS_STATE = {
            {"org.greenrobot.eventbus.EventBus", "defaultInstance"},
            {"com.dorrono.ecsdk.database.ECDBLoader", "instance"},
            {"com.dorrono.ecsdk.database.ECDatabaseHelper", "instance"},
            {"com.dorrono.ecsdk.ui.notification.ECNotificationHelper", "instance"},
            {"com.dorrono.ecsdk.utils.ECNotificationUtils", "instance"},
            {"com.dorrono.ecsdk.ui.location.ECLocationHelper", "mInstance"},
            {"com.dorrono.ecsdk.utils.ECSDKHelper", "instance"},
            {"com.dorrono.ecsdk.utils.ECOrganizationHelper", "appOrgs"},
            {"com.dorrono.ecsdk.utils.ECOrganizationHelper", "activeOrg"},
            {"com.dorrono.ecsdk.utils.ECOrganizationHelper", "notActivatedOrgs"},
            {"com.dorrono.ecsdk.utils.ECOrganizationHelper", "availableAppOrgs"},
    };

    protected Application app;

    @Before
    @SuppressWarnings("unchecked")
    public void startProcess() throws Exception {
        app = RuntimeEnvironment.getApplication();
        for (ProviderInfo provider : app.getPackageManager()
                .getPackageInfo(app.getPackageName(), PackageManager.GET_PROVIDERS).providers) {
            Robolectric.buildContentProvider((Class<? extends ContentProvider>) Class.forName(provider.name)).create(provider);
        }
        Backend.point(app);
    }

    @After
    public void endProcess() throws Exception {
        for (String[] state : PROCESS_STATE) {
            Field field = Class.forName(state[0]).getDeclaredField(state[1]);
            field.setAccessible(true);
            field.set(null, null);
        }
        com.dorrono.ecsdk.utils.ECPreferenceManager.useNameSpace = true;
    }

    /** The launcher activity, started through its intent. */
    protected Activity launch() {
        return start(app.getPackageManager().getLaunchIntentForPackage(app.getPackageName()));
    }

    @SuppressWarnings("unchecked")
    protected static <T extends Activity> T start(Intent intent) {
        try {
            Class<T> type = (Class<T>) Class.forName(intent.getComponent().getClassName());
            return Robolectric.buildActivity(type, intent).setup().get();
        } catch (ClassNotFoundException e) {
            throw new AssertionError(e);
        }
    }

    /** Follows the activities that each one starts, as Android would show them, to the one that stays. */
    protected static Activity follow(Activity activity) {
        for (Intent next; (next = shadowOf(activity).getNextStartedActivity()) != null; ) {
            if (next.getComponent() != null) { // else a system screen, such as the permission prompt
                activity = start(next);
            }
        }
        return activity;
    }

    /** The texts that a screen shows, one a line. */
    protected static String texts(Activity activity) {
        StringBuilder out = new StringBuilder();
        texts(activity.getWindow().getDecorView(), out);
        return out.toString();
    }

    private static void texts(View view, StringBuilder out) {
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            out.append('\n').append(((TextView) view).getText());
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                texts(((ViewGroup) view).getChildAt(i), out);
            }
        }
    }
}
