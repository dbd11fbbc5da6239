/*
 * Runs a panic request from confirmation to follow-up call prompt. showPanicPrompt asks for
 * location, requires a stored phone number, and shows a confirm dialog. Its send button leads to
 * sendPanic, whose outcome picks the status code passed to ECPhoneHelper.showCallPrompt. sendPanic
 * builds a trigger event for the active organization, attaches GPS when available, and sends it
 * through ECSDK.sendEvents with the token stored in preferences. In both the error and success
 * branches it saves a local copy through ECDBLoader before it calls the completion.
 */
package com.dorrono.ecsdk.ui.utility;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.provider.Settings;
import android.widget.Button;

import androidx.core.content.ContextCompat;

import com.dorrono.ecsdk.ECSDK;
import com.dorrono.ecsdk.api.ECAPIListener;
import com.dorrono.ecsdk.api.model.ECClientData;
import com.dorrono.ecsdk.api.model.ECError;
import com.dorrono.ecsdk.api.model.ECUserData;
import com.dorrono.ecsdk.api.model.event.ECEventBaseData;
import com.dorrono.ecsdk.api.model.event.ECGPSData;
import com.dorrono.ecsdk.api.model.event.ECTriggerEventData;
import com.dorrono.ecsdk.api.model.organization.ECOrganizationData;
import com.dorrono.ecsdk.database.ECDBLoader;
import com.dorrono.ecsdk.ui.R;
import com.dorrono.ecsdk.ui.location.ECLocationHelper;
import com.dorrono.ecsdk.utils.ECOrganizationHelper;
import com.dorrono.ecsdk.utils.ECPreferenceManager;
import com.dorrono.ecsdk.utils.ECUtils;

import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.UUID;

import pub.devrel.easypermissions.EasyPermissions;

import timber.log.Timber;

/**
 * Manages all tasks related to a panic trigger event
 *
 */
public class ECPanicHelper {

    /**
     * Shows the panic confirmation alert.
     * On "send" a panic event is sent and the call dialog displayed
     */
    public static void showPanicPrompt(final Activity ctx) {
        // Any exception raised while building or showing the dialog is logged through Timber and
        // swallowed, so the caller never sees a failure.
        try {


            //Location request permission handling
            String[] perms = {Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION};
            // The request does not block, so the prompt below is shown whether or not location is
            // granted; 123 is the request code returned to the activity's permission result
            // callback.
            if (!EasyPermissions.hasPermissions(ctx, perms)) {
                EasyPermissions.requestPermissions(ctx, ctx.getString(R.string.permissions_location_description), 123, perms);
                ECPreferenceManager.putBoolean(ctx, "location_accepted", true);

            }

            //Make sure user has a phone number
            ECUserData userData = new ECUserData(ctx);
            // A missing or empty phone number shows a message and ends here, before any
            // confirmation dialog appears.
            if(userData.phone == null || userData.phone.isEmpty()){
                ECUIUtils.showGenericDialog(ctx.getString(R.string.phone_required), ctx);
                return;
            }



            //Alert
            String promptMessage = ctx.getResources().getString(R.string.panic_title);
            ECOrganizationData org = ECOrganizationHelper.getActiveOrg(ctx);
            // Defaults to an empty string, so with no active organization, or one without a name,
            // the message ends with a bare newline.
            String organization = "";
            if(org != null && org.name != null) organization = org.name;

            AlertDialog confirmDialog = new AlertDialog.Builder(ctx).create();
            confirmDialog.setMessage(promptMessage + "\n" + organization);


            // The cancel listener is empty because AlertDialog buttons dismiss the dialog on their
            // own.
            confirmDialog.setButton(DialogInterface.BUTTON_NEGATIVE, ctx.getResources().getString(R.string.text_cancel),
                    new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                        }
                    });

            confirmDialog.setButton(DialogInterface.BUTTON_POSITIVE, ctx.getResources().getString(R.string.action_send),
                    new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            //No panic if test device
                            if(ECUIUtils.isTestDevice(ctx)) {
                                ECUIUtils.showGenericDialog("Test devices can't use this feature", ctx);
                                return;
                            }

                            //Try to send panic
                            sendPanic(ctx, new ECAPIListener<List<ECEventBaseData>>() {

                                @Override
                                public void onAPIError(ECError error) {
                                    //Panic failed show number to dial manually
                                    if (ctx != null) {
                                        ECPhoneHelper.showCallPrompt(ctx, 0);
                                    }
                                }

                                @Override
                                public void onAPICompleted(List<ECEventBaseData> events) {
                                    //Success
                                    if (ctx != null) {
                                        ECPhoneHelper.showCallPrompt(ctx, 1);
                                    }
                                }

                                @Override
                                public void onAPIProgress(long current, long total) {
                                }
                            });
                        }
                    });

            confirmDialog.show();
            // getButton only returns the button once the dialog has been shown, which is why the
            // colour is set after show().
            Button actionButton = confirmDialog.getButton(DialogInterface.BUTTON_POSITIVE);
            actionButton.setTextColor(ContextCompat.getColorStateList(ctx, R.color.ec_c_error).getDefaultColor());

        } catch (Exception e) {
            Timber.e("Panic dialog " + e.getLocalizedMessage());
        }
    }

    /**
     * Opens this app's system details page in a new task so the user can turn location on; tapping
     * outside the dialog dismisses it.
     */
    private static void showOpenSettingsPrompt(final Activity activity){
        AlertDialog.Builder builder = new AlertDialog.Builder(activity);
        builder.setMessage("Location was denied and is required to send a panic message. Please enable it in your Android Settings")
                .setTitle(activity.getResources().getString(R.string.permissions_location_title))
                .setCancelable(true)
                .setPositiveButton(activity.getResources().getString(R.string.text_settings),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                Intent intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
                                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                                Uri uri = Uri.fromParts("package", activity.getPackageName(), null);
                                intent.setData(uri);
                                activity.startActivity(intent);
                                dialog.dismiss();
                            }
                        });

        AlertDialog alert = builder.create();
        alert.show();
    }

    /**
     * If there is no active organization or panic is disabled for it, this returns at once, and
     * the completion is never called, so no call prompt follows.
     */
    public static void sendPanic(final Context ctx, final ECAPIListener<List<ECEventBaseData>> completion){
        if(ECOrganizationHelper.getActiveOrg(ctx) == null || !ECOrganizationHelper.getActiveOrg(ctx).enablePanic) {
            return;
        }

        final ECTriggerEventData triggerEventData = new ECTriggerEventData();
        triggerEventData.typeId = 7;
        triggerEventData.eventType = "trigger";
        triggerEventData.authorName = ctx.getResources().getString(com.dorrono.ecsdk.R.string.event_author_myself);
        triggerEventData.message = ctx.getResources().getString(R.string.trigger_panic_message_for_dispatcher);
        triggerEventData.incoming = false;
        triggerEventData.id = 0;
        // The thread and echoId get two separate random UUIDs.
        triggerEventData.thread = UUID.randomUUID().toString();
        triggerEventData.echoId = UUID.randomUUID().toString();
        triggerEventData.organizationId = ECOrganizationHelper.getActiveOrg(ctx).id;
        // The status starts at 3, then becomes 0 in the error branch or 2 in the success branch
        // before the record is saved.
        triggerEventData.sendingStatus = 3;
        triggerEventData.timestamp = ECUtils.getGMTDateTime();

        // GPS is optional; when no fix is available the event is sent without location.
        ECGPSData gps = ECLocationHelper.getInstance(ctx).getGpsData();

        if (gps != null) {
            triggerEventData.gps = gps;
        }

        // The token defaults to an empty string, and the event is sent either way, without the
        // empty-token check that sendCallTrigger makes.
        final String clientToken = ECPreferenceManager.getString(ctx, "token", "");
        ECClientData clientData = new ECClientData(clientToken);
        // The event is sent as a single-element list, and the listener decides which record ends
        // up in the local database.
        ECSDK.sendEvents(ctx, new ECAPIListener<List<ECEventBaseData>>() {
            @Override
            public void onAPIError(ECError error) {
                // The locally built event is stored with status 0 and the failure text, so local
                // history shows the attempt, and then the error goes to the caller.
                triggerEventData.sendingStatus = 0;
                triggerEventData.message = ctx.getResources().getString(R.string.trigger_panic_message_failed);
                ECDBLoader.getInstance(ctx).saveMessage(triggerEventData);

                completion.onAPIError(error);
            }

            @Override
            public void onAPICompleted(List<ECEventBaseData> result) {
                // When the server returns events, the first one, cast to a trigger event, is the
                // one stored; any further entries are not saved here.
                if (result != null && result.size() != 0) { //Should see a response api returning some data.
                    ECTriggerEventData resultEvent = (ECTriggerEventData) result.get(0);

                    resultEvent.sendingStatus = 2;
                    resultEvent.message = ctx.getResources().getString(R.string.trigger_panic_message);
                    // The stored record gets a new random thread value, replacing the one that was
                    // sent.
                    resultEvent.thread = UUID.randomUUID().toString();
                    resultEvent.viewedTimestamp = new Date();
                    ECDBLoader.getInstance(ctx).saveMessage(resultEvent);
                } else { //Looks like for some reason API returned nothing. No records added to API, however we should let user know, that action was done.
                    // With an empty or null result, the locally built event is stored as sent
                    // instead, so the user still sees the panic in local history.
                    triggerEventData.sendingStatus = 2;
                    triggerEventData.message = ctx.getResources().getString(R.string.trigger_panic_message);
                    triggerEventData.thread = UUID.randomUUID().toString();
                    triggerEventData.viewedTimestamp = new Date();
                    ECDBLoader.getInstance(ctx).saveMessage(triggerEventData);
                }

                // The caller receives the same list, whose first element has already been changed
                // in place above.
                completion.onAPICompleted(result);
            }

            @Override
            public void onAPIProgress(long current, long total) {
                completion.onAPIProgress(current, total);
            }
        }, clientData, Arrays.asList(triggerEventData));
    }
}
