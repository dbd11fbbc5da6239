/*
 * Shows a list dialog offering email or SMS sharing of an alert URL, then launches a matching send
 * intent. The item the user taps routes to startEmailActivity or startSMSActivity, which build the
 * message from string resources and start it from the stored activity. showShareOptionsDlg must
 * run first, because it sets the activity field that every other method reads. Two helpers look up
 * an installed share target by package prefix and return an intent pinned to that package, or
 * null.
 */
package com.dorrono.ecsdk.ui.utility;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.net.Uri;

import com.dorrono.ecsdk.api.model.event.ECEventData;
import com.dorrono.ecsdk.ui.R;

import java.util.List;

public class ECShare {

    private ECEventData mAlert;
    /**
     * Set by showShareOptionsDlg and read by every other method, so those methods need that call
     * to have happened first.
     */
    private Activity activity;
    public Boolean isSkywriter = false;

    /**
     * Stores the activity and alert, then shows a dialog whose items are the email and SMS labels;
     * alertUrl is final so the anonymous listener can capture it.
     */
    public void showShareOptionsDlg(final String alertUrl, Activity activity, ECEventData alert) {

        mAlert = alert;
        this.activity = activity;

        // Share with the following services
        final CharSequence[] shareApps = {
                activity.getResources().getString(R.string.SHARE_WITH_EMAIL),
                activity.getResources().getString(R.string.SHARE_WITH_SMS)
        };

        final AlertDialog.Builder builder = new AlertDialog.Builder(this.activity);

        builder.setTitle(this.activity.getString(R.string.SHARE_WITH));
        // The item index follows the order of shareApps (0 is email, 1 is SMS), so reordering that
        // array means changing the switch cases too.
        builder.setItems(shareApps, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int item) {
                // The dialog is dismissed before the share activity launches so it does not stay
                // on screen behind it.
                dialog.dismiss();

                switch (item) {
                    case 0: // email
                        startEmailActivity(alertUrl);
                        break;

                    case 1:
                        // sms
                        startSMSActivity(alertUrl);
                        break;

                    default:
                        break;
                }
            }
        });

        AlertDialog alertDialog = builder.create();
        alertDialog.show();
    }

    /**
     * Queries activities that accept ACTION_SEND with text/plain, then tries the candidate
     * prefixes in array order; the first prefix matching any installed package wins, and the
     * intent comes back pinned to that package, or null if none matches.
     */
    private Intent findTwitterClient() {

        final String[] twitterApps = {
                //official twitter client
                "com.twitter.android",
                //* popular third party twitter client
                "com.twidroid",
                "com.handmark.tweetcaster",
                "com.thedeck.android"
        };
        Intent tweetIntent = new Intent(Intent.ACTION_SEND);
        tweetIntent.setType("text/plain");

        final PackageManager packageManager = activity.getPackageManager();
        List<ResolveInfo> list = packageManager.queryIntentActivities(tweetIntent, PackageManager.MATCH_DEFAULT_ONLY);

        // The outer loop runs over prefixes, not query results, so an earlier prefix wins even
        // when a later one appears first in the query list.
        for (int i = 0; i < 4; i++) {
            String packageName = twitterApps[i];
            for (final ResolveInfo app : list) {
                final String name = app.activityInfo.packageName;
                // Uses a prefix match, so a package such as "com.twidroid.pro" counts for
                // "com.twidroid"; entries with a null package name are skipped.
                if (name != null && name.startsWith(packageName)) {
                    tweetIntent.setPackage(name);
                    return tweetIntent;
                }
            }
        }
        return null;
    }

    /**
     * Same lookup as findTwitterClient with the single prefix "com.facebook", so any package under
     * that prefix matches.
     */
    private Intent findFacebookClient() {

        final String[] FBApps = {
                "com.facebook"
        };
        Intent fbIntent = new Intent(Intent.ACTION_SEND);
        fbIntent.setType("text/plain");

        final PackageManager packageManager = activity.getPackageManager();
        List<ResolveInfo> list = packageManager.queryIntentActivities(fbIntent, PackageManager.MATCH_DEFAULT_ONLY);

        String packageName = FBApps[0];
        for (final ResolveInfo app : list) {
            final String name = app.activityInfo.packageName;
            if (name != null && name.startsWith(packageName)) {
                fbIntent.setPackage(name);
                return fbIntent;
            }
        }
        return null;
    }

    /**
     * The subject is SHARE_APP_TITLE formatted with the app name; the body is the header, the URL,
     * a blank line and the template, e.g. header "H", URL "u" and template text "T" give
     * "H\nu\n\nT".
     */
    private void startEmailActivity(final String alertUrl) {

        final String emailTemplate = activity.getString(R.string.shareMoreEmailTemplate);
        String header = activity.getResources().getString(R.string.shareMoreEmailTemplateHeader);
        header = String.format(header, activity.getResources().getString(R.string.app_name));

        String subject = String.format(activity.getResources().getString(R.string.SHARE_APP_TITLE), activity.getResources().getString(R.string.app_name));
        String body = String.format("%s\n%s\n\n%s", header, alertUrl, String.format(emailTemplate, activity.getResources().getString(R.string.app_name)));

        Intent intent = new Intent(Intent.ACTION_SEND);
        intent.setType("plain/text");
        intent.putExtra(Intent.EXTRA_SUBJECT, subject);
        intent.putExtra(Intent.EXTRA_TEXT, body);
        // Wrapped in a chooser so the user picks the mail app; the result comes back to the
        // activity's onActivityResult with request code 1.
        activity.startActivityForResult(Intent.createChooser(intent, activity.getResources().getString(R.string.SHARE_SELECT_EMAIL)), 1);
    }

    /**
     * Builds a one-line body of the formatted share title, a space and the URL, and sends it
     * through ACTION_SENDTO on an "sms:" URI.
     */
    private void startSMSActivity(String alertUrl) {
        try {
            String body = String.format("%s %s", String.format(activity.getResources().getString(R.string.SHARE_APP_TITLE),
                    activity.getResources().getString(R.string.app_name)), alertUrl);

            final Uri uri = Uri.parse("sms:");
            final Intent intent = new Intent(Intent.ACTION_SENDTO, uri);
            intent.putExtra("sms_body", body);
            // SMS apps that read EXTRA_TEXT rather than sms_body get the text there
            intent.putExtra(Intent.EXTRA_TEXT, body);
            // If no app handles the intent, the start call throws and the catch block shows the
            // NO_SMS dialog instead.
            activity.startActivityForResult(intent, 1);
        } catch (Exception e) {
            //no sms client available
            final AlertDialog.Builder builder = new AlertDialog.Builder(activity);
            // A cancelable message dialog whose single close button only dismisses it.
            builder.setMessage(activity.getResources().getString(R.string.NO_SMS))
                    .setCancelable(true)
                    .setPositiveButton(activity.getResources().getString(R.string.close), new DialogInterface.OnClickListener() {
                        public void onClick(final DialogInterface dialog, final int id) {
                            dialog.dismiss();
                        }
                    });
            final AlertDialog alert = builder.create();
            alert.show();
        }
    }
}
