package dhq__.helpers;

import android.Manifest;
import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Looper;
import android.provider.Settings;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.cysaro.cordova.dronahq.DronaHQ;
import com.cysaro.dronalite.Utils.Utils;

import org.apache.cordova.CallbackContext;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * GPS state and device location for the DronaHQ plugin (android LocationManager). Replies:
 * {latitude, longitude, accuracy, altitude, time}; errors {error_code: 2} when location is off.
 * A missing permission is requested here; DronaHQ.onRequestPermissionResult answers it.
 */
public class LocationHelper {

    public static final int LOCATION_PERMISSION_REQUEST_CODE = 1005;
    public static final int GPS_SETTINGS_REQUEST_CODE = 1001;

    public interface GpsStatusListener {
        void gpsStatus(boolean isGPSEnable);
    }

    public final Context context;
    public final CallbackContext callbackContext;
    public final LocationManager locationManager;

    public LocationHelper(Activity activity) {
        this(activity, null);
    }

    public LocationHelper(Context context, CallbackContext callbackContext) {
        this.context = context;
        this.callbackContext = callbackContext;
        this.locationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
    }

    public static boolean isGpsEnabled(Context context) {
        LocationManager manager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
        return manager != null && manager.isProviderEnabled(LocationManager.GPS_PROVIDER);
    }

    public static void checkGpsStatus(Context context, CallbackContext callbackContext) throws JSONException {
        JSONObject status = new JSONObject();
        status.put("isGPSEnabled", isGpsEnabled(context));
        callbackContext.success(status);
    }

    /**
     * Opens the location settings (result 1001 goes to the plugin's onActivityResult, which
     * re-checks the state); GPS already on, or no settings screen, is answered at once.
     */
    public void requestGpsOn(GpsStatusListener listener) {
        if (isGpsEnabled(context)) {
            listener.gpsStatus(true);
            return;
        }
        try {
            ((Activity) context).startActivityForResult(new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS),
                    GPS_SETTINGS_REQUEST_CODE);
        } catch (ActivityNotFoundException e) {
            listener.gpsStatus(false);
        }
    }

    /**
     * Answers with a fresh fix (one update from GPS, else the network provider).
     */
    public Location getCurrentLocation() {
        if (!hasPermission()) {
            DronaHQ.isGetLocationInProgress = true;
            requestPermission();
            return null;
        }
        String provider = enabledProvider();
        if (provider == null) {
            replyLocationOff();
            return null;
        }
        locationManager.requestSingleUpdate(provider, new LocationListener() {
            @Override
            public void onLocationChanged(Location location) {
                reply(location);
            }

            @Override
            public void onStatusChanged(String provider, int status, Bundle extras) {
            }

            @Override
            public void onProviderEnabled(String provider) {
            }

            @Override
            public void onProviderDisabled(String provider) {
                replyLocationOff();
            }
        }, Looper.getMainLooper());
        return lastKnown();
    }

    /**
     * Answers with the last known fix, or waits for a fresh one when there is none.
     */
    public Location getCurrentOrLastLocation() {
        if (!hasPermission()) {
            DronaHQ.isGetLastLocationInProgress = true;
            requestPermission();
            return null;
        }
        Location last = lastKnown();
        if (last != null) {
            reply(last);
            return last;
        }
        return getCurrentLocation();
    }

    public Location getLastLocation() {
        if (!hasPermission()) {
            DronaHQ.isGetLastLocationInProgress = true;
            requestPermission();
            return null;
        }
        Location last = lastKnown();
        if (last != null) {
            reply(last);
        } else {
            replyLocationOff();
        }
        return last;
    }

    public final boolean hasPermission() {
        return ContextCompat.checkSelfPermission(context, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED
                || ContextCompat.checkSelfPermission(context, Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED;
    }

    public final void requestPermission() {
        ActivityCompat.requestPermissions((Activity) context, new String[]{
                Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION},
                LOCATION_PERMISSION_REQUEST_CODE);
    }

    public final String enabledProvider() {
        if (locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER)) {
            return LocationManager.GPS_PROVIDER;
        }
        if (locationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER)) {
            return LocationManager.NETWORK_PROVIDER;
        }
        return null;
    }

    @SuppressWarnings("MissingPermission")
    public final Location lastKnown() {
        Location best = null;
        for (String provider : locationManager.getProviders(true)) {
            Location location = locationManager.getLastKnownLocation(provider);
            if (location != null && (best == null || location.getTime() > best.getTime())) {
                best = location;
            }
        }
        return best;
    }

    public final void reply(Location location) {
        if (callbackContext == null) {
            return;
        }
        try {
            JSONObject json = new JSONObject();
            json.put("latitude", location.getLatitude());
            json.put("longitude", location.getLongitude());
            json.put("accuracy", location.getAccuracy());
            json.put("altitude", location.getAltitude());
            json.put("time", location.getTime());
            callbackContext.success(json);
        } catch (JSONException e) {
            Utils.logException(e, "reply", "LocationHelper");
            callbackContext.error(-1);
        }
    }

    public final void replyLocationOff() {
        if (callbackContext == null) {
            return;
        }
        try {
            JSONObject json = new JSONObject();
            json.put("error_code", 2);
            json.put("isGPSEnabled", false);
            callbackContext.error(json);
        } catch (JSONException e) {
            callbackContext.error(-1);
        }
    }
}
