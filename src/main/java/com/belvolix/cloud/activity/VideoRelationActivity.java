/*
 * Lets the user edit which devices are related to the device passed in the intent, and which video
 * channels of each related device are selected. onCreate splits HomeFragment's shared device list
 * into a related list and an unrelated list. It matches each device's devdbid against the current
 * device's relate entries and restores channel ticks from each entry's relatecameraid bitmask.
 * Menu actions open dialogs that add, save or delete relations through HTCloudUtil, move devices
 * between the two lists and broadcast "device_list_change". Server replies arrive through the
 * static callbacks, which hand the raw bytes to a main-looper handler that shows a toast chosen by
 * error_code.
 */
package com.belvolix.cloud.activity;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.ListView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.Toolbar;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.daimajia.swipe.util.Attributes;
import com.belvolix.cloud.R;
import com.belvolix.cloud.adapter.RelateListViewAdapter;
import com.belvolix.cloud.adapter.RelateOptionAdapter;
import com.belvolix.cloud.base.BaseActivity;
import com.belvolix.cloud.common.Constants;
import com.belvolix.cloud.fragment.HomeFragment;
import com.belvolix.cloud.pojo.Channel;
import com.belvolix.cloud.pojo.DevBind;
import com.belvolix.cloud.pojo.ErrorResult;
import com.belvolix.cloud.utils.HTCloudUtil;
import com.belvolix.cloud.utils.LogUtil;
import com.google.gson.Gson;

import java.util.ArrayList;
import java.util.List;

public class VideoRelationActivity extends BaseActivity{

    private static final String TAG = VideoRelationActivity.class.getSimpleName();

    /**
     * Static so the static handler can show toasts; it holds whichever instance ran onCreate most
     * recently.
     */
    private static Context mContext;
    /**
     * Message codes that tell the handler which of the three requests a reply belongs to; each
     * callback sets one of them.
     */
    private static final int MSG_WHAT_VIDEO_RELATE = 1;
    private static final int MSG_WHAT_DELETE_RELATE = 2;
    private static final int MSG_WHAT_SAVE_RELATE = 3;

    /**当前设备**/
    private DevBind.Device mDevice;
    /**已关联设备列表**/
    List<DevBind.Device> relateList = new ArrayList<>();
    /**未关联设备列表**/
    List<DevBind.Device> unrelateList = new ArrayList<>();

    private ListView mListView;
    private RelateListViewAdapter relateAdapter;
    private RelateOptionAdapter optionAdapter;

    /**
     * Bound to the main looper, so handleMessage and its toasts run on the UI thread whatever
     * thread the callbacks are invoked from.
     */
    private static Handler mHandler = new Handler(Looper.getMainLooper()){
        @Override
        public void handleMessage(Message msg) {

            // The payload is the byte array passed to a callback, decoded with the platform
            // default charset and read as JSON into ErrorResult.
            String json = new String((byte[]) msg.obj);
            Gson gson = new Gson();
            ErrorResult result = gson.fromJson(json, ErrorResult.class);

            switch (msg.what){
                case MSG_WHAT_VIDEO_RELATE:
                    // An error_code of 0 counts as success; any other value shows the failure
                    // toast.
                    if (result.getError_code() == 0){
                        Toast.makeText(mContext, "新增成功", Toast.LENGTH_SHORT).show();
                    } else {
                        Toast.makeText(mContext, "新增失败", Toast.LENGTH_SHORT).show();
                    }
                    break;
                case MSG_WHAT_DELETE_RELATE:
                    if (result.getError_code() == 0){
                        Toast.makeText(mContext, "删除成功", Toast.LENGTH_SHORT).show();
                    } else {
                        Toast.makeText(mContext, "删除失败", Toast.LENGTH_SHORT).show();
                    }
                    break;
                case MSG_WHAT_SAVE_RELATE:
                    if (result.getError_code() == 0){
                        Toast.makeText(mContext, "保存成功", Toast.LENGTH_SHORT).show();
                    } else {
                        Toast.makeText(mContext, "保存失败", Toast.LENGTH_SHORT).show();
                    }
                    break;
            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_video_relation);

        mContext = this;
        // The caller must supply the device under "device_data"; the title and every relation
        // lookup below read it without a null check.
        mDevice = getIntent().getParcelableExtra("device_data");

        Toolbar toolbar = findViewById(R.id.tool_bar_video_relation);
        setSupportActionBar(toolbar);
        getSupportActionBar().setTitle(mDevice.getDevname());
        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                finish();
            }
        });

        relateList.clear();
        unrelateList.clear();
        // Entries are the same objects HomeFragment holds, so check flags set here are seen there
        // and survive into later visits.
        for (int i = 0; i < HomeFragment.thiz.deviceList.size(); i ++){
            final DevBind.Device device = HomeFragment.thiz.deviceList.get(i);
            // 按主机类型过滤设备
            if ((device.getHosttype() & Constants.MASK_HOSTTYPE) == 0){
                continue;
            }

            if (mDevice.getRelate() != null && mDevice.getRelate().size() > 0){
                LogUtil.d(TAG, "关联设备:"+ mDevice.getRelate().size());
                // A flag left from an earlier visit must not hide an unrelated device.
                device.setCheck(false);
                for (int j = 0; j < mDevice.getRelate().size(); j ++){
                    // Only the first relate entry with a matching devdbid is used; the break below
                    // stops the search once one is found.
                    if (device.getDevdbid() == mDevice.getRelate().get(j).getRelatedevdbid()){
                        device.setCheck(true);
                        relateList.add(device);

                        // A mask of 0 leaves the channel ticks as they were. Otherwise bit k of
                        // the mask sets channel k; for a mask of 5, channels 0 and 2 are ticked
                        // and the rest cleared.
                        if (mDevice.getRelate().get(j).getRelatecameraid() != 0){
                            for (int k = 0; k < device.getVchannel().size(); k ++){
                                device.getVchannel().get(k).setChecked(((mDevice.getRelate().get(j).getRelatecameraid() >> k) & 1) != 0);
                            }
                        }
                        break;
                    }
                }

                // The flag was cleared before the search, so it is true here only if a relate
                // entry matched.
                if (!device.isCheck()){
                    unrelateList.add(device);
                }
            } else {
                // With no relations, every device that passes the filter is unrelated; the inner
                // loop re-clears device and channel ticks on the whole list each time one is
                // added.
                device.setCheck(false);
                unrelateList.add(device);
                for (int n = 0; n < unrelateList.size(); n ++){
                    unrelateList.get(n).setCheck(false);

                    for (int k = 0; k < unrelateList.get(n).getVchannel().size(); k ++){
                        unrelateList.get(n).getVchannel().get(k).setChecked(false);
                    }
                }
            }
        }

        mListView = findViewById(R.id.list_view_video_relate);
        relateAdapter = new RelateListViewAdapter(this, relateList);
        // Single mode lets only one swipe row be open at a time.
        relateAdapter.setMode(Attributes.Mode.Single);
        mListView.setAdapter(relateAdapter);
        relateAdapter.setRelateListener(new RelateListViewAdapter.RelateListener() {
            @Override
            public void onChanItemClick(View view, int groupPosition, int childPosition) {
                // Counts the channels already ticked on this device to enforce the four-channel
                // limit below.
                int count = 0;
                for (int i = 0; i < relateList.get(groupPosition).getVchannel().size(); i ++){
                    Channel channel = relateList.get(groupPosition).getVchannel().get(i);
                    if (channel.isChecked()){
                        count ++;
                    }
                }

                Channel channel = relateList.get(groupPosition).getVchannel().get(childPosition);

                // 已满4个时仍允许取消勾选
                if (count >= 4 && !channel.isChecked()){
                    Toast.makeText(VideoRelationActivity.this, "最多关联4个通道", Toast.LENGTH_SHORT).show();
                    return;
                }

                // Only the local tick changes; nothing is sent to the server until the save dialog
                // is confirmed.
                channel.setChecked(!channel.isChecked());

                relateAdapter.update(relateList);

                // setPackage keeps the broadcast inside this app.
                Intent intent = new Intent("device_list_change");
                intent.setPackage(getPackageName());
                sendBroadcast(intent);
            }

            @Override
            public void onDelete(View view, int position) {
                showDeleteDialog(position);
            }
        });

        // Shares the unrelateList instance, so the add dialog always shows the current unrelated
        // devices.
        optionAdapter = new RelateOptionAdapter(this, unrelateList);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_relate, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()){
            case R.id.add_relate:
                showRelateOptionDialog();
                break;
            case R.id.save_relate:
                showSaveDialog();
                break;
        }

        // Returns the superclass result even after handling a known item.
        return super.onOptionsItemSelected(item);
    }

    private void showDeleteDialog(final int position){
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(getString(R.string.tip));
        builder.setMessage("确定解除关联吗?");
        builder.setNegativeButton(android.R.string.no, null);
        builder.setPositiveButton("确定", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                LogUtil.d(TAG, "删除关联:"+ relateList.get(position).getDevname());
                // Finds the relate entry for the tapped device and deletes it by that entry's id.
                // A device without a relate entry, such as one added during this visit, gets no
                // request and stays in relateList.
                for (int i = 0; mDevice.getRelate() != null && i < mDevice.getRelate().size(); i ++){
                    if (mDevice.getRelate().get(i).getRelatedevdbid() == relateList.get(position).getDevdbid()){
                        HTCloudUtil.deleteRelation(mDevice.getRelate().get(i).getId());

                        // The device moves back to the unrelated list at once, before the server
                        // replies; success or failure is only reported by the delete callback's
                        // toast.
                        unrelateList.add(relateList.get(position));
                        // Removes by object rather than by index, after the device has been added
                        // to unrelateList.
                        relateList.remove(relateList.get(position));
                        break;
                    }
                }

                relateAdapter.update(relateList);
                optionAdapter.update(unrelateList);

                Intent intent = new Intent("device_list_change");
                intent.setPackage(getPackageName());
                sendBroadcast(intent);
            }
        });
        builder.show();
    }

    private void showSaveDialog(){
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(getString(R.string.tip));
        builder.setMessage("确定保存吗?");
        builder.setNegativeButton(android.R.string.no, null);
        builder.setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                for (int i = 0; i < relateList.size(); i ++){
                    // Builds a bitmask from the camera ids of ticked channels; ticked channels
                    // with cameraid 0 and 2 give 1 | 4 = 5.
                    int cameraId = 0;
                    final DevBind.Device device = relateList.get(i);
                    for (int j = 0; j < device.getVchannel().size(); j ++){
                        final Channel channel = device.getVchannel().get(j);
                        if (channel.isChecked()){
                            cameraId |= 1 << channel.getCameraid();
                        }
                    }

                    // Each relate entry whose relatedevdbid matches the device is saved with the
                    // same mask. Devices related during this visit have no entry in the relate
                    // list and are not sent.
                    for (int x = 0; mDevice.getRelate() != null && x < mDevice.getRelate().size(); x ++){
                        if (device.getDevdbid() == mDevice.getRelate().get(x).getRelatedevdbid()){
                            HTCloudUtil.saveRelation(mDevice.getRelate().get(x).getId(), cameraId);
                        }
                    }
                }

                relateAdapter.update(relateList);

                Intent intent = new Intent("device_list_change");
                intent.setPackage(getPackageName());
                sendBroadcast(intent);
            }
        });
        builder.show();
    }

    private void showRelateOptionDialog(){
        View view = LayoutInflater.from(this).inflate(R.layout.layout_relate_option_dialog, null);
        RecyclerView recyclerView = view.findViewById(R.id.recycler_relate_option);
        recyclerView.setLayoutManager(new LinearLayoutManager(this));
        recyclerView.setAdapter(optionAdapter);
        optionAdapter.setOnRelateOptionListener(new RelateOptionAdapter.RelateOptionListener() {
            @Override
            public void onItemClick(View view, int position) {
                final DevBind.Device device = unrelateList.get(position);
                // Unticking a device also clears all its channel ticks, so no channel of an
                // unticked device is sent.
                device.setCheck(!device.isCheck());
                if (!device.isCheck()){
                    for (int i = 0; i < device.getVchannel().size(); i ++){
                        device.getVchannel().get(i).setChecked(false);
                    }
                }

                LogUtil.d(TAG, "关联:"+ unrelateList.get(position).getDevname());

                optionAdapter.update(unrelateList);
            }

            @Override
            public void onChannelItemClick(View view, int groupPosition, int childPosition) {
                LogUtil.d(TAG, "关联通道:"+ unrelateList.get(groupPosition).getVchannel().get(childPosition).getCameraname());

                final Channel channel = unrelateList.get(groupPosition).getVchannel().get(childPosition);
                channel.setChecked(!channel.isChecked());
                // Ticking a channel ticks its device too. Unticking the last channel leaves the
                // device ticked, and it is then related with a mask of 0.
                if (channel.isChecked()){
                    unrelateList.get(groupPosition).setCheck(true);
                }

                optionAdapter.update(unrelateList);
            }
        });

        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setView(view);
        builder.setTitle("关联");
        builder.setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // Each ticked device is related to the current device with a mask built the same
                // way as in the save dialog, and is added to relateList right away.
                for (int i = 0; i < unrelateList.size(); i ++){
                    final DevBind.Device device = unrelateList.get(i);
                    if (device.isCheck()){
                        int cameraId = 0;
                        for (int j = 0; j < device.getVchannel().size(); j ++){
                            final Channel channel = device.getVchannel().get(j);
                            if (channel.isChecked()){
                                cameraId |= 1 << channel.getCameraid();
                            }
                        }

                        HTCloudUtil.videoRelation(mDevice.getDevdbid(), device.getDevdbid(), cameraId);
                        relateList.add(device);
                    }
                }
                // A device now related leaves the offered list.
                unrelateList.removeAll(relateList);

                relateAdapter.update(relateList);
                optionAdapter.update(unrelateList);

                Intent intent = new Intent("device_list_change");
                intent.setPackage(getPackageName());
                sendBroadcast(intent);
            }
        });
        builder.setNegativeButton(android.R.string.no, null);
        builder.show();
    }

    /**
     * Static entry point that can be called from any thread; it only posts the reply bytes to the
     * main-thread handler under the matching message code.
     */
    public static void onVideoRelationCallback(byte[] bytes) {

        Message message = mHandler.obtainMessage();
        message.what = MSG_WHAT_VIDEO_RELATE;
        message.obj = bytes;
        mHandler.sendMessage(message);
    }

    /**
     * Reply path for deleteRelation, reported as a delete result.
     */
    public static void deleteRelateCallback(byte[] bytes) {

        Message message = mHandler.obtainMessage();
        message.what = MSG_WHAT_DELETE_RELATE;
        message.obj = bytes;
        mHandler.sendMessage(message);
    }

    /**
     * Reply path for saveRelation, reported as a save result.
     */
    public static void saveRelateCallback(byte[] bytes) {
        Message message = mHandler.obtainMessage();
        message.what = MSG_WHAT_SAVE_RELATE;
        message.obj = bytes;
        mHandler.sendMessage(message);
    }
}
