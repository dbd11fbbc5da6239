/*
 * Tests the event database and the background sending of reports. The database tests save events
 * of each kind, read them back with media, GPS and locations, count unread ones, delete expired or
 * single messages, and map cursor columns onto wrapper and long fields. The sending tests save a
 * report unsent with a photo and follow the services and WorkManager work as they send it, upload
 * its media, update the send notification, retry after a failure, and keep one send loop per
 * service. Helpers build events and photos, read the single stored event and read the send
 * notification's title.
 */
package com.dorrono.seesay;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.database.MatrixCursor;
import android.net.NetworkCapabilities;
import android.os.Looper;

import com.dorrono.ecsdk.ECSDK;
import com.dorrono.ecsdk.R;
import com.dorrono.ecsdk.api.model.ECLocationData;
import com.dorrono.ecsdk.api.model.event.ECAlertEventData;
import com.dorrono.ecsdk.api.model.event.ECEventBaseData;
import com.dorrono.ecsdk.api.model.event.ECGPSData;
import com.dorrono.ecsdk.api.model.event.ECMediaData;
import com.dorrono.ecsdk.api.model.event.ECMessageEventData;
import com.dorrono.ecsdk.api.model.event.ECReportEventData;
import com.dorrono.ecsdk.api.model.event.ECTriggerEventData;
import com.dorrono.ecsdk.database.ECDBLoader;
import com.dorrono.ecsdk.database.schemes.ECDBTable;
import com.dorrono.ecsdk.services.ECMediaSenderService;
import com.dorrono.ecsdk.services.ECMessageSenderService;
import com.dorrono.ecsdk.utils.ECNotificationUtils;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ServiceController;

import androidx.work.WorkManager;

import java.io.File;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.UUID;
import java.util.function.Predicate;

import timber.log.Timber;

/** The database, and a report saved unsent going out in the background with its media and notifications. */
public class SendingTest extends AppTest {

    @Test
    public void databaseKeepsEventsOfEachKind() throws Exception {
        ECDBLoader db = ECDBLoader.getInstance(app);
        ECAlertEventData alert = event(new ECAlertEventData(), 1, "Dock closed");
        // One alert expires an hour (3_600_000 ms) from now and one expired an hour ago, so
        // deleteExpiredMessages later removes only the second.
        alert.expiresTimestamp = new Date(System.currentTimeMillis() + 3_600_000);
        ECAlertEventData expired = event(new ECAlertEventData(), 2, "Drill over");
        expired.expiresTimestamp = new Date(System.currentTimeMillis() - 3_600_000);
        ECReportEventData report = event(new ECReportEventData(), 3, "Broken window");
        report.incoming = false;
        report.media = new ArrayList<>(List.of(photo()));
        report.gps = new ECGPSData();
        report.gps.lat = 41.5;
        report.gps.lon = -87.25;
        report.locations = new ArrayList<>(List.of(new ECLocationData(22, "Gym")));
        List<ECEventBaseData> events = new ArrayList<>(List.of(alert, expired, report,
                event(new ECMessageEventData(), 4, "Talk to us"), event(new ECTriggerEventData(), 5, "Panic")));
        // Saving is asynchronous, so the test waits for all five rows; all five count as unread
        // because none sets viewedTimestamp.
        db.saveMessages(events, false);
        Backend.await(() -> db.loadMessages(0, 1).size() == 5);
        assertEquals(5, db.loadUnreadMessageCount(0, false));

        ECReportEventData saved = null;
        // The report is picked by its class, so the load order of the five rows does not matter.
        for (ECEventBaseData event : db.loadMessages(0, 1)) {
            if (event instanceof ECReportEventData) {
                saved = (ECReportEventData) event;
            }
        }
        assertEquals("Broken window", saved.message);
        assertEquals(report.media.get(0).date, saved.media.get(0).date);
        assertEquals(-87.25, saved.gps.lon, 0);
        assertEquals("Gym", saved.locations.get(0).name);

        // Setting viewedTimestamp and saving the row again marks it read, taking the unread count
        // from 5 to 4.
        saved.viewedTimestamp = new Date();
        db.saveMessage(saved);
        Backend.await(() -> db.loadUnreadMessageCount(0, false) == 4);
        // Deletion is asynchronous too, and 4 rows remain because only the expired alert is
        // removed.
        db.deleteExpiredMessages();
        Backend.await(() -> db.loadMessages(0, 1).size() == 4);
        assertTrue(db.loadMessages(0, 1).stream().noneMatch(e -> "Drill over".equals(e.message)));
    }

    /** Deleting one message alone leaves the rest of its thread. */
    @Test
    public void deletingAMessageAloneKeepsItsThread() {
        ECDBLoader db = ECDBLoader.getInstance(app);
        ECMessageEventData question = event(new ECMessageEventData(), 1, "Is the gym open?");
        ECMessageEventData answer = event(new ECMessageEventData(), 2, "Yes");
        // The answer shares the question's thread; deleting with false removes only the question,
        // and the answer stays.
        answer.thread = question.thread;
        db.saveMessages(new ArrayList<>(List.of(question, answer)), false);
        Backend.await(() -> db.loadMessages(0, 1).size() == 2);
        db.deleteMessages(new ArrayList<>(List.of(question)), false);
        Backend.await(() -> db.loadMessages(0, 1).size() == 1);
        assertEquals("Yes", db.loadMessages(0, 1).get(0).message);
    }

    /** Rows read into wrapper and long fields keep their values. */
    @Test
    public void rowsFillWrapperAndLongFields() {
        // The columns hold plain ints and a long; getCursorValues maps them by name onto Row,
        // turning 1 into Boolean.TRUE and keeping all of 1_700_000_000_123, which does not fit in
        // an int.
        MatrixCursor cursor = new MatrixCursor(new String[]{"count", "seen", "at"});
        cursor.addRow(new Object[]{3, 1, 1_700_000_000_123L});
        cursor.moveToFirst();
        Row row = (Row) ECDBTable.getCursorValues(cursor, new Row(), Row.class);
        assertEquals(Integer.valueOf(3), row.count);
        assertEquals(Boolean.TRUE, row.seen);
        assertEquals(1_700_000_000_123L, row.at);
    }

    /**
     * A public class with public fields, handed by class to getCursorValues, which fills them by
     * column name.
     */
    public static class Row {
        public Integer count;
        public Boolean seen;
        public long at;
    }

    /** As the report screen does: saved unsent, then sent by the workers, its photo after it. */
    @Test
    public void savedReportIsSentThenItsMedia() throws Exception {
        signUp(101);
        ECReportEventData report = unsent();
        // saveCreatedMessage alone starts the send; the wait needs the one stored row to have a
        // server id and its media at sendingStatus 2.
        ECDBLoader.getInstance(app).saveCreatedMessage(report);
        Backend.await(() -> stored(e -> e.id != 0 && e.media.get(0).sendingStatus == 2));
        ECMediaData media = stored().media.get(0);
        assertNotEquals(0, media.id);
        assertEquals(stored().id, media.eventId);
        // The media url is the server base url plus media/ and the media id.
        assertEquals(Backend.url() + "media/" + media.id, media.url);
        assertEquals(app.getString(R.string.nb_message_sent), title(sendNotification()));
    }

    /**
     * A send that the server never answers shows "sending"; when it fails the report waits with its
     * retry counted and "unable to send" offers Retry, which sends it again.
     */
    @Test
    public void failedSendIsRetriedFromTheNotification() throws Exception {
        signUp(101);
        // A loopback socket that is bound but never answers keeps the send open, so the
        // notification stays at sending; the 15000 ms timeout bounds the wait in accept.
        try (ServerSocket silent = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
            silent.setSoTimeout(15000);
            ECSDK.enableDebugAPI(true, "http://127.0.0.1:" + silent.getLocalPort() + "/", app);
            ECDBLoader.getInstance(app).saveCreatedMessage(unsent());
            Backend.await(() -> sendNotification() != null);
            assertEquals(app.getString(R.string.nb_message_sending), title(sendNotification()));
            // Accepting and closing the one connection makes the send fail.
            silent.accept().close();
        }
        Backend.await(() -> app.getString(R.string.nb_message_unable_send).equals(title(sendNotification())));
        // tried again by ECMessageSendOfflineWorker, then given up after three tries
        Backend.await(() -> stored(e -> e.retryCount == 3) && finished("send_reports"));
        // The id stays 0 because no send reached a server that answered.
        assertEquals(0, stored().id);

        // Backend.point is called with app before the Retry, after which the retried send
        // succeeds.
        Backend.point(app);
        // The first action of the unable-to-send notification is Retry, and sending its
        // PendingIntent sends the report again.
        Notification.Action retry = sendNotification().actions[0];
        assertEquals(app.getString(R.string.text_retry), retry.title.toString());
        retry.actionIntent.send();
        Backend.await(() -> stored(e -> e.id != 0));
        Backend.await(() -> app.getString(R.string.nb_message_sent).equals(title(sendNotification())));
    }

    /** A sender service started again, or asked to send while a run is pending, keeps one send loop: one send an interval. */
    @Test
    public void senderServicesStartedAgainKeepOneLoop() {
        List<String> logged = new ArrayList<>();
        // A Timber tree records every logged message, so send runs can be counted from log lines.
        Timber.plant(new Timber.Tree() {
            @Override
            protected void log(int priority, String tag, String message, Throwable t) {
                logged.add(message);
            }
        });
        // Each service is created once and started twice, and the message service is also asked to
        // send while its run is pending.
        ServiceController<ECMessageSenderService> messages = Robolectric.buildService(ECMessageSenderService.class)
                .create().startCommand(0, 1).startCommand(0, 2);
        messages.get().sendMessages();
        ServiceController<ECMediaSenderService> media = Robolectric.buildService(ECMediaSenderService.class)
                .create().startCommand(0, 1).startCommand(0, 2);
        shadowOf(Looper.getMainLooper()).idle(); // each start sends at once
        // Clearing the log after the immediate sends leaves only the next interval's runs, where
        // one line of each kind shows one loop per service.
        logged.clear();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(2)); // the send interval in the foreground
        assertEquals(1, Collections.frequency(logged, "Stopping Sending Service"));
        assertEquals(1, Collections.frequency(logged, "No media to upload"));
        messages.destroy();
        media.destroy();
    }

    /**
     * A report with id 0, status 1 and sendingStatus 1, and a photo also at sendingStatus 1, as
     * the report screen leaves it for the workers.
     */
    private ECReportEventData unsent() throws Exception {
        ECReportEventData report = event(new ECReportEventData(), 0, "Broken window");
        report.organizationId = 101;
        report.incoming = false;
        report.status = 1;
        report.sendingStatus = 1;
        ECMediaData photo = photo();
        photo.sendingStatus = 1;
        report.media = new ArrayList<>(List.of(photo));
        return report;
    }

    /**
     * True when every WorkInfo under the unique work name is finished; an empty list also counts,
     * since allMatch holds for no elements, and failures of the future become an AssertionError.
     */
    private boolean finished(String work) {
        try {
            return WorkManager.getInstance(app).getWorkInfosForUniqueWork(work).get().stream().allMatch(info -> info.getState().isFinished());
        } catch (Exception e) {
            throw new AssertionError(e);
        }
    }

    private ECEventBaseData stored() {
        // Asserts that exactly one event is stored and returns it.
        List<ECEventBaseData> events = ECDBLoader.getInstance(app).loadMessages(0, 1);
        assertEquals(1, events.size());
        return events.get(0);
    }

    /** While a send replaces the unsent row with the server's, the table may hold none or both for a moment. */
    private boolean stored(Predicate<ECEventBaseData> state) {
        // The predicate only runs when exactly one row is stored, so a moment with no rows or with
        // two rows counts as not yet.
        List<ECEventBaseData> events = ECDBLoader.getInstance(app).loadMessages(0, 1);
        return events.size() == 1 && state.test(events.get(0));
    }

    /**
     * Reads the notification posted under the SDK's send id from the shadow NotificationManager;
     * it is null until one is posted.
     */
    private Notification sendNotification() {
        NotificationManager manager = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        return shadowOf(manager).getNotification(ECNotificationUtils.NOTIFICATION_ID_SEND);
    }

    private static String title(Notification notification) {
        // Returns null for a missing notification, so the waits above can poll before anything is
        // posted.
        return notification == null ? null : String.valueOf(notification.extras.getCharSequence(Notification.EXTRA_TITLE));
    }

    /**
     * Each event gets its own echoId and thread, and a timestamp one minute ago plus id
     * milliseconds, so larger ids sort later.
     */
    private static <T extends ECEventBaseData> T event(T event, int id, String message) {
        event.id = id;
        event.organizationId = 101;
        event.echoId = UUID.randomUUID().toString();
        event.thread = UUID.randomUUID().toString();
        event.message = message;
        event.timestamp = new Date(System.currentTimeMillis() - 60_000 + id);
        return event;
    }

    private ECMediaData photo() throws Exception {
        File file = File.createTempFile("photo", ".jpg", app.getCacheDir());
        Files.write(file.toPath(), new byte[]{1, 2, 3});
        ECMediaData photo = new ECMediaData();
        photo.type = "photo";
        photo.localUrl = file.getPath();
        // The date is cut to whole seconds, e.g. 1700000000123 ms becomes 1700000000000, so it
        // compares equal to the stored copy in the database test even if storage drops
        // milliseconds.
        photo.date = new Date(System.currentTimeMillis() / 1000 * 1000);
        return photo;
    }
}
