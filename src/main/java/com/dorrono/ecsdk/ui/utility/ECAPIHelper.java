/*
 * A thin facade in which each deprecated method forwards its arguments to ECSDKHelper,
 * ECOrganizationHelper or ECNotificationUtils. The shorter apiEventList overloads fill in a null
 * completion and then false for delivered receipts, so every event-list call ends in the
 * three-argument form. The class holds no state beyond the shared instance that getInstance
 * creates lazily.
 */
package com.dorrono.ecsdk.ui.utility;

import android.content.Context;

import com.dorrono.ecsdk.api.ECAPIListener;
import com.dorrono.ecsdk.api.model.event.ECEventBaseData;
import com.dorrono.ecsdk.api.model.event.ECMediaData;
import com.dorrono.ecsdk.api.model.organization.ECOrganizationData;
import com.dorrono.ecsdk.api.model.organization.ECTopicData;
import com.dorrono.ecsdk.utils.ECNotificationUtils;
import com.dorrono.ecsdk.utils.ECOrganizationHelper;
import com.dorrono.ecsdk.utils.ECSDKHelper;

import java.util.List;
import java.util.Map;

/**
 * Simplified API helper
 */
public class ECAPIHelper {
    public static ECAPIHelper instance;

    /**
     * Builds the instance on the first call and returns that same object afterwards; the field is
     * public, so code that assigns it directly changes what later calls return.
     */
    public static ECAPIHelper getInstance() {
        if (instance == null) {
            instance = new ECAPIHelper();
        }

        return instance;
    }

    @Deprecated
    public void apiEventSend(final Context ctx) {
        // Passes a null listener, so the caller gets no result or error back from this call.
        ECSDKHelper.getInstance().apiEventSend(ctx, null);
    }

    @Deprecated
    public void apiEventMediaSend(final Context ctx) {
        ECSDKHelper.getInstance().apiEventMediaSend(ctx, null);
    }

    @Deprecated
    public void uploadMedia (final Context ctx, List<ECMediaData> mediaList) {
        ECSDKHelper.getInstance().uploadMedia(ctx, mediaList, null);
    }

    @Deprecated
    public void apiEventList(final Context ctx) {
        // With no completion and receipts off, the list request runs with no way to see its
        // outcome.
        apiEventList(ctx, null);
    }

    @Deprecated
    public void apiEventList(final Context ctx, ECAPIListener<List<ECEventBaseData>> completion) {
        apiEventList(ctx, completion, false);
    }

    @Deprecated
    public void apiEventList(final Context ctx, ECAPIListener<List<ECEventBaseData>> completion, Boolean sendDeliveredReceipts) {
        ECSDKHelper.getInstance().apiEventList(ctx, completion, sendDeliveredReceipts);
    }

    /**
     * Play phone's default notification sound
     */
    @Deprecated
    private void playNotificationSound(Context ctx) {
        // Private, and only forwards to the shared notification helper.
        ECNotificationUtils.getInstance().playNotificationSound(ctx);
    }

    @Deprecated
    public void apiOrganizationList(final Context ctx, final Boolean isRetry, final ECAPIListener<Map<String, List<ECOrganizationData>>> completion) {
        ECOrganizationHelper.apiOrganizationList(ctx, isRetry, completion);
    }

    @Deprecated
    public void apiTopicsList(final Context ctx, final ECAPIListener<Map<String, List<ECTopicData>>> completion, List<ECOrganizationData> organizations) {
        ECOrganizationHelper.apiTopicsList(ctx, completion, organizations);
    }

}
