/*
 * Runs the screen where a user writes a report: free text, attached media, and option rows built
 * from the active organization's report configuration, then checks required rows, asks for
 * confirmation and sends. onCreate restores a draft saved on disk by onSaveInstanceState, but only
 * when it belongs to the active organization, and resolves mReportConfig before onCreateView
 * builds the text field, the media strip and the rows from the draft in mMessageEvent. Rows write
 * picks straight into the draft, and checkMessageComplete finds each row again through the
 * ECReportItemData set as its tag. Picking another organization in the options menu replaces the
 * configuration, the draft and the rows together. Send results come back through the event bus and
 * reach the host activity's OnFragmentInteractionListener only after this fragment has called
 * sendMessage.
 */
package com.dorrono.ecsdk.ui.fragments;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.ColorStateList;
import android.graphics.Bitmap;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.location.Location;
import android.media.ThumbnailUtils;
import android.os.Build;
import android.os.Bundle;
import android.provider.MediaStore;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.SubMenu;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.SwitchCompat;
import androidx.core.app.NavUtils;
import androidx.core.content.ContextCompat;
import androidx.core.graphics.drawable.DrawableCompat;
import androidx.core.widget.ImageViewCompat;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.dorrono.ecsdk.api.model.ECError;
import com.dorrono.ecsdk.api.model.ECGenericData;
import com.dorrono.ecsdk.api.model.ECLocationData;
import com.dorrono.ecsdk.api.model.ECUserData;
import com.dorrono.ecsdk.api.model.event.ECEventBaseData;
import com.dorrono.ecsdk.api.model.event.ECMediaData;
import com.dorrono.ecsdk.api.model.event.ECReportEventData;
import com.dorrono.ecsdk.api.model.organization.ECOrganizationData;
import com.dorrono.ecsdk.api.model.organization.ECReportData;
import com.dorrono.ecsdk.api.model.organization.ECReportItemData;
import com.dorrono.ecsdk.events.ECAPIEventSendEvent;
import com.dorrono.ecsdk.ui.ECUISDK;
import com.dorrono.ecsdk.ui.R;
import com.dorrono.ecsdk.ui.adapters.ECGenericDataAdapter;
import com.dorrono.ecsdk.ui.adapters.ECReportMediaAdapter;
import com.dorrono.ecsdk.ui.databinding.FragmentEcreportBinding;
import com.dorrono.ecsdk.ui.events.ECAdapterUpdateEvent;
import com.dorrono.ecsdk.ui.events.ECLocationUpdateEvent;
import com.dorrono.ecsdk.ui.ui.CircleTransform;
import com.dorrono.ecsdk.ui.ui.ReportItemListDialog;
import com.dorrono.ecsdk.ui.utility.ECUIUtils;
import com.dorrono.ecsdk.ui.utility.SpaceItemDecoration;
import com.dorrono.ecsdk.utils.ECOrganizationHelper;
import com.dorrono.ecsdk.utils.ECUtils;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.otaliastudios.cameraview.CameraUtils;
import com.squareup.picasso.Picasso;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

import timber.log.Timber;

/**
 * Fragment for creating a report
 *
 */
public class ECReportFragment extends ECCreateMessageFragment implements AdapterView.OnItemClickListener {

    /**
     * Argument keys read in onCreate. newInstance stores only the type and location keys, so a
     * caller that wants a reference appended must put ARG_DEFAULT_REF into the arguments itself.
     */
    public static final String ARG_DEFAULT_TYPE = "type";
    public static final String ARG_DEFAULT_LOC = "loc";
    public static final String ARG_DEFAULT_REF = "ref";

    /**
     * Callback through which openSelectPicker hands back the leaf option the user finally picked;
     * each list row uses it to write the pick into the draft and relabel itself.
     */
    public interface SelectPickerListener {
        public void onSelectPickerSuccess(ECGenericData options);
    }

    /**
     * Default ids kept as text; setupReportOptions parses them through findItem to preselect the
     * type and location rows, and null leaves those rows unselected.
     */
    private String mDefaultType;
    private String mDefaultLoc;
    /**
     * Reference text that finishMessage appends to the message through appendReference before the
     * confirmation dialog is shown.
     */
    private String mReference;

    /**
     * Recomputed from isMessageComplete after every edit, media change and organization switch;
     * when true, the Up button asks before discarding instead of leaving at once.
     */
    public boolean showDiscardPrompt = false;
    /**
     * Set only in sendMessage. Until it is true, onEvent(ECAPIEventSendEvent) only logs incoming
     * send results and does not report them to the listener.
     */
    private boolean sentReport = false;

    /**
     * Taken from the binding in onCreateView and held directly, so the methods below keep working
     * through these fields after binding is set to null in onDestroyView.
     */
    ImageView mCameraButton;
    RecyclerView mImageRV;
    TextView mMessageTV;
    LinearLayout mReportOptionsContainer;

    /**
     * updateMap checks this for null before each use, so location updates that arrive while it is
     * null only record mLocation.
     */
    GoogleMap mapView;

    /**
     * Set to false by checkMessageComplete whenever a required row fails its check.
     */
    private boolean mIsValidMessage = false;
    private boolean canShowMap = true;

    /**
     * Latest location from the sticky ECLocationUpdateEvent. updateMap adds currentLocationMarker
     * only while it is null, so later locations move the camera but leave the marker where it was
     * first placed.
     */
    Location mLocation;
    Marker currentLocationMarker;

    /**
     * Report configuration that drives the option rows. A value set before onCreate is kept by
     * initializeReport; otherwise it is taken from the active organization, and an organization
     * switch replaces it.
     */
    public ECReportData mReportConfig;

    /**
     * Non-null only between onCreateView and onDestroyView.
     */
    private FragmentEcreportBinding binding;

    /**
     * Active organization, refreshed by initializeReport and loaded lazily by setupReportOptions
     * when still null.
     */
    public ECOrganizationData activeOrg;

    /**
     * Validation dialog created by finishMessage; onDestroyView dismisses it so it does not stay
     * on screen after the view is gone.
     */
    AlertDialog mErrorDialog;

    /**
     * Kept so onDestroyView can unregister the same observer from the media strip's adapter.
     */
    private RecyclerView.AdapterDataObserver mAdapterDataObserver;

    /**
     * Host activity, set in onAttach and cleared in onDetach, so send results are dropped while
     * the fragment is detached.
     */
    private OnFragmentInteractionListener mListener;

    /**
     * defaultType becomes the default report type id and defaultLoc the default location id, both
     * as integer text.
     */
    public static ECReportFragment newInstance(String defaultType, String defaultLoc) {
        ECReportFragment fragment = new ECReportFragment();
        Bundle args = new Bundle();
        args.putString(ARG_DEFAULT_TYPE, defaultType);
        args.putString(ARG_DEFAULT_LOC, defaultLoc);
        fragment.setArguments(args);
        return fragment;
    }

    public ECReportFragment() {
        // Required empty public constructor
    }

    @Override
    public void createMessage() {
        // Starts a fresh draft with an empty default type and the "report" event type; the
        // organization switch in onOptionsItemSelected calls this to replace the draft.
        createMessage("","report");
    }

    @Override
    public void createMessage(String defType, String eventType) {
        // A new ECReportEventData is assigned before initMessage runs, so drafts made here satisfy
        // the ECReportEventData casts used throughout this class.
        mMessageEvent = new ECReportEventData();

        initMessage(defType,eventType);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // A draft read back from disk replaces whatever mMessageEvent holds. A null result,
        // meaning no file, an unreadable file or another organization's draft, leaves the current
        // draft untouched.
        ECReportEventData restoreMessage = loadMessageForRestore();
        if(restoreMessage != null) {
            mMessageEvent = restoreMessage;
        }

        // Without this call the fragment would not receive onCreateOptionsMenu and
        // onOptionsItemSelected, and neither the organization picker nor the discard prompt would
        // work.
        setHasOptionsMenu(true);

        if (getArguments() != null) {
            mDefaultType = getArguments().getString(ARG_DEFAULT_TYPE);
            mDefaultLoc = getArguments().getString(ARG_DEFAULT_LOC);
            mReference = getArguments().getString(ARG_DEFAULT_REF);
        }

        // Runs after the draft is restored and the arguments are read. Passing the current
        // mReportConfig keeps a configuration set by the caller before onCreate rather than
        // replacing it with the active organization's.
        initializeReport(mReportConfig);
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        // Called on every save, so the file always holds the latest draft; the cast holds because
        // drafts made by createMessage or restored from disk are ECReportEventData.
        saveMessageForRestore(getContext(), (ECReportEventData)mMessageEvent);
    }

    /**
     * Writes the draft as JSON text to "report_message" in the directory from
     * ECUIUtils.getfilePath. keepFile is true only when a non-null draft was written without
     * error. A null draft or any write failure
     * deletes the file so no stale draft is left, and the method then returns false.
     */
    public static Boolean saveMessageForRestore(Context context, ECReportEventData messageEventData){
        boolean keepFile = false;
        String filePath = ECUIUtils.getfilePath(context);
        File eventStorage = new File(filePath, "report_message");
        FileOutputStream fos = null;
        ObjectOutputStream oos = null;

        try {
            if(messageEventData != null){
                keepFile = true;
            }
            fos = new FileOutputStream(eventStorage);
            oos = new ObjectOutputStream(fos);
            // The JSON is written as a serialized String object, so loadMessageForRestore must
            // read it back with an ObjectInputStream and cast the result to String. A null draft
            // writes an empty string, which the finally block then deletes because keepFile is
            // false.
            oos.writeObject((messageEventData == null)?"":ECUtils.getAsJSONString(messageEventData));
        } catch (Exception e) {
            Timber.e(e.getLocalizedMessage());
            keepFile = false;
        }finally{
            {
                try {
                    // Closing the object stream first flushes its buffered bytes into fos; closing
                    // fos afterwards is harmless.
                    if (oos != null) {
                        oos.close();
                    }
                    if (fos != null) {
                        fos.close();
                    }
                    // The delete runs after both streams are closed, so the file handle is
                    // released before removal.
                    if(!keepFile){
                        eventStorage.delete();
                    }
                } catch (Exception e) {
                    Timber.e(e.getLocalizedMessage());
                }
            }
        }
        return keepFile;
    }

    /**
     * Reverse of saveMessageForRestore: reads the String object from "report_message" and parses
     * it as JSON into an ECReportEventData. Any exception while opening, reading or parsing,
     * including a file that does not exist, yields null. The file is not removed here, so every
     * later onCreate reloads the same draft until saveMessageForRestore overwrites or deletes it.
     */
    private ECReportEventData loadMessageForRestore(){
        ECReportEventData messageEventData = null;
        String filePath = ECUIUtils.getfilePath(getContext());
        // Without a storage directory there is nothing to read, so the method returns before
        // touching the disk.
        if(filePath == null){
            return null;
        }

        File eventStorage = new File(filePath, "report_message");
        FileInputStream fis = null;
        ObjectInputStream ois = null;

        try {
            fis = new FileInputStream(eventStorage);
            ois = new ObjectInputStream(fis);

            String diskMessage = (String)ois.readObject();
            messageEventData = (ECReportEventData) ECUtils.getFromJSON((JsonObject)new JsonParser().parse(diskMessage), ECReportEventData.class);
        } catch (Exception e) {
            // nothing stored to restore
            messageEventData = null;
        }finally {
            try {
                if(null != fis){
                    fis.close();
                }
                if(null != ois){
                    ois.close();
                }
            } catch (Exception e) {
                Timber.e(e.getLocalizedMessage());
            }
        }

        // A draft saved under another organization is dropped. Example: active organization id 7
        // and draft organizationId 3 gives null. With no active organization the draft is kept as
        // read.
        if(ECOrganizationHelper.getActiveOrg(getActivity()) != null
                && messageEventData != null
                && ECOrganizationHelper.getActiveOrg(getActivity()).id != messageEventData.organizationId){
            messageEventData = null;
        }

        return messageEventData;
    }

    /**
     * Resolves mReportConfig. A null argument pulls the active organization's report when it has
     * one; a non-null argument leaves mReportConfig unchanged, which is why callers pass
     * mReportConfig itself. With no configuration it shows a non-cancelable dialog whose Close
     * button triggers a back press, and stops. Otherwise it copies the video flag into
     * canRecordVideo, titles the action bar and refreshes showDiscardPrompt.
     */
    public void initializeReport(ECReportData report){
        activeOrg = ECOrganizationHelper.getActiveOrg(getActivity());

        if(report == null && activeOrg != null && activeOrg.report != null){
            mReportConfig = activeOrg.report;
        }

        if(mReportConfig == null){
            // Captured before the dialog is built so the button handler still has the activity to
            // act on; the null check covers a fragment that was never attached.
            final Activity fActivity = getActivity();
            AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
            builder.setMessage(getString(R.string.report_initialize_no_data))
                    .setCancelable(false)
                    .setPositiveButton(R.string.text_close, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int i) {
                            dialog.dismiss();
                            if(fActivity != null) {
                                fActivity.onBackPressed();
                            }
                        }
                    });

            AlertDialog alert = builder.create();
            alert.show();
            return;
        }

        List<ECOrganizationData> orgList = ECOrganizationHelper.getAppOrgs(getContext());
        canRecordVideo = mReportConfig.video;

        // The title is cleared so the organization name shown as the subtitle stands alone; this
        // happens only when the app has more than one organization.
        if(activeOrg.name != null && orgList.size() > 1) {
            ActionBar actionBar = ((AppCompatActivity) getActivity()).getSupportActionBar();
            if (actionBar != null) {
                actionBar.setTitle(null);
                actionBar.setSubtitle(activeOrg.name);
            }
        }

        // A restored draft may already be complete, so the discard prompt state is set here rather
        // than waiting for the first edit.
        showDiscardPrompt = isMessageComplete();
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {

        // The change-organization item comes from a menu inflated elsewhere; when it is absent,
        // only the superclass handles the menu.
        MenuItem changeOrg = menu.findItem(R.id.menu_change_org);

        if(changeOrg != null) {
            List<ECOrganizationData> orgList = ECOrganizationHelper.getAppOrgs(getContext());
            ECOrganizationData currentOrg = ECOrganizationHelper.getActiveOrg(getContext());

            // One organization or none leaves nothing to switch to, so the item is hidden.
            if(orgList.size() <= 1){
                changeOrg.setVisible(false);
            }

            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                changeOrg.setContentDescription(getString(R.string.title_activity_ecorganization_picker));
            }

            // The item's title becomes the current organization's name, and its accessibility text
            // adds the picker title after that name.
            if (currentOrg != null && currentOrg.name != null) {
                changeOrg.setTitle(currentOrg.name);
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                    changeOrg.setContentDescription(currentOrg.name + ". " + getString(R.string.title_activity_ecorganization_picker));
                }
            }

            SubMenu subMenu = changeOrg.getSubMenu();
            if (subMenu != null) {
                // Cleared before refilling, because checkMessageComplete calls
                // invalidateOptionsMenu and this method then runs again; without the clear,
                // entries would repeat.
                subMenu.clear();
                for (ECOrganizationData org : orgList) {
                    // Each entry's item id is the organization id. onOptionsItemSelected treats
                    // every selected id other than Home and the change-organization item as a
                    // candidate organization id and matches it against getAppOrgs; an id with no
                    // match falls through to the superclass.
                    subMenu.add(0, org.id, 0, org.name);
                }
                // The current organization's entry is made checkable and checked so the submenu
                // marks which one is active.
                if (currentOrg != null) {
                    MenuItem orgMenuItem = subMenu.findItem(currentOrg.id);
                    if (orgMenuItem != null) {
                        orgMenuItem.setCheckable(true);
                        orgMenuItem.setChecked(true);
                    }
                }
            }
        }

        super.onCreateOptionsMenu(menu, inflater);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int itemId = item.getItemId();

        // Up leaves at once when there is nothing to lose; otherwise the next branch asks first.
        if (itemId == android.R.id.home && !showDiscardPrompt) {
            // This ID represents the Home or Up button. In the case of this
            // activity, the Up button is shown. Use NavUtils to allow users
            // to navigate up one level in the application structure.
            NavUtils.navigateUpFromSameTask(getActivity());
            return true;
        }else if(item.getItemId() == android.R.id.home){
            // Discard navigates up and dismisses; Cancel only dismisses, leaving the draft as it
            // is.
            AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
            builder.setMessage(getString(R.string.report_discard_title)).setPositiveButton(R.string.text_discard, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int i) {
                    NavUtils.navigateUpFromSameTask(getActivity());
                    dialog.dismiss();
                }
            }).setNegativeButton(R.string.text_cancel, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int i) {
                    dialog.dismiss();
                }
            });
            final AlertDialog dialog = builder.create();
            // The button colour is set in an OnShowListener because AlertDialog.getButton returns
            // null until the dialog has been shown.
            dialog.setOnShowListener(new DialogInterface.OnShowListener() {
                @Override
                public void onShow(DialogInterface dialogInterface) {

                    Button sendButton = dialog.getButton(AlertDialog.BUTTON_POSITIVE);
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                        sendButton.setTextColor(getContext().getColorStateList(R.color.ec_c_error).getDefaultColor());
                    } else {
                        sendButton.setTextColor(getContext().getResources().getColorStateList(R.color.ec_c_error).getDefaultColor());
                    }
                }
            });
            dialog.show();
            return true;
        } else if (item.getItemId() != R.id.menu_change_org){
            // Handle switching orgs
            int orgId = item.getItemId();
            List<ECOrganizationData> orgList = ECOrganizationHelper.getAppOrgs(getContext());
            for (ECOrganizationData org : orgList) {
                if (org.id == orgId) {
                    // The order matters: the active organization and mReportConfig are set first,
                    // initializeReport(null) then re-reads both for the subtitle and
                    // canRecordVideo, createMessage replaces the draft, and the rows are rebuilt
                    // last from the new configuration.
                    ECOrganizationHelper.setActiveOrg(getContext(), org);
                    mReportConfig = org.report;
                    initializeReport(null);
                    // The media strip's adapter keeps its list, so the new draft takes it over, emptied.
                    List<ECMediaData> stripMedia = mMessageEvent.media;
                    createMessage();
                    stripMedia.clear();
                    mMessageEvent.media = stripMedia;
                    // Rebinds the media strip to the now empty list, hides it and recomputes the
                    // discard prompt.
                    updateMediaAdapter();
                    // Rebuilds every row for the new organization; the default type and location
                    // from the arguments are applied again if the new configuration contains
                    // matching ids.
                    setupReportOptions(getActivity().getLayoutInflater());

                    break;
                }
            }
        }

        // The superclass's result is returned even after an organization switch, so it also sees
        // the selected item.
        return super.onOptionsItemSelected(item);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // The binding's root is a ScrollView, returned below as this fragment's view.
        binding = FragmentEcreportBinding.inflate(inflater, container, false);

        ScrollView scrollView = binding.getRoot();
        mMessageTV = binding.reportDetails;
        mReportOptionsContainer = binding.reportOptionsContainer;

        mCameraButton = binding.reportCameraBtn;
        mCameraButton.setOnClickListener(view -> selectMedia());

        mImageRV = binding.reportImageRv;
        binding.reportSend.setOnClickListener(view -> finishMessage());

        // The adapter is given the draft's media list, so notifyDataSetChanged in
        // updateMediaAdapter shows media added through addMedia.
        ECReportMediaAdapter mediaAdapter = ECReportMediaAdapter.initialize(getActivity(), R.layout.adapter_ecreport_media, mMessageEvent.media);
        mediaAdapter.registerAdapterDataObserver(mAdapterDataObserver = new RecyclerView.AdapterDataObserver() {
            @Override
            public void onItemRangeRemoved(int positionStart, int itemCount) {
                super.onItemRangeRemoved(positionStart, itemCount);
                updateMediaAdapter();
            }

            @Override
            public void onItemRangeChanged(int positionStart, int itemCount, Object payload) {
                super.onItemRangeChanged(positionStart, itemCount, payload);

                if(payload instanceof ECMediaData){
                    ECUIUtils.previewMedia(getActivity(), (ECMediaData) payload);
                }
            }
        });
        mImageRV.setAdapter(mediaAdapter);

        // Spacing comes from a dimension resource, truncated to whole pixels by the int cast.
        mImageRV.addItemDecoration(new SpaceItemDecoration((int) getResources().getDimension(R.dimen.media_column_spacing), false));
        mMessageTV.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {

            }

            @Override
            public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {

            }

            @Override
            public void afterTextChanged(Editable editable) {
                mMessageEvent.message = mMessageTV.getText().toString();
                showDiscardPrompt = isMessageComplete();
            }
        });

        // setupReportOptions calls setText on the message field from the draft; the watcher above
        // is already attached, so that call writes the same text back and recomputes
        // showDiscardPrompt.
        setupReportOptions(inflater);

        // INVISIBLE rather than GONE keeps the strip's space in the layout while there is no
        // media.
        if(mMessageEvent.media != null && mMessageEvent.media.size() > 0){
            mImageRV.setVisibility(View.VISIBLE);
        }else{
            mImageRV.setVisibility(View.INVISIBLE);
        }

        LinearLayoutManager horizontalLayoutManager
                = new LinearLayoutManager(getContext(), LinearLayoutManager.HORIZONTAL, false);
        mImageRV.setLayoutManager(horizontalLayoutManager);
        return scrollView;
    }

    /**
     * As a sticky subscriber it receives the last posted location as soon as it registers, not
     * only later updates; events with no location are ignored.
     */
    @Subscribe(sticky = true, threadMode = ThreadMode.MAIN)
    public void onEvent(ECLocationUpdateEvent locationUpdateEvent) {
        if (locationUpdateEvent != null && locationUpdateEvent.location != null) {
            mLocation = locationUpdateEvent.location;
            updateMap();
        }
    }

    /**
     * Animates the camera to the current location at zoom 17, and adds the marker, with a
     * blank_spacer icon, only the first time a map and a location are both present.
     */
    public void updateMap(){
        if(mLocation != null){
            if(mapView != null) {
                mapView.animateCamera(CameraUpdateFactory.newLatLngZoom(
                        new LatLng(mLocation.getLatitude(), mLocation.getLongitude()), 17));
            }
            if(null == currentLocationMarker){
                if(mapView != null) {
                    currentLocationMarker = mapView.addMarker(new MarkerOptions()
                            .position(new LatLng(mLocation.getLatitude(), mLocation.getLongitude()))
                            .icon(BitmapDescriptorFactory.fromResource(R.drawable.blank_spacer)));
                }
            }
        }
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Binding is released first; the fields taken from it in onCreateView are still used
        // below.
        binding = null;
        if(mErrorDialog != null && mErrorDialog.isShowing()){
            mErrorDialog.dismiss();
        }

        // Unregistering stops the adapter from calling updateMediaAdapter and previewMedia on this
        // fragment after its view is gone.
        if (mAdapterDataObserver != null && mImageRV != null) {
            mImageRV.getAdapter().unregisterAdapterDataObserver(mAdapterDataObserver);
        }
    }

    /**
     * Rebuilds the message hint and text and every option row from mReportConfig. Each row is
     * tagged with its ECReportItemData so checkMessageComplete can find it with findViewWithTag.
     * It can run again, for example after an organization switch, because the container is emptied
     * first. With no active organization it returns before touching any view.
     */
    public void setupReportOptions(LayoutInflater inflater){
        if(activeOrg == null){
            activeOrg = ECOrganizationHelper.getActiveOrg(getContext());
            if (activeOrg == null) {
                return;
            }
        }

        String orgType = activeOrg.orgType;
        // orgType must be non-null here: a switch on a null String throws NullPointerException.
        switch (orgType) {
            case "airport":
                mMessageTV.setHint(R.string.report_default_message_airport);
                break;
            case "transit":
                mMessageTV.setHint(R.string.report_default_message_transit);
                break;
            default:
                mMessageTV.setHint(R.string.report_default_message);
                break;
        }

        // An organization-specific placeholder overrides the hint picked by organization type.
        if(activeOrg.reportPlaceholderText != null) {
            mMessageTV.setHint(activeOrg.reportPlaceholderText);
        }

        // Shows the draft's text, which may come from a restored draft or an empty new one.
        mMessageTV.setText(mMessageEvent.message);

        // Emptied before rebuilding so repeated calls do not stack rows.
        mReportOptionsContainer.removeAllViews();

        // No configured items means no rows at all, so the container is hidden and no anonymous
        // toggle is added.
        if(mReportConfig == null
                || mReportConfig.items == null
                || mReportConfig.items.isEmpty()) {
            mReportOptionsContainer.setVisibility(View.GONE);
            return;
        }

        // The anonymous toggle is appended to the configuration's own item list, so it stays there
        // for later rebuilds and for checkMessageComplete. Whether it is already there is decided
        // by List.contains, that is by ECReportItemData.equals.
        ECReportItemData anonymousItem = new ECReportItemData();
        anonymousItem.type = "toggle";
        anonymousItem.name = getString(R.string.report_anonymous);
        anonymousItem.defaultValue = false;
        if(!mReportConfig.items.contains(anonymousItem)) {
            mReportConfig.items.add(anonymousItem);
        }

        for(ECReportItemData data : mReportConfig.items){

            // Preselection runs only when a default id was given. Every top-level option is
            // searched through findItem, and a later match overwrites an earlier one. Example:
            // mDefaultLoc "12" found under the second top-level location option sets locations to
            // the single entry with id 12 and that option's name.
            if(mDefaultLoc != null || mDefaultType != null){
                ECGenericData tempOption = null;
                switch (data.type){
                    case "reportLocation":
                        tempOption = null;
                        for(ECGenericData locationData : data.list){
                            tempOption = findItem(locationData, mDefaultLoc);
                            if(tempOption != null){
                                mMessageEvent.locations = new ArrayList<>();
                                mMessageEvent.locations.add(new ECLocationData(tempOption.id, tempOption.name));
                            }
                        }
                        break;
                    case "reportType":
                        tempOption = null;
                        for(ECGenericData typeData : data.list){
                            tempOption = findItem(typeData, mDefaultType);
                            if(tempOption != null){
                                ((ECReportEventData)mMessageEvent).typeName = tempOption.name;
                                ((ECReportEventData)mMessageEvent).type = tempOption.id;
                            }
                        }
                        break;
                }
            }

            // -1 appends a row at the end of the container and 0 inserts it at the top, so the
            // type row always comes first whatever its place in the configuration.
            int viewPosition = -1;
            View reportView = null;
            if(data != null && data.type != null) {
                switch (data.type) {
                    case "reportType": {
                        viewPosition = 0;
                        Drawable icon = getResources().getDrawable(R.drawable.ic_report_type);
                        boolean isIconVisible = true;
                        // A type already set on the draft, by restoration or preselection, labels
                        // the row; otherwise the row reads as a prompt to select the item by name.
                        String listText = ((ECReportEventData) mMessageEvent).typeName;
                        boolean hasList = true;
                        reportView = inflater.inflate(R.layout.view_report_option_list, null, true);
                        reportView.setTag(data);
                        LinearLayout mContainer = reportView.findViewById(R.id.report_option_inner_container);
                        TextView mText = reportView.findViewById(R.id.report_option_list_text);
                        TextView mErrorText = reportView.findViewById(R.id.report_option_list_text_error);
                        ImageView reportIcon = reportView.findViewById(R.id.report_option_icon);
                        if (mText != null) {
                            if (listText != null) {
                                mText.setText(listText);
                            } else {
                                mText.setText(String.format(getString(R.string.report_select), data.name));
                            }
                            boolean finalHasList = hasList;
                            mContainer.setOnClickListener(view -> {
                                // The picker starts from the item's top-level list (no parent,
                                // isTop true). On a final pick the listener writes into the draft
                                // by data.type: reportType sets typeName and type, and
                                // reportLocation replaces locations with a list holding just the
                                // pick.
                                openSelectPicker(data, null, finalHasList, new SelectPickerListener() {
                                    @Override
                                    public void onSelectPickerSuccess(ECGenericData options) {
                                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                                            ImageViewCompat.setImageTintList(reportIcon, ColorStateList.valueOf(ContextCompat.getColor(getContext(), R.color.ec_c_icon_selected)));
                                        }
                                        switch (data.type) {
                                            case "reportType":
                                                ((ECReportEventData) mMessageEvent).typeName = options.name;
                                                ((ECReportEventData) mMessageEvent).type = options.id;
                                                break;
                                            case "reportLocation":
                                                mMessageEvent.locations = new ArrayList<>();
                                                mMessageEvent.locations.add(new ECLocationData(options.id, options.name));
                                                break;
                                        }
                                        // Runs after the draft is updated, so the row's error
                                        // label reflects the new pick; it also invalidates the
                                        // options menu.
                                        checkMessageComplete();
                                        mText.setText(options.name);
                                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                                            ImageViewCompat.setImageTintList(reportIcon, ColorStateList.valueOf(ContextCompat.getColor(getContext(), R.color.ec_c_icon_selected)));
                                        }
                                    }
                                });
                            });
                        }
                        // The icon tint shows whether the row already has a value when it is
                        // built.
                        if (listText != null) {
                            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                                ImageViewCompat.setImageTintList(reportIcon, ColorStateList.valueOf(ContextCompat.getColor(getContext(), R.color.ec_c_icon_selected)));
                            }
                        } else {
                            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                                ImageViewCompat.setImageTintList(reportIcon, ColorStateList.valueOf(ContextCompat.getColor(getContext(), R.color.ec_c_icon_unselected)));
                            }
                        }

                        if (icon != null) {
                            reportIcon.setImageDrawable(icon);
                        }
                        if (isIconVisible) {
                            reportIcon.setVisibility(View.VISIBLE);
                        } else {
                            reportIcon.setVisibility(View.GONE);
                        }
                    }
                    break;
                    // isIconVisible starts false, so the block below always runs: the location
                    // icon is always used and always shown, and the draft's first location, if
                    // any, labels the row.
                    case "reportLocation": {
                        Drawable icon = null;
                        String listText = null;
                        boolean hasList = true;
                        boolean isIconVisible = false;
                        if(!isIconVisible){

                            if(icon == null){
                                icon = getResources().getDrawable(R.drawable.ic_report_location);
                            }
                            if(mMessageEvent.locations != null) {
                                ECLocationData firstLocation = mMessageEvent.locations.get(0);
                                if(firstLocation != null){
                                    listText = firstLocation.name;
                                }
                            }

                            isIconVisible = true;
                        }
                        reportView = inflater.inflate(R.layout.view_report_option_list, null, true);
                        reportView.setTag(data);
                        LinearLayout mContainer = reportView.findViewById(R.id.report_option_inner_container);
                        TextView mText = reportView.findViewById(R.id.report_option_list_text);
                        TextView mErrorText = reportView.findViewById(R.id.report_option_list_text_error);
                        ImageView reportIcon = reportView.findViewById(R.id.report_option_icon);
                        if(mText != null) {
                            if(listText != null){
                                mText.setText(listText);
                            }else{
                                mText.setText(String.format(getString(R.string.report_select), data.name));
                            }
                            boolean finalHasList = hasList;
                            mContainer.setOnClickListener(view -> {
                                openSelectPicker(data, null, finalHasList, new SelectPickerListener() {
                                    @Override
                                    public void onSelectPickerSuccess(ECGenericData options) {
                                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                                            ImageViewCompat.setImageTintList(reportIcon, ColorStateList.valueOf(ContextCompat.getColor(getContext(), R.color.ec_c_icon_selected)));
                                        }
                                        switch(data.type){
                                            case "reportType":
                                                ((ECReportEventData)mMessageEvent).typeName = options.name;
                                                ((ECReportEventData)mMessageEvent).type = options.id;
                                                break;
                                            case "reportLocation":
                                                mMessageEvent.locations = new ArrayList<>();
                                                mMessageEvent.locations.add(new ECLocationData(options.id, options.name));
                                                break;
                                        }
                                        checkMessageComplete();
                                        mText.setText(options.name);
                                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                                            ImageViewCompat.setImageTintList(reportIcon, ColorStateList.valueOf(ContextCompat.getColor(getContext(), R.color.ec_c_icon_selected)));
                                        }
                                    }
                                });
                            });
                        }
                        if(listText != null){
                            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                                ImageViewCompat.setImageTintList(reportIcon, ColorStateList.valueOf(ContextCompat.getColor(getContext(), R.color.ec_c_icon_selected)));
                            }
                        }else{
                            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                                ImageViewCompat.setImageTintList(reportIcon, ColorStateList.valueOf(ContextCompat.getColor(getContext(), R.color.ec_c_icon_unselected)));
                            }
                        }

                        if(icon != null){
                            reportIcon.setImageDrawable(icon);
                        }
                        if(isIconVisible){
                            reportIcon.setVisibility(View.VISIBLE);
                        }else{
                            reportIcon.setVisibility(View.GONE);
                        }
                    }
                    break;
                    // A select row is never preselected and shows no icon. In its listener neither
                    // reportType nor reportLocation matches, so the draft is untouched and the
                    // pick lives only in the label's tag.
                    case "select": {
                        Drawable icon = null;
                        String listText = null;
                        boolean hasList = true;
                        boolean isIconVisible = false;
                        reportView = inflater.inflate(R.layout.view_report_option_list, null, true);
                        reportView.setTag(data);
                        LinearLayout mContainer = reportView.findViewById(R.id.report_option_inner_container);
                        TextView mText = reportView.findViewById(R.id.report_option_list_text);
                        TextView mErrorText = reportView.findViewById(R.id.report_option_list_text_error);
                        ImageView reportIcon = reportView.findViewById(R.id.report_option_icon);
                        if(mText != null) {
                            if(listText != null){
                                mText.setText(listText);
                            }else{
                                mText.setText(String.format(getString(R.string.report_select), data.name));
                            }
                            boolean finalHasList = hasList;
                            mContainer.setOnClickListener(view -> {
                                openSelectPicker(data, null, finalHasList, new SelectPickerListener() {
                                    @Override
                                    public void onSelectPickerSuccess(ECGenericData options) {
                                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                                            ImageViewCompat.setImageTintList(reportIcon, ColorStateList.valueOf(ContextCompat.getColor(getContext(), R.color.ec_c_icon_selected)));
                                        }
                                        switch(data.type){
                                            case "reportType":
                                                ((ECReportEventData)mMessageEvent).typeName = options.name;
                                                ((ECReportEventData)mMessageEvent).type = options.id;
                                                break;
                                            case "reportLocation":
                                                mMessageEvent.locations = new ArrayList<>();
                                                mMessageEvent.locations.add(new ECLocationData(options.id, options.name));
                                                break;
                                        }
                                        // A select has no field in the draft, so the pick is
                                        // kept on its row, where checkMessageComplete looks.
                                        mText.setTag(options);
                                        checkMessageComplete();
                                        mText.setText(options.name);
                                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                                            ImageViewCompat.setImageTintList(reportIcon, ColorStateList.valueOf(ContextCompat.getColor(getContext(), R.color.ec_c_icon_selected)));
                                        }
                                    }
                                });
                            });
                        }
                        if(listText != null){
                            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                                ImageViewCompat.setImageTintList(reportIcon, ColorStateList.valueOf(ContextCompat.getColor(getContext(), R.color.ec_c_icon_selected)));
                            }
                        }else{
                            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                                ImageViewCompat.setImageTintList(reportIcon, ColorStateList.valueOf(ContextCompat.getColor(getContext(), R.color.ec_c_icon_unselected)));
                            }
                        }

                        if(icon != null){
                            reportIcon.setImageDrawable(icon);
                        }
                        if(isIconVisible){
                            reportIcon.setVisibility(View.VISIBLE);
                        }else{
                            reportIcon.setVisibility(View.GONE);
                        }
                    }
                    break;
                    // Text rows use the item name as the hint and hide the icon. Nothing writes
                    // their text into the draft; checkMessageComplete reads the EditText directly.
                    case "text":
                        reportView = inflater.inflate(R.layout.view_report_option_text, null, true);
                        reportView.setTag(data);
                        EditText mText = reportView.findViewById(R.id.report_option_text);
                        if(mText != null) {
                            mText.setHint(data.name);
                        }
                        final ImageView reportIcon = reportView.findViewById(R.id.report_option_icon);
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                            ImageViewCompat.setImageTintList(reportIcon, ColorStateList.valueOf(ContextCompat.getColor(getContext(), R.color.ec_c_icon_unselected)));
                        }
                        reportIcon.setVisibility(View.GONE);
                        break;

                    case "toggle":
                        reportView = inflater.inflate(R.layout.view_report_option_toggle, null, true);
                        reportView.setTag(data);
                        TextView reportText = reportView.findViewById(R.id.report_option_toggle_text);
                        if (reportText != null) {
                            reportText.setText(data.name);
                        }

                        Drawable icon = null;
                        boolean isIconVisible = false;
                        // The anonymous toggle is recognised by its name, compared without case to
                        // the report_anonymous string, and only it gets an icon.
                        if (data.name.equalsIgnoreCase(getString(R.string.report_anonymous))) {
                            icon = getResources().getDrawable(R.drawable.ic_report_anonymous);
                            isIconVisible = true;
                        }

                        final ImageView toggleIcon = reportView.findViewById(R.id.report_option_icon);
                        if (icon != null) {
                            toggleIcon.setImageDrawable(icon);
                        }
                        if(isIconVisible){
                            toggleIcon.setVisibility(View.VISIBLE);
                        }else{
                            toggleIcon.setVisibility(View.GONE);
                        }

                        // ColorStateList uses the first state set that matches, so the checked
                        // entry must come before the empty set, which matches every state.
                        int[][] states = new int[][]{
                                new int[]{android.R.attr.state_checked}, // checked
                                new int[]{}  // unchecked
                        };
                        int[] trackColorList = new int[]{
                                ContextCompat.getColor(getContext(), R.color.ec_c_toggle_selected),
                                ContextCompat.getColor(getContext(), R.color.ec_c_toggle_unselected)
                        };
                        int[] thumbColorList = new int[]{
                                ContextCompat.getColor(getContext(), R.color.ec_c_toggle_thumb_selected),
                                ContextCompat.getColor(getContext(), R.color.ec_c_toggle_thumb_unselected)
                        };
                        SwitchCompat mSwitch = reportView.findViewById(R.id.report_option_toggle);
                        mSwitch.setContentDescription(data.name);

                        Drawable trackDrawable = DrawableCompat.wrap(mSwitch.getTrackDrawable());
                        ColorStateList trackColorStateList = new ColorStateList(states, trackColorList);
                        DrawableCompat.setTintList(trackDrawable, trackColorStateList);

                        Drawable thumbDrawable = DrawableCompat.wrap(mSwitch.getThumbDrawable());
                        ColorStateList thumbColorStateList = new ColorStateList(states, thumbColorList);
                        DrawableCompat.setTintList(thumbDrawable,thumbColorStateList);

                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                            ImageViewCompat.setImageTintList(toggleIcon, ColorStateList.valueOf(ContextCompat.getColor(getContext(), mSwitch.isChecked()? R.color.ec_c_icon_selected : R.color.ec_c_icon_unselected)));
                        }
                        // Only the anonymous toggle changes the draft, through
                        // mMessageEvent.anonymous; other toggles only change their icon tint.
                        mSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                            @Override
                            public void onCheckedChanged(CompoundButton compoundButton, boolean isChecked) {
                                if (data.name.equalsIgnoreCase(getString(R.string.report_anonymous))) {
                                    mMessageEvent.anonymous = isChecked;
                                }
                                if (isChecked) {
                                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                                        ImageViewCompat.setImageTintList(toggleIcon, ColorStateList.valueOf(ContextCompat.getColor(getContext(), R.color.ec_c_icon_selected)));
                                    }
                                } else {
                                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                                        ImageViewCompat.setImageTintList(toggleIcon, ColorStateList.valueOf(ContextCompat.getColor(getContext(), R.color.ec_c_icon_unselected)));
                                    }
                                }
                            }
                        });

                        // The anonymous row is hidden, not removed, when the organization does not
                        // allow anonymous reports; toggles are never checked as required in
                        // checkMessageComplete.
                        if (data.name.equalsIgnoreCase(getString(R.string.report_anonymous))) {
                            if (!activeOrg.allowAnonymous) {
                                reportView.setVisibility(View.GONE);
                            }
                        }

                        break;
                }
            }

            // Example: items [location, type, select] plus the appended anonymous toggle end up
            // ordered type, location, select, toggle.
            if(reportView != null) {
                mReportOptionsContainer.addView(reportView, viewPosition);
            }
        }
    }

    /**
     * Depth-first search. It returns the item itself when its id equals idText parsed as an
     * integer, otherwise the first match among its descendants in list order. Example: for
     * idText "12", an item with id 3 whose children are [5, 12] returns the child with id 12.
     * Null or non-numeric text logs a parse error at every node and ends with null.
     */
    private ECGenericData findItem(ECGenericData item, String idText){
        try {
            int value = Integer.parseInt(idText);
            if(item.id == value){
                return item;
            }
        }catch (Exception e){
            e.printStackTrace();
        }

        // A node with no children that did not match ends this branch of the search.
        if(item.list == null || item.list.size() <= 0){
            return null;
        }else{
            ECGenericData temp = null;
            for(ECGenericData tempData : item.list){
                temp = findItem(tempData, idText);
                if(temp != null){
                    return temp;
                }
            }
            return null;
        }
    }

    /**
     * Hides the soft keyboard only when it is accepting text and the focused view has a window
     * token to hide it from.
     */
    public void hideKeyboard() {
        InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Activity.INPUT_METHOD_SERVICE);
        if (imm.isAcceptingText()) {
            if(getActivity().getCurrentFocus() != null
                    && getActivity().getCurrentFocus().getWindowToken() != null) {
                imm.hideSoftInputFromWindow(getActivity().getCurrentFocus().getWindowToken(), 0);
            }
            
        }
    }

    /**
     * SHOW_IMPLICIT asks for the keyboard without forcing it; a null view is ignored.
     */
    public void showKeyboard(TextView textView) {
        if(textView != null) {
            InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Activity.INPUT_METHOD_SERVICE);
            imm.showSoftInput(textView, InputMethodManager.SHOW_IMPLICIT);
        }
    }

    /**
     * Shows one level of choices for a report item. At the top level it lists copies of data.list,
     * filtered as the inline comment says, with the leading "!" stripped. With a parent, that list
     * is replaced by parent.list itself, unfiltered and not copied. The list is sorted in place.
     * Picking an option that has children reopens the picker one level down with isTop false; a
     * leaf goes to the listener.
     */
    public void openSelectPicker(ECReportItemData data, ECGenericData parent, boolean isTop, SelectPickerListener listener){
        hideKeyboard();
        String title = data.name;

        final ECUserData myOfficer = new ECUserData(getContext());
        List<ECGenericData> listItems = new ArrayList<>();
        for(ECGenericData tempItem : data.list){
            ECGenericData genericData = tempItem.copy();
            String name = genericData.name;
            // entries starting with "!" are only listed for users with a badge
            if(name.indexOf("!") == 0){
                if(myOfficer.badge != null &&  !myOfficer.badge.isEmpty() && !myOfficer.badge.equalsIgnoreCase("")){
                    genericData.name = genericData.name.substring(1);
                    listItems.add(genericData);
                }
            }else{
                listItems.add(genericData);
            }
        }

        if(parent != null){
            title = parent.name;
            listItems = parent.list;
        }

        // Only a parent whose list is null reaches this, and then no dialog is shown.
        if(listItems == null){
            return;
        }

        // Uses ECGenericData's natural ordering; with a parent this reorders the parent's own
        // list.
        Collections.sort(listItems);
        new ECGenericDataAdapter(getContext(), listItems);

        String dialogTitle = String.format(getString(R.string.report_select), title);
        // When the app has several organizations the title gets a second line naming the active
        // one.
        if(ECOrganizationHelper.getAppOrgs(getActivity()).size() > 1){
            dialogTitle = dialogTitle + "\n" + activeOrg.name;
        }

        ReportItemListDialog listDialog = new ReportItemListDialog(getActivity(), dialogTitle, listItems, isTop, (options) -> {
            if(options.list != null && options.list.size() > 0){
                openSelectPicker(data, options, false, listener);
            }else{
                listener.onSelectPickerSuccess(options);
            }

        });

        listDialog.show();

        Rect visibleFrame = new Rect();
        getActivity().getWindow().getDecorView().getWindowVisibleDisplayFrame(visibleFrame);

        // Applied after show so it overrides the dialog's default width while keeping its height.
        // Example: a visible frame 1080 px wide gives 1026 px.
        listDialog.getWindow().setLayout((int) (visibleFrame.width() * 0.95f), listDialog.getWindow().getAttributes().height);
    }

    @Subscribe(sticky = true, threadMode = ThreadMode.MAIN)
    public void onEvent(ECAdapterUpdateEvent updateEvent) {
        // A sticky adapter update re-runs the inherited isMessageComplete check; a null event is
        // ignored.
        if(updateEvent != null){
            isMessageComplete();
        }
    }

    public void selectMedia() {
        // The keyboard is hidden first so it does not cover the media prompt.
        hideKeyboard();

        showSelectMediaPrompt(true);
    }

    @Override
    public void addMedia(ECMediaData m) {
        // The superclass adds the media to the draft first, so the adapter refresh below already
        // includes it.
        super.addMedia(m);
        updateMediaAdapter();
        showDiscardPrompt = isMessageComplete();

        mImageRV.setVisibility(View.VISIBLE);

        // With no description yet, focus moves to the text field and the keyboard opens so the
        // user is led to describe the media.
        if(mMessageTV.getText().length() == 0){
            mMessageTV.requestFocus();
            showKeyboard(mMessageTV);
        }
    }

    /**
     * Shows what was attached on the camera button. Null restores the tinted add-photo icon. A
     * photo file is read whole, 8192 bytes at a time, and decoded asynchronously, so the button
     * changes later and only if it still exists. A video gets a mini thumbnail made synchronously,
     * audio a 90 by 90 circular icon through Picasso, and other types leave the button as it is.
     * Any exception restores the default icon.
     */
    public void configureCameraButtonUI(ECMediaData mediaData){
        if(mediaData == null) {
            mCameraButton.setImageResource(R.drawable.ic_add_photo);
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                ImageViewCompat.setImageTintList(mCameraButton,ColorStateList.valueOf(ContextCompat.getColor(getContext(), R.color.ec_c_report_add_photo)));
            }
            return;
        }

        try {
            if (mediaData.type.equalsIgnoreCase("photo")) {
                File originalFile = new File(mediaData.localUrl);
                byte[] imageBytes = null;
                try {
                    InputStream inputStream = new FileInputStream(originalFile);

                    ByteArrayOutputStream buffer = new ByteArrayOutputStream();

                    int nRead;
                    byte[] data = new byte[8192];

                    while ((nRead = inputStream.read(data, 0, data.length)) != -1) {
                        buffer.write(data, 0, nRead);
                    }

                    imageBytes = buffer.toByteArray();
                } catch (IOException e) {
                    e.printStackTrace();
                }


                CameraUtils.decodeBitmap(imageBytes, bitmap -> {
                    if (bitmap != null && mCameraButton != null) {
                        mCameraButton.setImageBitmap(bitmap);
                    }
                });
            } else if(mediaData.type.equalsIgnoreCase("video")){
                Bitmap bitmap = ThumbnailUtils.createVideoThumbnail(mediaData.localUrl, MediaStore.Video.Thumbnails.MINI_KIND);
                mCameraButton.setImageBitmap(bitmap);
            }else if(mediaData.type.equalsIgnoreCase("audio")){
                Picasso.get()
                        .load(R.drawable.ic_media_audio)
                        .placeholder(R.drawable.image_placeholder)
                        .resize(90, 90)
                        .centerInside()
                        .transform(new CircleTransform())
                        .into(mCameraButton);
            }
        }catch(Exception e){
            Timber.e(e.getMessage());
            mCameraButton.setImageResource(R.drawable.ic_add_photo);
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                ImageViewCompat.setImageTintList(mCameraButton,ColorStateList.valueOf(ContextCompat.getColor(getContext(), R.color.ec_c_report_add_photo)));
            }
        }
    }

    @Override
    public void removeMedia(ECMediaData m) {
        // The superclass removes the media from the draft before the strip is refreshed.
        super.removeMedia(m);
        updateMediaAdapter();
    }

    /**
     * notifyDataSetChanged reaches the observer's onChanged, which it does not override, so
     * calling this from onItemRangeRemoved does not loop back into it.
     */
    private void updateMediaAdapter(){
        ECReportMediaAdapter adapter = (ECReportMediaAdapter) mImageRV.getAdapter();
        if(adapter != null) {
            adapter.notifyDataSetChanged();
        }
        // Every media change refreshes the discard prompt and shows the strip only while the draft
        // holds media.
        showDiscardPrompt = isMessageComplete();

        if(mMessageEvent.media != null && mMessageEvent.media.size() > 0) {
            mImageRV.setVisibility(View.VISIBLE);
        }else{
            mImageRV.setVisibility(View.INVISIBLE);
        }
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // The host must implement OnFragmentInteractionListener; any other context fails here with
        // ClassCastException.
        if (context instanceof OnFragmentInteractionListener) {
            mListener = (OnFragmentInteractionListener) context;
        } else {
            throw new ClassCastException(context.toString()
                    + " must implement OnFragmentInteractionListener");
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();
        mListener = null;
    }

    public interface OnFragmentInteractionListener {

        public void onReportSent(List<ECEventBaseData> messages, ECError error);
    }

    @Override
    public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {
        Timber.d("Clicked:" + position);

        // The clicked view's tag must be a MediaHolder; views without a holder or without media
        // are ignored.
        final ECReportMediaAdapter.MediaHolder holder = (ECReportMediaAdapter.MediaHolder) view.getTag();

        if(holder != null && holder.hMedia != null) {

            AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
            // View media opens a preview; Clear media removes it through removeMedia, which also
            // refreshes the strip.
            builder.setTitle(getString(R.string.media_options)).setPositiveButton(R.string.view_media, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int i) {
                    ECUIUtils.previewMedia(getActivity(), holder.hMedia);
                    dialog.dismiss();
                }
            }).setNegativeButton(R.string.clear_media, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int i) {
                    removeMedia(holder.hMedia);
                    dialog.dismiss();
                }
            });
            AlertDialog dialog = builder.create();
            dialog.show();
        }
    }

    /**
     * Extends the superclass's error list with one line per required item whose row fails, naming
     * the field, and shows or hides each row's error label to match. Rows are found through their
     * tag, so an item without a row, or a call before the container exists, is skipped. Toggles
     * never fail. It always ends by invalidating the options menu, which needs the fragment to be
     * attached.
     */
    @Override
    public List<String> checkMessageComplete() {

        List<String> errorList = super.checkMessageComplete();

        if(mReportConfig != null && mReportConfig.items != null) {
            for (ECReportItemData data : mReportConfig.items) {
                if (data.required) {
                    if(mReportOptionsContainer == null){
                        continue;
                    }

                    View optionView = mReportOptionsContainer.findViewWithTag(data);
                    if(optionView == null){
                        continue;
                    }

                    boolean checkValid = true;
                    switch (data.type) {
                        case "reportType":
                        case "reportLocation":
                            TextView errorText = optionView.findViewById(R.id.report_option_list_text_error);
                            // A type of -1 counts as no type picked.
                            if (data.type.equalsIgnoreCase("reportType") && ((ECReportEventData) mMessageEvent).type == -1) {
                                checkValid = false;
                            }
                            if (data.type.equalsIgnoreCase("reportLocation") && (((ECReportEventData) mMessageEvent).locations == null || ((ECReportEventData) mMessageEvent).locations.isEmpty())) {
                                checkValid = false;
                            }

                            if (!checkValid) {
                                mIsValidMessage = false;
                                errorText.setVisibility(View.VISIBLE);
                                errorList.add(String.format(getString(R.string.report_required_generic_field), data.name));
                            } else {
                                errorText.setVisibility(View.GONE);
                            }
                            break;
                        case "select":
                            errorText = optionView.findViewById(R.id.report_option_list_text_error);
                            // Nothing picked yet when the row holds no option.
                            checkValid = optionView.findViewById(R.id.report_option_list_text).getTag() != null;
                            if (!checkValid) {
                                mIsValidMessage = false;
                                errorText.setVisibility(View.VISIBLE);
                                errorList.add(String.format(getString(R.string.report_required_generic_field), data.name));
                            } else {
                                errorText.setVisibility(View.GONE);
                            }
                            break;
                        case "text":
                            EditText editText = optionView.findViewById(R.id.report_option_text);
                            TextView errorTextView = optionView.findViewById(R.id.report_option_text_error);
                            // A missing field or empty text both count as not filled in.
                            if (editText == null || editText.getText() == null || editText.getText().toString().isEmpty()) {
                                mIsValidMessage = false;

                                errorTextView.setVisibility(View.VISIBLE);
                                errorList.add(String.format(getString(R.string.report_required_generic_field), data.name));
                            } else {
                                errorTextView.setVisibility(View.GONE);
                            }
                            break;
                        case "toggle":
                            break;
                    }
                }
            }
        }
        // getActivity must be non-null here, so this check only works while the fragment is
        // attached.
        Activity parent = getActivity();
        parent.invalidateOptionsMenu();

        return errorList;
    }

    /**
     * Test devices get a dialog and nothing more. Any validation error shows one dialog listing
     * every error, one per line. Otherwise a confirmation dialog is built whose message follows a
     * priority in which later checks override earlier ones: anonymous, then a test report type,
     * then missing GPS, then the default text. Example: an anonymous report with latitude 0.0
     * shows the anonymous message. Send calls sendMessage.
     */
    public void finishMessage(){

        if(ECUtils.isTestDevice(getActivity())){
            ECUIUtils.showGenericDialog("Test devices can't use this feature", getActivity());
            return;
        }

        List<String> errorList = checkMessageComplete();

        if(errorList.isEmpty()){
            ECUISDK.getGPSData();
            AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
            String message = getString(R.string.report_warning_message);

            // A latitude or longitude of exactly 0.0 is treated as having no location.
            if(mMessageEvent.gps == null || mMessageEvent.gps.lat == 0.0 || mMessageEvent.gps.lon == 0.0 ){
                message = getString(R.string.report_warning_message_no_location);
            }

            if(((ECReportEventData)mMessageEvent).typeName != null &&
                    (((ECReportEventData)mMessageEvent).typeName.equalsIgnoreCase(getString(R.string.TEST__THIS_IS_ONLY_A_TEST))
                            || ((ECReportEventData)mMessageEvent).typeName.equalsIgnoreCase(getString(R.string.TEST_THIS_IS_ONLY_A_TEST)))){
                message = getString(R.string.test_report_warning_message);
            }

            if(mMessageEvent.anonymous){
                message = getString(R.string.report_anonymous_message);
            }

            // The reference is appended before the confirmation, so the draft keeps it even if the
            // user cancels; appendReference makes repeated attempts add it only once.
            Bundle args = getArguments();
            if (mReference != null) {
                mMessageEvent.message = appendReference(mMessageEvent.message, mReference);
            } else if (args != null && args.getString(ARG_DEFAULT_REF) != null) {
                mMessageEvent.message = appendReference(mMessageEvent.message, args.getString(ARG_DEFAULT_REF));
            }

            builder.setMessage(message)
                    .setTitle(String.format(getString(R.string.report_send_title), activeOrg.name))
                    .setPositiveButton(R.string.text_send, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int i) {
                            sendMessage();
                            dialog.dismiss();
                        }
                    }).setNegativeButton(R.string.text_cancel, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int i) {
                            dialog.dismiss();
                        }
                    });
            AlertDialog dialog = builder.create();
            dialog.show();

            // The Send button's colour can only be set after show, since AlertDialog.getButton
            // returns null before the dialog is shown.
            Button sendButton = dialog.getButton(AlertDialog.BUTTON_POSITIVE);
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                sendButton.setTextColor(getContext().getColorStateList(R.color.ec_c_report_send_dialog_send).getDefaultColor());
            } else {
                sendButton.setTextColor(getContext().getResources().getColorStateList(R.color.ec_c_report_send_dialog_send).getDefaultColor());
            }
        }else{
            AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
            builder.setMessage(TextUtils.join("\n", errorList))
                    .setTitle(getString(R.string.report_error_media_or_message_title))
                    .setPositiveButton(R.string.text_ok, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int i) {
                            dialog.dismiss();
                        }
                    });
            // Kept in mErrorDialog so onDestroyView can dismiss it.
            mErrorDialog = builder.create();
            mErrorDialog.show();

            Button sendButton = mErrorDialog.getButton(AlertDialog.BUTTON_POSITIVE);
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                sendButton.setTextColor(getContext().getColorStateList(R.color.ec_c_report_send_dialog_send).getDefaultColor());
            } else {
                sendButton.setTextColor(getContext().getResources().getColorStateList(R.color.ec_c_report_send_dialog_send).getDefaultColor());
            }
        }
    }

    // Appends the reference once, also when the confirmation is cancelled and Send is pressed again.
    private static String appendReference(String message, String reference) {
        String suffix = "\n\nReference: " + reference;
        if (message == null) {
            return suffix;
        }
        // Example: message "Broken light" and reference "A1" give "Broken light\n\nReference: A1";
        // passing that result again returns it unchanged, and a null message gives the suffix
        // alone.
        return message.endsWith(suffix) ? message : message + suffix;
    }

    @Override
    public void sendMessage() {

        // Set before super.sendMessage so a send result posted during that call is already
        // accepted by onEvent.
        sentReport = true;

        super.sendMessage();

        // When the USE_THREAD_ACTIVITIES flag is set, the details screen opens at once, with the
        // draft's thread when it has one or else the whole draft.
        if(getResources().getBoolean(R.bool.USE_THREAD_ACTIVITIES)) {
            Intent intent = new Intent(getContext(), ECUISDK.getMessageDetailsClass());

            if (mMessageEvent.thread != null) {
                intent.putExtra("thread", mMessageEvent.thread);
            }else{
                intent.putExtra("item_message", mMessageEvent);
            }

            startActivity(intent);
        }
    }

    @Override
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEvent(ECAPIEventSendEvent sendEvent) {
        // Results are forwarded only while a listener is attached and after this fragment has
        // sent; a null event reaches the listener as null messages and null error.
        if(mListener != null && sentReport) {
            Timber.d("Report did send");
            ECError mMessageError = null;
            List<ECEventBaseData> messages = null;

            if(sendEvent != null){
                mMessageError = sendEvent.error;
                messages = sendEvent.events;

                // The sending dialog is dismissed here only when the send failed.
                if(sendingDialog != null && mMessageError != null) {
                    sendingDialog.dismiss();
                }
            }

            mListener.onReportSent(messages, mMessageError);
        }else{
            Timber.e("mListener in report was null or is a new report");
        }
    }
}
