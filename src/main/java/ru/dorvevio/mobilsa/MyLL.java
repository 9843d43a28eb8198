/*
 * Listens for location updates and keeps the latest fix in static fields, so other code can read
 * it through getInfo() without holding the listener. The other static helpers format a Location
 * passed to them, or query the shared LocationManager for the last known fix and for which
 * providers are on. The manager field must be assigned before getLastLoc or getStatus is called.
 */
package ru.dorvevio.mobilsa;

import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.TimeZone;

public class MyLL implements LocationListener {

    /**
     * Stays null until assigned elsewhere, so getLastLoc and getStatus throw NullPointerException
     * if called before that.
     */
    static public LocationManager locationManager;
    /**
     * The chained assignment gives both fields 0.0: currentLon is set from the assignment
     * currentLat = 0.0.
     */
    static public Double currentLat, currentLon = currentLat = 0.0;
    static public Long currentTime = 0L;
    /**
     * Holds this placeholder until the first fix; onLocationChanged then replaces it with a
     * dd.MM.yyyy string, so the format changes after the first update.
     */
    static public String currentTimeStr = "1970-01-01 00:00:00";
    static public Float currentAccuracy = 0F;
    private SimpleDateFormat videoDF = new SimpleDateFormat("dd.MM.yyyy HH:mm:ss");
    /**
     * Reused on every update instead of creating a new Calendar each time.
     */
    private Calendar dt = Calendar.getInstance();

    @Override
    public void onLocationChanged(Location location) {
        currentLat = location.getLatitude();
        currentLon = location.getLongitude();
        currentTime = location.getTime();
        currentAccuracy = location.getAccuracy();

        dt.setTimeInMillis(currentTime);
        currentTimeStr = videoDF.format(dt.getTime());

    }

    @Override
    public void onProviderDisabled(String provider) {
    }

    @Override
    public void onProviderEnabled(String provider) {
    }

    @Override
    public void onStatusChanged(String provider, int status, Bundle extras) {
    }

    /**
     * Reads the shared fields, so before any update it reports zeros and the placeholder time.
     */
    public static String getInfo() {
        return "Широта " + currentLat.toString() + " Долгота " + currentLon.toString()
                + "\nТочность " + currentAccuracy.toString() + " Время " + currentTimeStr;
    }

    /**
     * Builds the same text as getInfo() from the given fix only, using local copies so the shared
     * fields are left unchanged.
     */
    public static String getInfo(Location location) {
        Double currentLat = location.getLatitude();
        Double currentLon = location.getLongitude();
        Float currentAccuracy = location.getAccuracy();

        SimpleDateFormat videoDF1 = new SimpleDateFormat("dd.MM.yyyy HH:mm:ss");
        Calendar dt1;

        dt1 = Calendar.getInstance();
        dt1.setTimeInMillis(location.getTime());
        String st = videoDF1.format(dt1.getTime());

        return "Широта " + currentLat.toString() + " Долгота " + currentLon.toString()
                + "\nТочность " + currentAccuracy.toString() + " Время " + st;
    }

    public static String getLat(Location location) {
        return Double.toString(location.getLatitude());
    }

    public static String getLon(Location location) {
        return Double.toString(location.getLongitude());
    }

    public static String getAc(Location location) {
        return Float.toString(location.getAccuracy());
    }

    /**
     * A positive ChanelTime wins over the fix time. If both are 0 or less, the Calendar keeps the
     * current time. Output is always in GMT+03:00, while the other methods use the device zone.
     * Example: location time 1000 and ChanelTime 0 use 1000; ChanelTime 5000 uses 5000 either way.
     */
    public static String getTimeStr(Location location, Long ChanelTime) {
        SimpleDateFormat videoDF1 = new SimpleDateFormat("dd.MM.yyyy HH:mm:ss");
        videoDF1.setTimeZone(TimeZone.getTimeZone("GMT+03:00"));
        Calendar dt1 = Calendar.getInstance();
        Long timeLocs = location.getTime();
        if (timeLocs > 0)
            dt1.setTimeInMillis(timeLocs);
        if (ChanelTime > 0)
            dt1.setTimeInMillis(ChanelTime);
        return videoDF1.format(dt1.getTime());
    }

    /**
     * Checks only enabled providers and prefers GPS over network. Returns null when neither has a
     * cached fix.
     */
    public static Location getLastLoc(){
        Location gpsLocation = null;
        Location networkLocation = null;
        if (locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER)) {
            gpsLocation = locationManager.getLastKnownLocation(LocationManager.GPS_PROVIDER);
        }
        if (locationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER)) {
            networkLocation = locationManager.getLastKnownLocation(LocationManager.NETWORK_PROVIDER);
        }
        if (gpsLocation != null) {
            return gpsLocation;
        }else
            return networkLocation;
    }

    /**
     * Returns "SN", "S", "N" or "" depending on which of GPS and network are enabled.
     */
    public static String getStatus(){
        String st = "";
        if (locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER)) {
            st = "S";
        }
        if (locationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER)) {
            st = st + "N";
        }
        return st;
    }


}
