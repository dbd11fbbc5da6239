package com.dorrono.seesay;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.ContentProvider;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ProviderInfo;
import android.net.ConnectivityManager;
import android.net.NetworkCapabilities;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.core.content.FileProvider;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowNetworkCapabilities;

import com.dorrono.ecsdk.ECSDK;
import com.dorrono.ecsdk.api.ECAPIListener;
import com.dorrono.ecsdk.api.model.ECClientData;
import com.dorrono.ecsdk.api.model.ECError;
import com.dorrono.ecsdk.api.model.ECUserData;
import com.dorrono.ecsdk.api.model.organization.ECOrganizationData;
import com.dorrono.ecsdk.ui.ECUISDK;
import com.dorrono.ecsdk.utils.ECOrganizationHelper;
import com.dorrono.ecsdk.utils.ECPreferenceManager;

import java.lang.reflect.Field;

import timber.log.Timber;

/**
 * The app in its host: Robolectric makes the Application that the manifest names for each test; this names the
 * process and brings the device online, starts the content providers that the manifest declares, as Android does at a
 * process start (WorkManager and the process lifecycle start there), points the app at the backend stand-in and, after the test, drops what a process keeps in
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
            {"com.dorrono.ecsdk.ui.location.ECLocationHelper", "mCtx"},
            {"com.dorrono.ecsdk.utils.ECSDKHelper", "instance"},
            {"com.dorrono.ecsdk.ui.ECUISDK", "currentActivity"},
            {"com.dorrono.ecsdk.ui.ECUISDK", "mainActivity"},
            {"com.dorrono.ecsdk.utils.ECOrganizationHelper", "appOrgs"},
            {"com.dorrono.ecsdk.utils.ECOrganizationHelper", "activeOrg"},
            {"com.dorrono.ecsdk.utils.ECOrganizationHelper", "notActivatedOrgs"},
            {"com.dorrono.ecsdk.utils.ECOrganizationHelper", "availableAppOrgs"},
            {"androidx.startup.AppInitializer", "sInstance"},
            {"androidx.work.impl.WorkManagerImpl", "sDelegatedInstance"},
            {"androidx.work.impl.WorkManagerImpl", "sDefaultInstance"},
    };

    protected Application app;

    @Before
    @SuppressWarnings("unchecked")
    public void startProcess() throws Exception {
        app = RuntimeEnvironment.getApplication();
        // The app's own process, on a device that is online: WorkManager runs work only there.
        ShadowApplication.setProcessName(app.getApplicationInfo().processName);
        ConnectivityManager connectivity = app.getSystemService(ConnectivityManager.class);
        NetworkCapabilities online = ShadowNetworkCapabilities.newInstance();
        shadowOf(online).addCapability(NetworkCapabilities.NET_CAPABILITY_VALIDATED);
        shadowOf(connectivity).setNetworkCapabilities(connectivity.getActiveNetwork(), online);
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
        ECPreferenceManager.useNameSpace = true;
        ECUISDK.runningActivities = 0;
        Timber.uprootAll();
        Field roots = FileProvider.class.getDeclaredField("sCache"); // the folders of this process's app
        roots.setAccessible(true);
        ((java.util.Map<?, ?>) roots.get(null)).clear();
    }

    /** What an API call hands its listener: the result or the error. */
    protected static final class Answer<T> implements ECAPIListener<T> {
        public T result;
        public ECError error;
        private boolean done;

        @Override
        public void onAPICompleted(T result) {
            this.result = result;
            done = true;
        }

        @Override
        public void onAPIError(ECError error) {
            this.error = error;
            done = true;
        }

        @Override
        public void onAPIProgress(long current, long total) {
        }

        public Answer<T> await() {
            Backend.await(() -> done);
            return this;
        }
    }

    /**
     * What onboarding leaves behind, done through the SDK: the device registered, the organization with that id
     * joined and active, every step's flag set.
     */
    protected ECOrganizationData signUp(int orgId) {
        Answer<ECClientData> client = new Answer<>();
        ECSDK.register(app, client, new ECUserData(app), null);
        ECPreferenceManager.putString(app, "token", client.await().result.token);
        Answer<java.util.Map<String, java.util.List<ECOrganizationData>>> orgs = new Answer<>();
        ECOrganizationHelper.apiOrganizationList(app, true, orgs);
        orgs.await();
        ECOrganizationData org = null;
        for (ECOrganizationData available : ECOrganizationHelper.getAvailableAppOrgs(app)) {
            if (available.id == orgId) {
                org = available;
            }
        }
        ECOrganizationHelper.addOrganization(app, org, true);
        Answer<com.google.gson.JsonArray> joined = new Answer<>();
        ECSDK.joinOrganizations(app, joined, new ECClientData(app), ECOrganizationHelper.getAppOrgs(app));
        if (joined.await().error != null) {
            throw new AssertionError(joined.error.errorMessage);
        }
        for (String step : new String[]{"welcome_complete", "eula_accepted", "profile_complete", "organization_complete",
                "topics_complete", "onboarding_complete", "location_accepted", "push_accepted", "13_push_accepted"}) {
            ECPreferenceManager.putBoolean(app, step, true);
        }
        ECPreferenceManager.putString(app, "app_version", BuildConfig.VERSION_NAME);
        return org;
    }

    /** Another organization of the app, joined on the server as a screen of the app would. */
    protected void join(int orgId) {
        for (ECOrganizationData org : ECOrganizationHelper.getAvailableAppOrgs(app)) {
            if (org.id == orgId) {
                ECOrganizationHelper.addOrganization(app, org, false);
            }
        }
        Answer<com.google.gson.JsonArray> joined = new Answer<>();
        ECSDK.joinOrganizations(app, joined, new ECClientData(app), ECOrganizationHelper.getAppOrgs(app));
        if (joined.await().error != null) {
            throw new AssertionError(joined.error.errorMessage);
        }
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
