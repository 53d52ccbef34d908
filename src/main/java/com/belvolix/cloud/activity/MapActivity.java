/*
 * Shows a map with the user's live position and, for each device in HomeFragment.thiz.deviceList
 * with parseable coordinates, a status icon and a name label. onCreate requests coarse location,
 * sets up the map, starts a location client that reports about once a second, and adds the device
 * overlays. MyLocationListener pushes each fix to the map. The lifecycle methods pass onResume,
 * onPause and onDestroy to the MapView; onDestroy stops the client and sets mMapView to null,
 * which the listener treats as the signal to ignore late fixes.
 */
package com.belvolix.cloud.activity;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;
import android.location.LocationManager;
import android.os.Build;
import android.os.Bundle;
import android.view.View;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.baidu.location.BDAbstractLocationListener;
import com.baidu.location.BDLocation;
import com.baidu.location.LocationClient;
import com.baidu.location.LocationClientOption;
import com.baidu.mapapi.map.BaiduMap;
import com.baidu.mapapi.map.BitmapDescriptor;
import com.baidu.mapapi.map.BitmapDescriptorFactory;
import com.baidu.mapapi.map.MapStatusUpdate;
import com.baidu.mapapi.map.MapStatusUpdateFactory;
import com.baidu.mapapi.map.MapView;
import com.baidu.mapapi.map.MarkerOptions;
import com.baidu.mapapi.map.MyLocationData;
import com.baidu.mapapi.map.TextOptions;
import com.baidu.mapapi.model.LatLng;
import com.belvolix.cloud.R;
import com.belvolix.cloud.common.Constants;
import com.belvolix.cloud.fragment.HomeFragment;
import com.belvolix.cloud.pojo.DevBind;

public class MapActivity extends AppCompatActivity {
    private static final String TAG = "MapActivity";

    /**
     * Set to null in onDestroy; MyLocationListener checks it to drop fixes that arrive after the
     * screen is gone.
     */
    private MapView mMapView = null;

    private BaiduMap mBaiduMap;
    private LocationClient mLocationClient;
    /** True until the first location fix has centred the map. */
    private boolean bFirstLocation = true;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_map);
        Toolbar toolbar = findViewById(R.id.tool_bar_map);
        setSupportActionBar(toolbar);
        getSupportActionBar().setTitle("地图展示");
        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                finish();
            }
        });
        // The permission request is asynchronous, so the setup below runs without waiting for the
        // user's answer.
        requestAccessLocationPermission();
        mMapView = findViewById(R.id.bmapView);
        mBaiduMap = mMapView.getMap();
        // Must be enabled for setMyLocationData in the listener to draw the position dot.
        mBaiduMap.setMyLocationEnabled(true);
        mLocationClient = new LocationClient(this);
        LocationClientOption locationClientOption = new LocationClientOption();
        locationClientOption.setOpenGps(true);
        // Asks for fixes in the map's own lat/lng system, so they can be handed to the map without
        // conversion; device coordinates are used as given.
        locationClientOption.setCoorType("bd09ll");
        // A scan span of 1000 ms means about one fix per second. The first fix centres the map in
        // the listener.
        locationClientOption.setScanSpan(1000);
        mLocationClient.setLocOption(locationClientOption);
        MyLocationListener myLocationListener = new MyLocationListener();
        mLocationClient.registerLocationListener(myLocationListener);
        mLocationClient.start();

        // Relies on HomeFragment.thiz.deviceList being filled before this screen opens.
        int nCount = HomeFragment.thiz.deviceList.size();
        for(int i = 0; i< nCount; ++i){
            DevBind.Device device = HomeFragment.thiz.deviceList.get(i);
            // A device missing either coordinate, or with one that is empty or not numeric, is
            // skipped. Parsing to float limits precision: near 119 degrees the step is 2^-17,
            // about 7.6e-6 degrees, which is under a metre.
            if(device.getLat() == null || device.getLng() == null){
                continue;
            }
            float lat;
            float lng;
            try {
                lat = Float.parseFloat(device.getLat());
                lng = Float.parseFloat(device.getLng());
            } catch (NumberFormatException e) {
                continue;
            }
            LatLng latLng = new LatLng(lat, lng);

            // Icons come in online/offline pairs chosen by host type: status 1 picks the online
            // icon, any other status the offline one, and host types not listed get the generic
            // mark.
            int nHosttype = device.getHosttype();
            int nStatus = device.getStatus();
            BitmapDescriptor bitmapDescriptor;

            // The named constant and this literal share the same icon pair.
            if(nHosttype == Constants.HOST_TYPE_HT_SD_NB || nHosttype == 134243073){
                if(nStatus == 1){
                    bitmapDescriptor = BitmapDescriptorFactory.fromResource(R.drawable.yanganonline);
                }else{
                    bitmapDescriptor = BitmapDescriptorFactory.fromResource(R.drawable.yanganoffline);
                }
            }else if(nHosttype == 134243084){
                if(nStatus == 1){
                    bitmapDescriptor = BitmapDescriptorFactory.fromResource(R.drawable.wateronline);
                }else{
                    bitmapDescriptor = BitmapDescriptorFactory.fromResource(R.drawable.wateroffline);
                }
            }else if(134243075 == nHosttype){
                if(nStatus == 1){
                    bitmapDescriptor = BitmapDescriptorFactory.fromResource(R.drawable.mencionline);
                }else{
                    bitmapDescriptor = BitmapDescriptorFactory.fromResource(R.drawable.mencioffline);
                }
            }else if(134243077 == nHosttype){
                if(nStatus == 1){
                    bitmapDescriptor = BitmapDescriptorFactory.fromResource(R.drawable.buttononline);
                }else{
                    bitmapDescriptor = BitmapDescriptorFactory.fromResource(R.drawable.buttonoffline);
                }
            }else if(134243085 == nHosttype){
                if(nStatus == 1){
                    bitmapDescriptor = BitmapDescriptorFactory.fromResource(R.drawable.dicionline);
                }else{
                    bitmapDescriptor = BitmapDescriptorFactory.fromResource(R.drawable.dicioffline);
                }
            }else{
                bitmapDescriptor = BitmapDescriptorFactory.fromResource(R.drawable.icon_openmap_mark);
            }

            MarkerOptions markerOptions = new MarkerOptions().position(latLng).icon(bitmapDescriptor);
            // Colours are ARGB: 0xAAFFFF00 is yellow at alpha 170 of 255, about 67 percent opaque,
            // and 0xFFFF00FF is opaque magenta. The label sits at the same point as the marker.
            TextOptions textOptions =
                    new TextOptions()
                            .text(device.getDevname())
                            .bgColor(0xAAFFFF00)
                            .fontSize(24)
                            .fontColor(0xFFFF00FF)
                            .position(latLng);
            // Two overlays per device, so n placed devices add 2n overlays.
            mBaiduMap.addOverlay(markerOptions);
            mBaiduMap.addOverlay(textOptions);
        }

        // Checks only the GPS provider and only warns; location still starts when it is off.
        LocationManager locationManager = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
        if(!locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER)){
            Toast.makeText(this, " 未打开位置开关，可能导致定位失败或定位不准", Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Does nothing below API 23 or when coarse location is already granted. Otherwise the
     * rationale toast shows only when the system says one is due, and the request with code 1
     * always follows.
     */
    public void requestAccessLocationPermission(){
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.M){
            if(ContextCompat.checkSelfPermission(this,
                    Manifest.permission.ACCESS_COARSE_LOCATION)!= PackageManager.PERMISSION_GRANTED){
                if(ActivityCompat.shouldShowRequestPermissionRationale(this,
                        Manifest.permission.ACCESS_COARSE_LOCATION)){
                    Toast.makeText(getApplicationContext(), "自Android 6.0开始需要打开位置权限才可以搜索到设备", Toast.LENGTH_SHORT).show();
                }

                //动态申请

                ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.ACCESS_COARSE_LOCATION}, 1);

            }
        }
    }
    @Override
    protected void onResume() {
        // The MapView must get the same lifecycle calls as the activity to pause and resume its
        // rendering.
        mMapView.onResume();
        super.onResume();
    }

    @Override
    protected void onPause() {
        mMapView.onPause();
        super.onPause();
    }

    @Override
    protected void onDestroy() {
        // Stops the client first so no new fixes arrive while the map is torn down; nulling
        // mMapView makes any fix already in flight return early.
        mLocationClient.stop();
        mBaiduMap.setMyLocationEnabled(false);
        mMapView.onDestroy();
        mMapView = null;
        super.onDestroy();
    }

    public class MyLocationListener extends BDAbstractLocationListener {

        @Override
        public void onReceiveLocation(BDLocation bdLocation) {
            // A null fix, or one arriving after onDestroy, is dropped before it touches the map.
            if(bdLocation == null || mMapView == null){
                return;
            }
            MyLocationData locData = new MyLocationData.Builder()
                    .accuracy(bdLocation.getRadius())
                    .direction(bdLocation.getDirection())
                    .latitude(bdLocation.getLatitude())
                    .longitude(bdLocation.getLongitude()).build();
            mBaiduMap.setMyLocationData(locData);
            // Only the first fix centres the map on the user; later fixes move the location dot
            // alone, so the user can pan the map to look at the devices.
            if (bFirstLocation) {
                bFirstLocation = false;
                MapStatusUpdate mapStatusUpdate = MapStatusUpdateFactory.newLatLng(new LatLng(bdLocation.getLatitude(), bdLocation.getLongitude()));
                mBaiduMap.animateMapStatus(mapStatusUpdate);
            }
        }
    }


}
