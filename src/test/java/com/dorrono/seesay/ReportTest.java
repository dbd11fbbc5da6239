/*
 * Tests drive the report screen opened from the main screen's report button. They cover picking
 * options from their list dialogs, attaching photos and video from the camera or the gallery, the
 * organization's media limit and required fields, switching organization, keeping a draft, and a
 * failed send followed by a retry. The helpers find option rows by label, click dialog list items
 * by text, and wait on the main looper where clicks post work. What reached the server is read
 * back by lastEvent, which posts to web/event.list and returns the newest event of a type.
 * openReport keeps the launched main activity in main so tests can check its banner afterwards.
 * placeDevice and lastEvent are package-visible statics also used by the other tests.
 */
package com.dorrono.seesay;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Dialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.location.Location;
import android.location.LocationManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.Looper;
import android.provider.MediaStore;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.MimeTypeMap;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.SwitchCompat;
import androidx.exifinterface.media.ExifInterface;
import androidx.recyclerview.widget.RecyclerView;
import androidx.work.WorkInfo;
import androidx.work.WorkManager;

import com.dorrono.ecsdk.ECSDK;
import com.dorrono.ecsdk.api.model.ECGenericData;
import com.dorrono.ecsdk.api.model.organization.ECReportItemData;
import com.dorrono.ecsdk.database.ECDBLoader;
import com.dorrono.ecsdk.ui.R;
import com.dorrono.ecsdk.ui.activity.camera.ECCameraActivity;
import com.dorrono.ecsdk.ui.location.ECLocationService;
import com.dorrono.ecsdk.utils.ECOrganizationHelper;
import com.dorrono.elertssharedsdk.activity.ECSharedReportActivity;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.Duration;
import java.util.List;

/** Sending a report from the main screen's report button, with its options and media. */
public class ReportTest extends AppTest {

    /**
     * Set only by openReport. It is read afterwards for banner text on the main screen, and stays
     * null in tests that never open the report that way.
     */
    private Activity main;

    @Test
    public void reportWithOptionsIsSentAndBannerShown() {
        signUp(101);
        Activity report = openReport();
        assertTrue(report instanceof ECSharedReportActivity);
        String shown = texts(report);
        // The screen text is passed as the assertion message so a failure prints what was shown.
        assertTrue(shown, shown.contains("Select Type of concern") && shown.contains("Select Where") && shown.contains("Send anonymously"));

        // A two-level pick: "Threat" opens a second list, and "Weapon seen" is chosen from it.
        pick(report, "Select Type of concern", "Threat", "Weapon seen");
        pick(report, "Select Where", "Gym");
        ((EditText) report.findViewById(R.id.report_details)).setText("Someone has a knife");
        ((SwitchCompat) row(report, app.getString(R.string.report_anonymous)).findViewById(R.id.report_option_toggle)).setChecked(true);
        send(report);

        // The report screen finishing is the sign that the send went through.
        Backend.await(report::isFinishing);
        JsonObject sent = lastReport();
        assertEquals("Someone has a knife", sent.get("message").getAsString());
        // The chosen option's name goes out as typeName, while the number goes out as type.
        assertEquals(122, sent.get("type").getAsInt());
        assertEquals("Weapon seen", sent.get("typeName").getAsString());
        assertEquals(22, sent.getAsJsonArray("locations").get(0).getAsJsonObject().get("id").getAsInt());
        assertTrue(sent.get("anonymous").getAsBoolean());
        // 41.88 matches placeDevice's latitude 41.8781 within 0.01.
        assertEquals(41.88, sent.getAsJsonObject("gps").get("lat").getAsDouble(), 0.01);
        // The thank-you banner appears on the main screen kept in main, not on the report screen.
        assertTrue(texts(main).contains("Thank you. The school safety team has your report."));
    }

    @Test
    public void photoFromCameraAndVideoFromGalleryAreUploadedAfterTheReport() throws Exception {
        signUp(101);
        ResolveInfo cameraApp = new ResolveInfo();
        cameraApp.activityInfo = new ActivityInfo();
        cameraApp.activityInfo.packageName = "camera.app";
        cameraApp.activityInfo.name = "Capture";
        // An activity is registered for ACTION_VIDEO_CAPTURE so the package manager resolves that
        // intent in this test.
        shadowOf(app.getPackageManager()).addResolveInfoForIntent(new Intent(MediaStore.ACTION_VIDEO_CAPTURE), cameraApp);
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA, Manifest.permission.RECORD_AUDIO);
        Activity report = openReport();

        Intent camera = chooseMedia(report, R.string.add_photo);
        assertEquals(ECCameraActivity.class.getName(), camera.getComponent().getClassName());
        ECCameraActivity cameraScreen = start(camera); // no camera here: its engine stops at "No camera available"
        // The result carries a 100-byte file written at the path the camera screen chose for its
        // media.
        shadowOf(report).receiveResult(camera, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(file(cameraScreen.getMediaFile(), 100))));

        shadowOf(app).grantPermissions(Manifest.permission.READ_MEDIA_IMAGES, Manifest.permission.READ_MEDIA_VIDEO);
        shadowOf(MimeTypeMap.getSingleton()).addExtensionMimeTypeMapping("mp4", "video/mp4");
        report.findViewById(R.id.report_camera_btn).performClick();
        clickItem(app.getString(R.string.from_library));
        // The gallery path has two menus in a row: "from library", then "video".
        clickItem(app.getString(R.string.video));
        Intent pick = shadowOf(report).getNextStartedActivity();
        assertEquals(Intent.ACTION_PICK, pick.getAction());
        shadowOf(report).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(file(new File(app.getCacheDir(), "clip.mp4"), 200))));

        RecyclerView strip = report.findViewById(R.id.report_image_rv);
        assertEquals(2, strip.getAdapter().getItemCount());
        assertEquals(View.VISIBLE, strip.getVisibility());
        thumbnail(strip, 1, R.id.mediaImageButton).performClick();
        Intent preview = shadowOf(report).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, preview.getAction());
        assertEquals("video/*", preview.getType());

        pick(report, "Select Type of concern", "Bullying");
        send(report);
        // Media go up after the report itself, so the wait lasts until the server's report lists
        // both items.
        Backend.await(() -> lastReport() != null && lastReport().getAsJsonArray("media").size() == 2);
        JsonArray media = lastReport().getAsJsonArray("media");
        assertTrue(media.toString(), media.toString().contains("\"photo\"") && media.toString().contains("\"video\""));
        // No details were typed, and the text sent for a media-only report is "Photo Only".
        assertEquals("Photo Only", lastReport().get("message").getAsString());
    }

    /** A photo is saved as taken where its file reports normal orientation. */
    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE) // turns pixels as a device does
    public void photoOfNormalOrientationIsSavedUnturned() throws Exception {
        File photo = new File(app.getCacheDir(), "shot.jpg");
        try (OutputStream out = new FileOutputStream(photo)) {
            // A real 8×8 JPEG is written first so ExifInterface has a file to carry the
            // orientation tag.
            Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, out);
        }
        ExifInterface exif = new ExifInterface(photo.getPath());
        exif.setAttribute(ExifInterface.TAG_ORIENTATION, String.valueOf(ExifInterface.ORIENTATION_NORMAL));
        exif.saveAttributes();

        // The saved bitmap is 40×20. Keeping 40 wide and 20 high below shows it was not turned,
        // since a quarter turn would have swapped the sizes to 20×40.
        assertTrue(ECCameraActivity.savePhotoToDisk(photo, Bitmap.createBitmap(40, 20, Bitmap.Config.ARGB_8888)));
        byte[] jpeg = Files.readAllBytes(photo.toPath());
        Bitmap saved = BitmapFactory.decodeByteArray(jpeg, 0, jpeg.length);
        assertEquals(40, saved.getWidth());
        assertEquals(20, saved.getHeight());
    }

    @Test
    public void mediaBeyondTheOrganizationsLimitIsRefused() throws Exception {
        signUp(101);
        Activity report = openReport();
        // Four photos of 10 bytes each are added through the camera option.
        for (int i = 0; i < 4; i++) {
            Intent camera = chooseMedia(report, R.string.add_photo);
            shadowOf(report).receiveResult(camera, Activity.RESULT_OK,
                    new Intent().setData(Uri.fromFile(file(new File(app.getCacheDir(), i + ".jpg"), 10))));
        }
        // With four in the strip, the camera button shows the limit dialog naming the organization
        // instead of the media menu.
        report.findViewById(R.id.report_camera_btn).performClick();
        assertEquals(app.getString(R.string.report_media_limit_message, "Lincoln High School"), message(ShadowDialog.getLatestDialog()));
        RecyclerView strip = report.findViewById(R.id.report_image_rv);
        assertEquals(4, strip.getAdapter().getItemCount());

        // Removing the first tile frees a place, so the camera option starts ECCameraActivity
        // again.
        thumbnail(strip, 0, R.id.clear_media).performClick();
        assertEquals(3, strip.getAdapter().getItemCount());
        assertEquals(ECCameraActivity.class.getName(), chooseMedia(report, R.string.add_photo).getComponent().getClassName());
    }

    @Test
    @Config(qualifiers = "xhdpi")
    public void mediaTilesKeepTheirSizeOnADenseScreen() throws Exception {
        signUp(101);
        Activity report = openReport();
        Intent camera = chooseMedia(report, R.string.add_photo);
        shadowOf(report).receiveResult(camera, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(file(new File(app.getCacheDir(), "a.jpg"), 10))));
        View tile = thumbnail(report.findViewById(R.id.report_image_rv), 0, R.id.mediaImageButton);
        assertEquals(app.getResources().getDimensionPixelSize(R.dimen.media_column_width), tile.getLayoutParams().width);
    }

    @Test
    public void requiredOptionsOfTheOrganizationChosenFromTheMenuAreChecked() throws Exception {
        signUp(101);
        // join adds organization 102, whose number is also the id of its menu item clicked below.
        join(102);
        Activity report = openReport();
        Intent camera = chooseMedia(report, R.string.add_photo);
        shadowOf(report).receiveResult(camera, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(file(new File(app.getCacheDir(), "a.jpg"), 10))));

        shadowOf(report).clickMenuItem(102);
        String shown = texts(report);
        // Switching organization rebuilds the form: 102 has What and Terminal rows and no
        // anonymous toggle.
        assertTrue(shown, shown.contains("Select What") && shown.contains("Select Terminal") && !shown.contains("Send anonymously"));
        // The photo attached under the first organization is cleared by the switch.
        assertEquals(0, ((RecyclerView) report.findViewById(R.id.report_image_rv)).getAdapter().getItemCount());

        ((EditText) report.findViewById(R.id.report_details)).setText("Bag left at the gate");
        pick(report, "Select What", "Unattended bag");
        // The send button is clicked directly rather than through send, since validation shows an
        // error dialog instead of the confirmation.
        report.findViewById(R.id.report_send).performClick();
        assertEquals("Terminal is required", message(ShadowDialog.getLatestDialog()));
        // Besides the dialog, the error text on the missing Terminal row becomes visible.
        assertEquals(View.VISIBLE, row(report, "Select Terminal").findViewById(R.id.report_option_list_text_error).getVisibility());

        ShadowDialog.getLatestDialog().dismiss();
        pick(report, "Select Terminal", "Terminal A", "Gate A2");
        send(report);
        Backend.await(report::isFinishing);
        assertEquals(102, lastReport().get("organizationId").getAsInt());
        // The location id comes from the deepest pick, "Gate A2" under "Terminal A".
        assertEquals(512, lastReport().getAsJsonArray("locations").get(0).getAsJsonObject().get("id").getAsInt());
    }

    /** A required select of the organization's form blocks sending until one of its options is picked. */
    @Test
    public void requiredSelectIsChecked() {
        signUp(101);
        Activity report = openReport();
        // The active organization's form is changed in memory after the screen opened. The |= sets
        // required on "Grade" and leaves any item already required as it was.
        for (ECReportItemData item : ECOrganizationHelper.getActiveOrg(app).report.items) {
            item.required |= "Grade".equals(item.name);
        }
        ((EditText) report.findViewById(R.id.report_details)).setText("Fight after lunch");
        pick(report, "Select Type of concern", "Bullying");
        report.findViewById(R.id.report_send).performClick();
        // Details and type are filled in, so the only missing field left is Grade.
        assertEquals("Grade is required", message(ShadowDialog.getLatestDialog()));

        ShadowDialog.getLatestDialog().dismiss();
        pick(report, "Select Grade", "10");
        send(report);
        Backend.await(report::isFinishing);
        assertEquals("Fight after lunch", lastReport().get("message").getAsString());
    }

    @Test
    public void draftIsKeptWhenTheAppComesBack() {
        signUp(101);
        placeDevice(app, 41.8781, -87.6298);
        Activity first = launch();
        first.findViewById(R.id.jump_report_btn).performClick();
        Intent open = shadowOf(first).getNextStartedActivity();
        // A controller is built from the intent the main screen started so the test can recreate,
        // pause and stop that screen.
        ActivityController<ECSharedReportActivity> screen = Robolectric.buildActivity(ECSharedReportActivity.class, open).setup();
        pick(screen.get(), "Select Type of concern", "Bullying");
        ((EditText) screen.get().findViewById(R.id.report_details)).setText("Half written");
        screen.recreate(); // as a rotation does: back still asks before the draft is dropped
        screen.get().onBackPressed();
        // After recreation, back still refuses to finish and asks with the discard dialog, so the
        // draft survived the recreate.
        assertFalse(screen.get().isFinishing());
        assertEquals(app.getString(R.string.discard_message_message), message(ShadowDialog.getLatestDialog()));
        ShadowDialog.getLatestDialog().dismiss();
        // Pause, save state and stop, as when the user leaves the app with the draft open.
        screen.pause().saveInstanceState(new Bundle()).stop();

        // Relaunching the main screen leads on to the report screen, which shows the saved details
        // text.
        Activity again = follow(launch());
        assertTrue(again instanceof ECSharedReportActivity);
        assertEquals("Half written", ((EditText) again.findViewById(R.id.report_details)).getText().toString());
    }

    @Test
    public void failedSendShowsUnableToSendAndRetrySendsIt() throws Exception {
        signUp(101);
        Activity report = openReport();
        pick(report, "Select Type of concern", "Bullying");
        ((EditText) report.findViewById(R.id.report_details)).setText("Pushed in the hall");
        // The API is pointed at an unreachable address only after the form is filled, so only the
        // send fails.
        ECSDK.enableDebugAPI(true, "http://127.0.0.1:9/", app);
        send(report);

        NotificationManager notifications = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        Backend.await(() -> unableToSend(notifications) != null);
        // The failure banner on the main screen is compared against the trimmed resource text.
        assertTrue(texts(main).contains(app.getString(R.string.error_report_alert_message_send_failed).trim()));
        // the automatic resends have failed too, and the one waiting for the network waits 30 s before its next try
        Backend.await(() -> unableToSend(notifications) != null && work("send_reports").stream().allMatch(w -> w.getState().isFinished())
                && work("send_offline_reports").stream().anyMatch(w -> w.getRunAttemptCount() > 0 && w.getState() == WorkInfo.State.ENQUEUED));
        // The stored report's retry count reaching 3 marks the end of the automatic tries, and the
        // server still has no report.
        Backend.await(() -> ECDBLoader.getInstance(app).loadMessages(0, 1).stream().anyMatch(e -> e.retryCount == 3));
        assertEquals(null, lastReport());
        // Backend.point comes before the retry action so that the resend can reach the server.
        Backend.point(app);
        Notification failed = unableToSend(notifications);
        assertEquals(app.getString(R.string.text_retry), failed.actions[0].title);
        failed.actions[0].actionIntent.send();
        Backend.await(() -> lastReport() != null);
        assertEquals("Pushed in the hall", lastReport().get("message").getAsString());
    }

    private Activity openReport() {
        // The position is set before the main screen launches so the report screen opens with it.
        placeDevice(app, 41.8781, -87.6298);
        main = launch();
        main.findViewById(R.id.jump_report_btn).performClick();
        return follow(main);
    }

    /** Location granted, and the device's last fix there. */
    static void placeDevice(Context app, double lat, double lon) {
        // The cast lets shadowOf reach the application's shadow for granting location permission.
        shadowOf((android.app.Application) app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        Location fix = new Location(LocationManager.GPS_PROVIDER);
        fix.setLatitude(lat);
        fix.setLongitude(lon);
        fix.setAccuracy(10);
        // The location is accurate to 10 m and timestamped now, then stored as the GPS provider's
        // last known location.
        fix.setTime(System.currentTimeMillis());
        shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE)).setLastKnownLocation(LocationManager.GPS_PROVIDER, fix);
        Robolectric.buildService(ECLocationService.class).create(); // as the screens' bound service does
        // Runs the main-looper work the service's creation posted.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The option row showing text. */
    private static View row(Activity report, String text) {
        // Each row's label is its list text view or, for toggle rows, its toggle text. Rows with
        // neither are skipped, and AssertionError is thrown when no label matches.
        ViewGroup rows = report.findViewById(R.id.report_options_container);
        for (int i = 0; i < rows.getChildCount(); i++) {
            View row = rows.getChildAt(i);
            TextView label = row.findViewById(R.id.report_option_list_text);
            if (label == null) {
                label = row.findViewById(R.id.report_option_toggle_text);
            }
            if (label != null && text.contentEquals(label.getText())) {
                return row;
            }
        }
        throw new AssertionError("no row " + text);
    }

    /** Opens the option row and picks each named option, level by level. */
    private static void pick(Activity report, String rowText, String... path) {
        View row = row(report, rowText);
        row.findViewById(R.id.report_option_inner_container).performClick();
        for (String name : path) {
            ListView list = ShadowDialog.getLatestDialog().findViewById(R.id.report_item_list);
            int position = 0;
            while (!name.equals(((ECGenericData) list.getAdapter().getItem(position)).name)) {
                position++;
            }
            list.performItemClick(null, position, 0);
        }
        assertEquals(path[path.length - 1], ((TextView) row.findViewById(R.id.report_option_list_text)).getText().toString());
    }

    /** Send, then the confirmation's Send. */
    private static void send(Activity report) {
        report.findViewById(R.id.report_send).performClick();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // Runs the work posted by the confirmation before the caller checks results.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The camera button, then the option with that text: what it starts for a result. */
    private static Intent chooseMedia(Activity report, int option) {
        report.findViewById(R.id.report_camera_btn).performClick();
        clickItem(report.getString(option));
        // The started intent is returned so tests can check its target and answer it with
        // receiveResult.
        return shadowOf(report).getNextStartedActivity();
    }

    private static void clickItem(String text) {
        ListView items = ((AlertDialog) ShadowDialog.getLatestDialog()).getListView();
        int position = 0;
        // Items are matched by toString against the text shown in the dialog's list.
        while (!text.equals(items.getAdapter().getItem(position).toString())) {
            position++;
        }
        items.performItemClick(null, position, 0);
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** A view of the strip's row at that position, once the strip is laid out. */
    private static View thumbnail(RecyclerView strip, int position, int id) {
        // findViewHolderForAdapterPosition returns null until a layout pass has run, so the looper
        // is advanced 100 ms first.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        return strip.findViewHolderForAdapterPosition(position).itemView.findViewById(id);
    }

    private static String message(Dialog dialog) {
        // Reads the platform message view that both dialog kinds use for their body text.
        return ((TextView) dialog.findViewById(android.R.id.message)).getText().toString();
    }

    /**
     * Creates missing parent folders and writes size zero bytes, replacing any earlier file at
     * that path.
     */
    private static File file(File file, int size) throws Exception {
        file.getParentFile().mkdirs();
        try (OutputStream out = new FileOutputStream(file)) {
            out.write(new byte[size]);
        }
        return file;
    }

    private List<WorkInfo> work(String name) {
        try {
            // Checked exceptions from Future.get are rethrown as AssertionError.
            return WorkManager.getInstance(app).getWorkInfosForUniqueWork(name).get();
        } catch (Exception e) {
            throw new AssertionError(e);
        }
    }

    private static Notification unableToSend(NotificationManager notifications) {
        for (Notification n : shadowOf(notifications).getAllNotifications()) {
            // Matches on the title; contentEquals also handles a title that is not a String.
            if ("Unable to send report".contentEquals(n.extras.getCharSequence(Notification.EXTRA_TITLE))) {
                return n;
            }
        }
        return null;
    }

    private JsonObject lastReport() {
        return lastEvent(app, "report");
    }

    /** The newest event of that type that the backend stand-in holds for this device. */
    static JsonObject lastEvent(Context app, String type) {
        try {
            HttpURLConnection http = (HttpURLConnection) new URL(Backend.url() + "web/event.list").openConnection();
            http.setDoOutput(true);
            JsonObject ask = new JsonObject();
            ask.addProperty("token", ECSDK.getClientToken(app));
            ask.addProperty("after", "2000-01-01 00:00:00");
            ask.addProperty("type", type);
            http.getOutputStream().write(ask.toString().getBytes(StandardCharsets.UTF_8));
            JsonObject last = null;
            for (JsonElement group : JsonParser.parseReader(new InputStreamReader(http.getInputStream(), StandardCharsets.UTF_8))
                    .getAsJsonObject().getAsJsonArray("events")) {
                for (JsonElement event : group.getAsJsonObject().getAsJsonArray("data")) {
                    last = event.getAsJsonObject();
                }
            }
            return last;
        } catch (Exception e) {
            throw new AssertionError(e);
        }
    }
}
