/*
 * Lists every device in the shared HomeFragment device list so the user can pick the one whose
 * event will act as the condition of a linkage. A tap on a device with powertype 0 opens
 * LinkCapacityEventActivity with the device's id, host type and name, plus this screen's class
 * name. Any other powertype shows a toast saying the user lacks permission to add a linkage for
 * that device.
 */
package com.belvolix.cloud.activity;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Toast;

import androidx.appcompat.widget.Toolbar;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.belvolix.cloud.R;
import com.belvolix.cloud.adapter.DeviceLinkAdapter;
import com.belvolix.cloud.base.BaseActivity;
import com.belvolix.cloud.fragment.HomeFragment;
import com.belvolix.cloud.pojo.DevBind;

import java.util.List;

public class LinkAddConditionActivity extends BaseActivity
{
    private RecyclerView mRecyclerView;
    private RecyclerView.LayoutManager layoutManager;

    private DeviceLinkAdapter mAdapter;
    private List<DevBind.Device> mDeviceList;

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_link_add_condition);

        Toolbar toolbar = findViewById(R.id.tool_bar_link_add_condition);
        setSupportActionBar(toolbar);
        getSupportActionBar().setTitle("选择条件");
        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

        mRecyclerView = findViewById(R.id.recycler_view_link_add_condition);

        layoutManager = new LinearLayoutManager(this);
        mRecyclerView.setLayoutManager(layoutManager);

        // The adapter and the click handler share HomeFragment's list object itself, so a clicked
        // position indexes the same device the row shows.
        mDeviceList = HomeFragment.thiz.deviceList;
        mAdapter = new DeviceLinkAdapter(this, mDeviceList);
        mRecyclerView.setAdapter(mAdapter);

        mAdapter.setDeviceLinkListener(new DeviceLinkAdapter.DeviceLinkListener()
        {
            @Override
            public void onItemClick(View view, int position)
            {
                DevBind.Device device = mDeviceList.get(position);
                // Only powertype 0 may add linkages; every other value is refused with a toast.
                if(device.getPowertype() != 0)
                {
                    Toast.makeText(LinkAddConditionActivity.this, "您没有权限给'"+device.getDevname()+"'添加联动", Toast.LENGTH_SHORT).show();
                }
                else
                {
                    int devdbid = device.getDevdbid();
                    int hostType = device.getHosttype();
                    Intent intent = new Intent();
                    intent.setClass(LinkAddConditionActivity.this, LinkCapacityEventActivity.class);
                    intent.putExtra("devid", devdbid);
                    intent.putExtra("hosttype", hostType);
                    intent.putExtra("devname", device.getDevname());
                    // Tells the event screen which screen launched it, as the simple class name.
                    intent.putExtra("activity", LinkAddConditionActivity.class.getSimpleName());
                    startActivity(intent);
                }

            }

            // Long press is left empty, so holding a row does nothing.
            @Override
            public void onItemLongClick(View view, int position)
            {

            }
        });
    }
}
