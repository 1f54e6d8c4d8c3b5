/*
 * Wraps an AMap location client for single location requests. The constructor sets up a single,
 * GPS-first request and registers the object as its own listener, and startLocation begins the
 * request. onLocationChanged turns the SDK's answer into one of two abstract hasLocations
 * overloads that a subclass implements: an error code, or the location plus a JSON summary.
 */
package com.valbebex.wntech;

import android.content.Context;

import com.amap.api.location.AMapLocation;
import com.amap.api.location.AMapLocationClient;
import com.amap.api.location.AMapLocationClientOption;
import com.amap.api.location.AMapLocationListener;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 高德定位：startLocation() 单次定位（高精度模式，GPS优先），成功回调 hasLocations(定位, JSON信息)，失败回调 hasLocations(错误码)
 */
public abstract class wnlocations implements AMapLocationListener {
    private AMapLocationClient locationClient;

    public wnlocations(Context context) {
        locationClient = new AMapLocationClient(context);
        AMapLocationClientOption option = new AMapLocationClientOption();
        // Once-location makes the client deliver a single result per start instead of continuous
        // updates.
        option.setOnceLocation(true);
        option.setGpsFirst(true);
        locationClient.setLocationOption(option);
        locationClient.setLocationListener(this);
    }

    //启动定位
    public void startLocation() {
        locationClient.startLocation();
    }

    @Override
    public void onLocationChanged(AMapLocation amapLocation) {
        // Any code other than success goes to the int overload, and no JSON is built.
        if (amapLocation.getErrorCode() != AMapLocation.LOCATION_SUCCESS) {
            hasLocations(amapLocation.getErrorCode());
            return;
        }
        JSONObject infos = new JSONObject();
        // The keys are latitude, longitude, accuracy and address. If a put throws, the object
        // built so far is still sent.
        try {
            infos.put("latitude", amapLocation.getLatitude());
            infos.put("longitude", amapLocation.getLongitude());
            infos.put("accuracy", amapLocation.getAccuracy());
            infos.put("address", amapLocation.getAddress());
        } catch (JSONException e) {
            e.printStackTrace();
        }
        hasLocations(amapLocation, infos.toString());
    }

    //定位成功
    protected abstract void hasLocations(AMapLocation amapLocation, String infos);

    //定位失败，error 为高德错误码
    protected abstract void hasLocations(int error);
}
