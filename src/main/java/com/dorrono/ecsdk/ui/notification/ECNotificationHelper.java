/*
 * Turns incoming message events into Android status-bar notifications, grouped per organization
 * under an inbox-style summary, and remembers which events were already shown so a repeated
 * delivery does not notify twice. A shared instance holds that memory: shownObjects, which
 * preloadMessages can seed from the database, and lastShownDate, which lets the memory lapse after
 * thirty quiet minutes. createNotificationForEvent filters raw events, passes the rest to
 * createNotificationsForFilteredEvents, then saves them. hasShownTheseEvents checks the same
 * memory to see whether a batch is already covered. Icon settings are read from the
 * ECNotificationUtils singleton, which the deprecated setters here write to.
 */
package com.dorrono.ecsdk.ui.notification;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Vibrator;
import android.service.notification.StatusBarNotification;
import android.text.SpannableStringBuilder;
import android.text.style.ForegroundColorSpan;

import androidx.core.app.NotificationCompat;
import androidx.core.app.TaskStackBuilder;
import androidx.core.content.ContextCompat;
import androidx.core.content.res.ResourcesCompat;

import com.dorrono.ecsdk.R;
import com.dorrono.ecsdk.api.model.event.ECAlertEventData;
import com.dorrono.ecsdk.api.model.event.ECEventBaseData;
import com.dorrono.ecsdk.database.ECDBLoader;
import com.dorrono.ecsdk.notification.ECNotificationBroadcastReceiver;
import com.dorrono.ecsdk.ui.ECUISDK;
import com.dorrono.ecsdk.utils.ECNotificationUtils;
import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;

import timber.log.Timber;

public class ECNotificationHelper {

    /**
     * Thirty minutes in milliseconds (30 × 60000 = 1,800,000). Once more time than this has passed
     * since lastShownDate, the shown-event memory is cleared before the next batch, so an event
     * seen earlier can notify again.
     */
    private static final long MIN_SHOW_TIME_LIMIT_MSEC = 30 * 60000;

    /**
     * Created lazily by getInstance and never reset here; the constructor is public, so an
     * instance made with new keeps its own separate memory.
     */
    private static ECNotificationHelper instance;
    /**
     * Events already turned into notifications, matched by hasObjectInList on id plus timestamp;
     * it keeps insertion order and grows until the thirty-minute gap clears it.
     */
    private LinkedHashSet<ECEventBaseData> shownObjects;
    /**
     * Starts at construction, so the first thirty-minute window counts from when the helper was
     * made; only an actually posted event notification moves it forward, not a skipped or already
     * active one.
     */
    private Date lastShownDate;

    /**
     * Lets callers test for the shared instance without creating it, as getInstance would.
     */
    public static boolean isInstanceCreated() {
        return instance != null;
    }

    public static ECNotificationHelper getInstance() {
        if (instance == null) {
            instance = new ECNotificationHelper();
        }
        return instance;
    }

    public ECNotificationHelper() {
        lastShownDate = new Date();
        shownObjects = new LinkedHashSet<>();
    }

    /**
     * Seeds the memory from stored messages only when it is null or empty, so events remembered
     * during this run are never discarded; the loaded list replaces the set entirely.
     */
    public void preloadMessages(Context context){
        if(shownObjects == null || shownObjects.isEmpty()) {
            List<ECEventBaseData> eventBaseDataList = ECDBLoader.getInstance(context).loadMessages(0, 1);
            shownObjects = new LinkedHashSet<>(eventBaseDataList);
        }
    }


    /**
     * The value lands in ECNotificationUtils, where notification building reads it back; a value
     * of -1 there makes it fall back to the bundled NOTIFICATION_ICON.
     */
    @Deprecated
    public void setSmallNotificationIcon(int smallNotificationIcon) {
        ECNotificationUtils.getInstance().setSmallNotificationIcon(smallNotificationIcon);
    }

    /**
     * A color of -1 read back from ECNotificationUtils means no color is applied to notifications.
     */
    @Deprecated
    public void setSmallNotificationIconColor(int smallNotificationIconColor) {
        ECNotificationUtils.getInstance().setSmallNotificationIconColor(smallNotificationIconColor);
    }

    /**
     * A null large icon read back from ECNotificationUtils makes building use the bundled
     * LARGE_NOTIFICATION_ICON when large icons are enabled.
     */
    @Deprecated
    public void setLargeNotificationIcon(Bitmap largeNotificationIcon) {
        ECNotificationUtils.getInstance().setLargeNotificationIcon(largeNotificationIcon);
    }

    /**
     * Skips null entries, events whose showNotification is already false, events whose author
     * matches the event_author_myself string ignoring case, and events with status 7. Each kept
     * event has showNotification cleared before it is notified and saved, so the saved copies
     * carry the flag as false.
     */
    public void createNotificationForEvent(Context context, List<ECEventBaseData> eventBaseDataList) {
        List<ECEventBaseData> eventDataToShowList = new ArrayList<>();
        for (ECEventBaseData eventBaseData : eventBaseDataList) {
            if (eventBaseData == null || !eventBaseData.showNotification) {
                Timber.d("Create Notification for event event is null");
                continue;
            }
            if ((eventBaseData.authorName != null && eventBaseData.authorName.equalsIgnoreCase(context.getString(R.string.event_author_myself))) || eventBaseData.status == 7) {
                Timber.d("No author name or it is myself");
                continue;
            }
            eventBaseData.showNotification = false;
            eventDataToShowList.add(eventBaseData);
        }

        // Saving happens after notifying and only when something passed the filter, so an
        // all-skipped batch touches neither the tray nor the database.
        if(!eventDataToShowList.isEmpty()){
            createNotificationsForFilteredEvents(context, eventDataToShowList);
            ECDBLoader.getInstance(context).saveMessages(eventDataToShowList, false, false, true);
        } else{
            Timber.d("No objects to show for notification");
        }

    }

    /**
     * An event found by hasObjectInList in shownObjects is dropped entirely; otherwise it is
     * remembered and posted unless a notification with its id is already active. One builder
     * serves all events, so any setting not overwritten for an event, such as large icon, color or
     * sound, carries over from the event before it.
     */
    public void createNotificationsForFilteredEvents(Context context, List<ECEventBaseData> eventBaseDataList) {
        //if passed more 30 minutes from last show event - clear old events and start the new list
        if (MIN_SHOW_TIME_LIMIT_MSEC < (new Date().getTime() - lastShownDate.getTime())) {
            shownObjects.clear();
        }

        NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);

        // This snapshot is taken once before the loop, so it only reflects notifications that were
        // active before this call, not ones posted during it.
        StatusBarNotification[] activeNotifications = notificationManager.getActiveNotifications();

        // The channel is named from app_name plus a space plus nb_new_messages under a fixed id;
        // the returned id is used by both the event builders and the summary builders.
        String channelId = ECNotificationUtils.createNotificationChannel(context, context.getString(com.dorrono.ecsdk.ui.R.string.app_name) + " " + context.getString(R.string.nb_new_messages), "messages_channel_id");

        NotificationCompat.Builder notificationBuilder =
                new NotificationCompat.Builder(context,channelId)
                        .setPriority(Notification.PRIORITY_HIGH);

        // Maps the organization id, as a string, to the titles of events posted in this call; the
        // same string is each event's group key and the summary's id.
        Map<String, List<String>> groupMap = new HashMap<>();

        for (ECEventBaseData eventBaseData : eventBaseDataList) {

            if (hasObjectInList(eventBaseData, shownObjects)) {
                continue;
            }

            // The event is remembered before the active-notification check, so an event whose
            // notification is already showing still counts as shown.
            shownObjects.add(eventBaseData);

            if (!hasObjectInNotifications(eventBaseData, activeNotifications)) {

                // For an alert by author ops titled Fire with escanner false this builds "ops:
                // Fire"; a plain event with no author gets an empty title.
                String contentTitle = "";

                if (eventBaseData.escanner) {
                    contentTitle = contentTitle + context.getString(com.dorrono.ecsdk.ui.R.string.event_incoming_report) + ": ";
                }
                if (eventBaseData.authorName != null) {
                    contentTitle = contentTitle + eventBaseData.authorName + ": ";
                }

                if (eventBaseData instanceof ECAlertEventData) {
                    ECAlertEventData eventData = (ECAlertEventData)eventBaseData;
                    contentTitle = contentTitle + eventData.title;
                }

                notificationBuilder.setContentTitle(contentTitle);

                // Titles accumulate per organization across this call; duplicates are kept here
                // and removed only when the summary is built.
                List<String> groupList = groupMap.get(String.valueOf(eventBaseData.organizationId));
                if(groupList == null){
                    groupList = new ArrayList<>();
                }
                groupList.add(contentTitle);

                groupMap.put(String.valueOf(eventBaseData.organizationId), groupList);

                // A null message becomes empty text, used both as the collapsed line and as the
                // expanded BigTextStyle body.
                String contentText = eventBaseData.message != null ? eventBaseData.message : "";
                // Big text style.
                NotificationCompat.BigTextStyle bigTextStyle = new NotificationCompat.BigTextStyle();
                bigTextStyle.bigText(contentText);
                notificationBuilder.setStyle(bigTextStyle);

                notificationBuilder.setContentText(contentText);

                // Creates an explicit intent for an Activity in your app
                TaskStackBuilder stackBuilder = TaskStackBuilder.create(context);
                //if we have id of message, we show MessageDetails
                boolean hasId = eventBaseData.id != 0;
                // A nonzero id opens the message details screen with its parent stack; id 0 opens
                // the message list with no added parents.
                if (hasId) {
                    stackBuilder.addParentStack(ECUISDK.getMessageDetailsClass());
                }

                // The stack builder object will contain an artificial back stack for
                // the started Activity.
                Intent resultIntent = new Intent(context, hasId ? ECUISDK.getMessageDetailsClass() : ECUISDK.getMessageListClass());
                resultIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
                Bundle bundle = new Bundle();

                // Always carries the same id passed to notify, so the opened screen can refer to
                // this notification.
                bundle.putInt("notification_id", eventBaseData.id);

                if (hasId) {
                    bundle.putInt("item_message_id", eventBaseData.id);
                    if(eventBaseData.eventType != null)
                        bundle.putString("item_message_type", eventBaseData.eventType);
                }
                // A null or empty thread means the event has no thread.
                if (eventBaseData.thread != null && !eventBaseData.thread.isEmpty()) {
                    bundle.putString("thread", eventBaseData.thread);
                    if(eventBaseData.eventType != null)
                        bundle.putString("item_message_type", eventBaseData.eventType);
                }
                resultIntent.putExtras(bundle);
                stackBuilder.addNextIntent(resultIntent);

                // The event id serves as the request code, so each event gets its own
                // PendingIntent; FLAG_ONE_SHOT lets it fire once and FLAG_IMMUTABLE keeps its
                // extras fixed.
                PendingIntent resultPendingIntent =
                        stackBuilder.getPendingIntent(
                                eventBaseData.id,
                                PendingIntent.FLAG_ONE_SHOT |
                                        PendingIntent.FLAG_IMMUTABLE
                        );
                notificationBuilder.setContentIntent(resultPendingIntent);


                Bitmap largeIcon;
                // An icon set through ECNotificationUtils takes precedence; otherwise
                // LARGE_NOTIFICATION_ICON is loaded, and it must be a BitmapDrawable for the cast
                // to succeed.
                if (context.getResources().getBoolean(R.bool.USE_LARGE_ICON_NOTIFICATION)) {
                    largeIcon = ECNotificationUtils.getInstance().getLargeNotificationIcon();
                    if (largeIcon == null) {
                        BitmapDrawable drawable = (BitmapDrawable) ResourcesCompat.getDrawable(context.getResources(), R.drawable.LARGE_NOTIFICATION_ICON, null);
                        largeIcon = drawable.getBitmap();
                    }

                    notificationBuilder.setLargeIcon(largeIcon);
                }

                int smallIcon = ECNotificationUtils.getInstance().getSmallNotificationIcon();
                // -1 means no small icon was configured.
                if(smallIcon == -1)
                    smallIcon = R.drawable.NOTIFICATION_ICON;
                notificationBuilder.setSmallIcon(smallIcon);

                int iconColor  = ECNotificationUtils.getInstance().getSmallNotificationIconColor();
                if(iconColor != -1) {
                    notificationBuilder.setColor(iconColor);
                }

                // Tapping the notification removes it from the tray.
                notificationBuilder.setAutoCancel(true);

                Intent clearIntent = new Intent(context, ECNotificationBroadcastReceiver.class);
                clearIntent.putExtra("notification_id", eventBaseData.id);
                clearIntent.setAction("notification_cancelled");
                // Extras do not make PendingIntents distinct, so the event id is the request code:
                // each event keeps its own delete intent, and FLAG_CANCEL_CURRENT replaces only
                // that event's earlier one.
                PendingIntent deleteIntent = PendingIntent.getBroadcast(context, eventBaseData.id, clearIntent, PendingIntent.FLAG_CANCEL_CURRENT | PendingIntent.FLAG_IMMUTABLE);
                notificationBuilder.setDeleteIntent(deleteIntent);

                // With no sound URI, setSound is not called for this event.
                Uri soundUri = ECNotificationUtils.getNotificationSoundUri(context);
                if (soundUri != null) {
                    notificationBuilder.setSound(soundUri);
                }

                // The LED blinks in the ec_c_notification_led color, 100 ms on and 100 ms off.
                notificationBuilder.setLights(ContextCompat.getColor(context, com.dorrono.ecsdk.ui.R.color.ec_c_notification_led), 100, 100);

                // This matches the summary's setGroup key, which lets the system bundle this
                // organization's event notifications under that summary.
                notificationBuilder.setGroup(String.valueOf(eventBaseData.organizationId));

                // Posting under the event id replaces any notification already shown with that id.
                notificationManager.notify(eventBaseData.id, notificationBuilder.build());

                lastShownDate = new Date();
            } else {
                Timber.d("Notification exists already");
            }

                // This loop sits inside the per-event loop, so after each event not already in
                // shownObjects the summary for every organization collected so far is posted
                // again, and the last pass has the full counts. It also runs when the event's own
                // notification was skipped as already active.
                for (Map.Entry<String, List<String>> entry : groupMap.entrySet()) {
                    Timber.d("Key = " + entry.getKey() + ", Value = " + entry.getValue());
                    // The key was written with String.valueOf(organizationId) and is parsed back
                    // to serve as the summary's notification id and request code.
                    int id = Integer.parseInt(entry.getKey());

                    // Duplicates are removed while first-seen order is kept: titles "ops: Fire",
                    // "ops: Fire", "x: Flood" give two lines.
                    LinkedHashSet<String> listOfLines = new LinkedHashSet<>(entry.getValue());
                    List<String> list = new ArrayList<String>(listOfLines);

                    String summaryText = context.getString(R.string.nb_new_messages);
                    // The count is prefixed with no separator: two distinct titles give "2"
                    // followed by the nb_new_messages text, and a single title leaves the plain
                    // text.
                    if(list.size() > 1){
                        summaryText = list.size() + context.getString(R.string.nb_new_messages);
                    }

                    int smallIcon = ECNotificationUtils.getInstance().getSmallNotificationIcon();
                    if(smallIcon == -1)
                        smallIcon = R.drawable.NOTIFICATION_ICON;

                    NotificationCompat.InboxStyle inboxStyle = new NotificationCompat.InboxStyle();
                    for (String item : list) {
                        inboxStyle.addLine(item);
                    }

                    inboxStyle.setBigContentTitle(summaryText.toString());
                    inboxStyle.setSummaryText(" ");

                    // setGroupSummary(true) with the organization key makes this the collapsed
                    // header for that organization's bundle.
                    NotificationCompat.Builder summaryBuilder = new NotificationCompat.Builder(context, channelId)
                            .setContentTitle(context.getString(R.string.nb_new_messages))
                            .setContentText(summaryText)
                            .setSmallIcon(smallIcon)
                            .setStyle(inboxStyle)
                            .setGroup(entry.getKey())
                            .setGroupSummary(true);

                    // Tapping the summary opens the message list, with the details class's parent
                    // stack behind it.
                    TaskStackBuilder stackBuilder = TaskStackBuilder.create(context);
                    stackBuilder.addParentStack(ECUISDK.getMessageDetailsClass());
                    // The stack builder object will contain an artificial back stack for
                    // the started Activity.
                    Intent resultIntent = new Intent(context, ECUISDK.getMessageListClass());
                    resultIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
                    Bundle bundle = new Bundle();

                    // Both extras carry the organization id, the same value used for notify and
                    // the request code below.
                    bundle.putInt("organizationId", id);
                    bundle.putInt("notification_id", id);

                    resultIntent.putExtras(bundle);
                    stackBuilder.addNextIntent(resultIntent);

                    PendingIntent resultPendingIntent =
                            stackBuilder.getPendingIntent(
                                    id,
                                    PendingIntent.FLAG_ONE_SHOT |
                                            PendingIntent.FLAG_IMMUTABLE
                            );

                    summaryBuilder.setContentIntent(resultPendingIntent);

                    notificationManager.notify(Integer.parseInt(entry.getKey()), summaryBuilder.build());
                }

        }
    }

    /**
     * Returns true only if an active notification has the event's id; only the id is compared, and
     * the timestamp merely has to be present. A null array, id 0 or a null timestamp returns
     * false, so such events are always posted.
     */
    public Boolean hasObjectInNotifications(ECEventBaseData eventBaseData, StatusBarNotification[] activeNotifications) {
        Boolean hasObject = false;
        if (eventBaseData == null || activeNotifications == null || eventBaseData.id == 0 || eventBaseData.timestamp == null)
            return hasObject;

        for (StatusBarNotification statusBarNotification : activeNotifications) {
            if (statusBarNotification.getId() == eventBaseData.id) {
                hasObject = true;
                break;
            }
        }

        return hasObject;
    }

    /**
     * Does a linear scan for a remembered event with the same id whose timestamp text matches
     * ignoring case. An event with id 0 or a null timestamp never matches and so never counts as
     * shown; remembered entries lacking either are skipped.
     */
    private boolean hasObjectInList(ECEventBaseData eventBaseData, LinkedHashSet<ECEventBaseData> eventBaseDataList) {
        if (eventBaseData == null || eventBaseDataList == null || eventBaseData.id == 0 || eventBaseData.timestamp == null)
            return false;

        for (ECEventBaseData objectData : eventBaseDataList) {
            if (objectData.id == 0 || objectData.timestamp == null)
                continue;

            if (objectData.id == eventBaseData.id && objectData.timestamp.toString().equalsIgnoreCase(eventBaseData.timestamp.toString())) {
                return true;
            }
        }

        return false;
    }

    /**
     * Builds a line "author: title - message" from a JSON object. The blue span covers only the
     * author prefix because it is set before the rest is appended, and with no authorName it
     * covers nothing; a missing title also drops its " - ".
     */
    private SpannableStringBuilder createMultiMessageItem(JsonObject jObject) {
        SpannableStringBuilder builder = new SpannableStringBuilder();
        if (jObject.has("authorName")) {
            builder.append(jObject.get("authorName").getAsString() + ": ");
        }
        builder.setSpan(new ForegroundColorSpan(Color.BLUE), 0, builder.length(), 0);

        String msgText = "";
        if (jObject.has("title")) {
            msgText = msgText + jObject.get("title").getAsString() + " - ";
        }
        if (jObject.has("message")) {
            msgText = msgText + jObject.get("message").getAsString();
        }
        builder.append(msgText);

        return builder;

    }

    /**
     * Builds the same line from an event, where the title part applies only to ECAlertEventData.
     */
    private SpannableStringBuilder createMultiMessageItem(ECEventBaseData eventBaseData) {
        SpannableStringBuilder builder = new SpannableStringBuilder();
        if (eventBaseData.authorName != null) {
            builder.append(eventBaseData.authorName + ": ");
        }
        builder.setSpan(new ForegroundColorSpan(Color.BLUE), 0, builder.length(), 0);

        String msgText = "";
        if (eventBaseData instanceof ECAlertEventData) {
            ECAlertEventData eventData = (ECAlertEventData)eventBaseData;
            msgText = msgText + eventData.title + " - ";
        }
        if (eventBaseData.message != null) {
            msgText = msgText + eventBaseData.message;
        }
        builder.append(msgText);

        return builder;

    }

    /**
     * Returns true when every entry that is not null and not authored by "myself" is already in
     * shownObjects; an empty list, or one whose entries are all skipped, returns true. Unlike
     * createNotificationForEvent, it does not skip status 7 or a cleared showNotification flag.
     */
    public boolean hasShownTheseEvents(Context context, List<ECEventBaseData> eventBaseDataList) {
        for (ECEventBaseData eventBaseData : eventBaseDataList) {
            if (eventBaseData == null) {
                Timber.d("Has Shown eventbase is null");
                continue;
            }

            if (eventBaseData.authorName != null && eventBaseData.authorName.equalsIgnoreCase(context.getString(R.string.event_author_myself))) {
                Timber.d("Has Shown author is null or myself");
                continue;
            }

            if (!hasObjectInList(eventBaseData, shownObjects)) {
                return false;
            }
        }

        return true;
    }

    /**
     * Only delegates to ECNotificationUtils, as do the next three wrappers.
     */
    @Deprecated
    public void clearNotification(Context context, int notificationId) {
        ECNotificationUtils.clearNotification(context, notificationId);
    }

    @Deprecated
    public void clearAllNotifications(Context context) {
        ECNotificationUtils.clearAllNotifications(context);
    }

    @Deprecated
    public void cleanupNotification(int notificationId) {
        ECNotificationUtils.cleanupNotification(notificationId);
    }
    @Deprecated
    public static void playNotificationSound(Context context, String soundType) {
        ECNotificationUtils.playNotificationSound(context, soundType);
    }

    /**
     * With a pattern, calls Vibrator.vibrate(long[], int), where repeats is the index to repeat
     * from or -1 to play once; without a pattern, vibrates for defaultDuration milliseconds.
     */
    public static void vibrateNotification(Context context, int defaultDuration, long[] pattern, int repeats) {
        final Vibrator vibrator = (Vibrator) context.getSystemService(Context.VIBRATOR_SERVICE);
        if (pattern != null) {
            vibrator.vibrate(pattern, repeats);
        } else {
            vibrator.vibrate(defaultDuration);
        }
    }
}
