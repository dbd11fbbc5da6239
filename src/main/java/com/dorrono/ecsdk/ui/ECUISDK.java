package com.dorrono.ecsdk.ui;

import android.app.Activity;
import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.location.Location;
import android.os.Bundle;
import android.view.View;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.dorrono.ecsdk.ECSDK;
import com.dorrono.ecsdk.ECSDKConfig;
import com.dorrono.ecsdk.api.model.event.ECEventBaseData;
import com.dorrono.ecsdk.api.model.event.ECGPSData;
import com.dorrono.ecsdk.api.model.organization.ECOrganizationData;
import com.dorrono.ecsdk.database.ECDBLoader;
import com.dorrono.ecsdk.events.ECAPIEventListEvent;
import com.dorrono.ecsdk.events.ECAPIEventSendEvent;
import com.dorrono.ecsdk.ui.activity.ECMessageDetailActivity;
import com.dorrono.ecsdk.ui.activity.ECMessageListActivity;
import com.dorrono.ecsdk.ui.activity.ECMessageThreadActivity;
import com.dorrono.ecsdk.ui.activity.ECReportActivity;
import com.dorrono.ecsdk.ui.activity.ECThreadListActivity;
import com.dorrono.ecsdk.ui.location.ECLocationHelper;
import com.dorrono.ecsdk.ui.notification.ECNotificationHelper;
import com.dorrono.ecsdk.ui.utility.ECPhoneHelper;
import com.dorrono.ecsdk.utils.ECLocaleManager;
import com.dorrono.ecsdk.utils.ECNotificationUtils;
import com.dorrono.ecsdk.utils.ECOrganizationHelper;
import com.dorrono.ecsdk.utils.ECSDKHelper;
import com.evernote.android.state.StateSaver;
import com.google.android.gms.maps.MapsInitializer;
import com.tapadoo.alerter.Alerter;

import java.util.ArrayList;
import java.util.Objects;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

import timber.log.Timber;

/**
 * UI layer over ECSDK. The last constructed instance is kept in the static field instance, and
 * every static helper below throws a RuntimeException until a constructor has finished.
 */
public class ECUISDK {
    public ECLocationHelper mLocationHelper;
    private Application mApplication;
    public static int runningActivities = 0;
    public static boolean inSafetyAlert = false;
    public static boolean inTestMode = false;
    public static Activity currentActivity;
    public static boolean appRunning = false;
    public int dorronoTheme = -1;
    public static ECMainActivity mainActivity = null;

    public Class messageListClass;
    public Class messageDetailClass;

    public boolean areCreatedMessagesRead = true;

    private static ECUISDK instance;

    public ECUISDK(Application application) {
        this(application, false);
    }

    /**
     * Picks the thread or list/detail activity pair from the USE_THREAD_ACTIVITIES resource. When
     * isInitialized is false, it initializes ECSDK with the "com.dorrono.ApiKey" manifest
     * meta-data. When it is true, ECSDK must already be initialized or this throws.
     */
    public ECUISDK(Application application, boolean isInitialized) {
        mApplication = application;
        if (mApplication.getResources().getBoolean(R.bool.USE_THREAD_ACTIVITIES)) {
            messageDetailClass = ECMessageThreadActivity.class;
            messageListClass = ECThreadListActivity.class;
        } else {
            messageDetailClass = ECMessageDetailActivity.class;
            messageListClass = ECMessageListActivity.class;
        }

        StateSaver.setEnabledForAllActivitiesAndSupportFragments(application, true);
        if (!isInitialized) {
            try {
                ApplicationInfo app = application.getPackageManager().getApplicationInfo(application.getPackageName(), PackageManager.GET_META_DATA);
                Bundle bundle = app.metaData;
                // A missing meta-data bundle throws NullPointerException here. That exception,
                // like a failed package lookup, is only logged, so construction continues without
                // ECSDK being initialized.
                ECSDK.initialize(bundle.getString("com.dorrono.ApiKey"), application.getString(R.string.PRODUCT), application);
            } catch (PackageManager.NameNotFoundException e) {
                Timber.e("Failed to load API KEY, NameNotFound: " + e.getMessage());
            } catch (NullPointerException e) {
                Timber.e("Failed to load API KEY, NullPointer: " + e.getMessage());
            }
        } else if (!ECSDK.isInitialized) {
            throw new RuntimeException("ECSDK Was not initialized. Please be sure to initialized first if you are specifying that it has been initialized");
        }

        // Listen for notification events for in safety alert
        LocalBroadcastManager.getInstance(application).registerReceiver(new BroadcastReceiver() {
                                                                           @Override
                                                                           public void onReceive(Context context, Intent intent) {
                                                                               // Get extra data included in the Intent
                                                                               if (intent.hasExtra("states") && intent.getIntExtra("states", 0) > 0) {
                                                                                   inSafetyAlert = true;
                                                                               } else {
                                                                                   inSafetyAlert = false;
                                                                               }
                                                                           }
                                                                       },
                new IntentFilter("api-state"));

        // Listen for notification events for test mode
        LocalBroadcastManager.getInstance(application).registerReceiver(new BroadcastReceiver() {
                                                                            @Override
                                                                            public void onReceive(Context context, Intent intent) {
                                                                                // Get extra data included in the Intent
                                                                                if (intent.hasExtra("test_mode") && intent.getBooleanExtra("test_mode", false)) {
                                                                                    inTestMode = true;
                                                                                } else {
                                                                                    inTestMode = false;
                                                                                }
                                                                            }
                                                                        },
                new IntentFilter("api-test-mode"));
        // Needed for the two @Subscribe handlers below to receive send and list events.
        EventBus.getDefault().register(this);
        MapsInitializer.initialize(application, MapsInitializer.Renderer.LATEST, null);

        // Assigned last, so static helpers called while the constructor is still running see the
        // previous instance, or null on first construction.
        instance = this;
    }

    /**
     * Updates the running activity count. Also protects from running below 0.
     *
     * @param amount          the amount to update to the current counter
     * @param currentActivity the current activity
     */
    public static void modifyRunningActivityCount(int amount, Activity currentActivity) {
        // Overwritten on every call, including decrements.
        ECUISDK.currentActivity = currentActivity;
        // The count is clamped at zero. For example, a count of 1 with amount -2 gives 0, not -1.
        runningActivities += amount;
        if (runningActivities <= 0)
            runningActivities = 0;
    }

    /**
     * Replaces ECSDK.localeManager on every call and returns base with the locale applied.
     * onConfigurationChanged relies on the manager set here.
     */
    public static Context getBaseContext(Context base) {
        ECSDK.localeManager = new ECLocaleManager(base);
        return ECSDK.localeManager.setLocale(base);
    }

    public void onConfigurationChanged(Context context) {
        ECSDK.localeManager.setLocale(context);
    }

    /**
     * Starts the GPS location helper using the application context
     */
    public static void startGPS() {
        startGPS(null);
    }

    /**
     * Creates the GPS location helper or restarts the existing one
     *
     * @param context context to use, falls back to the application context when null
     */
    public static void startGPS(Context context) {
        // The first call creates the helper through getInstance. Later calls restart the existing
        // helper with start().
        if (instance == null)
            throw new RuntimeException("ECUISDK HAS NOT BEEN INITIALIZED YET AND CAN NOT STOP GPS");

        // A null context falls back to the application context.
        if (context == null)
            context = instance.mApplication.getApplicationContext();

        if (context == null)
            throw new RuntimeException("ECUISDK MISSING CONTEXT TO START GPS.");


        if (instance.mLocationHelper == null)
            instance.mLocationHelper = ECLocationHelper.getInstance(context);
        else
            instance.mLocationHelper.start();
    }

    /**
     * Stops the GPS location helper if it exists
     */
    public static void stopGPS() {
        if (instance == null)
            throw new RuntimeException("ECUISDK HAS NOT BEEN INITIALIZED YET AND CAN NOT STOP GPS");

        if (instance.mLocationHelper != null)
            instance.mLocationHelper.close();
    }

    /**
     * Gets the current GPS Data set for this app
     *
     * @return data for GPS Location
     */
    public static ECGPSData getGPSData() {
        return getGPSData(null);
    }

    /**
     * Gets the current GPS Data set for this app
     *
     * @return data for GPS Location
     */
    public static ECGPSData getGPSData(Context context) {
        if (instance == null)
            throw new RuntimeException("ECUISDK HAS NOT BEEN INITIALIZED YET AND CAN NOT GET GPS");

        // The application itself is passed on, so startGPS never needs its own fallback here.
        if (context == null)
            context = instance.mApplication;

        // Reading GPS data starts the helper first if it does not exist yet.
        if (instance.mLocationHelper == null) {
            startGPS(context);
        }
        return instance.mLocationHelper.getGpsData();
    }

    /**
     * Checks if we have a previous location for the user
     */
    public static Boolean hasGPSData() {
        return hasGPSData(null);
    }

    /**
     * Checks if we have a previous location for the user
     */
    public static Boolean hasGPSData(Context context) {
        if (instance == null)
            throw new RuntimeException("ECUISDK HAS NOT BEEN INITIALIZED YET AND CAN NOT CHECK GPS");

        // A null context is resolved to the application context inside startGPS.
        if (instance.mLocationHelper == null) {
            startGPS(context);
        }
        return instance.mLocationHelper.canGetLocation;
    }

    /**
     * Gets the current Location
     *
     * @return data for GPS Location
     */
    public static Location getGPSLocation() {
        return getGPSLocation(null);
    }

    /**
     * Gets the current Location
     *
     * @return data for GPS Location
     */
    public static Location getGPSLocation(Context context) {
        if (instance == null)
            throw new RuntimeException("ECUISDK HAS NOT BEEN INITIALIZED YET AND CAN NOT GET GPS LOCATION");

        if (instance.mLocationHelper == null) {
            startGPS(context);
        }
        // Returns whatever location the helper currently holds. This can be read right after the
        // helper was created.
        return instance.mLocationHelper.mLocation;
    }

    /**
     * Starts up a service to attempt to send pending messages
     *
     * @deprecated
     */
    @Deprecated
    public static void startMessageSenderService() {
        startMessageSenderService(false);
    }

    /**
     * Starts up a service to attempt to send pending messages
     *
     * @param override passed through to the core SDK
     * @deprecated
     */
    @Deprecated
    public static void startMessageSenderService(Boolean override) {
        ECSDK.startMessageSenderService(override);
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEvent(final ECAPIEventSendEvent event) {

        if (currentActivity != null && !mApplication.getResources().getBoolean(R.bool.disable_report_success_message)) {
            Activity activity = currentActivity;
            Class clazz = ECUISDK.getMessageDetailsClass();

            // don't show report alert if showing this activity and using a thread based report
            if (activity.getClass() != clazz || !mApplication.getResources().getBoolean(R.bool.USE_THREAD_ACTIVITIES)) {
                // When a main activity is set, a report screen is swapped for it, so the banner is
                // attached to the main activity instead.
                if (activity instanceof ECReportActivity) {
                    if (mainActivity != null) {
                        activity = mainActivity;
                    }
                }

                // A null event counts as success, both for the message and for the phone number.
                String alertMessage = this.buildReportSentMessage(mApplication, event == null || event.error == null);
                final String alertPhone = this.buildReportSentPhone(mApplication, event == null || event.error == null);
                int color = R.color.ec_c_report_prompt_success;
                // Durations are in milliseconds: 7000 on success, raised to 10000 on failure.
                int duration = 7000;

                if (event != null && event.error != null) {
                    color = R.color.ec_c_report_prompt_failure;
                    duration = 10000;

                    Timber.e(event.error.errorMessage);
                }

                final String formatedPhone = ECPhoneHelper.formatNumber(alertPhone);

                Alerter.create(activity)
                        .setText(alertMessage)
                        .setBackgroundColorRes(color)
                        .setIcon(R.drawable.ic_jump_phone)
                        .setDuration(duration)
                        .enableSwipeToDismiss()
                        .setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                // Uses the activity current at tap time, which may differ from the
                                // one the banner was attached to.
                                if (currentActivity != null) {
                                    ECPhoneHelper.showCallPrompt(currentActivity, formatedPhone, 2);
                                }
                                Alerter.hide();
                            }
                        })
                        .show();
            }
        }
    }

    /**
     * Builds the banner text for a sent or failed report. For example, on success with an active
     * org that has no eventSuccessMessage, the result is the success text followed by the phone
     * number. A non-null org message replaces the whole text, number included.
     */
    public String buildReportSentMessage(Context context, boolean success) {
        final String defaultAlertMessage = context.getString(R.string.sent_report_alert_successfully);
        // The number for the given outcome. On failure it is already the org error number or the
        // emergency number.
        String reportNumber = this.buildReportSentPhone(context, success);
        String alertMessage = defaultAlertMessage;

        ECOrganizationData org = ECOrganizationHelper.getActiveOrg(context);

        if (success) {
            if (org != null) {
                alertMessage += reportNumber;
                if (org.eventSuccessMessage != null) {
                    alertMessage = org.eventSuccessMessage;
                }
            } else {
                alertMessage += reportNumber;
            }
        } else {
            alertMessage = mApplication.getString(R.string.error_report_alert_message_send_failed);

            if (org != null) {
                // eventErrorNumber, when non-null, equals reportNumber here, so both branches
                // append the same number.
                alertMessage += org.eventErrorNumber != null ? org.eventErrorNumber : reportNumber;
                if (org.eventErrorMessage != null) {
                    alertMessage = org.eventErrorMessage;
                }
            } else {
                alertMessage += reportNumber;
            }
        }

        return (alertMessage);
    }

    /**
     * The org's number for the outcome overrides the EMERGENCY_CALL_NUMBER resource, but only when
     * it is non-null.
     */
    public String buildReportSentPhone(Context context, boolean success) {
        final String defaultAlertNumber = context.getString(R.string.EMERGENCY_CALL_NUMBER);
        String alertNumber = defaultAlertNumber;

        ECOrganizationData org = ECOrganizationHelper.getActiveOrg(context);
        if (success) {
            alertNumber = defaultAlertNumber;
            if (org != null && org.eventSuccessNumber != null) {
                alertNumber = org.eventSuccessNumber;
            }
        } else {
            alertNumber = mApplication.getString(R.string.EMERGENCY_CALL_NUMBER);
            if (org != null && org.eventErrorNumber != null) {
                alertNumber = org.eventErrorNumber;
            }
        }
        return alertNumber;
    }

    /**
     * Handles new messages on the main thread. It either suppresses them for the screen being
     * viewed or posts a notification. A null or empty list returns at once.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEvent(final ECAPIEventListEvent event) {

        //Don't alert if we are updating from a menu state
        if (event == null || event.messages == null || event.messages.isEmpty())
            return;

        if (currentActivity != null) {
            // Collect the messages that belong to the thread currently shown in the thread activity
            boolean viewingMessageDetail = currentActivity.getClass().equals(ECUISDK.getMessageListClass());

            if (!viewingMessageDetail && currentActivity instanceof ECMessageThreadActivity) {
                ECMessageThreadActivity activity = ((ECMessageThreadActivity) currentActivity);
                // The thread comes from mThread, otherwise from the shown event. If both are
                // missing it is null, and then messages whose thread is also null match.
                String thread = activity.getMThread() != null ? activity.getMThread() : activity.getMEvent() != null ? activity.getMEvent().thread : null;
                ArrayList<ECEventBaseData> updatedMessages = new ArrayList<>();
                // Matching messages are marked not to notify, and they are saved before the checks
                // below read showNotification.
                for (ECEventBaseData message : event.messages) {
                    if (Objects.equals(message.thread, thread)) {
                        viewingMessageDetail = true;
                        message.showNotification = false;
                        updatedMessages.add(message);
                    }
                }

                // Save the thread's messages without showing notifications for them
                ECDBLoader.getInstance(mApplication.getApplicationContext()).saveMessages(updatedMessages, false, false, false);
            }

            // While viewing, no notification is posted for any message in the event, including
            // messages of other threads. At most a sound plays.
            if (viewingMessageDetail) {
                if (!event.messages.isEmpty()) {
                    for (ECEventBaseData message : event.messages) {
                        // Messages already matched to the shown thread have showNotification
                        // false, so only the remaining messages can trigger the sound.
                        if (message.status != 7 && message.status != 6
                                && message.status != 4 && message.showNotification) {
                            // Play a notification sound instead of posting a notification
                            ECNotificationUtils.getInstance().playNotificationSound(mApplication.getApplicationContext());
                            // Plays at most one sound per event.
                            break;
                        }
                    }
                }

                return;
            }
        }

        //Make sure we have events, an instantiated helper and a context to use with the helper
        if (!event.messages.isEmpty() && ECNotificationHelper.getInstance() != null && ECSDKConfig.getShowNotifications()) {
            ECNotificationHelper.getInstance().createNotificationForEvent(mApplication.getApplicationContext(), event.messages);
        } else if (ECNotificationHelper.getInstance() == null) {
            Timber.d("Notification helper is null");
        }
    }

    /**
     * Ends the message sender service
     *
     * @deprecated
     */
    @Deprecated
    public static void endMessageSenderService() {
        ECSDK.endMessageSenderService();
    }

    /**
     * Starts the media sender service
     *
     * @deprecated
     */
    @Deprecated
    public static void startMediaSenderService() {
        ECSDK.startMediaSenderService();
    }

    /**
     * Ends the media sender service
     *
     * @deprecated
     */
    @Deprecated
    public static void endMediaSenderService() {
        ECSDK.endMediaSenderService();
    }

    /**
     * Logs in with the given e-mail address and refreshes the event list
     */
    public static void login(String emailAddress) {
        login(emailAddress, true);
    }

    /**
     * Logs in with the given e-mail address and refreshes the event list
     */
    public static void login(String emailAddress, Boolean forceRefresh) {
        // Both checks must pass before anything is sent to ECSDK.
        if (instance == null)
            throw new RuntimeException("ECUISDK HAS NOT BEEN INITIALIZED YET AND CAN NOT LOG IN");

        if (instance.mApplication == null)
            throw new RuntimeException("ECUISDK DOES NOT HAVE ACTIVE APPLICATION YOU CAN NOT LOG IN");

        ECSDK.login(instance.mApplication, emailAddress);
        // Requests the event list right after login. The one-argument form forces a refresh.
        ECSDKHelper.getInstance().apiEventList(instance.mApplication, null, forceRefresh);
    }

    /**
     * Clears stored messages and logs out
     */
    public static void logout() {
        if (instance == null)
            throw new RuntimeException("ECUISDK HAS NOT BEEN INITIALIZED YET AND CAN NOT LOG OUT");

        if (instance.mApplication == null)
            throw new RuntimeException("ECUISDK DOES NOT HAVE ACTIVE APPLICATION YOU CAN NOT LOG OUT");
        // Stored messages are cleared before the core SDK logs out.
        ECDBLoader.clearAllMessages(instance.mApplication);
        ECSDK.logout(instance.mApplication);
    }

    /**
     * Sets theme
     */
    public static void setDorronoTheme(int theme) {
        if (instance == null)
            throw new RuntimeException("ECUISDK HAS NOT BEEN INITIALIZED YET AND CAN NOT LOG IN");
        instance.setTheme(theme);
    }

    /**
     * Sets theme
     */
    public void setTheme(int theme) {
        // Stays -1 until a theme is set.
        dorronoTheme = theme;
    }

    /**
     * Gets theme
     */
    public static int getDorronoTheme() {
        if (instance == null)
            throw new RuntimeException("ECUISDK HAS NOT BEEN INITIALIZED YET AND CAN NOT LOG IN");
        return instance.getTheme();
    }

    /**
     * Gets theme
     */
    public int getTheme() {
        return dorronoTheme;
    }

    /**
     * Sets the class to be displaying the messages
     */
    public static void setMessageListClass(Class theClass) {
        if (instance == null)
            throw new RuntimeException("ECUISDK HAS NOT BEEN INITIALIZED YET AND CAN NOT LOG IN");
        // Replaces the class chosen from resources in the constructor. The message-event handlers
        // compare the current activity against this value.
        instance.messageListClass = theClass;
    }

    /**
     * Gets class of the display of the messages
     */
    public static Class getMessageListClass() {
        if (instance == null)
            throw new RuntimeException("ECUISDK HAS NOT BEEN INITIALIZED YET AND CAN NOT LOG IN");
        return instance.messageListClass;
    }

    /**
     * Sets the class of the activity that is displaying the details of a command
     */
    public static void setMessageDetailsClass(Class theClass) {
        if (instance == null)
            throw new RuntimeException("ECUISDK HAS NOT BEEN INITIALIZED YET AND CAN NOT LOG IN");
        // Replaces the constructor's choice. The send-event handler uses it to decide whether to
        // show the report banner.
        instance.messageDetailClass = theClass;
    }

    /**
     * Gets class of the activity that is displaying the details of a command
     */
    public static Class getMessageDetailsClass() {
        if (instance == null)
            throw new RuntimeException("ECUISDK HAS NOT BEEN INITIALIZED YET AND CAN NOT LOG IN");
        return instance.messageDetailClass;
    }

    /**
     *
     * @return if the created messages are read automatically
     */
    public static boolean areCreatedMessagesRead() {
        if (instance == null)
            throw new RuntimeException("ECUISDK HAS NOT BEEN INITIALIZED YET AND CAN NOT LOG IN");
        return instance.createdMessagesAreRead();
    }

    /**
     *
     * @return if the created messages are read automatically
     */
    public boolean createdMessagesAreRead() {
        return areCreatedMessagesRead;
    }

    /**
     * Set if messages created by the user are marked as read
     * @param areRead true if automatically set created messages as read, otherwise false
     */
    public static void setAreCreatedMessagesRead(boolean areRead) {
        if (instance == null)
            throw new RuntimeException("ECUISDK HAS NOT BEEN INITIALIZED YET AND CAN NOT LOG IN");
        instance.setCreatedMessagesAreRead(areRead);
    }

    /**
     * Set if messages created by the user are marked as read
     * @param areCreatedMessagesRead true if automatically set created messages as read, otherwise false
     */
    public void setCreatedMessagesAreRead(boolean areCreatedMessagesRead) {
        this.areCreatedMessagesRead = areCreatedMessagesRead;
    }
}
