/*
 * Shows a grid of the devices in HomeFragment.thiz.deviceList whose host type, masked with
 * MASK_HOSTTYPE, equals 0. Tapping a device opens VideoRelationActivity with that device as the
 * device_data extra. The filtered list is rebuilt on every resume and passed to the adapter, so
 * changes made on other screens appear when the user returns.
 */
package com.belvolix.cloud.activity;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.GridView;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;

import com.belvolix.cloud.R;
import com.belvolix.cloud.adapter.IotGridAdapter;
import com.belvolix.cloud.base.BaseActivity;
import com.belvolix.cloud.common.Constants;
import com.belvolix.cloud.fragment.HomeFragment;
import com.belvolix.cloud.pojo.DevBind;
import com.belvolix.cloud.utils.LogUtil;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

public class RelationActivity extends BaseActivity {
    private static final String TAG = RelationActivity.class.getSimpleName();
    IotGridAdapter adapter;
    /**
     * Filtered list owned by this screen. It is given to the adapter at creation and again through
     * update on each resume.
     */
    List<DevBind.Device> iotDevices = new ArrayList<>();
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_relation);
        Toolbar toolbar = findViewById(R.id.tool_bar_relation);
        setSupportActionBar(toolbar);
        Objects.requireNonNull(getSupportActionBar()).setTitle(getString(R.string.relation));
        toolbar.setNavigationOnClickListener(v -> finish());
        TextView tvTip = findViewById(R.id.tv_tip_relation);
        initData();
        GridView gridViewRelation = findViewById(R.id.grid_view_relation);
        adapter = new IotGridAdapter(this, iotDevices);
        gridViewRelation.setAdapter(adapter);
        adapter.setDeviceGridListener((view, position) -> {
            // position indexes iotDevices, so this lookup matches the grid only while initData and
            // adapter.update stay paired.
            final DevBind.Device device = iotDevices.get(position);
            LogUtil.d(TAG,"关联设备:"+device.getDevname());
            Intent intent = new Intent(RelationActivity.this,VideoRelationActivity.class);
            intent.putExtra("device_data", device);
            startActivity(intent);
        });
    }

    @Override
    protected void onResume() {
        super.onResume();
        initData();
        adapter.update(iotDevices);
    }

    /**
     * Clears iotDevices and refills it in place, keeping each device whose host type ANDed with
     * MASK_HOSTTYPE is 0. It reads HomeFragment.thiz directly, so that instance must be set before
     * this screen opens.
     */
    private void initData(){
        iotDevices.clear();
        int size = HomeFragment.thiz.deviceList.size();
        for(int i=0; i< size; i++){
            DevBind.Device device = HomeFragment.thiz.deviceList.get(i);
            int deviceType = device.getHosttype() & Constants.MASK_HOSTTYPE;
            if(deviceType == 0
                    || deviceType == 0){
                iotDevices.add(device);
            }
        }
    }

}
