/*
 * Obtains one location fix, turns it into a place name, and records it both on the server and
 * locally. locationstart does nothing unless fine-location permission is already granted.
 * Otherwise it shows a progress dialog and asks the GPS and network providers for updates, with
 * this object as listener. The first onLocationChanged stops updates, reverse-geocodes the fix and
 * sends the coordinates, place name and android id through SaveServer. It then saves the place
 * name under "pref2", closes the dialog and passes the fix and name to the callback. locationstart
 * must run first, because onLocationChanged uses the manager and dialog it sets.
 */
package jp.velnolor.sakurachat.func;

import android.app.Dialog;
import android.content.Context;
import android.content.pm.PackageManager;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.location.LocationProvider;
import android.os.Bundle;
import android.util.Log;

import androidx.core.content.ContextCompat;

import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import jp.velnolor.sakurachat.R;

public class Class_location2 implements LocationListener {

    public Context mContext;
    public Callback mCb;

    public LocationManager mLocationManager;
    public Dialog dialog;

    public interface Callback { public void onCallback(Location location, String Pref); }


    public Class_location2(Context context, Callback cb){
        mContext = context;
        mCb = cb;
    }

    public void locationstart(){
        // LocationManagerの取得
        mLocationManager = (LocationManager) mContext.getSystemService(Context.LOCATION_SERVICE);

        //位置情報の許可オプション
        if (ContextCompat.checkSelfPermission( mContext, android.Manifest.permission.ACCESS_FINE_LOCATION ) == PackageManager.PERMISSION_GRANTED) {

            //ダイアログを表示
            dialog = new Dialog(mContext);
            // The dialog cannot be cancelled, so it stays until onLocationChanged dismisses it.
            // Without permission there is no dialog, no update and no callback.
            dialog.setContentView(R.layout.dialog_progress);
            dialog.setCancelable(false);
            dialog.setTitle(mContext.getString(R.string.page_step99_update));
            dialog.show();


            //位置情報取得リスナーをセット
            //引数は、最小時間(ミリ秒), 最小距離(m), LocationListener
            mLocationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER, 300, 1, this);
            // Both providers call onLocationChanged. The first fix from either ends the updates,
            // so the upload, local save and callback run once per locationstart.
            mLocationManager.requestLocationUpdates(LocationManager.NETWORK_PROVIDER, 300, 1, this);

        }

    }


    @Override
    public void onLocationChanged(Location location) {
        //緯度：latitude 経度：longitude
        mLocationManager.removeUpdates(this);

        // Empty string when geocoding fails or finds nothing, and that empty value is still
        // uploaded and saved.
        String pref = getCompleteAddressString(location.getLatitude(), location.getLongitude());

        //緯度経度と場所をサーバーに記録
        Constant constant = new Constant();
        Map<String, String> map = new HashMap<>();
        map.put("android_id", constant.getAndroidID(mContext));
        map.put("longitude", String.valueOf(location.getLongitude()));
        map.put("latitude", String.valueOf(location.getLatitude()));
        map.put("pref", pref);

        String url = constant.setGEOUrl(map);

        SaveServer task = new SaveServer(mContext);
        task.setUrl(url); task.execute();

        Class_sqlite class_sqlite = new Class_sqlite(mContext);
        class_sqlite.setSqlProfile(pref,"pref2");


        dialog.dismiss();//ダイアログ終了

        // Exceptions thrown by the callback are swallowed, so they never leave the location
        // listener.
        try {
            mCb.onCallback(location, pref);
        }catch (Exception e){}

    }

    /**
     * Reverse-geocodes to at most one address and joins its admin area and locality with no
     * separator.
     */
    private String getCompleteAddressString(double LATITUDE, double LONGITUDE) {
        String strAdd = "";
        Geocoder geocoder = new Geocoder(mContext, Locale.getDefault());
        try {
            List<Address> addresses = geocoder.getFromLocation(LATITUDE, LONGITUDE, 1);
            if (addresses != null) {

                // An empty result list throws here; the catch below prints it and the method
                // returns "".
                Address returnedAddress = addresses.get(0);

                //都道府県 + 市区町村
                strAdd = returnedAddress.getAdminArea()+returnedAddress.getLocality();

            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return strAdd;


    }



    @Override
    public void onStatusChanged(String provider, int status, Bundle extras) {
        Log.d("debug", "onStatusChanged");

        // Only logs; a status change neither restarts nor stops updates.
        switch(status) {
            case LocationProvider.AVAILABLE:
                Log.d("debug", "LocationProvider.AVAILABLE");
                break;
            case LocationProvider.OUT_OF_SERVICE:
                Log.d("debug", "LocationProvider.OUT_OF_SERVICE");
                break;
            case LocationProvider.TEMPORARILY_UNAVAILABLE:
                Log.d("debug", "LocationProvider.TEMPORARILY_UNAVAILABLE");
                break;
        }

    }




    @Override
    public void onProviderDisabled(String provider) {
        Log.d("DEBUG", "onProviderDisabled");
    }

    @Override
    public void onProviderEnabled(String provider) {
        Log.d("DEBUG", "onProviderEnabled");
    }

}
