/*
 * Shows the call dialog and dials. showCallPrompt picks the number in this order: an explicit
 * number, then the active organization's phone when the device is inside its geofence, then the
 * CALL_NUMBER resource. For panic follow-ups it puts the outcome text in front of the message.
 * Tapping Call goes to placeCall, which first starts sendCallTrigger and then opens the dialer.
 * sendCallTrigger needs the stored "token" preference and an active organization, and saves a
 * local record only when the send succeeds.
 */
package com.dorrono.ecsdk.ui.utility;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Resources;
import android.net.Uri;
import android.telephony.PhoneNumberUtils;
import android.widget.Button;

import androidx.core.content.ContextCompat;
import androidx.core.os.ConfigurationCompat;

import com.dorrono.ecsdk.ECSDK;
import com.dorrono.ecsdk.api.ECAPIListener;
import com.dorrono.ecsdk.api.model.ECClientData;
import com.dorrono.ecsdk.api.model.ECError;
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

import timber.log.Timber;

/**
 * Manages all tasks related to the call phone event
 */
public class ECPhoneHelper {

    public static void showCallPrompt(final Activity ctx) {
        // Status 2 means a plain call prompt, with no panic outcome line in front of the message.
        showCallPrompt(ctx, null, 2);
    }

    public static void showCallPrompt(final Activity ctx, int statusCode) {
        // ECPanicHelper calls this with 0 after a failed panic send and 1 after a successful one.
        showCallPrompt(ctx, null, statusCode);
    }

    public static void showCallPrompt(final Activity ctx, String number, int statusCode) {
        // Test devices get a message and no dialog at all.
        if(ECUIUtils.isTestDevice(ctx)) {
            ECUIUtils.showGenericDialog("Test devices can't use this feature", ctx);
            return;
        }

        //Alert
        try {
            String phoneNumber = number != null ? number : ctx.getResources().getString(R.string.CALL_NUMBER);
            String promptTitle = ctx.getResources().getString(R.string.CALL_TITLE);
            String promptMessage = String.format(ctx.getResources().getString(R.string.CALL_MESSAGE), formatNumber(phoneNumber));


            ECOrganizationData org = ECOrganizationHelper.getActiveOrg(ctx);
            // The organization's data replaces the default number only when no explicit number was
            // given, an organization is active, and the location helper reports the device inside
            // its geofence.
            if(org != null && ECLocationHelper.getInstance(ctx).inGeoFence(org.geoFence) && number == null) {
                //Get Agency Specific Call Number
                if (org.phone != null && !org.phone.isEmpty()) {
                    phoneNumber = org.phone;
                    promptMessage = String.format(ctx.getResources().getString(R.string.CALL_MESSAGE), formatNumber(phoneNumber));
                }
                // A non-null phone title switches the title to the call string and the message to
                // the CALL_MESSAGE_SERVER template, replacing the message set just above but
                // keeping whichever number was chosen.
                if (org.getPhoneTitle() != null) {
                    promptTitle = ctx.getResources().getString(R.string.call);
                    promptMessage = String.format(ctx.getResources().getString(R.string.CALL_MESSAGE_SERVER), formatNumber(phoneNumber));
                }
            }

            String organization = "";

            // The organization name is added only when the SHOW_ORG_SELECTION resource is true and
            // an organization is active.
            if(ctx.getResources().getBoolean(R.bool.SHOW_ORG_SELECTION) && org != null) {
                organization = org.name;
            }


            String panicTextSuccess = ctx.getString(R.string.trigger_panic_prompt);
            // The organization's own panicSuccessMessage, when present, replaces the default
            // success text.
            if(org != null && org.panicSuccessMessage != null) panicTextSuccess = org.panicSuccessMessage;

            // Example: status 1 gives "<success text>\n\n<call message>", while 0, or any other
            // value except 2, puts the failure text in front instead.
            if (statusCode != 2) {
                promptMessage = (statusCode == 1 ? panicTextSuccess : ctx.getString(R.string.trigger_panic_message_failed)) + "\n\n" + promptMessage;
            }

            AlertDialog confirmDialog = new AlertDialog.Builder(ctx).create();
            confirmDialog.setMessage(promptMessage + "\n" + organization);


            confirmDialog.setButton(DialogInterface.BUTTON_NEGATIVE, ctx.getResources().getString(R.string.text_cancel),
                    new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                        }
                    });


            // phoneNumber is reassigned above, so a final copy is needed for the anonymous
            // listener to capture it.
            final String finalPhoneNumber = phoneNumber;
            confirmDialog.setButton(DialogInterface.BUTTON_POSITIVE, ctx.getResources().getString(R.string.call),
                    new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            if(ECUIUtils.isTestDevice(ctx)) {
                                ECUIUtils.showGenericDialog("Test devices can't use this feature", ctx);
                                return;
                            }

                            ECPhoneHelper.placeCall(ctx, finalPhoneNumber);
                        }
                    });

            confirmDialog.show();

            // The colour is set after show() because getButton has no button to return before the
            // dialog is shown.
            Button actionButton = confirmDialog.getButton(DialogInterface.BUTTON_POSITIVE);
            actionButton.setTextColor(ContextCompat.getColorStateList(ctx, R.color.ec_c_error).getDefaultColor());
        } catch (Exception e) {
            Timber.e("Call dialog " + e.getLocalizedMessage());
        }
    }

    /**
     * A null number falls back to "911". The number is formatted for the country of the first
     * system locale, then spaces become dashes, e.g. "020 7946 0958" becomes "020-7946-0958".
     * A number the formatter can't read, e.g. with no country in the locale, is returned as given.
     */
    public static String formatNumber(String phoneNumber) {
        if(phoneNumber == null) phoneNumber = "911";

        String result = PhoneNumberUtils.formatNumber(phoneNumber, ConfigurationCompat.getLocales(Resources.getSystem().getConfiguration()).get(0).getCountry());
        return result != null ? result.replace(" ","-") : phoneNumber;
    }

    /**
     * Sends call trigger event along with location on call tap
     *
     */
    private static void sendCallTrigger(final Context ctx) {

        // With no stored token, or one that is only whitespace, no event is sent; placeCall still
        // opens the dialer.
        final String clientToken = ECPreferenceManager.getString(ctx, "token", "");
        if(clientToken.trim().equalsIgnoreCase("")) {
            return;
        }

        ECOrganizationData org = ECOrganizationHelper.getActiveOrg(ctx);
        if (org == null) {
            return;
        }

        final ECTriggerEventData triggerEventData = new ECTriggerEventData();
        // Built like the panic event in ECPanicHelper.sendPanic, but with typeId 6 and the call
        // message strings.
        triggerEventData.typeId = 6;
        triggerEventData.eventType = "trigger";
        triggerEventData.authorName = ctx.getResources().getString(com.dorrono.ecsdk.R.string.event_author_myself);
        triggerEventData.message = ctx.getResources().getString(R.string.trigger_call_message_for_dispatcher);
        triggerEventData.incoming = false;
        triggerEventData.id = 0;
        triggerEventData.echoId = UUID.randomUUID().toString();
        triggerEventData.thread = UUID.randomUUID().toString();
        triggerEventData.organizationId = org.id;
        triggerEventData.sendingStatus = 3;
        triggerEventData.timestamp = ECUtils.getGMTDateTime();

        ECGPSData gps = ECLocationHelper.getInstance(ctx).getGpsData();

        if (gps != null) {
            triggerEventData.gps = gps;
        }

        ECClientData clientData = new ECClientData(clientToken);
        // On error nothing is saved and nothing is reported, so a failed call trigger leaves no
        // local record.
        ECSDK.sendEvents(ctx, new ECAPIListener<List<ECEventBaseData>>() {
            @Override
            public void onAPIError(ECError error) {
            }

            @Override
            public void onAPICompleted(List<ECEventBaseData> result) {
                // As in the panic flow, the first returned event is stored with status 2, a new
                // thread value and the call message.
                if (result != null && result.size() != 0) { //Should see a response api returning some data.
                    ECTriggerEventData resultEvent = (ECTriggerEventData) result.get(0);

                    resultEvent.sendingStatus = 2;
                    resultEvent.message = ctx.getResources().getString(R.string.trigger_call_message);
                    resultEvent.thread = UUID.randomUUID().toString();
                    resultEvent.viewedTimestamp = new Date();
                    ECDBLoader.getInstance(ctx).saveMessage(resultEvent);
                } else { //Looks like for some reason API returned nothing. No records added to API, however we should let user know, that action was done.

                    if(triggerEventData != null){
                        triggerEventData.sendingStatus = 2;
                        triggerEventData.message = ctx.getResources().getString(R.string.trigger_call_message);
                        triggerEventData.thread = UUID.randomUUID().toString();
                        triggerEventData.viewedTimestamp = new Date();
                        ECDBLoader.getInstance(ctx).saveMessage(triggerEventData);
                    }


                }
            }

            @Override
            public void onAPIProgress(long current, long total) {


            }
        }, clientData, Arrays.asList(triggerEventData));
    }


    /**
     * Sends a call trigger event and opens the dialer with the given phone number
     * @param act   Activity context
     * @param phoneNumber   Destination phone number
     */
    public static void placeCall(Activity act, String phoneNumber) {
        try {
            // The trigger is started before the dialer opens, and whether the dialer opens does
            // not depend on the trigger's outcome.
            sendCallTrigger(act);


            // ACTION_DIAL only opens the dialer with the number filled in; the user still has to
            // press call, so no call permission is needed.
            Intent callIntent = new Intent(Intent.ACTION_DIAL);
            callIntent.setData(Uri.parse("tel:" + phoneNumber));
            callIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            act.startActivity(callIntent);

        } catch (ActivityNotFoundException ex) {
            // Only a missing dialer app is caught here; it is logged, and the user gets no
            // message.
            Timber.e("Call failed " + ex.getLocalizedMessage());
        }
    }

}
