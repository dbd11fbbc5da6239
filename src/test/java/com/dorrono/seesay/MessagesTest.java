/*
 * Exercises the message screens against the backend: the thread list and thread view, the older
 * list and detail screens, media tiles and the detail map. Most tests sign up to organization 101,
 * launch, then open the list from the main screen's tab with openMessages or build a screen with
 * the intent from opening. Events are made with fill and message, sent straight to the server with
 * send or written into the app's database, and read back with stored, which matches on message
 * text or alert title. Network and image work runs on other threads, so checks go through
 * Backend.await or idle, which keep the main looper running while they wait. Rows and tiles are
 * found by text and rebound by hand to check that a reused view shows only its own item.
 */
package com.dorrono.seesay;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.os.Looper;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import androidx.core.widget.ImageViewCompat;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.dorrono.ecsdk.ECSDK;
import com.dorrono.ecsdk.api.model.ECClientData;
import com.dorrono.ecsdk.api.model.ECError;
import com.dorrono.ecsdk.api.model.event.ECAlertEventData;
import com.dorrono.ecsdk.api.model.event.ECEventBaseData;
import com.dorrono.ecsdk.api.model.event.ECGPSData;
import com.dorrono.ecsdk.api.model.event.ECMediaData;
import com.dorrono.ecsdk.api.model.event.ECMessageEventData;
import com.dorrono.ecsdk.api.model.event.ECReportEventData;
import com.dorrono.ecsdk.api.model.event.ECTriggerEventData;
import com.dorrono.ecsdk.database.ECDBLoader;
import com.dorrono.ecsdk.database.ECDatabase;
import com.dorrono.ecsdk.events.ECAPIEventListEvent;
import com.dorrono.ecsdk.ui.ECUISDK;
import com.dorrono.ecsdk.ui.R;
import com.dorrono.ecsdk.ui.activity.ECMessageDetailActivity;
import com.dorrono.ecsdk.ui.activity.ECMessageDetailMapsActivity;
import com.dorrono.ecsdk.ui.activity.ECMessageListActivity;
import com.dorrono.ecsdk.ui.activity.ECMessageThreadActivity;
import com.dorrono.ecsdk.ui.activity.ECThreadListActivity;
import com.dorrono.ecsdk.ui.adapters.ECMessageListAdapter;
import com.dorrono.ecsdk.ui.adapters.ECMessageThreadAdapter;
import com.dorrono.ecsdk.ui.adapters.ECThreadListAdapter;
import com.dorrono.ecsdk.ui.adapters.ECThreadMediaAdapter;
import com.dorrono.ecsdk.ui.fragments.ECMessageDetailFragment;
import com.dorrono.ecsdk.utils.ECSDKHelper;
import com.dorrono.ecsdk.utils.ECUtils;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.Marker;
import com.squareup.picasso.Picasso;

import org.greenrobot.eventbus.EventBus;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;

import java.io.File;
import java.io.FileOutputStream;
import java.lang.reflect.Field;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.UUID;

import timber.log.Timber;

/** The messages tab: the list, a thread and its reply, the detail screens and the map, against the backend stand-in. */
public class MessagesTest extends AppTest {

    /**
     * The counselor's message in organization 101's thread, used to find its row and its stored
     * copy.
     */
    static final String COUNSELOR = "Reply here if you need to talk to a counselor.";

    @Test
    public void messagesTabListsTheServerEventsAndRefreshes() throws Exception {
        signUp(101);
        Activity main = launch();
        TextView badge = main.findViewById(R.id.tab_bar_list_badge);
        // Waits until the badge is shown and reads 2, the unread count the test expects.
        Backend.await(() -> badge.getVisibility() == View.VISIBLE && "2".contentEquals(badge.getText()));

        Activity list = openMessages(main);
        assertTrue(list instanceof ECThreadListActivity);
        assertTrue(texts(list).contains("Early dismissal") && texts(list).contains(COUNSELOR));
        // Opening the list marks the events read, so the database's unread count falls to zero.
        Backend.await(() -> ECDBLoader.getInstance(app).loadUnreadMessageCount(0, false) == 0);

        Thread.sleep(1100); // the next fetch asks for what came after the last one, to the second
        ECReportEventData report = new ECReportEventData();
        fill(report, "report", "Buses run 20 minutes late");
        send(report); // the app's own reports come back in the list
        // Calls the swipe listener as a finished pull would.
        refresh(list);
        Backend.await(() -> texts(list).contains("Buses run 20 minutes late"));
        // Early dismissal was read already, so its unread dot stays hidden after the refresh
        // rebinds it.
        assertEquals(View.GONE, row(list, "Early dismissal").findViewById(R.id.unread_iv).getVisibility());
    }

    @Test
    public void reusedListRowShowsOnlyItsOwnEvent() throws Exception {
        signUp(101);
        Activity list = openMessages(launch());
        ECAlertEventData alert = new ECAlertEventData();
        fill(alert, "alert", "The gym is flooded");
        alert.title = "Gym closed";
        // A video alert, then a chat with a photo on the server, then a plain chat, all bound in
        // turn into one row to check that nothing carries over.
        alert.media = new ArrayList<>(List.of(media("video", null, Backend.url() + "media/gym.mp4")));
        ECMessageEventData photo = message("The hallway", "t1", 0);
        photo.eventType = "chat";
        photo.media = new ArrayList<>(List.of(media("photo", null, served())));
        ECMessageEventData text = message("See you at noon", "t1", 0);
        text.eventType = "chat";
        // Marked viewed so no row shows as unread.
        for (ECEventBaseData event : List.of(alert, photo, text)) {
            event.viewedTimestamp = new Date();
        }
        RecyclerView rows = list.findViewById(R.id.recyclerview);
        ECThreadListAdapter adapter = (ECThreadListAdapter) rows.getAdapter();
        adapter.update(List.of(alert, photo, text));
        // One holder of type 0, bound to each position in turn, as a recycled row would be.
        ECThreadListAdapter.ViewHolder row = adapter.createViewHolder(rows, 0);
        adapter.bindViewHolder(row, 0);
        adapter.bindViewHolder(row, 1); // the chat row with a photo, in the row that showed the alert
        // The chat row must hide the alert's title and drop the video icon's tint.
        assertNotEquals(View.VISIBLE, row.getTitleLabel().getVisibility());
        assertNull(row.getImgIcon().getImageTintList());
        adapter.bindViewHolder(row, 2); // the chat row without media, before the photo has loaded
        // Gives the photo load time to finish; if it does, it must not land in the row now showing
        // the plain chat.
        idle(1000);
        assertFalse(row.getImgIcon().getDrawable() instanceof BitmapDrawable);
    }

    @Test
    public void expiredAlertLeavesTheList() {
        signUp(101);
        Answer<List<ECEventBaseData>> all = new Answer<>();
        // Passing true here is what keeps expired alerts in the fetched list.
        ECSDKHelper.getInstance().apiEventList(app, all, true); // as a sign-in fetches: expired alerts too
        all.await();
        // That fetch stores the expired alert first.
        Backend.await(() -> stored("Drill finished") != null);

        // Opening the list removes it: it is not shown and no longer in the database.
        Activity list = openMessages(launch());
        assertTrue(texts(list).contains("Early dismissal"));
        assertFalse(texts(list).contains("Drill finished"));
        assertNull(stored("Drill finished"));
    }

    @Test
    public void replyInAThreadGoesOutAndShowsInIt() throws Exception {
        signUp(101);
        Activity list = openMessages(launch());
        // The alert's thread opens with no chat bar, so it takes no reply.
        row(list, "Early dismissal").performClick();
        Activity alert = follow(list);
        assertTrue(alert instanceof ECMessageThreadActivity);
        assertEquals(View.GONE, alert.findViewById(R.id.chat_bar_fragment).getVisibility());

        row(list, COUNSELOR).performClick();
        Activity thread = follow(list);
        thread.findViewById(R.id.chat_bar_send_btn).performClick(); // nothing written yet: nothing goes out
        // A dialog is shown instead.
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
        EditText text = thread.findViewById(R.id.chat_bar_text);
        Thread.sleep(1100); // sent after the last fetch, to the second
        text.setText("Can I come by at noon?");
        thread.findViewById(R.id.chat_bar_send_btn).performClick();
        // The field clears as soon as the reply is sent.
        assertEquals("", text.getText().toString());
        // Done when the reply is shown and no "sending" label is left.
        Backend.await(() -> texts(thread).contains("Can I come by at noon?") && !texts(thread).contains(app.getString(R.string.text_sending)));

        ECEventBaseData original = stored(COUNSELOR);
        ECEventBaseData sent = sent("Can I come by at noon?");
        // The reply joins the counselor's thread and answers that message's id.
        assertEquals(original.thread, sent.thread);
        assertEquals(original.id, ((ECMessageEventData) sent).replyId);

        // the next fetch leaves the reply the user's own, and read
        Answer<List<ECEventBaseData>> fetched = new Answer<>();
        // The same fetch without the extra true argument used for the sign-in fetch.
        ECSDKHelper.getInstance().apiEventList(app, fetched);
        fetched.await();
        // incoming false marks the reply as the user's own.
        assertFalse(stored("Can I come by at noon?").incoming);
        assertEquals(0, ECDBLoader.getInstance(app).loadUnreadMessageCount(0, false));

        // a row that showed the office's message, shown again for an alert, shows the sender badge
        RecyclerView rows = thread.findViewById(R.id.message_thread_recycler_view);
        ECMessageThreadAdapter adapter = (ECMessageThreadAdapter) rows.getAdapter();
        ECMessageThreadAdapter.ViewHolder holder = adapter.createViewHolder(rows, 0);
        adapter.bindViewHolder(holder, 0);
        holder.configureForEvent(thread, stored("Early dismissal"));
        assertEquals(View.VISIBLE, holder.itemView.findViewById(R.id.message_thread_card_in_profile_iv).getVisibility());

        // events not sent yet, with no id, each join the thread and replace no other one
        int shown = adapter.getItemCount();
        // message leaves the id at 0 for events not sent yet; two such updates must add two rows,
        // not have the second replace the first.
        adapter.update(Collections.singletonList(message("Office hours are 9 to 3?", original.thread, 0)));
        adapter.update(Collections.singletonList(message("Or at 4?", original.thread, 0)));
        assertEquals(shown + 2, adapter.getItemCount());
    }

    @Test
    public void threadScreensTakeDatabaseChangesWhenEmptyAndWhileStopped() {
        signUp(101);
        launch();
        // Waits for the first fetch to store the counselor's message.
        Backend.await(() -> stored(COUNSELOR) != null);
        ECEventBaseData counselor = stored(COUNSELOR);
        // a notification of a message no longer stored opens the screen empty
        start(new Intent(app, ECMessageThreadActivity.class).putExtra("item_message_id", 999).putExtra("item_message_type", "alert"));
        // A thread screen on the counselor's thread, then sent to the background with its state
        // saved.
        ActivityController<ECMessageThreadActivity> thread = Robolectric.buildActivity(ECMessageThreadActivity.class,
                new Intent(app, ECMessageThreadActivity.class).putExtra("thread", counselor.thread)).setup();
        thread.pause().saveInstanceState(new Bundle()).stop(); // the app goes to the background
        ECDatabase.saveMessages(app, Collections.singletonList(counselor)); // as a fetch stores it meanwhile
        // Every entry logged under the EventBus tag must be below error level.
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("EventBus")) {
            assertTrue(item.msg, item.type < Log.ERROR); // no subscriber failed
        }
    }

    @Test
    public void listAnsweredWithA400IsAskedForOnceMore() {
        signUp(101);
        Activity list = openMessages(launch());
        row(list, COUNSELOR).performClick();
        follow(list); // the thread screen takes the list's answers too
        List<String> asked = new ArrayList<>();
        // A Timber tree counts the event.list requests logged from here on, by how each message
        // ends.
        Timber.plant(new Timber.Tree() {
            @Override
            protected void log(int priority, String tag, String message, Throwable t) {
                if (message.endsWith("Request: /event.list")) {
                    asked.add(message);
                }
            }
        });
        ECError malformed = new ECError("malformed-request");
        // A 400 answer, as the server gives a malformed request.
        malformed.errorCode = 400;
        EventBus.getDefault().post(new ECAPIEventListEvent(null, null, malformed)); // the answer to a request
        EventBus.getDefault().post(new ECAPIEventListEvent(null, null, malformed)); // and to the one asked again
        assertEquals(2, asked.size()); // each screen asks once more, not after every answer
    }

    @Test
    public void failedUploadIsRetriedFromTheThread() throws Exception {
        signUp(101);
        Activity main = launch();
        Backend.await(() -> stored(COUNSELOR) != null);
        // our reply, sent, whose photo upload gave up after three tries
        ECMessageEventData reply = message("Photo of the hallway", stored(COUNSELOR).thread, 0);
        // The server's id for the reply, which the photo below is tied to.
        reply.id = send(reply).id;
        reply.incoming = false;
        reply.sendingStatus = 2;
        reply.viewedTimestamp = new Date();
        ECMediaData photo = new ECMediaData();
        photo.type = "photo";
        // A real JPEG in the files dir, so a retry has a file to upload.
        photo.localUrl = photo(app.getFilesDir());
        photo.eventId = reply.id;
        photo.sendingStatus = 0;
        photo.retryCount = 3;
        reply.media = new ArrayList<>(Collections.singletonList(photo));
        // Stored straight into the database, not fetched, so the thread shows it with these
        // statuses.
        ECDBLoader.getInstance(app).saveMessages(Collections.singletonList(reply), false);

        Activity list = openMessages(main);
        row(list, "Photo of the hallway").performClick();
        Activity thread = follow(list);
        Backend.await(() -> thread.findViewById(R.id.media_status_icon) != null); // the photo strip lays out
        View status = thread.findViewById(R.id.media_status_icon);
        assertEquals(View.VISIBLE, status.getVisibility());
        status.performClick();
        // Confirms the retry dialog.
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Done once the stored photo's url points at the backend's media path; String.valueOf
        // turns a still-missing url into "null" so the check fails quietly and polling goes on.
        Backend.await(() -> String.valueOf(stored("Photo of the hallway").media.get(0).url).startsWith(Backend.url() + "media/"));
    }

    @Test
    public void reusedMediaTilesShowOnlyTheirOwnItem() throws Exception {
        signUp(101);
        Activity main = launch();
        Backend.await(() -> stored(COUNSELOR) != null);
        // our reply, sent, with a clip whose upload gave up, a photo on the server and one that has just gone up
        ECMessageEventData reply = message("Clip and photo of the hallway", stored(COUNSELOR).thread, 0);
        reply.id = send(reply).id;
        reply.incoming = false;
        reply.sendingStatus = 2;
        reply.viewedTimestamp = new Date();
        ECMediaData clip = media("video", null, Backend.url() + "media/clip.mp4");
        clip.sendingStatus = 0;
        clip.retryCount = 3;
        // A photo file in a fresh cache dir, so its path differs from the served one.
        ECMediaData done = media("photo", photo(newDir()), null);
        done.sendingStatus = 2;
        String photoUrl = served();
        // The clip at 0, the served photo at 1, the photo just gone up at 2.
        reply.media = new ArrayList<>(List.of(clip, media("photo", null, photoUrl), done));
        // Each item is tied to the reply's server id.
        for (ECMediaData m : reply.media) {
            m.eventId = reply.id;
        }
        ECDBLoader.getInstance(app).saveMessages(Collections.singletonList(reply), false);

        Activity list = openMessages(main);
        row(list, "Clip and photo of the hallway").performClick();
        Activity thread = follow(list);
        Backend.await(() -> thread.findViewById(R.id.media_status_icon) != null);
        RecyclerView strip = strip(thread.findViewById(R.id.media_status_icon));
        ECThreadMediaAdapter adapter = (ECThreadMediaAdapter) strip.getAdapter();
        ECThreadMediaAdapter.MediaHolder tile = (ECThreadMediaAdapter.MediaHolder) reuseTile(strip, photoUrl);
        // Shows the photo just gone up, then the clip in the same tile.
        adapter.bindViewHolder(tile, 2);
        adapter.bindViewHolder(tile, 0); // the clip, while the check mark of the photo just gone up shows
        ECMediaData shown = tile.hMedia;
        // Four seconds of main-looper time lets any delayed work from the earlier binding run; the
        // clip's status must still be 0.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(4));
        assertEquals(0, shown.sendingStatus);

        // stored matches a prefix, so "Clip and photo" finds the reply; the detail's image
        // container must reuse its tiles the same way.
        Activity detail = Robolectric.buildActivity(ECMessageDetailActivity.class, opening(stored("Clip and photo"))).setup().get();
        reuseTile(detail.findViewById(R.id.detail_image_container), photoUrl);
    }

    @Test
    @Config(qualifiers = "xhdpi")
    public void threadMediaTilesKeepTheirSizeOnADenseScreen() {
        // One empty media item, bound, then cleaned up; the image button's width must equal the
        // dimension's pixel size at this density.
        ECThreadMediaAdapter adapter = ECThreadMediaAdapter.initialize(app, R.layout.adapter_ecthread_media, List.of(new ECMediaData()));
        ECThreadMediaAdapter.MediaHolder tile = adapter.createViewHolder(new FrameLayout(app), 0);
        adapter.bindViewHolder(tile, 0);
        adapter.cleanUp();
        assertEquals(app.getResources().getDimensionPixelSize(R.dimen.media_column_width),
                tile.itemView.findViewById(R.id.mediaImageButton).getLayoutParams().width);
    }

    @Test
    public void listAndDetailScreensShowAMessageAndSendAReply() throws Exception {
        signUp(101);
        // Switches to the older list and detail screens.
        ECUISDK.setMessageListClass(ECMessageListActivity.class);
        ECUISDK.setMessageDetailsClass(ECMessageDetailActivity.class);
        Activity list = openMessages(launch());
        assertTrue(list instanceof ECMessageListActivity);
        assertTrue(texts(list).contains("Early dismissal") && texts(list).contains(COUNSELOR));

        ListView rows = list.findViewById(android.R.id.list);
        View row = row(list, COUNSELOR);
        // ListView rows are tapped with the row's position and id 0.
        rows.performItemClick(row, rows.getPositionForView(row), 0);
        Activity detail = follow(list);
        assertTrue(detail instanceof ECMessageDetailActivity);
        assertTrue(texts(detail).contains(COUNSELOR) && texts(detail).contains("Counseling Office"));

        ((EditText) detail.findViewById(R.id.chat_bar_text)).setText("Thanks, I will stop by");
        detail.findViewById(R.id.chat_bar_send_btn).performClick();
        // The reply shows in the list screen, still alive behind the detail.
        Backend.await(() -> texts(list).contains("Thanks, I will stop by"));
        // It must also be stored with a server id.
        sent("Thanks, I will stop by");

        // a row bound again follows the selection and the editing mode, and a photo after a video is not tinted
        ECMessageListAdapter adapter = (ECMessageListAdapter) rows.getAdapter();
        // Selected when first bound, then unselected and in editing mode when the same view is
        // bound again: the box must show, unchecked.
        adapter.selectItem(0, true);
        View reused = adapter.getView(0, null, rows);
        adapter.selectItem(0, false);
        adapter.setEditing(true);
        adapter.getView(0, reused, rows);
        CheckBox box = reused.findViewById(R.id.checkBox);
        assertFalse(box.isChecked());
        assertEquals(View.VISIBLE, box.getVisibility());
        ECMessageListAdapter.MessageHolder holder = (ECMessageListAdapter.MessageHolder) reused.getTag();
        ImageView icon = reused.findViewById(R.id.row_icon_iv);
        // A video leaves the icon tinted; a photo bound after it must clear the tint.
        holder.configureForEvent(list, withMedia("video", null, Backend.url() + "media/none.mp4"), false);
        assertNotNull(ImageViewCompat.getImageTintList(icon));
        holder.configureForEvent(list, withMedia("photo", photo(app.getFilesDir()), null), false);
        assertNull(ImageViewCompat.getImageTintList(icon));
    }

    /**
     * A viewed message with no thread and one media item.
     */
    private static ECMessageEventData withMedia(String type, String localUrl, String url) {
        ECMessageEventData event = message("With " + type, null, 0);
        event.viewedTimestamp = new Date();
        event.media = new ArrayList<>(Collections.singletonList(media(type, localUrl, url)));
        return event;
    }

    @Test
    public void listWithoutEventsShowsTheEmptyView() {
        signUp(104); // joined but not yet activated: the organization sends nothing
        ECUISDK.setMessageListClass(ECMessageListActivity.class);
        Activity list = openMessages(launch());
        assertTrue(texts(list).contains(app.getString(R.string.layout_no_messages_title)));
    }

    @Test
    public void detailShowsEachKindOfEventAndItsMap() {
        signUp(101);
        ECReportEventData report = new ECReportEventData();
        fill(report, "report", "Someone was pushed by the lockers");
        // With a type name; the detail must show the "my report" title and Bullying.
        report.typeName = "Bullying";
        ECTriggerEventData trigger = new ECTriggerEventData();
        fill(trigger, "trigger", "Panic button pressed");
        // A trigger with typeId 7 and a GPS point; the detail is expected to name it with the
        // panic string and show the map.
        trigger.typeId = 7;
        trigger.gps = new ECGPSData();
        trigger.gps.lat = 41.87;
        trigger.gps.lon = -87.62;
        trigger.gps.accuracy = 10;
        // Sent to the server to get ids, then stored locally.
        List<ECEventBaseData> mine = List.of(send(report), send(trigger));
        ECDatabase.saveMessages(app, mine); // as the app keeps what it sent
        int reportId = mine.get(0).id;
        int triggerId = mine.get(1).id;
        launch();
        Backend.await(() -> stored(COUNSELOR) != null);

        ActivityController<ECMessageDetailActivity> controller =
                Robolectric.buildActivity(ECMessageDetailActivity.class, opening(stored("Early dismissal"))).setup();
        Activity detail = controller.get();
        assertTrue(texts(detail).contains("Early dismissal") && texts(detail).contains("School closes at noon today due to weather."));
        // An alert takes no reply bar; the counselor's message, swapped in next, does.
        assertEquals(View.GONE, detail.findViewById(R.id.chat_bar_fragment).getVisibility());

        // newIntent swaps each message into the same detail screen; each is awaited by its text.
        controller.newIntent(opening(stored(COUNSELOR)));
        Backend.await(() -> texts(detail).contains(COUNSELOR));
        assertEquals(View.VISIBLE, detail.findViewById(R.id.chat_bar_fragment).getVisibility());

        controller.newIntent(opening(ECDBLoader.getInstance(app).loadMessage(reportId, "report")));
        Backend.await(() -> texts(detail).contains("Someone was pushed by the lockers"));
        assertTrue(texts(detail).contains(app.getString(R.string.event_my_report_title)) && texts(detail).contains("Bullying"));

        controller.newIntent(opening(ECDBLoader.getInstance(app).loadMessage(triggerId, "trigger")));
        Backend.await(() -> texts(detail).contains("Panic button pressed"));
        assertTrue(texts(detail).contains(app.getString(R.string.trigger_name_panic)));
        assertEquals(View.VISIBLE, detail.findViewById(R.id.map_container).getVisibility());

        detail.findViewById(R.id.open_map_button).performClick();
        Activity map = follow(detail);
        assertTrue(map instanceof ECMessageDetailMapsActivity);
        // A single marker at the trigger's latitude, titled "Me on: ...".
        List<Marker> markers = markers((FragmentActivity) map);
        assertEquals(1, markers.size());
        assertEquals(41.87, markers.get(0).getPosition().latitude, 1e-9);
        assertTrue(markers.get(0).getTitle().startsWith("Me on: "));

        // turned: the map is the detail's own, and comes back with it
        ActivityController<ECMessageDetailActivity> turned = Robolectric.buildActivity(ECMessageDetailActivity.class,
                opening(ECDBLoader.getInstance(app).loadMessage(triggerId, "trigger"))).setup().recreate();
        // After recreate the map container holds one child, yet the fragment manager finds no
        // fragment in it.
        Backend.await(() -> ((ViewGroup) turned.get().findViewById(R.id.map_container)).getChildCount() == 1);
        assertNull(turned.get().getSupportFragmentManager().findFragmentById(R.id.map_container));
    }

    /** A message loaded into the detail before it has its view shows once the view is made. */
    @Test
    public void messageLoadedBeforeTheDetailsViewShowsWithIt() {
        signUp(101);
        launch();
        Backend.await(() -> stored("Early dismissal") != null);
        Intent alert = opening(stored("Early dismissal"));
        // Created only; the message is loaded before start and resume make the view.
        ActivityController<ECMessageDetailActivity> controller = Robolectric.buildActivity(ECMessageDetailActivity.class, alert).create();
        FragmentManager fm = controller.get().getSupportFragmentManager();
        fm.executePendingTransactions(); // the detail is made, its view not yet
        ((ECMessageDetailFragment) fm.findFragmentById(R.id.ecitem_detail_container)).loadMessageFor(alert.getExtras());
        controller.start().resume().visible();
        assertTrue(texts(controller.get()).contains("School closes at noon today due to weather."));
    }

    /**
     * follow first takes whatever launch started, then the start that the list tab makes.
     */
    private Activity openMessages(Activity main) {
        follow(main);
        main.findViewById(R.id.tab_bar_list_btn).performClick();
        return follow(main);
    }

    /** A list row: the child of the list that shows the text. */
    private static View row(Activity activity, String text) {
        View view = withText(activity.getWindow().getDecorView(), text);
        while (!(view.getParent() instanceof RecyclerView || view.getParent() instanceof ListView)) {
            view = (View) view.getParent();
        }
        return view;
    }

    /**
     * Unlike the main screen test's withText, this matches any TextView whose text contains the
     * given one.
     */
    private static View withText(View view, String text) {
        if (view instanceof TextView && ((TextView) view).getText().toString().contains(text)) {
            return view;
        }
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            View found = withText(((ViewGroup) view).getChildAt(i), text);
            if (found != null) {
                return found;
            }
        }
        return null;
    }

    /**
     * Climbs from a tile to the RecyclerView that holds it.
     */
    private static RecyclerView strip(View tile) {
        while (!(tile instanceof RecyclerView)) {
            tile = (View) tile.getParent();
        }
        return (RecyclerView) tile;
    }

    /** The strip's first tile, showing the video, shows the photo, then the video again before the photo has loaded. */
    @SuppressWarnings("unchecked")
    private static RecyclerView.ViewHolder reuseTile(RecyclerView strip, String photoUrl) throws InterruptedException {
        RecyclerView.Adapter<RecyclerView.ViewHolder> adapter = (RecyclerView.Adapter<RecyclerView.ViewHolder>) strip.getAdapter();
        // Lets the strip lay out so position 0 has a holder.
        idle(100);
        RecyclerView.ViewHolder tile = strip.findViewHolderForAdapterPosition(0);
        ImageView image = tile.itemView.findViewById(R.id.mediaImageButton);
        // Evicted from Picasso's cache so the photo loads again, and is still loading when the
        // video is bound back.
        Picasso.get().invalidate(photoUrl); // not yet loaded
        adapter.bindViewHolder(tile, 1);
        // The photo must not keep the video's tint.
        assertNull(image.getImageTintList());
        adapter.bindViewHolder(tile, 0);
        idle(1000);
        // A late photo must not land in the tile now showing the video.
        assertFalse(image.getDrawable() instanceof BitmapDrawable);
        return tile;
    }

    /** Runs the main looper and its clock for that long, while images load on their own threads. */
    private static void idle(long millis) throws InterruptedException {
        // In steps of 50 ms: 1000 gives 20 steps, each moving the looper clock 50 ms and sleeping
        // 50 ms of real time so other threads can post their results.
        for (long t = 0; t < millis; t += 50) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            Thread.sleep(50);
        }
    }

    /** Pulls the list down, as the swipe gesture ends. */
    private static void refresh(Activity list) throws Exception {
        // Reads SwipeRefreshLayout's private mListener by reflection and calls it, so it depends
        // on that field's name in the library.
        Field listener = SwipeRefreshLayout.class.getDeclaredField("mListener");
        listener.setAccessible(true);
        ((SwipeRefreshLayout.OnRefreshListener) listener.get(list.findViewById(R.id.swipe_container))).onRefresh();
    }

    /**
     * The shared fields of a test event: organization 101, author Me, the current GMT time, and a
     * random echoId so each event is distinct.
     */
    private static void fill(ECEventBaseData event, String type, String text) {
        event.eventType = type;
        event.message = text;
        event.organizationId = 101;
        event.authorName = "Me";
        event.timestamp = ECUtils.getGMTDateTime();
        event.echoId = UUID.randomUUID().toString();
    }

    private static ECMessageEventData message(String text, String thread, int replyId) {
        // The id stays unset; a null thread or a replyId of 0 is passed through as given.
        ECMessageEventData message = new ECMessageEventData();
        fill(message, "message", text);
        message.thread = thread;
        message.replyId = replyId;
        return message;
    }

    /** Sends an event of this client straight to the server, as another screen of the app would. */
    private ECEventBaseData send(ECEventBaseData event) {
        // Waits for the server's answer and returns its first event, which carries the server's
        // id.
        Answer<List<ECEventBaseData>> sent = new Answer<>();
        ECSDK.sendEvents(app, sent, new ECClientData(app), Collections.singletonList(event));
        return sent.await().result.get(0);
    }

    /** The server's copy of the event with this text, as the app keeps it once sent. */
    private ECEventBaseData sent(String text) {
        // Polled until the stored copy has a nonzero id, the one the server gave.
        Backend.await(() -> stored(text) != null && stored(text).id != 0);
        return stored(text);
    }

    /** The stored event whose text or title starts with this, or null. */
    private ECEventBaseData stored(String text) {
        // The rows are scanned in the order returned, and the first match wins.
        for (ECEventBaseData event : ECDBLoader.getInstance(app).loadMessages(0, 1)) {
            // A message starting with the text, or an alert whose title equals it exactly; &&
            // binds before ||.
            if (event.message != null && event.message.startsWith(text)
                    || event instanceof ECAlertEventData && text.equals(((ECAlertEventData) event).title)) {
                return event;
            }
        }
        return null;
    }

    /** What a tap on the event's notification opens in the detail screens. */
    private Intent opening(ECEventBaseData event) {
        // Clear-top and single-top, so a running detail screen takes the intent; notification_id
        // and item_message_id both carry the event's id.
        return new Intent(app, ECMessageDetailActivity.class)
                .setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP)
                .putExtra("notification_id", event.id)
                .putExtra("item_message_id", event.id)
                .putExtra("item_message_type", event.eventType);
    }

    private static ECMediaData media(String type, String localUrl, String url) {
        ECMediaData media = new ECMediaData();
        media.type = type;
        media.localUrl = localUrl;
        media.url = url;
        return media;
    }

    /** The address of a photo on the server, as the user's own photo goes up. */
    private String served() throws Exception {
        // Uploads a fresh photo and returns the url the server gives it.
        Answer<ECMediaData> sent = new Answer<>();
        ECSDK.uploadUserMedia(app, sent, new ECClientData(app), media("photo", photo(newDir()), null));
        return sent.await().result.url;
    }

    private File newDir() {
        // A random directory name keeps each path unique, though every file is named hallway.jpg.
        File dir = new File(app.getCacheDir(), UUID.randomUUID().toString());
        dir.mkdirs();
        return dir;
    }

    private static String photo(File dir) throws Exception {
        File file = new File(dir, "hallway.jpg");
        try (FileOutputStream out = new FileOutputStream(file)) {
            // An 8 by 8 ARGB bitmap written as JPEG at quality 90.
            Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, out);
        }
        return file.getPath();
    }

    @SuppressWarnings("unchecked")
    private static List<Marker> markers(FragmentActivity activity) {
        // A one-slot array filled by the async callback and awaited with the main looper running.
        GoogleMap[] map = new GoogleMap[1];
        ((SupportMapFragment) activity.getSupportFragmentManager().findFragmentById(R.id.map)).getMapAsync(m -> map[0] = m);
        Backend.await(() -> map[0] != null);
        try {
            // Reads the private mMarkers list of the GoogleMap in use by reflection.
            Field markers = GoogleMap.class.getDeclaredField("mMarkers");
            markers.setAccessible(true);
            return (List<Marker>) markers.get(map[0]);
        } catch (ReflectiveOperationException e) {
            // A missing field fails the test as an assertion.
            throw new AssertionError(e);
        }
    }
}
