/*
 * Tests push handling end to end: the registration id the server stores for the device's messaging
 * token, a push that fetches new events and posts notifications, and the unable-to-send
 * notification whose action resends a message. Pushes and token refreshes go straight into
 * ECFirebaseMessagingService built by Robolectric. Results are read back through the
 * NotificationManager's shadow, through clientUpdate for the registration id, and through
 * WorkManager's unique work named "send_reports" and "send_offline_reports". Each test signs up
 * first; the retry test then points the SDK at an unreachable address and later calls
 * Backend.point before using the notification's action.
 */
package com.dorrono.seesay;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;
import android.net.Uri;

import androidx.work.WorkInfo;
import androidx.work.WorkManager;

import com.dorrono.ecsdk.ECSDK;
import com.dorrono.ecsdk.api.model.ECClientData;
import com.dorrono.ecsdk.api.model.ECUserData;
import com.dorrono.ecsdk.api.model.event.ECMessageEventData;
import com.dorrono.ecsdk.database.ECDBLoader;
import com.dorrono.ecsdk.ui.activity.ECMessageThreadActivity;
import com.dorrono.ecsdk.utils.ECNotificationUtils;
import com.dorrono.ecsdk.utils.ECUtils;
import com.dorrono.elertssharedsdk.fcm.ECFirebaseMessagingService;
import com.google.firebase.messaging.FirebaseMessaging;

import org.junit.Test;
import org.robolectric.Robolectric;

import java.util.List;
import java.util.UUID;

/** Push: the device token reaches the server, a push fetches new events and notifies, a notification's actions. */
public class PushTest extends AppTest {

    @Test
    public void deviceTokenGoesToTheServer() {
        signUp(101);
        // Notification permission is granted before launch, ahead of the token check that follows.
        shadowOf(app).grantPermissions(Manifest.permission.POST_NOTIFICATIONS);
        launch();
        String token = FirebaseMessaging.getInstance().getToken().getResult();
        // The server keeps the token with an "FCM_" prefix, so the expected id is "FCM_" plus the
        // token.
        Backend.await(() -> ("FCM_" + token).equals(registrationId()));

        // A refreshed token given to onNewToken must replace the stored id with
        // "FCM_refreshed-token".
        Robolectric.setupService(ECFirebaseMessagingService.class).onNewToken("refreshed-token");
        Backend.await(() -> "FCM_refreshed-token".equals(registrationId()));
    }

    @Test
    public void pushNotifiesNewEventsAndATapOpensTheThread() {
        signUp(101);
        // The sound choice is stored before the push arrives so that the channel used for the
        // alert is created with the "red_alert" sound, which is checked below.
        app.getSharedPreferences("SOUND_PREF", 0).edit().putString("SOUND_PREF_STRING", "red_alert").commit();
        Intent push = new Intent(app, ECFirebaseMessagingService.class).putExtra("msg", "new events");
        // startCommand(0, 1) delivers the push intent with its "msg" extra, as the system would
        // for a started service.
        Robolectric.buildService(ECFirebaseMessagingService.class, push).create().startCommand(0, 1);

        NotificationManager manager = app.getSystemService(NotificationManager.class);
        // Both notifications are awaited together. posted matches on the start of the text, so
        // longer bodies still match.
        Backend.await(() -> posted(manager, MessagesTest.COUNSELOR) != null && posted(manager, "School closes") != null);
        Notification alert = posted(manager, "School closes");
        assertEquals("Lincoln High Office: Early dismissal", alert.extras.getCharSequence(Notification.EXTRA_TITLE).toString());
        Uri sound = Uri.parse("android.resource://" + app.getPackageName() + "/raw/red_alert");
        assertEquals(sound, manager.getNotificationChannel(alert.getChannelId()).getSound());

        // The tap's PendingIntent may hold several intents. The last one is the activity that ends
        // up on top, here the message thread.
        Intent[] tap = shadowOf(posted(manager, MessagesTest.COUNSELOR).contentIntent).getSavedIntents();
        Activity thread = start(tap[tap.length - 1]);
        assertTrue(thread instanceof ECMessageThreadActivity);
        assertTrue(texts(thread).contains(MessagesTest.COUNSELOR));
        // Opening the thread marks the message read, and the wait lasts until its notification has
        // been cancelled.
        Backend.await(() -> posted(manager, MessagesTest.COUNSELOR) == null); // read: its notification goes
    }

    @Test
    public void unableToSendNotificationRetries() throws Exception {
        signUp(101);
        ECSDK.enableDebugAPI(true, "http://127.0.0.1:9/", app); // the server can't be reached
        ECMessageEventData message = new ECMessageEventData();
        message.eventType = "message";
        message.message = "Is the gym open tonight?";
        message.organizationId = 101;
        // Random thread and echo ids keep this message distinct from any other stored message.
        message.thread = UUID.randomUUID().toString();
        message.echoId = UUID.randomUUID().toString();
        message.timestamp = ECUtils.getGMTDateTime();
        message.incoming = false;
        message.status = 1;
        message.sendingStatus = 1;
        // The message is saved as outgoing and still sending, so the SDK's send path picks it up
        // against the unreachable address.
        ECDBLoader.getInstance(app).saveCreatedMessage(message); // as a create screen sends it

        NotificationManager manager = app.getSystemService(NotificationManager.class);
        // the sends failed and the automatic resend waits out its backoff
        String unable = app.getString(com.dorrono.ecsdk.R.string.nb_message_unable_send);
        // The first wait sees the send notification switch to the unable-to-send title.
        Backend.await(() -> unable.equals(sendTitle(manager)));
        // The second wait also requires resendWaits, so the action below runs only once the
        // automatic resend has tried and is idle.
        Backend.await(() -> resendWaits() && unable.equals(sendTitle(manager)));
        // After Backend.point, the resend triggered below is expected to succeed, as the sent
        // title awaited next shows.
        Backend.point(app);
        // Firing the first action's PendingIntent directly stands for pressing the notification's
        // button.
        shadowOf(manager).getNotification(ECNotificationUtils.NOTIFICATION_ID_SEND).actions[0].actionIntent.send();
        Backend.await(() -> app.getString(com.dorrono.ecsdk.R.string.nb_message_sent).equals(sendTitle(manager)));

        // A count of exactly one means the failed tries and the manual resend left a single server
        // copy, not duplicates.
        assertEquals(1, ECDBLoader.getInstance(app).loadMessages(0, 1).stream()
                .filter(e -> message.message.equals(e.message) && e.id != 0).count()); // the server's copy
    }

    private String registrationId() {
        // clientUpdate is sent with an empty user, and the registration id is read from the user
        // it returns.
        Answer<ECUserData> user = new Answer<>();
        ECSDK.clientUpdate(app, user, new ECUserData(), new ECClientData(app));
        return user.await().result.registrationId;
    }

    /**
     * Returns the first posted notification whose body text starts with text, or null when none
     * does. Notifications without body text are skipped.
     */
    private static Notification posted(NotificationManager manager, String text) {
        for (Notification notification : shadowOf(manager).getAllNotifications()) {
            CharSequence shown = notification.extras.getCharSequence(Notification.EXTRA_TEXT);
            if (shown != null && shown.toString().startsWith(text)) {
                return notification;
            }
        }
        return null;
    }

    private static String sendTitle(NotificationManager manager) {
        Notification sending = shadowOf(manager).getNotification(ECNotificationUtils.NOTIFICATION_ID_SEND);
        // String.valueOf turns a missing title into "null", which never equals the expected
        // titles, so the waits keep going.
        return sending == null ? null : String.valueOf(sending.extras.getCharSequence(Notification.EXTRA_TITLE));
    }

    /** The send has ended and the automatic resend, tried once, waits out its backoff. */
    private boolean resendWaits() {
        try {
            List<WorkInfo> send = WorkManager.getInstance(app).getWorkInfosForUniqueWork("send_reports").get();
            List<WorkInfo> resend = WorkManager.getInstance(app).getWorkInfosForUniqueWork("send_offline_reports").get();
            // All four must hold: the first send has finished, resend work exists, it has run at
            // least once, and it is enqueued again for its next try.
            return send.get(0).getState().isFinished() && !resend.isEmpty() && resend.get(0).getRunAttemptCount() > 0
                    && resend.get(0).getState() == WorkInfo.State.ENQUEUED;
        } catch (Exception e) {
            // Checked exceptions from Future.get are rethrown as AssertionError.
            throw new AssertionError(e);
        }
    }
}
