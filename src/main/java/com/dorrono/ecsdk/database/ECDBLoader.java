/*
 * Gives the SDK one shared entry point to its local message and media store, which is backed by
 * ECDatabase. Reads run synchronously on the caller's thread and return their result, and most of
 * them also post it on the default EventBus. Writes, resets and deletes are queued as tasks on one
 * background HandlerThread, so they run one at a time in the order posted. The isAccessingDB flag
 * is shared by those tasks and set around each ECDatabase write. getInstance must create the
 * object before anything else, since it sets the application context and starts the worker thread.
 */
package com.dorrono.ecsdk.database;

import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.Process;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.dorrono.ecsdk.ECSDK;
import com.dorrono.ecsdk.api.model.event.ECEventBaseData;
import com.dorrono.ecsdk.api.model.event.ECEventData;
import com.dorrono.ecsdk.api.model.event.ECMediaData;
import com.dorrono.ecsdk.database.events.ECDBCreatedUnSentMediaCountEvent;
import com.dorrono.ecsdk.database.events.ECDBCreatedUnsentMediaLoadEvent;
import com.dorrono.ecsdk.database.events.ECDBCreatedUnsentMessagesCountEvent;
import com.dorrono.ecsdk.database.events.ECDBCreatedUnsentMessagesLoadEvent;
import com.dorrono.ecsdk.database.events.ECDBLoaderServiceEvent;
import com.dorrono.ecsdk.database.events.ECDBMessageLoadEvent;
import com.dorrono.ecsdk.database.events.ECDBMessagesCountEvent;
import com.dorrono.ecsdk.database.events.ECDBMessagesLoadEvent;
import com.dorrono.ecsdk.database.events.ECDBThreadMessagesLoadEvent;

import java.util.ArrayList;
import java.util.List;

import org.greenrobot.eventbus.EventBus;

import timber.log.Timber;

public class ECDBLoader {

    private static final String KEY_TYPE = "eventType";
    private static final String KEY_CUSTOMER_ID = "customerId";
    private static final String KEY_MESSAGES = "messages";

    public static final String BROADCAST_ECDB_SERVICE_START = "ecdb_service_start";
    public static final String BROADCAST_ECDB_SERVICE_CREATED = "ecdb_service_created";
    public static final String BROADCAST_ECDB_CREATED_MESSAGE_SAVED = "ecdb_message_created";

    private static final int LOAD_MESSAGES = 1;
    private static final int SAVE_MESSAGES = 2;

    /**
     * Created lazily by getInstance and never cleared here.
     */
    private static ECDBLoader instance;

    /**
     * The first call fixes the context: later calls ignore their argument and return the same
     * object. Storing the application context keeps the singleton from holding on to an Activity.
     */
    public static ECDBLoader getInstance(Context context){
        if (instance != null){
            return instance;
        }else{
            instance = new ECDBLoader();
            instance.mApplicationContext = context.getApplicationContext();
            instance.init();
            return instance;
        }
    }

    /**
     * A no-argument Handler binds to the Looper of the thread that constructs the object, so the
     * first getInstance call must come from a thread that has one, such as the main thread.
     */
    private Handler mHandler = new Handler();
    private ServiceHandler mServiceHandler;
    private Context mApplicationContext;

    /**
     * Each queued task sets this while it calls ECDatabase and clears it afterwards; tasks spin on
     * it before starting.
     */
    private boolean isAccessingDB = false;

    // Starts the background thread that runs all database writes
    private void init() {
        // One thread means one queue, so posted tasks never overlap and run in posting order.
        HandlerThread thread = new HandlerThread("ECDBService", Process.THREAD_PRIORITY_BACKGROUND);
        thread.start();

        mServiceHandler = new ServiceHandler(thread.getLooper());

        // Posted only after mServiceHandler exists and after instance is assigned, so subscribers
        // reacting to this event can already queue writes.
        EventBus.getDefault().post(new ECDBLoaderServiceEvent(true));

    }

    private static final class  ServiceHandler extends Handler {

        public ServiceHandler(Looper looper) {
            super(looper);
        }

    }

    public void loadMessages(final int customerId){
        // Delegates with LOAD_MESSAGES (1) as the message type; here the list reaches callers only
        // through ECDBMessagesLoadEvent.
        loadMessages(customerId, LOAD_MESSAGES);
    }

    /**
     * The query runs on the calling thread, so a call from the main thread blocks it until
     * ECDatabase returns.
     */
    public List<ECEventBaseData> loadMessages(final int customerId, int messageType){
        final List<ECEventBaseData> messages = ECDatabase.getMessages(mApplicationContext, customerId, messageType, false);
        EventBus.getDefault().post(new ECDBMessagesLoadEvent(messages));
        return messages;
    }

    public List<ECEventBaseData> loadThreads(final int customerId, int type){
        List<ECEventBaseData> messages = new ArrayList<>();

        messages = ECDatabase.getThreads(mApplicationContext, customerId, type, false);

        EventBus.getDefault().post(new ECDBThreadMessagesLoadEvent(messages));

        return messages;
    }

    /**
     * deleteMessages also calls this, with customerId 0, to collect a thread's messages.
     */
    public List<ECEventBaseData> loadThreadMessages(final int customerId, String threadId){
        List<ECEventBaseData> messages = new ArrayList<>();

        messages = ECDatabase.getThreadMessages(mApplicationContext, customerId, threadId, true);

        EventBus.getDefault().post(new ECDBThreadMessagesLoadEvent(messages));

        return messages;
    }

    /**
     * A missing message is still posted as an ECDBMessageLoadEvent with a null payload and
     * returned as null, so subscribers must accept null.
     */
    public ECEventBaseData loadMessage(final int id, final String eventType){
        Timber.d("Loading Message: " + id + " of Type: " + eventType);
        ECEventBaseData message = ECDatabase.getMessage(mApplicationContext, id, eventType);
        if (message != null) {
            Timber.d("Loading Message: " + id + " of Type: " + eventType);
        }else{
            Timber.d("Null Message: " + id + " of Type: " + eventType);
        }


        EventBus.getDefault().post(new ECDBMessageLoadEvent(message));

        return message;
    }

    public int loadUnreadMessageCount(final int customerId, boolean exclude){
          return loadUnreadMessageCount(customerId, exclude, null);
    }

    @Deprecated
    public int loadUnreadMessageCount(final int customerId, boolean exclude, final ECDBUnreadMessageCountCallback callback){
        final int newCount = ECDatabase.getUnreadMessageCount(mApplicationContext, customerId, exclude);

        EventBus.getDefault().post(new ECDBMessagesCountEvent(newCount, exclude));


        if (callback != null) {
            new Handler(Looper.getMainLooper()).post(new Runnable() {
                @Override
                public void run() {
                    callback.loadedCount(newCount);
                }
            });

        }

        return newCount;
    }


    public void saveMessage(final ECEventBaseData message){
        final Context context = mApplicationContext;
        // Only the database call runs on the worker thread; the method returns before the message
        // is stored.
        mServiceHandler.post(() -> {
            while(isAccessingDB){

            }

            isAccessingDB = true;
            ECDatabase.saveMessage(context, message);
            isAccessingDB = false;
        });

    }

    /**
     * Fills in exclude false and sort true for the four-argument overload.
     */
    public void saveMessages(final List<ECEventBaseData> messages,  boolean getAll){
        saveMessages(messages, getAll, false, true);
    }

    public void saveMessages(final List<ECEventBaseData> messages, final boolean getAll, final boolean exclude, final boolean sort){
        final Context context = mApplicationContext;
        mServiceHandler.post(() -> {
            while(isAccessingDB){

            }

            isAccessingDB = true;
            ECDatabase.saveMessages(context, messages, exclude, sort);
            isAccessingDB = false;
        });
    }

    public void saveCreatedMessage(ECEventData message){
        final Context context = mApplicationContext;
        mServiceHandler.post(() -> {
            while(isAccessingDB){

            }

            isAccessingDB = true;
            ECDatabase.saveMessage(context, message);
            isAccessingDB = false;

            // The broadcast and the sender-service start come only after the save returns, so both
            // follow the write. The service is started on the main thread through its Looper.
            Intent intent = new Intent(BROADCAST_ECDB_CREATED_MESSAGE_SAVED);
            LocalBroadcastManager.getInstance(mApplicationContext).sendBroadcast(intent);

            new Handler(Looper.getMainLooper()).post(() -> {
                ECSDK.startMessageSenderService(true);
            });

        });
    }

    public List<ECEventBaseData> getUnSentCreatedMessages(){
        List<ECEventBaseData> messages = new ArrayList<>();

        final Context context = mApplicationContext;

        messages = ECDatabase.getUnsentMessages(context);
        EventBus.getDefault().post(new ECDBCreatedUnsentMessagesLoadEvent(messages));

        return messages;

    }

    /**
     * Loads the full unsent list just to take its size, which is posted as
     * ECDBCreatedUnsentMessagesCountEvent.
     */
    public int getUnSentCreatedMessagesCount(){
        List<ECEventBaseData> messages = new ArrayList<>();

        final Context context = mApplicationContext;

        messages = ECDatabase.getUnsentMessages(context);

        isAccessingDB = false;

        EventBus.getDefault().post(new ECDBCreatedUnsentMessagesCountEvent(messages.size()));

        return messages.size();


    }

    /**
     * Runs on the worker queue after any writes posted earlier.
     */
    public void resetUnsentMessages(){
        final Context context = mApplicationContext;
        mServiceHandler.post(() -> {

            while(isAccessingDB){

            }

            isAccessingDB = true;
            ECDatabase.resetUnsentMessages(context);
            isAccessingDB = false;

        });

    }

    /**
     * Like the message reads, these media reads run on the caller's thread and post their result
     * before returning it.
     */
    public int getUnSentMediaCount(){
        List<ECMediaData> mediaDatas = ECDatabase.getUnsentMedia(mApplicationContext);
        EventBus.getDefault().post(new ECDBCreatedUnSentMediaCountEvent(mediaDatas.size()));
        return mediaDatas.size();

    }

    public List<ECMediaData> getUnSentMedia(){
        List<ECMediaData> mediaDatas = ECDatabase.getUnsentMedia(mApplicationContext);
        EventBus.getDefault().post(new ECDBCreatedUnsentMediaLoadEvent(mediaDatas));
        return mediaDatas;
    }

    public void resetUnsentMedia(){
        final Context context = mApplicationContext;
        mServiceHandler.post(() -> {

            while(isAccessingDB){

            }

            isAccessingDB = true;
            ECDatabase.resetUnsentMedia(context);
            isAccessingDB = false;

        });

    }

    /**
     * Returns the ECDatabase result directly, passing null as the second argument, and posts no
     * event.
     */
    public List<ECMediaData> loadMedia(){
        return ECDatabase.loadMedia(mApplicationContext, null);
    }

    /**
     * When a listener is given, it receives the same list on the main thread through a posted
     * Runnable, and the list is also returned directly.
     */
    public List<ECEventBaseData> getUpdatedMessages(ECDBDataLoaderListener listener){
        List<ECEventBaseData> messages = new ArrayList<>();

        final Context context = mApplicationContext;

        if (messages.isEmpty()) {
            messages = ECDatabase.getUpdatedMessages(context);
        }

        if (listener != null) {
            final List<ECEventBaseData> finalMessages = messages;
            new Handler(Looper.getMainLooper()).post(() -> {
                listener.messagesLoaded(finalMessages);
            });
        }

        return messages;
    }

    public void deleteMessages(final List<ECEventBaseData> messages){
        deleteMessages(messages, true);
    }

    /**
     * With deleteThreadMessages, thread lookups run on the calling thread before the delete is
     * queued, and each lookup also posts ECDBThreadMessagesLoadEvent. The delete list then holds
     * the given messages plus every message in their threads, so one message can appear twice.
     */
    public void deleteMessages(final List<ECEventBaseData> messages, Boolean deleteThreadMessages){

        final Context context = mApplicationContext;
        List<ECEventBaseData> toDelete = new ArrayList<>(messages);

        if (deleteThreadMessages) {
            for (ECEventBaseData baseData : messages) {
                List<ECEventBaseData> threadValues = loadThreadMessages(0, baseData.thread);
                toDelete.addAll(threadValues);
            }
        }

        // The delete list is built before queuing. The thread lookups therefore see the database
        // as it stood at call time, possibly before earlier queued writes have run.
        mServiceHandler.post(() -> {

            while(isAccessingDB){

            }

            isAccessingDB = true;
            ECDatabase.deleteMessages(context,  toDelete);
            isAccessingDB = false;

        });
    }

    public void deleteExpiredMessages(){

        final Context context = mApplicationContext;

        mServiceHandler.post(() -> {

            while(isAccessingDB){

            }

            // Always passes organization id 0 to ECDatabase.deleteExpiredMessages.
            int organizationId = 0;
            isAccessingDB = true;
            ECDatabase.deleteExpiredMessages(context, organizationId);
            isAccessingDB = false;

        });

    }

    /**
     * Creates the singleton if needed and returns true as soon as the delete is queued, before the
     * worker thread has removed anything.
     */
    public static boolean clearAllMessages(Context context) {
        ECDBLoader loader = ECDBLoader.getInstance(context);
        loader.deleteAllMessages();
        return true;
    }

    public void deleteAllMessages(){

        final Context context = mApplicationContext;

        mServiceHandler.post(() -> {

            while(isAccessingDB){

            }

            isAccessingDB = true;
            ECDatabase.deleteAllMessages(context);
            isAccessingDB = false;

        });

    }

    /**
     * Queued like the message writes, so a media save posted after deleteAllMessages runs after
     * that delete.
     */
    public void saveMedia(final ECMediaData mediaData){

        final Context context = mApplicationContext;

        mServiceHandler.post(() -> {

            while(isAccessingDB){

            }

            isAccessingDB = true;
            ECDatabase.saveMedia(context, mediaData);
            isAccessingDB = false;

        });
    }


}
