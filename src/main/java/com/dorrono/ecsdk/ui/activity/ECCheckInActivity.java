/*
 * Shows the device's position on a map and lets the user send an OK or help message with a map
 * snapshot, a map-search link and a reverse-geocoded address. Fixes arrive as sticky
 * ECLocationUpdateEvents and go to updateMap, which zooms once, moves the marker, rebuilds the
 * share link and starts a background geocode that fills mLocationString. checkInOk and checkInHelp
 * set the subject and then snapshot the map to check-in.png; the snapshot callback opens the
 * context menu, and the chosen item builds an email, SMS or generic share intent from the shared
 * fields. A completed share sets mSharedSky, and onResume turns that flag into the emergency
 * dialog.
 */
package com.dorrono.ecsdk.ui.activity;

import android.app.ProgressDialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.ContextMenu;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ShareActionProvider;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;
import androidx.core.app.NavUtils;
import androidx.core.content.FileProvider;
import androidx.fragment.app.FragmentTransaction;

import com.dorrono.ecsdk.api.model.event.ECGPSData;
import com.dorrono.ecsdk.ui.R;
import com.dorrono.ecsdk.ui.events.ECLocationUpdateEvent;
import com.dorrono.ecsdk.ui.utility.ECUIUtils;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.UiSettings;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;

import java.io.File;
import java.io.IOException;
import java.util.List;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public class ECCheckInActivity extends ECBaseActivity  {

    /**
     * Null until onMapReady, so every map call checks it first.
     */
    GoogleMap mapView;
    /**
     * Created once, when a fix and the map both exist; after that it is only moved.
     */
    Marker currentLocationMarker;
    Location mLocation;
    /**
     * Rebuilt from each fix; the geocoder later stores the matched Address in it.
     */
    ECGPSData mGpsData;
    ShareActionProvider mShareActionProvider;
    /**
     * Makes the camera jump to zoom 17 only on the first fix after the map is ready, so later
     * fixes don't undo the user's panning.
     */
    Boolean didZoom = false;
    /**
     * Set by the share-target listener and consumed in onResume.
     */
    boolean mSharedSky = false;
    /**
     * Empty until the first fix; every share builder receives it as mapUrl.
     */
    String mShareUrl = "";
    ProgressDialog mProgressDlg;
    /**
     * Set by checkInOk or checkInHelp before the snapshot; all three share texts begin with it.
     */
    String mSubject;
    /**
     * The address text of the last reverse-geocoded fix, for the share texts. "" until a lookup
     * finds one.
     */
    String mLocationString = "";
    /**
     * True from onCreate and onResume until onDestroy; the snapshot callback opens the menu only
     * while it holds.
     */
    boolean mIsAvailable = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_eccheck_in);

        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setDisplayShowHomeEnabled(true);
        // The menu is registered on the container so showSkywriterOptionsDlg can open it from code
        // after a snapshot.
        registerForContextMenu(findViewById(R.id.checkIn_container));
        mIsAvailable = true;

        // Creating a new SupportMapFragment
        SupportMapFragment mapFragment = SupportMapFragment.newInstance();

        // Creating a transaction to replace fragment
        FragmentTransaction fragmentTransaction = getSupportFragmentManager().beginTransaction();
        // Replace existing fragment on R.id.map_container with this Map fragment
        fragmentTransaction.replace(R.id.map_container, mapFragment);
        fragmentTransaction.commit();
        // A sticky subscriber receives the last posted fix as soon as it registers. At that moment
        // mapView may still be null, so only the text updates; onMapReady's updateMap call then
        // adds the zoom and the marker.
        EventBus.getDefault().register(this);

        mapFragment.getMapAsync(new OnMapReadyCallback() {

            @Override
            public void onMapReady(GoogleMap googleMap) {
                mapView = googleMap;
                final UiSettings settings = mapView.getUiSettings();
                settings.setCompassEnabled(false);
                settings.setZoomControlsEnabled(true);
                settings.setAllGesturesEnabled(true);
                // With rotation and tilt disabled the map stays north-up and flat.
                settings.setRotateGesturesEnabled(false);
                settings.setTiltGesturesEnabled(false);
                settings.setMyLocationButtonEnabled(true);

                // Covers a fix that arrived before the map was ready.
                updateMap();
            }
        })
        ;

    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Nothing is inflated, so the only item handled below is the toolbar's up arrow.
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        if (id == android.R.id.home) {
            NavUtils.navigateUpFromSameTask(this);
            return true;
        }

        //noinspection SimplifiableIfStatement
        if (id == R.id.action_settings) {
            return true;
        }

        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onCreateContextMenu(ContextMenu menu, View v,
                                    ContextMenu.ContextMenuInfo menuInfo) {
        super.onCreateContextMenu(menu, v, menuInfo);
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.eccheck_in, menu);

    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) item.getMenuInfo();


        // Each branch takes the item's ShareActionProvider, hooks the share listener and gives it
        // an intent built from the current link. If the item has no provider, nothing is shared,
        // but the selection still counts as handled.
        if (R.id.action_share_email == item.getItemId()) {
            // Access the provider for your menu item
            mShareActionProvider = (ShareActionProvider) item.getActionProvider();
            if (mShareActionProvider != null) {
                setShareAction();
                // Create the share Intent and assign it to the provider
                mShareActionProvider.setShareIntent(createEmailShareIntent(mShareUrl));
            }
            return true;
        } else if (R.id.action_share_sms == item.getItemId()) {
            // Access the provider for your menu item
            mShareActionProvider = (ShareActionProvider) item.getActionProvider();
            if (mShareActionProvider != null) {
                setShareAction();
                // Create the share Intent and assign it to the provider
                mShareActionProvider.setShareIntent(createSMSShareIntent(mShareUrl));
            }
            return true;
        } else if (R.id.action_share_other == item.getItemId()) {
            // Access the provider for your menu item
            mShareActionProvider = (ShareActionProvider) item.getActionProvider();
            if (mShareActionProvider != null) {
                setShareAction();
                // Create the share Intent and assign it to the provider
                mShareActionProvider.setShareIntent(createOtherShareIntent(mShareUrl));
            }
            return true;
        } else {
            return super.onContextItemSelected(item);
        }
    }

    private void setShareAction() {
        if (mShareActionProvider != null) {
            // Returning false lets the provider launch the chosen target itself; the flag is read
            // when this screen resumes.
            mShareActionProvider.setOnShareTargetSelectedListener((actionProvider, intent) -> { mSharedSky = true; return false; });
                }
    }

    /**
     * Displays an error when no location is available
     */
    private void showSkywriterNoLocationError() {
        ECUIUtils.showGenericDialog(getResources().getString(R.string.sw_no_location), this);
    }

    /**
     * Displays the map and image providing options for how to handle the built image
     */
    private void showSkywriterOptionsDlg() {
        this.openContextMenu(findViewById(R.id.checkIn_container));
    }

    /**
     * Both buttons differ only in the subject they set; the rest of the flow goes through
     * saveMapAsImage.
     */
    public void checkInOk(View v) {
        mSubject = getString(R.string.sw_ok_message);

        saveMapAsImage();

    }

    public void checkInHelp(View v) {
        mSubject = getString(R.string.sw_help_message);

        saveMapAsImage();

    }

    @Override
    protected void onResume() {
        super.onResume();
        setUpMapIfNeeded();
        mIsAvailable = true;
        // The flag is cleared first, so the dialog appears once per share.
        if (mSharedSky) {
            mSharedSky = false;

            ECUIUtils.showGenericDialog(
                    String.format(getString(R.string.sw_emergency_message), "911"), this);
        }

    }

    @Override
    public void onDestroy() {
        mIsAvailable = false;
        EventBus.getDefault().unregister(this);
        clearLoadingDialog();
        super.onDestroy();
    }

    @Subscribe(sticky = true, threadMode = ThreadMode.MAIN)
    public void onEvent(ECLocationUpdateEvent event) {
        // Events without a location are ignored, and the last fix is kept.
        if(event == null || event.location == null)
            return;
        mLocation = event.location;
        updateMap();
    }

    public void updateMap(){

        // Until a fix exists, none of the text, marker or share link is set.
        if(mLocation !=null) {

            mGpsData = new ECGPSData(mLocation);

            if(!didZoom && mapView != null)   {
                mapView.animateCamera(CameraUpdateFactory.newLatLngZoom(
                        new LatLng(mLocation.getLatitude(),
                                mLocation.getLongitude()), 17));
                didZoom = true;
            }
            TextView location= findViewById(R.id.checkIn_location);
            // FORMAT_DEGREES prints plain decimal degrees, longitude first.
            location.setText("Lon: " +
                    Location.convert(mLocation.getLongitude(), Location.FORMAT_DEGREES)+"\nLat:  "+
                    Location.convert(mLocation.getLatitude(), Location.FORMAT_DEGREES));
            if(currentLocationMarker == null && mapView != null){
                currentLocationMarker = mapView.addMarker(new MarkerOptions()
                        .position(new LatLng(mLocation.getLatitude(), mLocation.getLongitude()))
                        .icon(BitmapDescriptorFactory.fromResource(R.drawable.blank_spacer)));
            }
            if(currentLocationMarker!=null) {
                currentLocationMarker.setPosition(
                        new LatLng(mLocation.getLatitude(),
                                mLocation.getLongitude())
                );
                // The lookup blocks, so it runs in the background, one at a time. It sets
                // mGpsData.locationDetails and the marker's title and snippet, and its text is kept
                // for the shares.
                final Location fix = mLocation;
                AsyncTask.execute(() -> {
                    String address = generateLocationString(fix);
                    // Assigned on the UI thread, where the share builders read it.
                    runOnUiThread(() -> mLocationString = address);
                });
            }

            // Set share URL
            mShareUrl = "https://www.google.com/maps/search/?api=1&query=" + mLocation.getLatitude()+","+mLocation.getLongitude();


        }
    }


    /**
     * Reverse-geocodes one address. It returns "lat\nlon\nstreet city, admin area, country code,
     * postal code". The result is "" for a null location, when no match is found, or when the
     * geocoder throws IOException. getFromLocation blocks until the lookup ends, so this is called
     * off the main thread.
     */
    private String generateLocationString(Location location) {
        if (location == null) {
            return "";
        }

        String address = "";
        String street = "";
        String cityStateZip = "";

        Geocoder geocoder = new Geocoder(this);

        try {
            List<Address> addresses = geocoder.getFromLocation(
                    location.getLatitude(),
                    location.getLongitude(),
                    1);

            // A null or empty result leaves address as "".
            if (addresses != null && addresses.size() > 0) {

                Address addr = addresses.get(0);
                if(mGpsData!=null)
                    mGpsData.locationDetails = addr;

                // SubThoroughfare is for street number.
                if(addr.getSubThoroughfare()!=null)
                    street = addr.getSubThoroughfare();
                // For example, "12" and "Main St" give "12 Main St"; with only a thoroughfare, the
                // result keeps a leading space, " Main St".
                if(addr.getThoroughfare()!=null)
                    street = street + " "+ addr.getThoroughfare();

                // Locality is preferred over sub-locality. For example, Springfield, IL, US and
                // 62701 give "Springfield, IL, US, 62701"; with no locality or sub-locality the
                // text starts with ", ".
                if(addr.getLocality() != null)
                    cityStateZip = addr.getLocality();
                else if(addr.getSubLocality() != null)
                    cityStateZip = addr.getSubLocality();
                if(addr.getAdminArea() != null)
                    cityStateZip = cityStateZip + ", "+ addr.getAdminArea();
                if(addr.getCountryCode() != null)
                    cityStateZip = cityStateZip + ", "+ addr.getCountryCode();
                if(addr.getPostalCode() != null)
                    cityStateZip = cityStateZip + ", "+ addr.getPostalCode();

                // The labels come from string resources; the latitude line has two spaces after
                // its colon.
                String longitude =  getString(R.string.text_lon)+": "+Location.convert(location.getLongitude(), Location.FORMAT_DEGREES);
                String latitude = getString(R.string.text_lat)+":  "+ Location.convert(location.getLatitude(), Location.FORMAT_DEGREES);
                address =
                        latitude + "\n" +
                                longitude + "\n" +
                                street + " " + cityStateZip;

                // The marker may only be changed on the UI thread, but this method runs on a
                // background thread.
                runOnUiThread(() -> {
                    if (currentLocationMarker != null){
                        currentLocationMarker.setTitle(longitude);
                        currentLocationMarker.setSnippet(latitude);
                    }
                });
            }

        } catch (IOException e) {
            // On IOException the method returns whatever address holds, which stays "" because
            // address is built only after a successful lookup.
            e.printStackTrace();
        }
        return address;
    }


    /**
     * Before the map is ready, a button press does nothing.
     */
    public void saveMapAsImage() {
        if (mapView != null) {
            final ECCheckInActivity ctx = this;
            GoogleMap.SnapshotReadyCallback callback = new GoogleMap.SnapshotReadyCallback() {
                @Override
                public void onSnapshotReady(Bitmap snapshot) {
                    try {
                        // check-in.png is the name every share builder looks for under
                        // getImagePath.
                        ECUIUtils.saveImage(ctx, "check-in.png", snapshot);
                    } catch (Exception e) {
                        e.printStackTrace();
                    } finally {
                        // The menu opens even if saving failed; the share builders then skip the
                        // attachment because the file check fails.
                        if (mIsAvailable) {
                            showSkywriterOptionsDlg();
                        }
                    }
                }
            };

            mapView.snapshot(callback);
        }
    }

    public void clearLoadingDialog() {



        // Does nothing when no dialog is showing; otherwise it dismisses the dialog and drops the
        // reference.
        if (mProgressDlg != null && mProgressDlg.isShowing()) {
            mProgressDlg.dismiss();
            mProgressDlg = null;
        }
    }


    // Share Methods
    protected Intent createEmailShareIntent(String mapUrl) {
        Uri uri = Uri.parse("mailto:");
        Intent shareIntent = new Intent(Intent.ACTION_SEND, uri);
        // The recipient list is empty, so the user picks the addresses in the mail app.
        shareIntent.putExtra(Intent.EXTRA_EMAIL, new String[]{});
        shareIntent.putExtra(Intent.EXTRA_SUBJECT, String.format("%s: %s", getString(R.string.title_activity_ecsky_writer), mSubject));
        shareIntent.putExtra(Intent.EXTRA_TEXT,
                String.format("%s\n%s\n\n%s", mSubject, mapUrl, mLocationString)
        );

        // The attachment and the message/rfc822 type are added only when the file exists.
        String filePath = ECUIUtils.getImagePath(this) + "/check-in.png";

        if (filePath != null && new File(filePath).exists()) {
            File media = new File(filePath);
            // The authority is the package name plus ".ecsdk.provider", which must match a
            // FileProvider declared for the app, or getUriForFile throws.
            shareIntent.putExtra(Intent.EXTRA_STREAM, FileProvider.getUriForFile(this, getApplicationContext().getPackageName() + ".ecsdk.provider", media));
            // The read grant lets the receiving app open the content URI.
            shareIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
            shareIntent.setType("message/rfc822");
        }

        return shareIntent;
    }

    protected Intent createSMSShareIntent(String mapUrl) {
        Uri uri = Uri.parse("sms:");
        Intent shareIntent = new Intent(Intent.ACTION_SEND, uri);

        // Messaging apps read the text from the "sms_body" extra.
        shareIntent.putExtra("sms_body", String.format("%s: %s %s %s", getString(R.string.title_activity_ecsky_writer), mSubject, mapUrl, mLocationString));


        String filePath = ECUIUtils.getImagePath(this)+"/check-in.png";
        if (filePath != null && new File(filePath).exists()) {
            File media = new File(filePath);
            shareIntent.putExtra(Intent.EXTRA_STREAM, FileProvider.getUriForFile(this, getApplicationContext().getPackageName() + ".ecsdk.provider", media));
            shareIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
            // image/png goes with an attachment, text/plain goes without one.
            shareIntent.setType("image/png");
        } else {
            shareIntent.setType("text/plain");
        }

        return shareIntent;
    }

    protected Intent createOtherShareIntent(String mapUrl) {
        // No data URI is set, so any app that handles ACTION_SEND can take it.
        Intent shareIntent = new Intent(Intent.ACTION_SEND);
        shareIntent.putExtra(Intent.EXTRA_SUBJECT, String.format("%s: %s", getString(R.string.title_activity_ecsky_writer), mSubject));
        shareIntent.putExtra(Intent.EXTRA_TEXT,
                String.format("%s %s %s", mSubject, mapUrl, mLocationString));

        String filePath = ECUIUtils.getImagePath(this)+"/check-in.png";

        if (filePath != null && new File(filePath).exists()) {
            // This EXTRA_STREAM value is replaced by the content URI put just below, so only the
            // content URI is sent.
            shareIntent.putExtra(Intent.EXTRA_STREAM, Uri.parse("file://" + filePath));
            File media = new File(filePath);
            shareIntent.putExtra(Intent.EXTRA_STREAM, FileProvider.getUriForFile(this, getApplicationContext().getPackageName() + ".ecsdk.provider", media));
            shareIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
            shareIntent.setType("image/png");
        } else {
            shareIntent.setType("text/plain");
        }

        return shareIntent;
    }

    private void setUpMapIfNeeded() {
    }

   }
