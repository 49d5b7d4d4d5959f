/*
 * Does its whole job from the constructor, and later from onLocationChanged. It picks the most
 * recent cached fix across GPS and network and sends it; when there is none, it registers itself
 * for updates and answers with the first one. Each answer is a "location" CommandMessage carrying
 * latitude and longitude, pushed through MyWebSocketServer.
 */
package ru.garreza.bayerconferenceprague2018.utility;

import android.content.Context;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.util.Log;

import org.json.JSONException;
import org.json.JSONObject;

import ru.garreza.bayerconferenceprague2018.net.MyWebSocketServer;
import ru.garreza.bayerconferenceprague2018.net.packets.CommandMessage;

/**
 * Answers the page's "location" command once. Nobody keeps the tracker, so it does the work
 * itself: the newest last known fix is sent at once; without one it listens on the enabled
 * providers (it must be created on a thread with a Looper) and sends the first update, then stops
 * listening.
 */
public class GPSTracker implements LocationListener {

    /**
     * The order matters only for ties: because the comparison below is strict, a GPS fix with the
     * same time as a network fix wins, since GPS is found first.
     */
    private static final String[] PROVIDERS = {LocationManager.GPS_PROVIDER, LocationManager.NETWORK_PROVIDER};

    private Context context;
    private LocationManager locationManager;

    public GPSTracker(Context context) {
        this.context = context;
        locationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);

        Location last = null;
        for (String provider : PROVIDERS) {
            Location location = locationManager.getLastKnownLocation(provider);
            // For example, with a GPS fix at time 1000 and a network fix at 2500, the network fix
            // is sent because it is newer.
            if (location != null && (last == null || location.getTime() > last.getTime())) {
                last = location;
            }
        }
        if (last != null) {
            sendLocation(last);
            return;
        }
        // This is reached only when there is no cached fix; if neither provider is enabled,
        // nothing is registered and no answer is ever sent.
        for (String provider : PROVIDERS) {
            if (locationManager.isProviderEnabled(provider)) {
                // Zero time and zero distance ask for the first update as soon as it is available.
                locationManager.requestLocationUpdates(provider, 0, 0, this);
            }
        }
    }

    private void sendLocation(Location location) {
        Log.d("MoscowGarreZa", "GPSTracker location = " + location.getLatitude() + ", " + location.getLongitude());
        try {
            JSONObject result = new JSONObject();
            // Both values are degrees as doubles, giving for example
            // {"latitude":1.5,"longitude":2.25}.
            result.put("latitude", location.getLatitude());
            result.put("longitude", location.getLongitude());
            CommandMessage commandMessage = new CommandMessage(context, "location", result.toString());
            MyWebSocketServer.getInstance().sendDataToWebSocket(commandMessage.getData());
        } catch (JSONException e) {
            Log.d("MoscowGarreZa", "GPSTracker JSONException message = " + e.getMessage());
        }
    }

    @Override
    public void onLocationChanged(Location location) {
        // One answer per command: removing the listener ends the updates from every provider.
        locationManager.removeUpdates(this);
        sendLocation(location);
    }

    /**
     * LocationListener requires these callbacks, and they are left empty; a provider turned off
     * after registration simply sends nothing.
     */
    @Override
    public void onStatusChanged(String provider, int status, Bundle extras) {
    }

    @Override
    public void onProviderEnabled(String provider) {
    }

    @Override
    public void onProviderDisabled(String provider) {
    }
}
