/*
 * Collects static helpers used by the SDK screens: the Play services check, dialogs, opening web
 * pages and media in other apps, image storage, URI inspection and colours for event rows. Web
 * pages and media previews both go through startViewer, which adds the new-task flag for
 * non-Activity contexts and logs, rather than throws, when no app can handle the intent. saveImage
 * writes into the folder that getImagePath creates. Several methods only forward to ECUtils.
 */
package com.dorrono.ecsdk.ui.utility;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.net.Uri;
import android.provider.MediaStore;
import android.webkit.MimeTypeMap;

import androidx.appcompat.app.AlertDialog;
import androidx.core.content.ContextCompat;
import androidx.core.content.FileProvider;

import com.dorrono.ecsdk.api.model.event.ECEventBaseData;
import com.dorrono.ecsdk.api.model.event.ECMediaData;
import com.dorrono.ecsdk.api.model.event.ECMessageEventData;
import com.dorrono.ecsdk.api.model.event.ECTriggerEventData;
import com.dorrono.ecsdk.api.model.organization.ECOrganizationData;
import com.dorrono.ecsdk.ui.R;
import com.dorrono.ecsdk.utils.ECOrganizationHelper;
import com.dorrono.ecsdk.utils.ECPreferenceManager;
import com.dorrono.ecsdk.utils.ECURIBuilder;
import com.dorrono.ecsdk.utils.ECUtils;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

import timber.log.Timber;

/**
 * Static UI helpers shared by the SDK screens.
 */
public class ECUIUtils {

    /**
     * Request code passed to the Play services error dialog.
     */
    private static final int PLAY_SERVICES_RESOLUTION_REQUEST = 9000;

    /**
     * Colours of an event row; bgColor tints the row's labels and icons.
     */
    public static class AccentColors {
        /**
         * A resolved colour int, not a resource id.
         */
        public int bgColor;
    }

    /**
     * True when Google Play services is usable. Otherwise the resolution dialog is shown when the
     * user can fix the problem.
     */
    public static boolean checkPlayServices(Activity activity) {
        GoogleApiAvailability apiAvailability = GoogleApiAvailability.getInstance();
        int resultCode = apiAvailability.isGooglePlayServicesAvailable(activity);
        if (resultCode == ConnectionResult.SUCCESS) {
            return true;
        }
        // Errors the user cannot resolve show no dialog; both cases log and return false.
        if (apiAvailability.isUserResolvableError(resultCode)) {
            apiAvailability.getErrorDialog(activity, resultCode, PLAY_SERVICES_RESOLUTION_REQUEST).show();
        }
        Timber.w("Google Play services unavailable: %d", resultCode);
        return false;
    }

    /**
     * Shows the message with one OK button that only dismisses.
     */
    public static void showGenericDialog(String message, Context context) {
        new AlertDialog.Builder(context)
                .setMessage(message)
                .setPositiveButton(R.string.text_ok, (dialog, which) -> dialog.dismiss())
                .show();
    }

    /**
     * Forwards to ECUtils.
     */
    public static boolean isTestDevice(Context context) {
        return ECUtils.isTestDevice(context);
    }

    public static void openBrowser(Context context, String type) {
        // Opens the page with no powered type.
        openBrowser(context, type, null);
    }

    /**
     * Opens the server page for type ("web", "powered", "faq", ...) for the active org and the
     * stored client token.
     */
    public static void openBrowser(Context context, String type, String poweredType) {
        // A missing token or active organization passes null to ECURIBuilder.
        String token = ECPreferenceManager.getString(context, "token", null);
        ECOrganizationData org = ECOrganizationHelper.getActiveOrg(context);
        Uri uri = ECURIBuilder.uriForType(type, poweredType, token, org != null ? org.id : null);
        openBrowserWithString(context, uri.toString());
    }

    public static void openBrowserWithString(Context context, String url) {
        startViewer(context, new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
    }

    /**
     * Folder of saveImage; the FileProvider path "images" of getFilesDir() covers it.
     */
    public static String getImagePath(Context context) {
        // Created on each call if absent; mkdirs does nothing when the folder already exists.
        File dir = new File(context.getFilesDir(), "images");
        dir.mkdirs();
        return dir.getPath();
    }

    public static void saveImage(Context context, String fileName, Bitmap bitmap) throws IOException {
        // Overwrites a file of the same name, and the stream is closed on every exit. PNG is
        // lossless, so the quality value has no effect.
        try (FileOutputStream out = new FileOutputStream(new File(getImagePath(context), fileName))) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
    }

    /**
     * Forwards to ECUtils.
     */
    public static String getfilePath(Context context) {
        return ECUtils.getfilePath(context);
    }

    /**
     * Opens the photo, video or audio in a viewer app: the local file when it exists, otherwise
     * the server URL.
     */
    public static void previewMedia(Context context, ECMediaData media) {
        if (media == null) {
            return;
        }
        Uri uri = null;
        // A local file is used only if it still exists. It is shared through FileProvider with the
        // authority package name plus .ecsdk.provider, which must match a provider declared in the
        // manifest.
        if (media.localUrl != null && new File(media.localUrl).exists()) {
            uri = FileProvider.getUriForFile(context, context.getPackageName() + ".ecsdk.provider", new File(media.localUrl));
        } else if (media.url != null) {
            uri = Uri.parse(media.url);
        }
        // With neither source, the failure is logged and nothing opens.
        if (uri == null) {
            Timber.e("No source to preview media %d", media.id);
            return;
        }
        // Any type other than video or audio, including null, is opened as an image.
        String mimeType = "image/*";
        if ("video".equals(media.type)) {
            mimeType = "video/*";
        } else if ("audio".equals(media.type)) {
            mimeType = "audio/*";
        }
        Intent intent = new Intent(Intent.ACTION_VIEW);
        intent.setDataAndType(uri, mimeType);
        // Lets the viewer read a FileProvider URI.
        intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        startViewer(context, intent);
    }

    private static void startViewer(Context context, Intent intent) {
        // Starting an activity from a non-Activity context needs a new task.
        if (!(context instanceof Activity)) {
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        }
        try {
            context.startActivity(intent);
        } catch (ActivityNotFoundException e) {
            Timber.e(e);
        }
    }

    /**
     * File path behind a file:// or MediaStore content:// URI.
     */
    public static String getFullPath(Context context, Uri uri) {
        if (ContentResolver.SCHEME_CONTENT.equals(uri.getScheme())) {
            try (Cursor cursor = context.getContentResolver().query(uri, new String[]{MediaStore.MediaColumns.DATA}, null, null, null)) {
                if (cursor != null && cursor.moveToFirst() && cursor.getString(0) != null) {
                    return cursor.getString(0);
                }
            } catch (Exception e) {
                Timber.e(e);
            }
        }
        return uri.getPath();
    }

    /**
     * "video", "audio" or "photo", from the content type or else the file extension.
     */
    public static String getMediaTypeForUri(Context context, Uri uri) {
        String mimeType = context.getContentResolver().getType(uri);
        if (mimeType == null) {
            // Without a resolver type, the extension decides: clip.MP4 becomes mp4 and then
            // video/mp4, so the result is video. An unknown or missing extension gives null and
            // thus photo.
            mimeType = MimeTypeMap.getSingleton().getMimeTypeFromExtension(
                    MimeTypeMap.getFileExtensionFromUrl(uri.toString()).toLowerCase());
        }
        // The type prefix decides: video/mp4 gives video, audio/mpeg gives audio, and anything
        // else gives photo.
        if (mimeType != null && mimeType.startsWith("video")) {
            return "video";
        }
        if (mimeType != null && mimeType.startsWith("audio")) {
            return "audio";
        }
        return "photo";
    }

    /**
     * Display name of a trigger type: 6 is a call, 7 a panic alert.
     */
    public static String getTriggerName(Context context, int typeId) {
        switch (typeId) {
            case 6:
                return context.getString(R.string.trigger_name_call);
            case 7:
                return context.getString(R.string.trigger_name_panic);
            default:
                // Any other type id gets the generic name.
                return context.getString(R.string.trigger_name_default);
        }
    }

    /**
     * Bubble colour of the user's own message or report; anonymous ones get the anonymous accent.
     */
    public static int reportColor(Context context, ECMessageEventData message) {
        return ContextCompat.getColor(context, message.anonymous
                ? R.color.ec_c_report_anonymous_accent : R.color.ec_c_message_thread_chat_bubble_outgoing);
    }

    /**
     * Alerts get the alert accent by default, triggers the trigger accent, and messages the
     * anonymous or primary colour; only bgColor is filled.
     */
    public static AccentColors accentAndTextColor(Context context, ECEventBaseData event) {
        int colorRes = R.color.ec_c_alert_accent;
        if (event instanceof ECTriggerEventData) {
            colorRes = R.color.ec_c_trigger_accent;
        } else if (event instanceof ECMessageEventData) {
            colorRes = ((ECMessageEventData) event).anonymous ? R.color.ec_c_report_anonymous_accent : R.color.ec_c_primary;
        }
        AccentColors colors = new AccentColors();
        colors.bgColor = ContextCompat.getColor(context, colorRes);
        return colors;
    }
}
