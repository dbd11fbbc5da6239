/*
 * Static entry point for the SDK. initialize builds the singleton, stores the API key and product,
 * sets up a default EventBus that does not rethrow subscriber exceptions, restores the dev-API and
 * debug flags from preferences, and registers the instance for send events. Each API method builds
 * a request object with the caller's callback and does nothing more. A process lifecycle observer
 * tracks foreground state and, on every start, resets unsent messages and media and enqueues
 * WorkManager jobs for them. Message sending chains into media sending: an error-free
 * ECAPIEventSendEvent leads to startMediaSenderService, which enqueues only when the database
 * reports unsent media.
 */
package com.dorrono.ecsdk;

import android.app.Application;
import android.content.Context;

import androidx.lifecycle.DefaultLifecycleObserver;
import androidx.lifecycle.LifecycleObserver;
import androidx.lifecycle.LifecycleOwner;
import androidx.lifecycle.ProcessLifecycleOwner;
import androidx.work.BackoffPolicy;
import androidx.work.Constraints;
import androidx.work.ExistingWorkPolicy;
import androidx.work.OneTimeWorkRequest;
import androidx.work.WorkManager;

import com.dorrono.ecsdk.api.ECAPIListener;
import com.dorrono.ecsdk.api.client.ECRegister;
import com.dorrono.ecsdk.api.client.ECUpdate;
import com.dorrono.ecsdk.api.event.ECSend;
import com.dorrono.ecsdk.api.model.ECClientData;
import com.dorrono.ecsdk.api.model.ECUserData;
import com.dorrono.ecsdk.api.model.event.ECEventBaseData;
import com.dorrono.ecsdk.api.model.event.ECMediaData;
import com.dorrono.ecsdk.api.model.organization.ECOrganizationData;
import com.dorrono.ecsdk.api.model.organization.ECTopicData;
import com.dorrono.ecsdk.api.organization.ECJoin;
import com.dorrono.ecsdk.api.organization.ECLeave;
import com.dorrono.ecsdk.api.organization.ECList;
import com.dorrono.ecsdk.api.organization.activation.ECRemove;
import com.dorrono.ecsdk.api.organization.activation.ECResend;
import com.dorrono.ecsdk.api.organization.topic.ECSubscribe;
import com.dorrono.ecsdk.api.organization.topic.ECUnsubscribe;
import com.dorrono.ecsdk.database.ECDBLoader;
import com.dorrono.ecsdk.events.ECAPIEventSendEvent;
import com.dorrono.ecsdk.utils.ECDebugTree;
import com.dorrono.ecsdk.utils.ECFileLoggingTree;
import com.dorrono.ecsdk.utils.ECLocaleManager;
import com.dorrono.ecsdk.utils.ECOrganizationHelper;
import com.dorrono.ecsdk.utils.ECPreferenceManager;
import com.dorrono.ecsdk.workers.ECMediaSendWorker;
import com.dorrono.ecsdk.workers.ECMessageSendWorker;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.EventBusException;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

import timber.log.Timber;

/**
 * The class adds no lifecycle callbacks of its own. Foreground tracking is done by the observer
 * the constructor builds, and the instance itself is the EventBus subscriber for send results.
 */
public class ECSDK implements LifecycleObserver {

    public static final String apiHost = "https://webapi.vendor.example/";
    /**
     * This is the initial value of ECSDKConfig.DEV_API_URL, and enableDebugAPI restores it when it
     * is given an empty override.
     */
    public static final String apiDevHost = "https://api.dev.vendor.example/";

    public static final String apiVersion = "2.0";

    public static final String sdkVersion = "2.0.11";

    /**
     * Only the lifecycle observer writes this field, and isInBackground reads it. It stays false
     * until the first onStop.
     */
    private boolean inBackground = false;

    // Broadcast actions
    public static final String API_STATE_BROADCAST = "api-state";
    public static final String API_PROMPT_BROADCAST = "api-prompt";
    public static final String API_TEST_MODE_BROADCAST = "api-test-mode";

    /**
     * Set only at the very end of initialize, so constructing ECSDK directly leaves it false.
     */
    public static boolean isInitialized = false;
    private Application mApplication;

    public static final int API_RESULT_ERROR = 200;

    public static ECLocaleManager localeManager;

    /**
     * Written by both the constructor and initialize. Every static sender method reads it and
     * throws when it is null.
     */
    private static ECSDK instance = null; // Singleton


    /**
     * Only the in-memory config changes, so the key must be set again on each process start.
     */
    public static void setApiKey(String apiKey) {
        ECSDKConfig.API_KEY = apiKey;
    }


    /**
     * Calling this without initialize adds the lifecycle observer, but it leaves the key, product
     * and EventBus registration unset.
     */
    public ECSDK(final Application application) {

        mApplication = application;
        // Set before the observer is added: in a process already started, addObserver calls
        // onStart at once, and the senders it starts read the instance.
        instance = this;

        // Track whether the app is in the foreground
        DefaultLifecycleObserver appLifecycleObserver = new DefaultLifecycleObserver() {

            @Override
            public void onStart(LifecycleOwner owner) {
                DefaultLifecycleObserver.super.onStart(owner);

                // Runs on every return to the foreground, not just the first one.
                inBackground = false;

                // Resets unsent rows and enqueues the senders. This is why instance must already
                // be assigned before this point.
                doSendingMessageChecks(mApplication);

                // Delete expired messages
                ECDBLoader.getInstance(mApplication).deleteExpiredMessages();
            }

            @Override
            public void onStop(LifecycleOwner owner) {
                DefaultLifecycleObserver.super.onStop(owner);

                // isInBackground reports true from here until the next onStart.
                inBackground = true;
            }
        };


        // LifecycleRegistry.addObserver requires the main thread, so the constructor, and
        // therefore initialize, must be called on the main thread.
        ProcessLifecycleOwner.get().getLifecycle().addObserver(appLifecycleObserver);

    }

    /**
     * The order matters: the instance exists before the config and bus are set up, and
     * registration comes last. Each call builds a new instance, so a repeated call adds another
     * lifecycle observer and registers another subscriber.
     */
    public static void initialize(String apiKey, String product, Application application) {

        instance = new ECSDK(application);

        setApiKey(apiKey);

        ECSDKConfig.setProduct(product);

        // Don't rethrow exceptions thrown inside subscribers. The default bus may exist already:
        // restoring the active org in attachBaseContext posts on it.
        try {
            // installDefaultEventBus throws if a default bus already exists. The exception is
            // caught and logged, and in that case the existing bus keeps its own exception
            // setting.
            EventBus.builder().throwSubscriberException(false).installDefaultEventBus();
        } catch (EventBusException e) {
            Timber.w(e);
        }

        // A null value here leaves DEV_API_URL unchanged when it is passed to enableDebugAPI.
        String devApiUrl = ECPreferenceManager.getString(application.getApplicationContext(), "DEV_API_URL", null);
        // The stored flag falls back to the current config value, and enableDebugAPI writes the
        // flag back to preferences.
        enableDebugAPI(ECPreferenceManager.getBoolean(application.getApplicationContext(), "USE_DEV_API", ECSDKConfig.getUseDevApi()), devApiUrl, application.getApplicationContext());

        // When the stored flag is true, this plants the logging trees on every start.
        enableDebugMode(ECPreferenceManager.getBoolean(application.getApplicationContext(), "IS_DEBUG", ECSDKConfig.getIsDebug()), application.getApplicationContext());

        Timber.d("Starting ECSDK");

        // Register the SDK instance with EventBus to receive events
        EventBus.getDefault().register(instance);

        isInitialized = true;

    }

    public static void listOrganizations(Context applicationContext, ECAPIListener<Map<String, List<ECOrganizationData>>> callback, ECClientData clientData) {

        // showAll defaults to false.
        listOrganizations(applicationContext, callback, clientData, false);

    }

    public static void listOrganizations(Context applicationContext, ECAPIListener<Map<String, List<ECOrganizationData>>> callback, ECClientData clientData, Boolean showAll) {
        // ECList sends the request itself. This method returns immediately, and the result arrives
        // through the callback.
        new ECList(applicationContext, callback, clientData, showAll);
    }

    public static void register(Context applicationContext, ECAPIListener<ECClientData> callback, ECUserData userData) {
        // A null override lets ECRegister pick the device id itself.
        new ECRegister(applicationContext, callback, userData, null);
    }

    public static void register(Context applicationContext, ECAPIListener<ECClientData> callback, ECUserData userData, String overideDeviceId) {
        new ECRegister(applicationContext, callback, userData, overideDeviceId);
    }

    public static void clientUpdate(Context applicationContext, ECAPIListener<ECUserData> callback, ECUserData userData, ECClientData clientData) {
        new ECUpdate(applicationContext, callback, userData, clientData);
    }

    public static void joinOrganizations(Context applicationContext, ECAPIListener<JsonArray> callback, ECClientData clientData, List<ECOrganizationData> organizations) {
        new ECJoin(applicationContext, callback, clientData, organizations);
    }

    public static void leaveOrganizations(Context applicationContext, ECAPIListener<Boolean> callback, ECClientData clientData, List<ECOrganizationData> organizations) {
        new ECLeave(applicationContext, callback, clientData, organizations);
    }

    public static void resendActivation(Context applicationContext, ECAPIListener<JsonObject> callback, ECClientData clientData, ECOrganizationData organizationData) {
        new ECResend(applicationContext, callback, clientData, organizationData);
    }

    public static void removeActivation(Context applicationContext, ECAPIListener<JsonObject> callback, ECClientData clientData, ECOrganizationData organizationData) {
        new ECRemove(applicationContext, callback, clientData, organizationData);
    }

    public static void listEvents(Context applicationContext, ECAPIListener<List<ECEventBaseData>> callback, ECClientData clientData, Date startDate, Boolean adminMode) {
        // The fully qualified name is needed because this ECList shares its simple name with the
        // organization ECList that is imported.
        new com.dorrono.ecsdk.api.event.ECList(applicationContext, callback, clientData, startDate, adminMode);
    }

    public static void sendEvents(Context applicationContext, ECAPIListener<List<ECEventBaseData>> callback, ECClientData clientData, List<ECEventBaseData> events) {
        // Results arrive through the callback. The SDK instance is notified separately, by an
        // ECAPIEventSendEvent on the bus, which is what drives the media chain.
        new ECSend(applicationContext, callback, clientData, events);
    }

    public static void uploadMedia(Context applicationContext, ECAPIListener<ECMediaData> callback, ECClientData clientData, ECMediaData media) {
        // Qualified because it shares its simple name with the imported event ECSend.
        new com.dorrono.ecsdk.api.event.media.ECSend(applicationContext, callback, clientData, media);
    }

    public static void uploadUserMedia(Context applicationContext, ECAPIListener<ECMediaData> callback, ECClientData clientData, ECMediaData media) {
        // Same name clash as above, this time the client media ECSend.
        new com.dorrono.ecsdk.api.client.media.ECSend(applicationContext, callback, clientData, media);
    }

    public static void trigger(Context applicationContext, ECAPIListener<List<ECEventBaseData>> callback, List<ECEventBaseData> events, ECClientData clientData) {
        // Uses the same ECSend as sendEvents; only the argument order differs.
        new ECSend(applicationContext, callback, clientData, events);
    }

    public static void listTopics(Context applicationContext, ECAPIListener<Map<String, List<ECTopicData>>> callback, ECClientData clientData, List<ECOrganizationData> organizations) {
        new com.dorrono.ecsdk.api.organization.topic.ECList(applicationContext, callback, clientData, organizations);
    }

    public static void subscribeToTopics(Context applicationContext, ECAPIListener<JsonObject> callback, ECClientData clientData, ECOrganizationData organizationData, List<ECTopicData> topics) {
        new ECSubscribe(applicationContext, callback, clientData, organizationData, topics);
    }

    public static void unsubscribeToTopics(Context applicationContext, ECAPIListener<JsonObject> callback, ECClientData clientData, ECOrganizationData organizationData, List<ECTopicData> topics) {
        new ECUnsubscribe(applicationContext, callback, clientData, organizationData, topics);
    }

    /**
     * Passing false does not remove trees that are already planted, so logging stays on until the
     * process restarts.
     */
    public static void enableDebugMode(boolean isDebugEnabled, Context applicationContext) {

        // Persist the debug flag
        ECSDKConfig.IS_DEBUG = isDebugEnabled;
        ECPreferenceManager.putBoolean(applicationContext, "IS_DEBUG", isDebugEnabled);

        if (isDebugEnabled) {
            // Each call with true plants a further pair of trees, so repeated calls duplicate
            // every log line.
            enableLogging();
        }

    }

    public static void enableLogging() {

        // Plant Timber debugging trees
        Timber.plant(new ECDebugTree());
        Timber.plant(new ECFileLoggingTree());

    }

    /**
     * The flag is always persisted. For the URL, null leaves both the URL and its preference
     * alone, "" restores apiDevHost and deletes the preference, and any other string is applied
     * and stored, so it is restored on the next initialize.
     */
    public static void enableDebugAPI(boolean isDebugApiEnabled, String overrideDevURL, Context applicationContext) {

        // Save boolean that we can use or use the prod or dev endpoints
        ECSDKConfig.enableDevApi(isDebugApiEnabled, applicationContext);

        if (overrideDevURL != null) {
            // AN EMPTY URL REVERTS TO THE DEFAULT URL
            if (overrideDevURL.isEmpty()) {
                ECSDKConfig.DEV_API_URL = ECSDK.apiDevHost;
                ECPreferenceManager.remove(applicationContext, "DEV_API_URL");
            } else {
                ECSDKConfig.DEV_API_URL = overrideDevURL;
                ECPreferenceManager.putString(applicationContext, "DEV_API_URL", overrideDevURL);
            }
        }

    }

    public static String getClientToken(Context applicationContext) {
        // Returns null when no login has stored a token.
        return ECPreferenceManager.getString(applicationContext, "token", null);
    }

    // Send the Login Token after the user logs in so that deviceId can be changed
    public static void login(Context applicationContext, String token) {

        // The UUID flag lives only in memory, so it is lost on restart while the token remains
        // stored.
        ECSDKConfig.setUseUUIDForDeviceId(true);
        ECPreferenceManager.putString(applicationContext, "token", token);

    }

    // Call this on log out to clear all the preferences and organizations list
    public static void logout(Context applicationContext) {

        // Only the device-id override and stored data are cleared. In-memory flags such as the
        // UUID flag and IS_DEBUG keep their values.
        ECSDKConfig.setOverrideDeviceId(null);

        ECPreferenceManager.removeAllPreferences(applicationContext);
        ECOrganizationHelper.clearSelectedOrgsList(applicationContext);

    }

    public static void startMessageSenderService() {
        // Defaults the flag to false.
        startMessageSenderService(false);
    }

    public static void startMessageSenderService(Boolean isAirport) {

        // Both checks run before any work is built, so a call made before initialize fails here
        // rather than inside WorkManager.
        if (ECSDK.instance == null) {
            throw new RuntimeException("ECSDK HAS NOT BEEN INITIALIZED YET AND CAN NOT START MESSAGE SENDING");
        }

        // Without an active application the sender can't be started
        if (ECSDK.instance.mApplication == null) {
            throw new RuntimeException("ECSDK DOES NOT HAVE ACTIVE APPLICATION FOR STARTING MESSAGE SENDING");
        }

        // MESSAGE SENDER CONSTRAINTS
        Constraints sendingConstraints = new Constraints.Builder().build();

        OneTimeWorkRequest sendingObject = new OneTimeWorkRequest.Builder(ECMessageSendWorker.class)
                .setConstraints(sendingConstraints)
                .setBackoffCriteria(
                        BackoffPolicy.LINEAR,
                        30L,
                        TimeUnit.SECONDS)
                .build();

        // With KEEP, a call made while "send_reports" is queued or running is dropped, so repeated
        // onStart calls do not stack workers.
        WorkManager.getInstance(ECSDK.instance.mApplication.getApplicationContext()).enqueueUniqueWork("send_reports", ExistingWorkPolicy.KEEP, sendingObject);

    }

    // Called on the main thread when an event send completes
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEvent(ECAPIEventSendEvent event) {
        // Once a report is sent, move on to media sending
        if (event == null || event.error == null) {
            // A null event also counts as success. An event that carries an error does not start
            // media from here. Since this runs on the main thread, the database count in
            // startMediaSenderService runs there too.
            endMessageSenderService();
        }
    }

    /**
     * Enqueued work is not cancelled here; this method only logs and hands off to media sending.
     */
    public static void endMessageSenderService() {

        if (ECSDK.instance == null) {
            throw new RuntimeException("ECUISDK HAS NOT BEEN INITIALIZED YET AND CAN NOT END MESSAGE SENDING");
        }

        // Without an active application there is nothing to end
        if (ECSDK.instance.mApplication == null) {
            throw new RuntimeException("ECUISDK DOES NOT HAVE ACTIVE APPLICATION FOR ENDING MESSAGE SENDING");
        }

        Timber.d("Stopping Sending Service");

        // Continue with sending any pending media
        startMediaSenderService();

    }

    //	METHOD FOR SENDING MEDIA
    public static void startMediaSenderService() {

        if (ECSDK.instance == null) {
            throw new RuntimeException("ECUISDK HAS NOT BEEN INITIALIZED YET AND CAN NOT START MEDIA SENDING");
        }

        // Without an active application the sender can't be started
        if (ECSDK.instance.mApplication == null) {
            throw new RuntimeException("ECUISDK DOES NOT HAVE ACTIVE APPLICATION FOR START MEDIA SENDING");
        }

        // Check if there are any media
        int unSentMediaCount = ECDBLoader.getInstance(ECSDK.instance.mApplication).getUnSentMediaCount();

        // A zero count returns before any WorkManager call, so no empty media job is queued.
        if (unSentMediaCount <= 0) {
            Timber.d("No Media to send");
            return;
        }

        Timber.d("Starting Sending Media Service");

        // MEDIA SENDER CONSTRAINTS
        Constraints sendingMediaConstraints = new Constraints.Builder().build();

        OneTimeWorkRequest sendingMediaObject = new OneTimeWorkRequest.Builder(ECMediaSendWorker.class)
                .setConstraints(sendingMediaConstraints)
                .setBackoffCriteria(
                        BackoffPolicy.LINEAR,
                        30L,
                        TimeUnit.SECONDS)
                .build();

        // KEEP drops this request when a "send_media" job is already pending, even when both the
        // message chain and onStart ask for one.
        WorkManager.getInstance(ECSDK.instance.mApplication.getApplicationContext()).enqueueUniqueWork("send_media", ExistingWorkPolicy.KEEP, sendingMediaObject);

    }

    /**
     * This method only checks state and logs; it cancels no work.
     */
    public static void endMediaSenderService() {

        if (ECSDK.instance == null) {
            throw new RuntimeException("ECUISDK HAS NOT BEEN INITIALIZED YET AND CAN NOT END MEDIA SENDING");
        }

        // Without an active application there is nothing to end
        if (ECSDK.instance.mApplication == null) {
            throw new RuntimeException("ECUISDK DOES NOT HAVE ACTIVE APPLICATION FOR END MEDIA SENDING");
        }

        Timber.d("Stopping Media Service");

    }

    public static boolean isInBackground() {

        if (ECSDK.instance == null) {
            // Before initialize, the app is treated as being in the background.
            return true;
        }

        return ECSDK.instance.inBackground;
    }

    // INTERNAL ECSDK CHECKS FOR SENDING MESSAGES
    public void doSendingMessageChecks(Context applicationContext) {

        // Reset old Unsent messages to start sending again
        ECDBLoader.getInstance(applicationContext).resetUnsentMessages();
        // Both counts below are read after these resets, so rows that were just reset are counted
        // as unsent.
        ECDBLoader.getInstance(applicationContext).resetUnsentMedia();

        // Check if there are any deferred messages and start service if needed
        if (ECDBLoader.getInstance(applicationContext).getUnSentCreatedMessagesCount() > 0) {
            startMessageSenderService();
        }

        // Check if there there are any media to be sent
        if (ECDBLoader.getInstance(applicationContext).getUnSentMediaCount() > 0) {
            // Media may also be started later by the message send event. The unique "send_media"
            // name keeps that from adding a second job.
            startMediaSenderService();
        }

    }

}
