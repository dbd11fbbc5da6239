/*
 * Sends locally stored unsent event messages and media to the server and fetches the event list,
 * coordinating database state, EventBus posts, notifications and the sender services around each
 * request. apiEventSend loads the unsent messages, saves them with status 3 and hands them to
 * ECSDK.sendEvents as one batch. apiEventMediaSend drains unsent media one item at a time through
 * uploadMedia, which calls itself again from each success callback. apiEventList asks for events
 * after the stored "afterDate" preference and advances that date after saving. Each request first
 * needs a "token" preference, and the singleton shares the last application context and two
 * in-flight flags across calls.
 */
package com.dorrono.ecsdk.utils;

import android.content.Context;
import android.util.Log;

import com.dorrono.ecsdk.ECSDK;
import com.dorrono.ecsdk.api.ECAPIListener;
import com.dorrono.ecsdk.api.model.ECClientData;
import com.dorrono.ecsdk.api.model.ECError;
import com.dorrono.ecsdk.api.model.event.ECEventBaseData;
import com.dorrono.ecsdk.api.model.event.ECMediaData;
import com.dorrono.ecsdk.database.ECDBLoader;
import com.dorrono.ecsdk.database.ECDatabase;
import com.dorrono.ecsdk.events.ECAPIEventListEvent;
import com.dorrono.ecsdk.events.ECAPIEventSendEvent;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.greenrobot.eventbus.EventBus;

import timber.log.Timber;

public class ECSDKHelper {
    /**
     * Created lazily by getInstance; being public, it can also be replaced directly.
     */
    public static ECSDKHelper instance;
    /**
     * Overwritten by every public entry point with the caller's application context; the media
     * callbacks read it when they fire, so they use whichever context was stored last.
     */
    public Context applicationContext;

    private boolean mIsSendingEvents = false;
    /**
     * While true, apiEventMediaSend starts no new upload, so a second request during an upload
     * does not begin a parallel chain.
     */
    private boolean mIsSendingMedia = false;

    public static ECSDKHelper getInstance() {
        if (instance == null) {
            instance = new ECSDKHelper();
        }

        return instance;
    }

    /**
     * Entry point for sending events: with nothing to send it ends the message sender service and
     * reports an empty list, otherwise it shows the sending notification before delegating to the
     * private overload.
     */
    public void apiEventSend(Context context, final ECAPIListener<List<ECEventBaseData>> listener) {
        applicationContext = context.getApplicationContext();
        List<ECEventBaseData> messages = ECDBLoader.getInstance(context).getUnSentCreatedMessages();
        // Null and empty are handled alike, so the listener gets a non-null list on this path.
        if (messages == null || messages.isEmpty()) {
            ECSDK.endMessageSenderService();
            if (listener != null) {
                listener.onAPICompleted(new ArrayList<>());
            }
        } else {
            ECNotificationUtils.getInstance().createMessageSendingNotification(applicationContext);
            apiEventSend(applicationContext, messages, listener);
        }
    }

    /**
     * Returns true only when the request was dispatched; a missing context or token posts a failed
     * ECAPIEventSendEvent, passes the error to the callback and returns false.
     */
    private boolean apiEventSend(final Context ctx, final List<ECEventBaseData> sendMessages, final ECAPIListener<List<ECEventBaseData>> callback) {
        ECError error;
        if (ctx == null) {
            error = new ECError("No context");
        } else {
            applicationContext = ctx.getApplicationContext();
            // The token is read once here to test for presence and again below with an empty
            // default to build ECClientData; both reads use the same key.
            String token = ECPreferenceManager.getString(ctx, "token", null);
            if (token != null) {
                mIsSendingEvents = true;

                ECClientData clientData = new ECClientData(ECPreferenceManager.getString(ctx, "token", ""));

                // 3 marks the messages as currently being sent
                for (ECEventBaseData message : sendMessages) {
                    message.sendingStatus = 3;
                }
                // The new status is written to the database before the request starts, so the
                // stored rows match the batch while it is in flight.
                ECDBLoader.getInstance(ctx).saveMessages(sendMessages, false);

                ECSDK.sendEvents(applicationContext, new ECAPIListener<List<ECEventBaseData>>() {
                    @Override
                    public void onAPICompleted(List<ECEventBaseData> response) {
                        // Saved before the media sender below counts the media that now have an event id.
                        ECDatabase.saveMessages(ctx, response);
                        EventBus.getDefault().post(new ECAPIEventSendEvent(response, null));
                        ECNotificationUtils.getInstance().endMessageSendingNotification(applicationContext, true);
                        mIsSendingEvents = false;
                        if (callback != null) {
                            callback.onAPICompleted(response);
                        }
                        ECSDK.endMessageSenderService();
                    }

                    @Override
                    public void onAPIProgress(long elapsedTime, long totalTime) {
                        if (callback != null) {
                            callback.onAPIProgress(elapsedTime, totalTime);
                        }
                    }

                    @Override
                    public void onAPIError(ECError error) {
                        // A failed batch restarts the message sender service; a successful one
                        // instead ends it as the last step of onAPICompleted.
                        ECSDK.startMessageSenderService();
                        Timber.log(Log.ERROR, error.errorMessage);
                        // Each message in the batch goes back to status 0 with one more retry, so
                        // a retryCount of 1 becomes 2, and the whole batch is saved again.
                        for (ECEventBaseData message : sendMessages) {
                            message.sendingStatus = 0;
                            message.retryCount++;
                        }
                        ECDBLoader.getInstance(ctx).saveMessages(sendMessages, false);
                        EventBus.getDefault().post(new ECAPIEventSendEvent(null, error));
                        ECNotificationUtils.getInstance().endMessageSendingNotification(applicationContext, false);
                        mIsSendingEvents = false;
                        if (callback != null) {
                            callback.onAPIError(error);
                        }
                    }
                }, clientData, sendMessages);
                return true;
            }
            // Reached only when the token preference is missing.
            error = new ECError("Token");
        }
        EventBus.getDefault().post(new ECAPIEventSendEvent(null, error));
        if (callback != null) {
            callback.onAPIError(error);
        }

        return false;
    }

    /**
     * Starts uploadMedia with all unsent media unless an upload is already running; with no media
     * and nothing running it ends the media sender service and completes with null.
     */
    public void apiEventMediaSend(Context context, final ECAPIListener<ECMediaData> listener) {
        applicationContext = context.getApplicationContext();
        List<ECMediaData> unSentMedia = ECDBLoader.getInstance(context).getUnSentMedia();

        // Three outcomes: media pending and idle starts a chain; any call while an upload runs
        // does nothing and the listener is not called; no media and idle finishes at once.
        if (!unSentMedia.isEmpty() || mIsSendingMedia) {
            if (!mIsSendingMedia) {
                Timber.d("Upload " + unSentMedia.size() + " media items");
                uploadMedia(applicationContext, unSentMedia, listener);
            }
        } else {
            Timber.d("No media to upload");
            ECSDK.endMediaSenderService();
            if (listener != null) {
                listener.onAPICompleted(null);
            }
        }
    }

    /**
     * Uploads one item per request: it takes the head of the list, and each success callback calls
     * this method again with the rest, so the list is consumed in place and must allow removal.
     */
    public void uploadMedia(final Context context, final List<ECMediaData> media, final ECAPIListener<ECMediaData> callback) {
        String token = ECPreferenceManager.getString(context, "token", null);
        if (token != null) {
            ECClientData clientData = new ECClientData(ECPreferenceManager.getString(context, "token", ""));

            if (media.isEmpty() && (!mIsSendingMedia)) {
                ECSDK.endMediaSenderService();
                if (callback != null) {
                    callback.onAPICompleted(null);
                }
                return;
            }

            final ECMediaData mediaData = media.get(0);
            // Removing by object drops the first equal element, which is the head just read.
            media.remove(mediaData);
            // skip items that already failed too often
            if (mediaData.retryCount > 2) {
                if (media.isEmpty()) {
                    ECSDK.endMediaSenderService();
                    if (callback != null) {
                        callback.onAPICompleted(null);
                    }
                } else {
                    uploadMedia(applicationContext, media, callback);
                }
                return;
            }

            // The flag and status 3 are set and saved before the request, as for the event batch.
            mIsSendingMedia = true;
            mediaData.sendingStatus = 3;
            ECDBLoader.getInstance(applicationContext).saveMedia(mediaData);

            ECSDK.uploadMedia(applicationContext, new ECAPIListener<ECMediaData>() {
                @Override
                public void onAPICompleted(ECMediaData response) {
                    // The record returned by the server is saved rather than the local one; then
                    // the chain continues with the remaining items or ends the service and reports
                    // this last response.
                    ECDBLoader.getInstance(applicationContext).saveMedia(response);
                    mIsSendingMedia = false;
                    if (media.isEmpty()) {
                        ECSDK.endMediaSenderService();
                        if (callback != null) {
                            callback.onAPICompleted(response);
                        }
                    } else {
                        uploadMedia(applicationContext, media, callback);
                    }
                }

                @Override
                public void onAPIProgress(long elapsedTime, long totalTime) {
                    if (callback != null) {
                        callback.onAPIProgress(elapsedTime, totalTime);
                    }
                }

                @Override
                public void onAPIError(ECError error) {
                    // On failure the item gets status 0 and one more retry and is saved; the
                    // remaining items are not uploaded by this chain, and the media sender service
                    // is not ended here.
                    mIsSendingMedia = false;
                    mediaData.sendingStatus = 0;
                    mediaData.retryCount++;
                    ECDBLoader.getInstance(applicationContext).saveMedia(mediaData);
                    Timber.log(Log.ERROR, "Image upload error: " + error.errorMessage);
                    if (callback != null) {
                        callback.onAPIError(error);
                    }
                }
            }, clientData, mediaData);
        } else {
            // Without a token the service is ended and a "Token" error reported, leaving the list
            // untouched.
            ECSDK.endMediaSenderService();
            if (callback != null) {
                callback.onAPIError(new ECError("Token"));
            }
        }
    }

    /**
     * Same as the two-argument form with no listener.
     */
    public void apiEventList(Context context) {
        apiEventList(context, null);
    }

    /**
     * Same as the full form with includeExpired set to false.
     */
    public void apiEventList(Context context, final ECAPIListener<List<ECEventBaseData>> listener) {
        apiEventList(context, listener, false);
    }

    public void apiEventList(final Context ctx, final ECAPIListener<List<ECEventBaseData>> listener, final Boolean includeExpired) {
        if (ctx == null) {
            return;
        }
        applicationContext = ctx.getApplicationContext();
        // The default handed to getLong is the current time in milliseconds negated, used only
        // when no "afterDate" is stored.
        Date afterDate = new Date(-(new Date()).getTime());
        afterDate.setTime(ECPreferenceManager.getLong(ctx, "afterDate", afterDate.getTime()));
        String token = ECPreferenceManager.getString(ctx, "token", null);
        // Without a token nothing is requested or posted; the listener gets a "Token" error.
        if (token != null) {
            ECClientData clientData = new ECClientData(ECPreferenceManager.getString(ctx, "token", ""));
            ECSDK.listEvents(applicationContext, new ECAPIListener<List<ECEventBaseData>>() {
                @Override
                public void onAPICompleted(List<ECEventBaseData> messages) {
                    // An empty or null result posts an ECAPIEventListEvent directly; a non-empty
                    // one is saved through saveMessagesToDB, which always passes includeExpired as
                    // true whatever the caller gave, since the caller's value only reaches
                    // listEvents.
                    if (messages == null || messages.isEmpty()) {
                        EventBus.getDefault().post(new ECAPIEventListEvent(messages, null, null));
                    } else {
                        ECSDKHelper.this.saveMessagesToDB(ctx, messages, true);
                    }

                    if (listener != null) {
                        listener.onAPICompleted(messages);
                    }
                }

                @Override
                public void onAPIProgress(long elapsedTime, long totalTime) {
                    if (listener != null) {
                        listener.onAPIProgress(elapsedTime, totalTime);
                    }
                }

                @Override
                public void onAPIError(ECError error) {
                    Timber.log(Log.ERROR, error.errorMessage);
                    EventBus.getDefault().post(new ECAPIEventListEvent(null, null, error));
                    if (listener != null) {
                        listener.onAPIError(error);
                    }
                }
            }, clientData, afterDate, includeExpired);
        } else if (listener != null) {
            listener.onAPIError(new ECError("Token"));
        }
    }

    /**
     * Saves the fetched messages, then stores the current time as "afterDate", which the next
     * apiEventList passes to listEvents as its date.
     */
    private void saveMessagesToDB(Context context, List<ECEventBaseData> messages, boolean includeExpired) {
        ECDBLoader.getInstance(context).saveMessages(messages, false, includeExpired, true);
        ECPreferenceManager.putLong(context, "afterDate", (new Date()).getTime());
    }
}
