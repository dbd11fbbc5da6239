/*
 * Shows the detail screen for one event (alert, trigger, chat, message or report), taking the
 * event either as a parcelable argument or by id from the local database and filling bound views
 * with text, a media strip and a static map pin. onCreateView binds the views and picks the data
 * source from the arguments. loadMessage fetches by id and, once views exist, calls
 * loadMessageView. That method runs the shared base setup, media and map setup, then a
 * type-specific step that adjusts which rows are visible. The host activity must implement
 * Callbacks and is told about the data at several points, and viewing an event clears its
 * notification and stamps and saves its viewed time.
 */
package com.dorrono.ecsdk.ui.fragments;

import android.content.Context;
import android.content.Intent;
import android.content.res.ColorStateList;
import android.location.Location;
import android.os.Bundle;
import android.text.format.DateFormat;
import android.text.format.DateUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.content.ContextCompat;
import androidx.core.widget.ImageViewCompat;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.dorrono.ecsdk.ECSDKConfig;
import com.dorrono.ecsdk.api.model.event.ECAlertEventData;
import com.dorrono.ecsdk.api.model.event.ECEventBaseData;
import com.dorrono.ecsdk.api.model.event.ECEventData;
import com.dorrono.ecsdk.api.model.event.ECMediaData;
import com.dorrono.ecsdk.api.model.event.ECMessageEventData;
import com.dorrono.ecsdk.api.model.event.ECReportEventData;
import com.dorrono.ecsdk.api.model.event.ECTriggerEventData;
import com.dorrono.ecsdk.api.model.organization.ECOrganizationData;
import com.dorrono.ecsdk.database.ECDBLoader;
import com.dorrono.ecsdk.ui.R;
import com.dorrono.ecsdk.ui.activity.ECMessageDetailMapsActivity;
import com.dorrono.ecsdk.ui.adapters.ECDetailMediaAdapter;
import com.dorrono.ecsdk.ui.adapters.ECReportMediaAdapter;
import com.dorrono.ecsdk.ui.databinding.FragmentEcmessageDetailBinding;
import com.dorrono.ecsdk.ui.location.ECLocationHelper;
import com.dorrono.ecsdk.ui.utility.CirclePageIndicatorDecoration;
import com.dorrono.ecsdk.ui.utility.ECUIUtils;
import com.dorrono.ecsdk.utils.ECNotificationUtils;
import com.dorrono.ecsdk.utils.ECOrganizationHelper;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.UiSettings;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;

import java.util.Date;
import java.util.List;

import org.greenrobot.eventbus.EventBus;

import timber.log.Timber;

/**
 * Implements AdapterView.OnItemClickListener so a list-style media view can pass taps here;
 * onItemClick then opens the tapped item's preview.
 */
public class ECMessageDetailFragment extends Fragment implements AdapterView.OnItemClickListener {
    /**
     * Public and may be set from outside; when neither message argument is present, onCreateView
     * renders whatever is here, and every configure step reads it.
     */
    public ECEventData eventData;

    TextView mSenderTextView;
    TextView mOrganizationTextView;
    LinearLayout mOrganizationContainer;
    LinearLayout mSenderContainer;
    ImageView mSenderIcon;
    TextView mDateTextView;
    TextView mTitleTextView;
    LinearLayout mMessageTitleContainer;
    LinearLayout mExpiresContainer;
    TextView mExpiresTextView;
    TextView mAccuracyTextView;
    LinearLayout mAccuracyContainer;
    TextView mReportTypeTextView;
    LinearLayout mReportTypeContainer;
    TextView mMessageTextView;
    LinearLayout mMessageContainer;
    TextView mReportLocationTextView;
    LinearLayout mReportLocationContainer;

    FrameLayout mMapContainer;
    FrameLayout mMapOuterContainer;

    RecyclerView mImageRV;

    /**
     * Null before onCreateView and after onDestroyView; loadMessage checks it to decide whether
     * views can be filled yet.
     */
    private FragmentEcmessageDetailBinding binding;

    /**
     * The fragment's current callback object, notified when message data is loaded.
     */
    private Callbacks mCallbacks = sDummyCallbacks;

    /**
     * Kept so onDestroyView can unregister it; configureMedia replaces it on each call, so it
     * refers only to the latest adapter's observer.
     */
    private RecyclerView.AdapterDataObserver mAdapterDataObserver;

    Location mLocation;

    ECReportMediaAdapter mAdapter;

    /**
     * Assigned when the most recently created map fragment reports ready.
     */
    GoogleMap mapView;

    Marker currentLocationMarker;

    /**
     * Implemented by the host activity, which onAttach enforces; messageDataLoaded may fire more
     * than once for the same event, from onAttach, onCreateView, loadMessage and loadMessageView.
     */
    public interface Callbacks {
        void messageDataLoaded(ECEventData data);
    }

    /**
     * A no-op Callbacks used whenever no host is attached, so mCallbacks is never null.
     */
    private static Callbacks sDummyCallbacks = new Callbacks() {
        @Override
        public void messageDataLoaded(ECEventData data) {}
    };

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    /**
     * Id taken from the arguments; 0 means none was given, which also turns off the retry in
     * loadMessage.
     */
    public int messageIdToLoad = 0;
    /**
     * Counts retries across all loadMessage calls on this instance.
     */
    private int messageReloadCount = 0;

    /**
     * Event type passed with the id to the database lookup; it defaults to alert both here and
     * when the argument omits it.
     */
    public String messageTypeToLoad = "alert";

    /**
     * Does nothing unless the bundle has "item_message_id". The id and type are stored in fields
     * because loadMessage's retry reads them from there rather than from its parameters.
     */
    public void loadMessageFor(Bundle args) {
        if (args.containsKey("item_message_id")) {
            messageIdToLoad = args.getInt("item_message_id");
            messageTypeToLoad = args.getString("item_message_type", "alert");
            // An explicit notification id is cleared here; clearNotificationIfExists later also
            // clears one keyed by the event's own id.
            if (args.containsKey("notification_id")) {
                int notificationId = args.getInt("notification_id");
                ECNotificationUtils.clearNotification(getActivity(), notificationId);
            }

            loadMessage(messageIdToLoad, messageTypeToLoad);
        }
    }

    public void clearNotificationIfExists() {
        if (this.eventData != null) {
            ECNotificationUtils.clearNotification(getActivity(), this.eventData.id);
        }
    }

    /**
     * Looks the event up in the database by id and type, notifies the host, and renders only if
     * the view already exists; on a null result it retries.
     */
    public void loadMessage(int messageId, String messageType) {
        ECEventBaseData loaded = ECDBLoader.getInstance(getContext()).loadMessage(messageId, messageType);

        if (loaded != null) {
            // The database returns the base type; the cast assumes every stored event is an
            // ECEventData.
            this.eventData = (ECEventData) loaded;
            Timber.d("Loaded:" + this.eventData.id);

            this.clearNotificationIfExists();

            if (isAdded() && mCallbacks != null) {
                mCallbacks.messageDataLoaded(this.eventData);
            }

            // Before onCreateView there are no views to fill; onCreateView renders eventData then.
            if (binding != null) {
                loadMessageView();
            }
        } else {
            // Retries use the stored id and type. Trace: counts 0, 1 and 2 each allow a retry, and
            // at 3 the failure is logged, so there are at most four lookups in all. An id of 0
            // logs the failure at once.
            if (messageIdToLoad != 0 && messageReloadCount < 3) {
                Timber.d("Loading:" + messageIdToLoad);
                messageReloadCount += 1;
                loadMessage(messageIdToLoad, messageTypeToLoad);
            } else {
                Timber.d("Problem loading:" + messageIdToLoad + " number of Attempts: " + messageReloadCount);
            }
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // attachToRoot is false because the fragment returns the root itself and the container
        // adds it.
        binding = FragmentEcmessageDetailBinding.inflate(inflater, container, false);
        View rootView = binding.getRoot();

        mAccuracyContainer = binding.detailAccuracyContainer;
        mAccuracyTextView = binding.detailAccuracyText;
        mDateTextView = binding.detailDateText;
        mExpiresContainer = binding.detailExpiresContainer;
        mExpiresTextView = binding.detailExpiresText;
        mReportLocationContainer = binding.detailReportLocationContainer;
        mReportLocationTextView = binding.detailReportLocationText;
        mReportTypeContainer = binding.detailReportTypeContainer;
        mReportTypeTextView = binding.detailReportTypeText;
        mSenderContainer = binding.detailSenderContainer;
        mSenderTextView = binding.detailSenderText;
        mOrganizationContainer = binding.detailOrganizationContainer;
        mOrganizationTextView = binding.detailOrganizationText;
        mSenderIcon = binding.detailSenderIcon;

        mMessageContainer = binding.messageMessageContainer;
        mMessageTextView = binding.detailMessageText;

        mMessageTitleContainer = binding.messageTitleContainer;
        mTitleTextView = binding.detailTitleText;

        mImageRV = binding.detailImageContainer;

        mMapContainer = binding.mapContainer;
        mMapOuterContainer = binding.mapOuterContainer;

        // The open-map button launches the full map activity; the expires icon only shows a toast.
        binding.openMapButton.setOnClickListener(v -> mapTapAction());
        binding.detailExpiresIcon.setOnClickListener(v -> onExpiresIconClick());

        // Covers data set on the field before the view existed, so the host hears about it even if
        // no argument path below notifies again.
        if (isAdded() && mCallbacks != null && this.eventData != null) {
            mCallbacks.messageDataLoaded(this.eventData);
        }

        //load argument message
        Bundle arguments = getArguments();

        // Argument precedence: a full parcelable event wins, then an id to load from the database,
        // and otherwise any eventData already on the field is rendered.
        if (arguments.containsKey("item_message")) {
            this.eventData = getArguments().getParcelable("item_message");
            this.clearNotificationIfExists();
            loadMessageView();
        } else if (arguments.containsKey("item_message_id")) {
            loadMessageFor(arguments);
        } else {
            loadMessageView();
        }

        return rootView;
    }

    /**
     * Order matters: base, media and map setup run first and hide the title, expires and
     * report-type rows, then the type-specific step runs last and shows or overrides what it
     * needs. Does nothing when eventData is null.
     */
    public void loadMessageView() {
        if (this.eventData != null) {
            if (isAdded() && mCallbacks != null && this.eventData != null) {
                mCallbacks.messageDataLoaded(this.eventData);
            }

            this.configureForBase();
            this.configureMedia();
            this.configureGPS();

            // Any unknown eventType is handled like an alert.
            switch (this.eventData.eventType) {
                case "alert" -> this.configureForAlert();
                case "trigger" -> this.configureForTrigger();
                case "chat" -> this.configureForChat();
                case "message" -> this.configureForMessage();
                case "report" -> this.configureForReport();
                default -> this.configureForAlert();
            }
        }
    }

    /**
     * Fills the rows common to all event types and, on first view, records when the event was
     * viewed.
     */
    public void configureForBase() {
        if (this.eventData == null) {
            Timber.e("EventData is null");
        } else {
            // Stamps the first viewing once, so reopening the event keeps the original viewed
            // time. Events with no timestamp are not stamped or saved here.
            if ((this.eventData.viewedTimestamp == null) && (this.eventData.timestamp != null)) {
                this.eventData.viewedTimestamp = new Date();
                ECDBLoader.getInstance(getContext()).saveMessage(this.eventData);
            }

            // The message row is shown when there is text or at least one media item; with media
            // but no text it shows an empty string.
            if ((this.eventData.message != null) || ((this.eventData.media != null) && this.eventData.media.size() >= 1)) {
                mMessageTextView.setVisibility(View.VISIBLE);
                String currentMessage = (this.eventData.message != null) ? this.eventData.message : "";

                // For outgoing events a confirmation is appended. For example, "Help" becomes
                // "Help", a blank line, a dashed line, then the organization's success message, or
                // the default string when the organization has none or it is empty.
                if (!this.eventData.incoming) {
                    if (currentMessage != null) {
                        currentMessage += "\n\n-----------\n";
                    } else {
                        currentMessage = "";
                    }
                    String defaultMessage = getString(R.string.event_success_detail_message);
                    ECOrganizationData org = this.findOrg();
                    if (org != null && org.eventDetailSuccessMessage != null && !org.eventDetailSuccessMessage.isEmpty()) {
                        currentMessage += org.eventDetailSuccessMessage;
                    } else {
                        currentMessage += defaultMessage;
                    }
                }

                mMessageTextView.setText(currentMessage);
            } else {
                mMessageTextView.setVisibility(View.GONE);
            }

            if (this.eventData.authorName != null) {
                mSenderTextView.setText(this.eventData.authorName);
                if ("alert".equals(this.eventData.eventType)) {
                    mSenderIcon.setImageResource(R.drawable.ic_detail_organization);
                } else {
                    mSenderIcon.setImageResource(R.drawable.ic_detail_sender);
                }
                ImageViewCompat.setImageTintList(mSenderIcon, ColorStateList.valueOf(ContextCompat.getColor(getContext(), R.color.ec_icon)));
            } else {
                mSenderTextView.setText(getString(R.string.author_unknown));
            }

            this.updateDate();

            // Only the first location's name is displayed.
            if ((this.eventData.locations != null) && !this.eventData.locations.isEmpty()) {
                mReportLocationTextView.setText(this.eventData.locations.get(0).name);
                mReportLocationContainer.setVisibility(View.VISIBLE);
            } else {
                mReportLocationContainer.setVisibility(View.GONE);
            }

            // findOrganizationName never returns null while eventData is set, so this row is
            // visible here; configureForAlert may hide it afterwards.
            String orgName = this.findOrganizationName();
            if (orgName != null) {
                mOrganizationTextView.setText(orgName);
                mOrganizationContainer.setVisibility(View.VISIBLE);
            } else {
                mOrganizationContainer.setVisibility(View.GONE);
            }

            mSenderIcon.setImageDrawable(getResources().getDrawable(R.drawable.ic_detail_sender));
            ImageViewCompat.setImageTintList(mSenderIcon, ColorStateList.valueOf(ContextCompat.getColor(getContext(), R.color.ec_c_icon)));

            // These rows start hidden; the type-specific configure methods that run afterwards
            // show the ones they use.
            mExpiresContainer.setVisibility(View.GONE);
            mReportTypeContainer.setVisibility(View.GONE);
            mMessageTitleContainer.setVisibility(View.GONE);

            this.configureMedia();
            this.configureGPS();
        }
    }

    /**
     * Prefers the available organizations and falls back to all app organizations only when that
     * list is empty. It returns the first one whose id equals eventData.organizationId, or null.
     */
    private ECOrganizationData findOrg() {
        List<ECOrganizationData> orgList = ECOrganizationHelper.getAvailableAppOrgs(getContext());

        if (orgList.size() == 0) {
            orgList = ECOrganizationHelper.getAppOrgs(getContext());
        }

        ECOrganizationData foundOrg = null;
        if ((eventData != null) && (orgList != null)) {
            for (ECOrganizationData org : orgList) {
                if (eventData.organizationId == org.id) {
                    foundOrg = org;
                    break;
                }
            }
        }

        return foundOrg;
    }

    /**
     * Falls back to the numeric id as text when no organization matches; for example,
     * organizationId 42 with no match gives "42". Returns null only when eventData is null.
     */
    private String findOrganizationName() {
        String orgName = null;

        if (eventData != null) {
            ECOrganizationData foundOrg = this.findOrg();
            if (foundOrg == null) {
                orgName = String.valueOf(eventData.organizationId);
            } else {
                orgName = foundOrg.name;
            }
        }

        return orgName;
    }

    /**
     * A latitude or longitude of exactly 0 counts as no location, so a point on the equator or
     * prime meridian hides the map.
     */
    private void configureGPS() {
        if ((eventData.gps != null) && (eventData.gps.lat != 0) && (eventData.gps.lon != 0)) {
            mMapContainer.setVisibility(View.VISIBLE);
            mMapOuterContainer.setVisibility(View.VISIBLE);

            // A new map fragment is created on every call. This method runs twice per
            // loadMessageView (once from configureForBase, once directly), and replace() leaves
            // only the last fragment in map_container. map_container is in this fragment's view,
            // so the child fragment manager holds the map and it goes with that view.
            SupportMapFragment supportMapFragment = SupportMapFragment.newInstance();
            getChildFragmentManager()
                    .beginTransaction()
                    .replace(R.id.map_container, supportMapFragment)
                    .commit();

            // Setup waits until the map is ready; callbacks from earlier fragments replaced by a
            // later call may still run and overwrite mapView.
            supportMapFragment.getMapAsync(new OnMapReadyCallback() {
                @Override
                public void onMapReady(GoogleMap googleMap) {
                    mapView = googleMap;

                    // With clicks, focus and every gesture off, the map acts as a static preview;
                    // the open-map button is the way to the full map.
                    supportMapFragment.getView().setClickable(false);
                    supportMapFragment.getView().setFocusable(false);

                    UiSettings mapUiSettings = mapView.getUiSettings();
                    mapUiSettings.setCompassEnabled(false);
                    mapUiSettings.setZoomControlsEnabled(false);
                    mapUiSettings.setAllGesturesEnabled(false);
                    mapUiSettings.setRotateGesturesEnabled(false);
                    mapUiSettings.setTiltGesturesEnabled(false);
                    mapUiSettings.setMyLocationButtonEnabled(false);
                    mapUiSettings.setMapToolbarEnabled(false);

                    mapView.setMapType(GoogleMap.MAP_TYPE_HYBRID);

                    // Negative bottom padding shifts the map's visible center to allow for the
                    // media strip. It applies when there is media, except for a trigger with
                    // exactly one item. For example, a report with one image is padded, while a
                    // trigger with one image is not.
                    if ((eventData.media != null) && !eventData.media.isEmpty() &&
                            (!"trigger".equals(eventData.eventType) || (eventData.media.size() > 1))) {
                        int offsetScaled = (getResources().getDimensionPixelSize(R.dimen.message_details_media_offset) * -1);
                        mapView.setPadding(0, 0, 0, offsetScaled);
                    }

                    double latitude = eventData.gps.lat;
                    double longitude = eventData.gps.lon;

                    // Pin hue depends on the reported accuracy in meters
                    float pinColor = 0;
                    // Accuracy in (0, 15] gives green. Accuracy in (15, 65] keeps hue 0, which is
                    // the library's red. Anything else, including 0, negative values or above 65,
                    // gives violet. For example, 10 is green, 40 is red and 100 is violet.
                    if ((eventData.gps.accuracy <= 15.0F) && (eventData.gps.accuracy > 0)) {
                        pinColor = BitmapDescriptorFactory.HUE_GREEN;
                    } else if (!((eventData.gps.accuracy <= 65.0F) && (eventData.gps.accuracy > 15.0F))) {
                        pinColor = BitmapDescriptorFactory.HUE_VIOLET;
                    }

                    MarkerOptions markerOptions = new MarkerOptions().position(new LatLng(latitude, longitude));
                    markerOptions.icon(BitmapDescriptorFactory.defaultMarker(pinColor));

                    mapView.addMarker(markerOptions);

                    // Start zoomed out, then animate in to the marker
                    mapView.moveCamera(CameraUpdateFactory.newLatLngZoom(new LatLng(latitude, longitude), 5));
                    mapView.animateCamera(CameraUpdateFactory.newLatLngZoom(new LatLng(latitude, longitude), 16));
                }
            });

            // The accuracy row is shown in both branches; with no location the helper is given
            // null, and its text for that case is shown instead.
            mAccuracyContainer.setVisibility(View.VISIBLE);
            mAccuracyTextView.setText(ECLocationHelper.accuracyText(getContext(), eventData.gps));
        } else {
            mMapContainer.setVisibility(View.GONE);
            mMapOuterContainer.setVisibility(View.GONE);

            mAccuracyTextView.setText(ECLocationHelper.accuracyText(getContext(), null));
            mAccuracyContainer.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Leaves the date text unchanged when there is no timestamp; "today" follows the device's
     * current time zone.
     */
    private void updateDate() {
        if ((this.eventData != null) && (this.eventData.timestamp != null)) {
            if (DateUtils.isToday(this.eventData.timestamp.getTime())) {
                // 10:15:30 AM
                mDateTextView.setText(DateFormat.format("h:mm:ss a", this.eventData.timestamp));
            } else {
                // 6/1/18, 7:20:05 AM
                mDateTextView.setText(DateFormat.format("M/d/yy, h:mm:ss a", this.eventData.timestamp));
            }
        }
    }


    /**
     * A non-null title hides the organization and expires rows but shows the title only when it is
     * non-empty. The organization icon and tint are applied last, replacing the sender icon set by
     * the base step.
     */
    public void configureForAlert() {
        ECAlertEventData alertData = (ECAlertEventData) this.eventData;
        if ((alertData == null) || (alertData.title == null)) {
            mMessageTitleContainer.setVisibility((View.GONE));
        } else {
            mOrganizationContainer.setVisibility(View.GONE);
            if (alertData.title != null && !alertData.title.isEmpty()){
                mMessageTitleContainer.setVisibility(View.VISIBLE);
                mTitleTextView.setText(alertData.title);
            }
            mExpiresContainer.setVisibility(View.GONE);
        }

        mSenderIcon.setImageDrawable(getResources().getDrawable(R.drawable.ic_detail_organization));
        ImageViewCompat.setImageTintList(mSenderIcon, ColorStateList.valueOf(ContextCompat.getColor(getContext(), R.color.ec_icon)));
    }

    /**
     * Chats show only what the shared setup produced.
     */
    public void configureForChat() {
    }

    /**
     * Builds the title from up to two parts. An unsent event (id 0) gets the not-sent text, plus
     * its retry count in debug builds. An escanner event adds the incoming-message text. For
     * example, an unsent debug event with retryCount 2 gets the not-sent text, then " 2 ". An
     * empty result hides the title row.
     */
    public void configureForMessage() {
        ECMessageEventData messageData = (ECMessageEventData) this.eventData;

        if (messageData != null) {
            String messageTitle = "";

            if (this.eventData.id == 0) {
                messageTitle = getString(R.string.event_not_sent);
                messageTitle += (ECSDKConfig.getIsDebug()) ? " " + eventData.retryCount : "";
                messageTitle += " ";
            }

            messageTitle += (this.eventData.escanner) ? getString(R.string.event_incoming_message) : "";

            if (messageTitle == null || messageTitle.isEmpty()) {
                mMessageTitleContainer.setVisibility(View.GONE);
            } else {
                mMessageTitleContainer.setVisibility(View.VISIBLE);
                mTitleTextView.setText(messageTitle);
            }
        } else {
            mTitleTextView.setVisibility(View.GONE);
        }

        // Anonymous overrides whatever sender name the base step wrote; the string comes from the
        // SDK module's resources, not the UI module's.
        if (messageData.anonymous == true) {
            mSenderTextView.setText(getString(com.dorrono.ecsdk.R.string.event_author_anonymous));
        }
    }

    /**
     * Always shows a title: an optional not-sent prefix, built as in configureForMessage, followed
     * by either the incoming-report or the my-report text. The report type row appears only for a
     * non-empty typeName.
     */
    public void configureForReport() {
        ECReportEventData reportData = (ECReportEventData) this.eventData;
        if (reportData != null) {
            String reportTitle = "";

            if (this.eventData.id == 0) {
                reportTitle = getString(R.string.event_not_sent);
                reportTitle += (ECSDKConfig.getIsDebug()) ? " " + eventData.retryCount : "";
                reportTitle += " ";
            }

            reportTitle += (this.eventData.escanner) ? getString(R.string.event_incoming_report) : getString(R.string.event_my_report_title);
            mMessageTitleContainer.setVisibility(View.VISIBLE);
            mTitleTextView.setText(reportTitle);

            if ((reportData.typeName == null) || (reportData.typeName.isEmpty())) {
                mReportTypeContainer.setVisibility(View.GONE);
            } else {
                mReportTypeContainer.setVisibility(View.VISIBLE);
                mReportTypeTextView.setText(reportData.typeName);
            }
        } else {
            mMessageTitleContainer.setVisibility(View.GONE);
        }

        // An outgoing report with no author shows "myself" in place of the unknown-author text;
        // anonymous, checked next, takes precedence over both.
        if (this.eventData.authorName == null && !this.eventData.escanner) {
            mSenderTextView.setText(getString(com.dorrono.ecsdk.R.string.event_author_myself));
        }

        if (reportData.anonymous == true) {
            mSenderTextView.setText(getString(com.dorrono.ecsdk.R.string.event_author_anonymous));
        }
    }

    /**
     * Uses the trigger's typeName as the title, or a name looked up from typeId when typeName is
     * null.
     */
    public void configureForTrigger() {
        ECTriggerEventData triggerData = (ECTriggerEventData) this.eventData;
        String displayName = triggerData.typeName;
        if (displayName == null) {
            displayName = ECUIUtils.getTriggerName(getContext(), triggerData.typeId);
        }

        mMessageTitleContainer.setVisibility((View.VISIBLE));
        mTitleTextView.setText(displayName);
    }

    public void configureMedia() {
        if ((eventData.media != null) && !eventData.media.isEmpty()) {
            // A new adapter is built on every call, and the RecyclerView drops the previous one on
            // setAdapter.
            mAdapter = new ECReportMediaAdapter(getActivity(), R.layout.adapter_ecreport_media, this.eventData.media, 160, 160, false);

            mAdapterDataObserver = new RecyclerView.AdapterDataObserver() {
                // A range-change notification carrying an ECMediaData payload is treated as a
                // request to preview that item.
                @Override
                public void onItemRangeChanged(int positionStart, int itemCount, Object payload) {
                    super.onItemRangeChanged(positionStart, itemCount, payload);
                    if (payload instanceof ECMediaData) {
                        ECUIUtils.previewMedia(getActivity(), (ECMediaData) payload);
                    }
                }
            };

            mAdapter.registerAdapterDataObserver(mAdapterDataObserver);

            mImageRV.setAdapter(mAdapter);
            LinearLayoutManager horizontalLayoutManager = new LinearLayoutManager(getContext(), LinearLayoutManager.HORIZONTAL, false);
            mImageRV.setLayoutManager(horizontalLayoutManager);
            mImageRV.setVisibility(View.VISIBLE);

            // Page dots are added only when there are at least two media items and the map is also
            // shown, and only once, as this runs twice per load and again on every reload.
            if ((eventData.media.size() > 1) && (eventData.gps != null) && (eventData.gps.lat != 0) && (eventData.gps.lon != 0)
                    && (mImageRV.getItemDecorationCount() == 0)) {
                CirclePageIndicatorDecoration pageIndication = new CirclePageIndicatorDecoration();
                mImageRV.addItemDecoration(pageIndication);
            }
        } else {
            mImageRV.setVisibility(View.GONE);
        }
    }

    /**
     * Hands the whole event to the map activity under the same key this fragment reads from its
     * arguments.
     */
    public void mapTapAction() {
        Intent intent = new Intent(getActivity(), ECMessageDetailMapsActivity.class);
        intent.putExtra("item_message", this.eventData);
        startActivity(intent);
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        Timber.d("Clicked:" + position);
        // The row's view tag must hold an ECDetailMediaAdapter.MediaHolder; rows without a holder
        // or media are ignored.
        ECDetailMediaAdapter.MediaHolder holder = (ECDetailMediaAdapter.MediaHolder)view.getTag();

        if ((holder != null) && (holder.hMedia != null)) {
            ECUIUtils.previewMedia(getActivity(), holder.hMedia);
        }
    }

    /**
     * Fails fast if the host does not implement Callbacks. Data loaded before attaching is pushed
     * at once, because loadMessage skips the callback while the fragment is not added.
     */
    @Override
    public void onAttach(Context context) {
        super.onAttach(context);

        // Activities containing this fragment must implement its callbacks.
        if (!(context instanceof Callbacks)) {
            throw new IllegalStateException("Activity must implement fragment's callbacks.");
        }

        mCallbacks = (Callbacks) context;

        if (this.eventData != null) {
            mCallbacks.messageDataLoaded(this.eventData);
        }
    }

    public void onExpiresIconClick() {
        Toast.makeText(getContext(), getString(R.string.event_expires_toast), Toast.LENGTH_SHORT).show();
    }

    /**
     * After detaching, later callbacks go to the no-op object rather than the old activity.
     */
    @Override
    public void onDetach() {
        super.onDetach();

        // Reset the active callbacks interface to the dummy implementation.
        mCallbacks = sDummyCallbacks;

        EventBus.getDefault().unregister(this);
    }

    /**
     * Clearing binding makes later loadMessage calls skip rendering until a new view is created.
     */
    @Override
    public void onDestroyView() {
        binding = null;

        // Only the latest adapter's observer is unregistered, matching the single observer the
        // field holds.
        if (mAdapter != null && mAdapterDataObserver != null) {
            mAdapter.unregisterAdapterDataObserver(mAdapterDataObserver);
        }

        super.onDestroyView();
    }
}
