/*
 * Shows one message's GPS position on a map. onCreate reads the parcelable "item_message" extra
 * into mEventData and asks the map fragment for its map; onMapReady then does all the setup:
 * location permission, map controls, map-type tabs, an accuracy-colored marker whose snippet comes
 * from createEventBody and getAddressString, and a custom info window. The setMap methods and
 * onPermissionsGranted rely on mMap, which is set only in onMapReady. Permission results go from
 * onRequestPermissionsResult through EasyPermissions to onPermissionsGranted, which turns on the
 * my-location layer and stores "location_accepted" in preferences.
 */
package com.dorrono.ecsdk.ui.activity;

import static android.Manifest.permission.ACCESS_COARSE_LOCATION;
import static android.Manifest.permission.ACCESS_FINE_LOCATION;

import android.content.res.ColorStateList;
import android.graphics.Color;
import android.graphics.Typeface;
import android.location.Address;
import android.location.Location;
import android.os.Bundle;
import android.text.format.DateFormat;
import android.view.Gravity;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;
import androidx.core.content.ContextCompat;

import com.dorrono.ecsdk.api.model.event.ECEventBaseData;
import com.dorrono.ecsdk.ui.R;
import com.dorrono.ecsdk.ui.databinding.ActivityEcmessageDetailMapsBinding;
import com.dorrono.ecsdk.ui.location.ECLocationHelper;
import com.dorrono.ecsdk.utils.ECPreferenceManager;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.UiSettings;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.android.material.tabs.TabLayout;

import java.util.List;

import pub.devrel.easypermissions.EasyPermissions;

/**
 * Shows the location of a message on a Google map.
 */

public class ECMessageDetailMapsActivity extends ECBaseActivity implements OnMapReadyCallback, pub.devrel.easypermissions.EasyPermissions.PermissionCallbacks {

    /**
     * Null until onMapReady runs, which is why every later user of it checks for null first.
     */
    private GoogleMap mMap;
    TextView mMapAccuracyTV;
    TabLayout mapTabLayout;
    private ActivityEcmessageDetailMapsBinding binding;
    /**
     * Stays null when the intent has no "item_message" extra; onMapReady then adds no marker, tabs
     * listener or camera move.
     */
    private ECEventBaseData mEventData;
    private Location mLocation;

    // Request code for the location permission request.
    private int FINE_LOCATION_CODE = 123;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The accuracy label and map-type tabs are taken from this binding a few lines below.
        binding = ActivityEcmessageDetailMapsBinding.inflate(getLayoutInflater());
        setContentView(binding.getRoot());
        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        // Show the Up button in the action bar.
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setDisplayShowHomeEnabled(true);

        mMapAccuracyTV = binding.mapAccuracyTv;
        mapTabLayout = binding.mapTabLayout;

        Bundle args = getIntent().getExtras();
        // The key check leaves mEventData null instead of reading a bundle that lacks the message.
        if (args != null && args.containsKey("item_message")) {
            mEventData = args.getParcelable("item_message");
        }
        // The map fragment comes from the layout; getMapAsync calls onMapReady on this activity
        // once the map is ready.
        SupportMapFragment mapFragment = (SupportMapFragment) getSupportFragmentManager().findFragmentById(R.id.map);
        mapFragment.getMapAsync(this);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_ecdetail_map, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        if (id == android.R.id.home) {
            // Up acts like Back here, so the user returns to whichever screen opened this one.
            onBackPressed();
            return true;
        } else {
            return super.onOptionsItemSelected(item);
        }
    }

    /**
     * Called once the map is available. Places a marker at the message location, colored by GPS accuracy, sets up the map type tabs and the marker info window, and moves the camera to the
     * location.
     */
    @Override
    public void onMapReady(GoogleMap googleMap) {
        mMap = googleMap;

        // All map setup sits inside this check, so a message without GPS shows a bare map.
        if (mEventData != null && mEventData.gps != null) {
            LatLng alertLocation = new LatLng(mEventData.gps.lat, mEventData.gps.lon);

            String[] perms = {ACCESS_FINE_LOCATION, ACCESS_COARSE_LOCATION};
            // The setup below runs whether or not permission is granted; a granted request arrives
            // later in onPermissionsGranted, which enables the my-location layer then.
            if (EasyPermissions.hasPermissions(this, perms)) {
                mMap.setMyLocationEnabled(true);
                ECPreferenceManager.putBoolean(ECMessageDetailMapsActivity.this, "location_accepted", true);
            } else {
                // Ask for the location permissions
                EasyPermissions.requestPermissions(this, getString(R.string.permissions_location_description), FINE_LOCATION_CODE, perms);
            }
            UiSettings uiSettings = mMap.getUiSettings();
            uiSettings.setCompassEnabled(true);
            uiSettings.setZoomControlsEnabled(true);
            uiSettings.setAllGesturesEnabled(true);
            uiSettings.setRotateGesturesEnabled(true);
            uiSettings.setTiltGesturesEnabled(true);
            uiSettings.setMyLocationButtonEnabled(true);

            mMap.setMapType(GoogleMap.MAP_TYPE_HYBRID);
            // Tab 2 is selected to match the hybrid default before the listener is added, so this
            // first selection does not trigger it.
            mapTabLayout.getTabAt(2).select();
            mapTabLayout.addOnTabSelectedListener(new TabLayout.OnTabSelectedListener() {
                @Override
                public void onTabSelected(TabLayout.Tab tab) {
                    int position = tab.getPosition();
                    // Tab positions 0, 1 and 2 map to normal, satellite and hybrid; any other
                    // position is ignored.
                    switch (position) {
                        case 0:
                            setMapNormal();
                            break;
                        case 1:
                            setMapSatellite();
                            break;
                        case 2:
                            setMapHybrid();
                            break;
                    }
                }

                @Override
                public void onTabUnselected(TabLayout.Tab tab) {

                }

                @Override
                public void onTabReselected(TabLayout.Tab tab) {

                }
            });

            // The color state list serves as a lookup table: each accuracy band asks for the color
            // of a different state, with a fallback color if that state has none.
            ColorStateList accuracyColor = getResources().getColorStateList(R.color.ec_c_gps_accuracy, null);
            float hue = BitmapDescriptorFactory.HUE_RED;

            // Bands: above 0 up to 15 is green, above 15 up to 65 red, above 65 violet, and zero
            // or negative violet via the selected state. For example, accuracy 40 fails the first
            // test and passes the second, giving a red marker.
            if (mEventData.gps.accuracy <= 15 && mEventData.gps.accuracy > 0) {
                mMapAccuracyTV.setBackgroundColor(accuracyColor.getColorForState(new int[]{android.R.attr.state_pressed}, Color.GREEN));
                hue = BitmapDescriptorFactory.HUE_GREEN;
            } else if (mEventData.gps.accuracy <= 65 && mEventData.gps.accuracy > 15) {
                mMapAccuracyTV.setBackgroundColor(accuracyColor.getColorForState(new int[]{android.R.attr.state_focused}, Color.RED));
                hue = BitmapDescriptorFactory.HUE_RED;
            } else if (mEventData.gps.accuracy <= 150 && mEventData.gps.accuracy > 65) {
                mMapAccuracyTV.setBackgroundColor(accuracyColor.getColorForState(new int[]{android.R.attr.state_checked}, getColor(R.color.violet)));
                hue = BitmapDescriptorFactory.HUE_VIOLET;
            } else if (mEventData.gps.accuracy > 150) {
                mMapAccuracyTV.setBackgroundColor(accuracyColor.getColorForState(new int[]{android.R.attr.state_active}, getColor(R.color.violet)));
                hue = BitmapDescriptorFactory.HUE_VIOLET;
            } else {
                mMapAccuracyTV.setBackgroundColor(accuracyColor.getColorForState(new int[]{android.R.attr.state_selected}, getColor(R.color.violet)));
                hue = BitmapDescriptorFactory.HUE_VIOLET;
            }
            MarkerOptions markerOption = new MarkerOptions().position(alertLocation);
            markerOption.icon(BitmapDescriptorFactory.defaultMarker(hue));
            markerOption.snippet(createEventBody());
            // The title joins the author name and the message timestamp as month/day/two-digit
            // year.
            CharSequence datestring = DateFormat.format("MM/dd/yy", mEventData.timestamp);
            markerOption.title(mEventData.authorName + " on: " + datestring.toString());
            mMap.addMarker(markerOption);
            // Label text and text color come from ECLocationHelper, separate from the background
            // color picked above.
            mMapAccuracyTV.setText(ECLocationHelper.accuracyText(this, mEventData.gps));
            mMapAccuracyTV.setTextColor(ECLocationHelper.accuracyTextColor(this, mEventData.gps));
            // The camera first jumps to zoom 5 on the point, then animates to street-level zoom
            // 16.
            mMap.moveCamera(CameraUpdateFactory.newLatLngZoom(alertLocation, 5));
            mMap.animateCamera(CameraUpdateFactory.newLatLngZoom(alertLocation, 16));

            // Colors are resolved once here and captured as finals by the anonymous adapter.
            ColorStateList defaultColor = ContextCompat.getColorStateList(this, R.color.ec_c_text_on_background);
            final int titleColor = defaultColor.getDefaultColor();
            ColorStateList secondaryColor = ContextCompat.getColorStateList(this, R.color.ec_c_text_on_background_60);
            final int snippetColor = secondaryColor.getDefaultColor();

            mMap.setInfoWindowAdapter(new GoogleMap.InfoWindowAdapter() {
                // Use default InfoWindow frame
                @Override
                public View getInfoWindow(Marker marker) {
                    // Returning null keeps the default window frame, so the Maps API calls
                    // getInfoContents for the inner view.
                    return null;
                }

                // Defines the contents of the InfoWindow
                @Override
                public View getInfoContents(Marker marker) {

                    // Title and snippet stacked vertically
                    LinearLayout info = new LinearLayout(getApplicationContext());
                    // The title and snippet are laid out vertically in new views each time a
                    // marker's window opens, so the multi-line snippet is shown in full.
                    info.setOrientation(LinearLayout.VERTICAL);

                    TextView tvTitle = new TextView(getApplicationContext());
                    tvTitle.setTextColor(titleColor);
                    tvTitle.setGravity(Gravity.START);
                    tvTitle.setTypeface(null, Typeface.BOLD);
                    tvTitle.setText(marker.getTitle());

                    TextView tvSnippet = new TextView(getApplicationContext());
                    tvSnippet.setTextColor(snippetColor);
                    tvSnippet.setText(marker.getSnippet());

                    info.addView(tvTitle);
                    info.addView(tvSnippet);

                    return info;
                }
            });
        }
    }

    public void setMapHybrid() {
        if (mMap != null) {
            mMap.setMapType(GoogleMap.MAP_TYPE_HYBRID);
        }
    }

    public void setMapNormal() {
        if (mMap != null) {
            mMap.setMapType(GoogleMap.MAP_TYPE_NORMAL);
        }
    }

    public void setMapSatellite() {
        if (mMap != null) {
            mMap.setMapType(GoogleMap.MAP_TYPE_SATELLITE);
        }
    }

    public String createEventBody() {

        // Dereferences mEventData without a check; it is only called from onMapReady after the
        // null check there.
        String eventBody = "";
        if (mEventData.gps != null) {

            // Four decimals in the default locale, so 12.3456789 becomes "12.3457" and the
            // separator may be a comma; the newline puts the address on its own line.
            eventBody += "LAT:" + String.format("%.4f", mEventData.gps.lat) + " LON:" + String.format("%.4f", mEventData.gps.lon) + "\n";
        }
        eventBody += getAddressString();

        return eventBody;
    }

    public String getAddressString() {
        String address = "";
        // Missing fields become empty but their separators stay: with only a locality
        // "Springfield" and postal code "12345" the result is "  Springfield, , 12345". Without
        // GPS or location details the result is empty.
        if (mEventData.gps != null && mEventData.gps.locationDetails != null) {
            Address loc = mEventData.gps.locationDetails;
            address += (loc.getSubThoroughfare() == null ? "" : loc.getSubThoroughfare()) + " ";
            address += (loc.getThoroughfare() == null ? "" : loc.getThoroughfare()) + " ";
            address += (loc.getLocality() == null ? "" : loc.getLocality()) + ", ";
            address += (loc.getAdminArea() == null ? "" : loc.getAdminArea()) + ", ";
            address += loc.getPostalCode() == null ? "" : loc.getPostalCode();
        }
        return address;
    }

    @Override public void onPermissionsGranted(int requestCode, List<String> perms) {

        // Stores the acceptance and enables the my-location layer only if the map already exists;
        // otherwise onMapReady enables it when it finds the permission.
        if (requestCode == FINE_LOCATION_CODE) {
            //update location permission
            ECPreferenceManager.putBoolean(ECMessageDetailMapsActivity.this, "location_accepted", true);
            if (mMap != null) mMap.setMyLocationEnabled(true);
        }
    }

    @Override public void onPermissionsDenied(int requestCode, List<String> perms) {

    }

    @Override public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Lets EasyPermissions route the result to onPermissionsGranted or onPermissionsDenied.
        EasyPermissions.onRequestPermissionsResult(requestCode, permissions, grantResults, this);
    }
}
