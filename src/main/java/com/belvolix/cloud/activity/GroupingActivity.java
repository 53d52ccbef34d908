/*
 * Shows the devices in one group, passed in as the "dev_group" extra, and lets the user move
 * devices into or out of that group. initData splits the device list held by HomeFragment into the
 * group's own devices, shown in the list view, and all others, offered in a picker dialog.
 * Confirming the picker or a removal sends the request through HTCloudUtil, updates both local
 * lists at once and broadcasts "device_list_change". Server replies come back through the static
 * callbacks, which post to GroupingHandler so the toasts run on the main thread. The fields are
 * static so those callbacks can reach them, which means onCreate must have run first.
 */
package com.belvolix.cloud.activity;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.Toolbar;

import com.belvolix.cloud.R;
import com.belvolix.cloud.adapter.AllocateGroupAdapter;
import com.belvolix.cloud.adapter.GroupingAdapter;
import com.belvolix.cloud.base.BaseActivity;
import com.belvolix.cloud.fragment.HomeFragment;
import com.belvolix.cloud.pojo.DevBind;
import com.belvolix.cloud.pojo.DevGroupResult;
import com.belvolix.cloud.pojo.ErrorResult;
import com.belvolix.cloud.utils.HTCloudUtil;
import com.belvolix.cloud.utils.LogUtil;
import com.google.gson.Gson;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class GroupingActivity extends BaseActivity
{
    private static final String TAG = GroupingActivity.class.getSimpleName();

    /**
     * Tells GroupingHandler which kind of request a reply belongs to, so it picks the matching
     * success or failure toast.
     */
    private static final int MSG_WHAT_ALLOCATE_GROUP = 1;
    private static final int MSG_WHAT_DELETE_FROM_GROUP = 2;

    AllocateGroupAdapter mAdapter = null;
    GroupingAdapter mOptionAdapter = null;

    private AlertDialog mSelectDialog;

    /**
     * Static so the static callbacks and the static GroupingHandler can reach them; all three are
     * set in onCreate, so a callback before onCreate has run would find mHandler null.
     */
    private static Context mContext;
    private static DevGroupResult.DevGroup mDevGroup;
    private static GroupingHandler mHandler;

    /**
     * Together these two lists split HomeFragment's device list: a device is in exactly one of
     * them, by whether its groupid equals this group's id.
     */
    private static List<DevBind.Device> mAllocateDevList = new ArrayList<>();
    private static List<DevBind.Device> mOptionDeviceList = new ArrayList<>();

    /**
     * Counts checked devices whose allocation is not yet confirmed. Checking adds one; unchecking,
     * Cancel, declining the confirm dialog and each successful allocate reply take one away.
     * Example: check 3 devices and press OK, and 3 requests go out; the replies take the count to
     * 2, 1 and then 0, and only the last one shows the success toast.
     */
    private static int nSelectCount = 0;

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_grouping);
        mContext = this;

        Intent intent = getIntent();
        // The group must be present: its name becomes the title and its id drives initData and
        // every allocate call.
        mDevGroup = intent.getParcelableExtra("dev_group");

        // The instance field and the static field refer to the same handler. Because it is created
        // here on the main thread, it handles messages on the main looper.
        handler = new GroupingHandler();
        mHandler = handler;

        Toolbar toolbar = findViewById(R.id.tool_bar_grouping);
        setSupportActionBar(toolbar);
        getSupportActionBar().setTitle(mDevGroup.getGroupname());
        toolbar.setNavigationOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                finish();
            }
        });

        // Must run before the adapters are built, since they take the two lists it fills.
        initData();

        ListView listView = findViewById(R.id.list_view_allocate_group);
        mAdapter = new AllocateGroupAdapter(this, mAllocateDevList);
        listView.setAdapter(mAdapter);

        mAdapter.setOnAllocateGroupListener(new AllocateGroupAdapter.OnAllocateGroupListener()
        {
            @Override
            public void onDelete(View view, int position)
            {
                LogUtil.d(TAG, "删除位置position:" + position);
                // The position indexes mAllocateDevList because the list adapter was built on that
                // same list.
                DevBind.Device device = mAllocateDevList.get(position);
                showDeleteDialog(device);
            }
        });
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        getMenuInflater().inflate(R.menu.menu_grouping, menu);
        return true;
    }

    @SuppressLint("NonConstantResourceId")
    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        if(item.getItemId() == R.id.grouping_add_dev)
        {
            showSelectDevDialog();
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * Clears both lists first because they are static and outlive any one activity, so reopening
     * the screen would otherwise add each device a second time. Example: with this group's id 5,
     * devices with groupid 5 go to the allocated list, and those with 0 or 7 go to the options.
     */
    private static void initData()
    {
        mOptionDeviceList.clear();
        mAllocateDevList.clear();
        int size = HomeFragment.thiz.deviceList.size();
        for(int index=0; index<size; index++)
        {
            DevBind.Device device = HomeFragment.thiz.deviceList.get(index);
            if(device.getGroupid() == mDevGroup.getGroupid())
            {
                mAllocateDevList.add(device);
            }
            else
            {
                mOptionDeviceList.add(device);

            }
        }
    }

    private void showSelectDevDialog()
    {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        View view = LayoutInflater.from(this).inflate(R.layout.layout_grouping_dialog, null);
        GridView gridView = view.findViewById(R.id.grid_view_grouping_dialog);

        // A new adapter is built each time the dialog opens, but over the same option list, so
        // check flags set earlier still show until Cancel or OK clears them.
        mOptionAdapter = new GroupingAdapter(this, mOptionDeviceList);
        gridView.setAdapter(mOptionAdapter);

        mOptionAdapter.setGroupingListener(new GroupingAdapter.GroupingListener()
        {
            @Override
            public void onItemCheck(View view, int position, boolean isChecked)
            {
                DevBind.Device device = mOptionDeviceList.get(position);
                // The count only moves when the flag really changes, so a repeated callback for
                // the same state cannot count one device twice.
                if(device.isCheck() != isChecked)//防止android自动回调
                {
                    device.setCheck(isChecked);
                    if(isChecked)
                    {
                        nSelectCount++;
                    }
                    else
                    {
                        nSelectCount--;
                    }
                    // A non-zero groupid means the device already sits in another group (removal
                    // resets it to 0), so the user is asked to confirm the move, with that group's
                    // name found by matching ids.
                    if(isChecked && device.getGroupid()!=0)
                    {
                        List<DevGroupResult.DevGroup> list = HomeFragment.thiz.mDevBind.getGroups();
                        for (int i=0; i<HomeFragment.thiz.mDevBind.getGroups().size(); i++)
                        {
                            if(device.getGroupid() == list.get(i).getGroupid())
                            {
                                showConfirmDialog(device, list.get(i).getGroupname());
                                LogUtil.d(TAG, device.getDevname() + " isChecked:" + device.isCheck());
                            }
                        }
                    }
                }
            }
        });

        Button cancel = view.findViewById(R.id.btn_cancel_grouping_dialog);
        Button ok = view.findViewById(R.id.btn_ok_grouping_dialog);

        cancel.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View view)
            {
                // Clears the check flags so the next time the dialog opens it starts with nothing
                // selected, and takes each cleared device out of the count.
                for(int index=0; index<mOptionDeviceList.size(); index++)
                {
                    if(mOptionDeviceList.get(index).isCheck())
                    {
                        nSelectCount--;
                    }
                    mOptionDeviceList.get(index).setCheck(false);
                }
                mSelectDialog.dismiss();
            }
        });

        ok.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view)
            {
                // Sends one allocate request per checked device and adds it to this group's list
                // right away, without waiting for the reply; each reply later lowers nSelectCount.
                for(int index=0; index<mOptionDeviceList.size(); index++)
                {
                    if(mOptionDeviceList.get(index).isCheck())
                    {
                        HTCloudUtil.allocateGroup(mOptionDeviceList.get(index).getDevdbid(), mDevGroup.getGroupid());
                        mAllocateDevList.add(mOptionDeviceList.get(index));
                    }
                }
                // A second pass with an iterator is needed to drop the checked devices, because
                // removing by index inside the first loop would shift the list and skip entries.
                for(Iterator<DevBind.Device> it = mOptionDeviceList.iterator(); it.hasNext();)
                {
                    DevBind.Device device =it.next();
                    LogUtil.d(TAG, "device:" + device.getDevname() + ",ischeck:" + device.isCheck());
                    if(device.isCheck())
                    {
                        it.remove();
                        // Unchecked, so it comes back unchecked if it is later moved out again.
                        device.setCheck(false);
                    }
                }
                // Both adapters are given their changed lists so the grid and the list redraw.
                mOptionAdapter.update(mOptionDeviceList);
                mAdapter.update(mAllocateDevList);
                mSelectDialog.dismiss();

                // setPackage makes the broadcast explicit to this app's own package, so only its
                // receivers get the change notice.
                Intent intent = new Intent("device_list_change");
                intent.setPackage(getPackageName());
                sendBroadcast(intent);
            }
        });

        builder.setTitle("请选择");
        builder.setView(view);
        mSelectDialog = builder.show();
    }

    /**
     * Declining undoes the check: it lowers the count, clears the flag and refreshes the grid so
     * the box shows unticked. Confirming sets the flag again and refreshes the grid.
     */
    private void showConfirmDialog(DevBind.Device device, String groupname)
    {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(getString(R.string.tip));
        builder.setMessage(device.getDevname()+"已分配到"+groupname+",确定更改吗?");
        builder.setNegativeButton(android.R.string.no, new DialogInterface.OnClickListener()
        {
            @Override
            public void onClick(DialogInterface dialog, int which)
            {
                nSelectCount--;
                device.setCheck(false);
                mOptionAdapter.update(mOptionDeviceList);
            }
        });

        builder.setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener()
        {
            @Override
            public void onClick(DialogInterface dialog, int which)
            {
                device.setCheck(true);
                mOptionAdapter.update(mOptionDeviceList);
            }
        });

        builder.show();
    }

    /**
     * On confirm, the device moves back to the options with groupid 0, so picking it again will
     * not ask about a previous group. The list updates at once, and a toast follows when the reply
     * comes in.
     */
    private void showDeleteDialog(DevBind.Device device)
    {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(getString(R.string.tip));
        builder.setMessage("确定将\""+ device.getDevname() +"\"移出分组吗?");
        builder.setNegativeButton(android.R.string.no, null);

        builder.setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener()
        {
            @Override
            public void onClick(DialogInterface dialog, int which)
            {
                HTCloudUtil.moveOutGroup(device.getDevdbid());
                mOptionDeviceList.add(device);
                device.setGroupid(0);
                mAllocateDevList.remove(device);
                mAdapter.update(mAllocateDevList);

                Intent intent = new Intent("device_list_change");
                intent.setPackage(getPackageName());
                sendBroadcast(intent);
            }
        });

        builder.show();
    }

    /**
     * Gets the raw server reply, possibly on another thread, and wraps it in a message so the
     * parse and the toast happen on the main looper.
     */
    public static void allocateGroupCallback(byte[] data)
    {
        Message msg = mHandler.obtainMessage();
        msg.what = MSG_WHAT_ALLOCATE_GROUP;
        msg.obj = data;
        mHandler.sendMessage(msg);
    }

    public static void deleteFromGroupCallback(byte[] data)
    {
        Message msg = mHandler.obtainMessage();
        msg.what = MSG_WHAT_DELETE_FROM_GROUP;
        msg.obj = data;
        mHandler.sendMessage(msg);
    }

    private GroupingHandler handler;
    /**
     * Overrides dispatchMessage itself, so every message goes straight here and none reaches
     * handleMessage or a posted callback. The reply bytes are decoded with the platform default
     * charset and read as an ErrorResult, where error_code 0 means success.
     */
    private static class GroupingHandler extends Handler
    {
        @Override
        public void dispatchMessage(Message msg)
        {
            String resultStr = new String((byte[])msg.obj);
            Gson gson = new Gson();
            ErrorResult result = gson.fromJson(resultStr, ErrorResult.class);

            if(result.getError_code() == 0)
            {
                switch (msg.what)
                {
                    case MSG_WHAT_ALLOCATE_GROUP:
                        // Lowered once per successful allocation, so the success toast appears
                        // once, for the last reply of a batch.
                        nSelectCount--;
                        if(nSelectCount == 0)
                        {
                            Toast.makeText(mContext, "分配成功", Toast.LENGTH_SHORT).show();
                        }
                        break;
                    case MSG_WHAT_DELETE_FROM_GROUP:
                        Toast.makeText(mContext, "移出成功", Toast.LENGTH_SHORT).show();
                        break;
                    default:
                        break;
                }
            }
            else
            {
                // Each failed reply gets its own toast, so a batch with several failures shows
                // several.
                switch (msg.what)
                {
                    case MSG_WHAT_ALLOCATE_GROUP:
                        Toast.makeText(mContext, "分配失败", Toast.LENGTH_SHORT).show();
                        break;
                    case MSG_WHAT_DELETE_FROM_GROUP:
                        Toast.makeText(mContext, "移出失败", Toast.LENGTH_SHORT).show();
                        break;
                    default:
                        break;
                }
            }
        }
    }
}
