/*
 * Shows one device group as a grid. At view creation it reads the group id and name from its
 * arguments and fills its list from HomeFragment.thiz.deviceList: the whole list for id 0,
 * otherwise only the devices whose group id matches. Taps open the device screen, and long presses
 * open a popup of per-device actions that includes an unbind confirmation. A broadcast receiver,
 * registered with the view and removed in onDestroy, reruns the same filtering through update on
 * pull-refresh or device-state actions. Grid scrolling switches the home screen's pull-to-refresh
 * layout on or off.
 */
package com.belvolix.cloud.fragment;

import android.annotation.SuppressLint;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.GridView;
import android.widget.TextView;

import androidx.annotation.Nullable;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.PopupMenu;
import androidx.fragment.app.Fragment;

import com.belvolix.cloud.R;
import com.belvolix.cloud.activity.DefendsActivity;
import com.belvolix.cloud.activity.DevBindStateActivity;
import com.belvolix.cloud.activity.DeviceActivity;
import com.belvolix.cloud.activity.DeviceGeneralSettingActivity;
import com.belvolix.cloud.activity.EmergencyContactActivity;
import com.belvolix.cloud.adapter.DeviceGridAdapter;
import com.belvolix.cloud.common.Constants;
import com.belvolix.cloud.pojo.DevBind.Device;
import com.belvolix.cloud.utils.HTCloudUtil;
import com.belvolix.cloud.utils.LogUtil;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

public class GroupFragment extends Fragment implements AbsListView.OnScrollListener{
    private static final String TAG = GroupFragment.class.getSimpleName();
    private static final String KEY_GROUP_ID = "groupid";
    private static final String KEY_GROUP_NAME = "groupname";
    TextView tvName,tvCount;
    GridView gridView;
    DeviceGridAdapter adapter;
    /**
     * Devices shown in the grid. For group 0 this becomes the same list object as
     * HomeFragment.thiz.deviceList rather than a copy, so changes to the home list appear here
     * directly.
     */
    private List<Device> mDeviceListFrag = new ArrayList<>();
    /**
     * Non-null exactly while registered, which lets registerPullRefreshReceiver and onDestroy each
     * act only once.
     */
    private PullRefreshReceiver mPullRefreshReceiver = null;
    int nGroupId;
    public static final String PULL_REFRESH = "pull_refresh";
    public static final String DEV_STATE_CHANGE = "dev_state_change";

    /**
     * Static, so it refers to whichever instance most recently ran onCreateView.
     */
    public static GroupFragment mThis;
    public GroupFragment() {
    }

    /**
     * @param nGoupId 组id
     * @param groupName 组名
     * @return a new GroupFragment
     */
    public static GroupFragment newInstance(int nGoupId, String groupName) {

        // Group id and name travel in the arguments bundle, so they survive fragment recreation
        // and are read back in onCreateView and on PULL_REFRESH.
        GroupFragment fragment = new GroupFragment();
        Bundle bundle = new Bundle();
        bundle.putInt(KEY_GROUP_ID, nGoupId);
        bundle.putString(KEY_GROUP_NAME,groupName);
        fragment.setArguments(bundle);
        return fragment;
    }
    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_group,container,false);
        mThis = this;
        tvName = view.findViewById(R.id.tv_group_name);
        tvCount = view.findViewById(R.id.tv_group_count);
        gridView = view.findViewById(R.id.grid_view_group);
        tvName.setText(getArguments().getString(KEY_GROUP_NAME));
        nGroupId = getArguments().getInt(KEY_GROUP_ID);
        // Id 0 shows every device by sharing the home list. Any other id rebuilds this fragment's
        // own list by matching getGroupid; for example, id 3 keeps only devices whose group id is
        // 3.
        if (nGroupId == 0){
            mDeviceListFrag = HomeFragment.thiz.deviceList;
        }else{
            mDeviceListFrag.clear();
            if (HomeFragment.thiz.deviceList.size()>0) {
                for (Device device : HomeFragment.thiz.deviceList) {
                    if (device.getGroupid() == nGroupId) {
                        mDeviceListFrag.add(device);
                    }
                }
            }
        }
        // The label is the list size followed by a fixed suffix, so five devices give "5个设备".
        tvCount.setText(mDeviceListFrag.size()+"个设备");
        adapter = new DeviceGridAdapter(getContext(),mDeviceListFrag);
        gridView.setAdapter(adapter);
        adapter.setDeviceGridListener(new DeviceGridAdapter.DeviceGridListener() {
            @Override
            public void onItemLongClick(View view, int position) {
                // The adapter position is used as an index into mDeviceListFrag, the same list
                // handed to the adapter.
                Device device = mDeviceListFrag.get(position);
                PopupMenu menu = new PopupMenu(view.getContext(),view);
                menu.getMenuInflater().inflate(R.menu.menu_device,menu.getMenu());
                menu.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
                    @SuppressLint("NonConstantResourceId")
                    @Override
                    public boolean onMenuItemClick(MenuItem item) {
                        switch (item.getItemId()) {
                            case R.id.device_share:
                                startActivity(new Intent(getContext(), DevBindStateActivity.class).putExtra("device_data", device));
                                break;
                            case R.id.device_contact:
                                startActivity(new Intent(getContext(), EmergencyContactActivity.class).putExtra("device_data", device));
                                break;
                            // Unlike the other actions, the defend screen receives only the device
                            // id and power type, not the whole device.
                            case R.id.device_defend:
                                Intent intent = new Intent(getContext(), DefendsActivity.class);
                                intent.putExtra("devdbid", device.getDevdbid());
                                intent.putExtra("powertype",device.getPowertype());
                                startActivity(intent);
                                break;
                            case R.id.device_general_setting:
                                // Started for a result, keyed by
                                // Constants.REQUEST_CODE_DEVICE_GENERAL_SETTING.
                                startActivityForResult(new Intent(getContext(), DeviceGeneralSettingActivity.class).putExtra("device_data", device),Constants.REQUEST_CODE_DEVICE_GENERAL_SETTING);
                                break;
                            case R.id.device_delete:
                                showConfirmDeleteDialog(device.getDbid(), device.getDevname(), device.getPowertype());
                                break;
                        }
                        // Returning false reports the menu click as not consumed.
                        return false;
                    }
                });
                menu.show();
            }

            @Override
            public void onItemClick(View view, int position) {
                // Guards against indexing into an empty list.
                if (mDeviceListFrag.size() > 0) {
                    Device device = mDeviceListFrag.get(position);
                    Intent intent = new Intent(getContext(), DeviceActivity.class);
                    // Tells DeviceActivity which screen launched it, using this class's simple
                    // name.
                    intent.putExtra("activity", GroupFragment.class.getSimpleName());
                    Bundle bundle = new Bundle();
                    bundle.putParcelable("device_data", device);
                    intent.putExtras(bundle);
                    startActivity(intent);
                }
            }
        });
        gridView.setOnScrollListener(this);
        // Registered only after the views and adapter exist, because the receiver's update writes
        // to tvCount and the adapter.
        registerPullRefreshReceiver();
        return view;
    }
    @Override
    public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {

        // Pull-to-refresh stays enabled only while the first row is visible and its top sits
        // exactly at y 0. If the grid is scrolled 10 px into the first row, y is -10 and refresh
        // is disabled. When no child view exists yet, the setting is left unchanged.
        if (firstVisibleItem == 0) {
            View subView = gridView.getChildAt(0);
            if (subView != null) {
                HomeFragment.thiz.pullRefreshLayout.setEnabled(subView.getY() == 0);
            }
        }else {
            HomeFragment.thiz.pullRefreshLayout.setEnabled(false);
        }
    }

    @Override
    public void onScrollStateChanged(AbsListView view, int scrollState) {

    }

    @Override
    public void onDestroy() {
        LogUtil.d(TAG,"onDestroy");
        // Unregisters once and clears the field, so a repeated destroy does not unregister twice.
        if (mPullRefreshReceiver != null) {
            getContext().unregisterReceiver(mPullRefreshReceiver);
            mPullRefreshReceiver = null;
        }
        super.onDestroy();
    }

    private void showConfirmDeleteDialog(final int dbid, final String devName,final int powerType) {
        // requireNonNull throws immediately if the fragment has no context, instead of building a
        // dialog without one.
        AlertDialog.Builder builder = new AlertDialog.Builder(Objects.requireNonNull(getContext()));
        builder.setTitle(getString(R.string.tip));
        // A power type of 0 gets a longer message warning that, as the primary account, unbinding
        // also removes shared accounts' access to the device. Any other value gets a plain
        // confirmation naming the device.
        if (powerType == 0) {
            builder.setMessage("您是该设备主账号,解除绑定将同时删除分享账号的设备权限,您确定解除绑定" + devName + "吗?");
        } else {
            builder.setMessage("您确定解除绑定" + devName + "吗?");
        }
        // A null listener means "no" simply dismisses the dialog.
        builder.setNegativeButton(android.R.string.no, null);
        builder.setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // The unbind request is sent only from the confirm button.
                HTCloudUtil.delDevBind(dbid, 1);
            }
        });
        builder.create().show();
    }

    void registerPullRefreshReceiver(){
        // The null check prevents a second registration of the same receiver if the view is
        // created again while the fragment lives.
        if (mPullRefreshReceiver == null){
            mPullRefreshReceiver = new PullRefreshReceiver();
            IntentFilter filter = new IntentFilter();
            filter.addAction(PULL_REFRESH);
            filter.addAction(DEV_STATE_CHANGE);
            getContext().registerReceiver(mPullRefreshReceiver,filter);
        }
    }
    class PullRefreshReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            // Switches on the action; requireNonNull throws if a broadcast arrives without one.
            switch (Objects.requireNonNull(intent.getAction())) {
                case PULL_REFRESH:
                    // PULL_REFRESH reloads the id and name from the arguments before refiltering,
                    // while DEV_STATE_CHANGE refilters with the current id.
                    nGroupId = getArguments().getInt(KEY_GROUP_ID);
                    tvName.setText(getArguments().getString(KEY_GROUP_NAME));
                    update();
                    break;
                case DEV_STATE_CHANGE:
                    update();
                    break;
                default:
                    break;
            }
        }
    }
    /**
     * Repeats the filtering from onCreateView against the current home list, then refreshes the
     * count and the grid.
     */
    public void update(){
        if (nGroupId == 0){
            mDeviceListFrag = HomeFragment.thiz.deviceList;
        }else{
            mDeviceListFrag.clear();
            if (HomeFragment.thiz.deviceList.size()>0) {
                for (Device device : HomeFragment.thiz.deviceList) {
                    if (device.getGroupid() ==nGroupId) {
                        mDeviceListFrag.add(device);
                    }
                }
            }
        }

        tvCount.setText(mDeviceListFrag.size()+"个设备");
        // Hands the rebuilt list to the adapter; for group 0 this is the home list itself.
        adapter.update(mDeviceListFrag);
    }
}
