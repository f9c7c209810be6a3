/*
 * Finds the device's position, turns it into a city through an HTTP lookup, and keeps the city,
 * its code and the last coordinates in shared preferences. locateCity starts the chain:
 * requestLocation picks a provider and hands a fix to a LocationListener, whose onLocationChanged
 * stores the coordinates, clears "current_city" and calls requestCityByPosition, which passes the
 * parsed GpsData to an OnGetCityListener. The "current_city" entry holds "city:code" text written
 * by saveCurrentCityAndCode and read by getCurrentCity and getCurrentCityCode, which fall back to
 * fixed defaults while it is empty.
 */
package com.jalbezo.liuhaizi.utils;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.provider.Settings;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;

import com.lidroid.xutils.HttpUtils;
import com.lidroid.xutils.exception.HttpException;
import com.lidroid.xutils.http.client.HttpRequest;
import com.jalbezo.liuhaizi.LiuhaiziApp;
import com.jalbezo.liuhaizi.R;
import com.jalbezo.liuhaizi.UrlContainer;
import com.jalbezo.liuhaizi.http.RequestCallBackForJson;
import com.jalbezo.liuhaizi.model.GpsData;
import com.jalbezo.liuhaizi.model.GpsResponse;

import java.util.Calendar;

public class GpsUtils {

    protected static final String TAG = "gps utils";
    /**
     * Shared by setCurrentPosition and requestLocation so the button handlers can reach the dialog
     * they close; each new prompt replaces the reference.
     */
    static Dialog mDialog;


    /**
     * Sends the GET with the fix's latitude and longitude only when NetworkUtils reports a
     * connection; with no network nothing is sent and the listener is never called.
     */
    protected static void requestCityByPosition(final Context c, Location loc,
                                                final OnGetCityListener lisenter) {

        if (NetworkUtils.isNetworkAvalible(c)) {

            HttpUtils http = new HttpUtils();
            http.send(HttpRequest.HttpMethod.GET,
                    UrlContainer.getLocatePositionUrl(loc.getLatitude(), loc.getLongitude() ),
                    new RequestCallBackForJson<GpsResponse>() {
                        @Override
                        public void onLoading(long total, long current, boolean isUploading) {

                        }

                        @Override
                        public void onStart() {

                        }

                        @Override
                        public void onSuccess(GpsResponse result) {

                            // The listener hears only of replies whose meta code is 0; any other
                            // reply, like a failed request, removes "current_city" so the getters
                            // fall back to their defaults.
                            if (result != null && result.meta.code == 0) {
                                Log.d( TAG, "the result =  " + result.data.toString() );
                                lisenter.onGetCity(result.data);
                            }else {
                                ShareePrefUtil.removePrefrenceKey("current_city");
                            }

                        }

                        @Override
                        public void onFailure(HttpException error, String msg) {
                           ShareePrefUtil.removePrefrenceKey("current_city");
                        }
                    });

        }
    }

    /**
     * Offers to switch the saved city when the located city differs from it, and only as often as
     * isShowChangCityDialog allows.
     */
    protected void setCurrentPosition(Context c, GpsData data) {

        final String gpsCity = data.currentCity;
        final String gpsCityCode = data.currentCityCode;

        String currentCity = getCurrentCity();


        if (!TextUtils.equals(currentCity, gpsCity)) {
            if (isShowChangCityDialog()) {
                mDialog = DialogUtil.createOkCancelDialog(
                        c, "城市", "是否需要更换到你当前的城市?",
                        "好的" , "不用",
                        new View.OnClickListener() {

                            @Override
                            public void onClick(View v) {
                                mDialog.dismiss();
                                // Accepting saves the new city and stamps today's day of year but
                                // leaves the show flag as it is, so a later mismatch on the same
                                // day can prompt again.
                                saveCurrentCityAndCode(gpsCity, gpsCityCode);
                                ShareePrefUtil.putPreferenceString("is_show_chang_city_dialog_date", "" + Calendar.getInstance().get(Calendar.DAY_OF_YEAR));
                            }
                        },
                        new View.OnClickListener() {

                            @Override
                            public void onClick(View v) {
                                mDialog.dismiss();
                                // Declining turns the flag off and stamps today, which mutes the
                                // prompt until the day of year changes and isShowChangCityDialog
                                // sets the flag back to true.
                                ShareePrefUtil.putPreferenceBoolean("is_show_chang_city_dialog", false);
                                ShareePrefUtil.putPreferenceString("is_show_chang_city_dialog_date", "" + Calendar.getInstance().get(Calendar.DAY_OF_YEAR));
                            }
                        }
                );
                mDialog.show();
            }
        }

    }

    public static void saveCurrentRealCity(String city) {
        ShareePrefUtil.putPreferenceString("current_real_city", city);
    }

    /**
     * Joins city and code with a colon and mirrors the code into LiuhaiziApp.currentCityCode; for
     * "A" and "7" the entry is "A:7", read back as "A" and "7".
     */
    public static void saveCurrentCityAndCode(String gpsCity, String gpsCityCode) {
        ShareePrefUtil.putPreferenceString("current_city", gpsCity + ":" + gpsCityCode);
        LiuhaiziApp.currentCityCode = gpsCityCode;
    }

    /**
     * Returns the stored flag when the stored date equals today's day of year; on any other day it
     * resets the flag to true and returns true. For example, after declining on day 45 it returns
     * false for the rest of day 45 and true on day 46.
     */
    private boolean isShowChangCityDialog() {

        boolean isShowDialog = true;

        String lastShowDialogDay = ShareePrefUtil.getPreferenceString("is_show_chang_city_dialog_date");
        if (TextUtils.equals(lastShowDialogDay, "" + Calendar.getInstance().get(Calendar.DAY_OF_YEAR))) {
            isShowDialog = ShareePrefUtil.getPreferenceBoolean("is_show_chang_city_dialog");
        } else {
            ShareePrefUtil.putPreferenceBoolean("is_show_chang_city_dialog", true);
        }

        return isShowDialog;
    }

    public static void locateCity(final Context c, final OnGetCityListener listener) {
        requestLocation(c, new LocationListener() {
            @Override
            public void onStatusChanged(String provider, int status, Bundle extras) {

            }

            @Override
            public void onProviderEnabled(String provider) {

            }

            @Override
            public void onProviderDisabled(String provider) {

            }

            @Override
            public void onLocationChanged(Location location) {
                // Clearing "current_city" makes the getters return their defaults until a city is
                // saved again after the lookup.
                if (location != null) {
                    saveLocation(location);
                    ShareePrefUtil.removePrefrenceKey("current_city");
                }
                requestCityByPosition(c, location, listener);
            }
        });
    }

    public static void saveLocation(Location location) {
        ShareePrefUtil.putPreferenceString("current_location",
                location.getLatitude() + ":" + location.getLongitude());
    }

    /**
     * Returns latitude then longitude as strings, split from the "lat:lon" text saveLocation
     * writes; a fixed pair is used when nothing is stored.
     */
    public static String[] getLocation() {
        String location = ShareePrefUtil.getPreferenceString("current_location");

        if (TextUtils.isEmpty(location)) {
            location = "40.004811:116.474606";
        }
        return location.split(":");
    }

    /**
     * With neither the GPS nor the network provider enabled, only a prompt offering the settings
     * screen is shown and the listener is not called.
     */
    public static void requestLocation(final Context c, LocationListener locationListener) {

        String providder;
        LocationManager locationManager = (LocationManager) c.getSystemService(Context.LOCATION_SERVICE);
        boolean gpsEnable = locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER);
        boolean networkEnable = locationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER);

        if (!networkEnable && !gpsEnable) {
            mDialog = DialogUtil.createOkCancelDialog(
                    c, "开启GPS", "是否去设置开启GPS?",
                    "好的", "取消",
                    new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            mDialog.dismiss();
                            goGPSSetting(c);
                        }
                    },
                    new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            mDialog.dismiss();
                        }
                    }
            );
            mDialog.show();

        } else {
            // GPS is preferred over the network provider when both are enabled.
            if (gpsEnable) {
                providder = LocationManager.GPS_PROVIDER;
            } else if (networkEnable) {
                providder = LocationManager.NETWORK_PROVIDER;
            } else {
                return;
            }

            // A cached fix is handed to the listener at once on the calling thread; otherwise a
            // single update is requested, delivered through the calling thread's looper because
            // none is passed.
            Location loc = locationManager.getLastKnownLocation(providder);
            if (loc != null) {
                if (locationListener != null) {
                    locationListener.onLocationChanged(loc);
                }
            } else {
                // One fix only: the registration ends after the first update.
                locationManager.requestSingleUpdate(
                        providder,
                        locationListener,
                        null);
            }
        }
    }

    /**
     * Opens the location source settings screen if some activity resolves it, otherwise the
     * general settings screen, and shows a toast only when neither resolves.
     */
    private static void goGPSSetting(Context c) {
        Intent intent = new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS);
        ResolveInfo info = c.getPackageManager().resolveActivity(intent, PackageManager.GET_ACTIVITIES);
        if (info != null) {
            c.startActivity(intent);
            // DebugUtils.msg has an empty body, so these two calls have no effect.
            DebugUtils.msg(info.activityInfo.toString());
            DebugUtils.msg(info.toString());
        } else {
            intent.setAction(Settings.ACTION_SETTINGS);
            if (c.getPackageManager().resolveActivity(intent, PackageManager.GET_ACTIVITIES) != null) {
                c.startActivity(intent);
            }else {
                AbToastUtil.showToast(c, c.getString(R.string.can_not_config_gps));
            }
        }
    }

    /**
     * Returns the text before the colon of "current_city", or a fixed city name when the entry is
     * empty.
     */
    public static String getCurrentCity() {
        String currentCityAndCode = ShareePrefUtil.getPreferenceString(
                "current_city");

        if (TextUtils.isEmpty(currentCityAndCode)) {
            currentCityAndCode = "温州";
        }else {
            currentCityAndCode = currentCityAndCode.split(":")[0];
        }

        return currentCityAndCode;
    }

    /**
     * Returns the text after the colon, or "1" when the entry is empty; it relies on the colon
     * that saveCurrentCityAndCode writes.
     */
    public static String getCurrentCityCode() {
        String currentCityAndCode = ShareePrefUtil.getPreferenceString(
                "current_city");

        if (TextUtils.isEmpty(currentCityAndCode)) {
            currentCityAndCode = "1";
        }else {
            currentCityAndCode = currentCityAndCode.split(":")[1];
        }

        return currentCityAndCode;
    }

    /**
     * Callback through which requestCityByPosition hands over the GpsData of a lookup whose meta
     * code is 0.
     */
    public interface OnGetCityListener {
        public void onGetCity(GpsData data);
    }

}
