/*
 * Shows the video channels of one device and lets the user rename a channel through a dialog.
 * onCreate finds the channel list by matching the passed device against
 * HomeFragment.thiz.deviceList and hands that list to the adapter. A rename goes out through
 * HTCloudUtil.modVideoChan, and the reply comes back through the static onModVideoChan, which
 * posts it to the handler. On success the handler renames the matching channel in the list and
 * writes the list back into the shared device. onCreate must run before any reply arrives, because
 * it sets the static handler.
 */
package com.belvolix.cloud.activity;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.Toolbar;

import com.belvolix.cloud.R;
import com.belvolix.cloud.adapter.DevChannelAdapter;
import com.belvolix.cloud.base.BaseActivity;
import com.belvolix.cloud.fragment.HomeFragment;
import com.belvolix.cloud.pojo.Channel;
import com.belvolix.cloud.pojo.DevBind;
import com.belvolix.cloud.pojo.ErrorResult;
import com.belvolix.cloud.utils.HTCloudUtil;
import com.belvolix.cloud.utils.LogUtil;
import com.belvolix.cloud.utils.StringUtil;
import com.google.android.material.textfield.TextInputLayout;
import com.google.gson.Gson;

import java.util.ArrayList;

public class DevChannelActivity extends BaseActivity
{
    private static final String  TAG             = DevChannelActivity.class.getSimpleName();

    /**
     * Message code for a rename reply; it is the only code the handler acts on.
     */
    private static final int     MSG_WHAT_MOD_VIDEO = 1;

    DevChannelHandler mChannelHandler;
    /**
     * Static so that the static onModVideoChan can reach it; it holds the handler created by the
     * latest onCreate.
     */
    static DevChannelHandler     mHandler;

    private ListView             mListView;
    private DevChannelAdapter    mAdapter;

    /**
     * Stays null when there is no intent or no device in deviceList has a matching devdbid; the
     * adapter and the handler both index into it.
     */
    private ArrayList<Channel>   mChannelList;
    private DevBind.Device       mDevice;
    private String               mCameraName;
    /**
     * Set on item click and again on OK; after a success reply the handler looks up the channel to
     * rename by this id.
     */
    private int                  mCameraId;
    private AlertDialog          mDialog = null;

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_dev_channel);

        Intent intent = getIntent();
        if(intent != null)
        {
            // If no device in the loop matches, mChannelList keeps its null value and the loop
            // ends without a break.
            mDevice = intent.getParcelableExtra("device_data");
            final int deviceSize = HomeFragment.thiz.deviceList.size();
            for (int i = 0; i < deviceSize; i++)
            {
                DevBind.Device device = HomeFragment.thiz.deviceList.get(i);
                //只要匹配devdbid然后就拿到channellist
                if (device.getDevdbid() == mDevice.getDevdbid())
                {
                    mChannelList = device.getVchannel();
                    break;
                }
            }
        }

        mChannelHandler = new DevChannelHandler();
        // Must be assigned before any modVideoChan reply comes back, since onModVideoChan posts
        // through this static field.
        mHandler = mChannelHandler;

        Toolbar toolbar = findViewById(R.id.tool_bar_dev_channel);
        setSupportActionBar(toolbar);
        getSupportActionBar().setTitle(getString(R.string.channel_setting));

        toolbar.setNavigationOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                finish();
            }
        });

        TextView     tvTip = findViewById(R.id.tv_tip_dev_channel);
        mListView = findViewById(R.id.list_view_dev_channel);

        mAdapter = new DevChannelAdapter(this, mChannelList);
        mAdapter.setDevChannelListener(new DevChannelAdapter.DevChannelListener()
        {
            @Override
            public void onClick(View v, int position)
            {
                LogUtil.d(TAG, "position = " + mChannelList.get(position).getCameraname());
                Channel channel = mChannelList.get(position);
                mCameraId       = channel.getCameraid();
                showModCameraName(channel);

            }
        });

        mListView.setAdapter(mAdapter);

        // A null list counts as zero channels, so the empty tip stays visible unless at least one
        // channel exists.
        final int size = (mChannelList != null) ? mChannelList.size() : 0;
        if (size > 0)
        {
            tvTip.setVisibility(View.GONE);
        }
    }

    /**
     * Builds a non-cancelable dialog filled with the channel's current name. OK validates the
     * input, sends the request and dismisses. mDialog keeps the dialog so both button listeners
     * can dismiss it.
     */
    private void showModCameraName(final Channel channel)
    {
        final AlertDialog.Builder builder = new AlertDialog.Builder(this);
        final View               view     = LayoutInflater.from(this).inflate(R.layout.layout_dev_channel_dialog, null);

        final TextInputLayout inputLayout = view.findViewById(R.id.input_layout_dev_channel_name);
        final Button          btnCancel   = view.findViewById(R.id.btn_cancel_dev_channel);
        final Button          btnOK       = view.findViewById(R.id.btn_ok_dev_channel);

        inputLayout.getEditText().setText(channel.getCameraname());
        btnCancel.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                mDialog.dismiss();
            }
        });

        btnOK.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                String name = inputLayout.getEditText().getText().toString();
                LogUtil.d(TAG, "showModCameraName OK:" + channel.getCameraname() + "---->" + name);

                // An empty name sets an error on the field and returns, so the dialog stays open
                // for correction.
                if(TextUtils.isEmpty(name))
                {
                    inputLayout.setError(getString(R.string.name_null));
                    return;
                }
                else
                {
                    // The limit uses StringUtil.stringLength rather than String.length; a result
                    // above 100 shows an error and keeps the dialog open.
                    final int length = StringUtil.stringLength(name);
                    if(length > 100)
                    {
                        inputLayout.setError(getString(R.string.name_too_long));
                        return;
                    }
                }

                // Both kept for the reply handler. The local list is changed only after the
                // server reports success.
                mCameraName = name;
                mCameraId = channel.getCameraid();
                // getBytes() with no argument encodes with the platform default charset, which
                // matches the plain new String(bytes) the handler uses on replies.
                HTCloudUtil.modVideoChan(mDevice.getDevdbid(), mDevice.getDevtype(), channel.getCameraid(),
                        name.getBytes());

                mDialog.dismiss();
            }
        });

        builder.setView(view);
        builder.setCancelable(false);
        mDialog = builder.create();
        mDialog.show();
    }

    private class DevChannelHandler extends Handler
    {
        public DevChannelHandler()
        {
        }

        public DevChannelHandler(Looper looper)
        {
        }

        @Override
        public void dispatchMessage(Message msg)
        {
            // The reply bytes are parsed as a JSON ErrorResult; only error_code 0 counts as
            // success, and any other value shows the failure toast with no local change.
            if(msg.what == MSG_WHAT_MOD_VIDEO)
            {
                String      result     = new String((byte[])msg.obj);
                Gson        gson       = new Gson();
                ErrorResult errorResult = gson.fromJson(result, ErrorResult.class);
                int errorCode          = errorResult.getError_code();

                if(errorCode == 0)
                {
                    Toast.makeText(DevChannelActivity.this, getString(R.string.modify_success), Toast.LENGTH_SHORT).show();

                    // Only the first channel whose cameraid equals mCameraId is renamed. For
                    // example, renaming camera 3 to "Gate" changes that entry alone before the
                    // adapter is refreshed.
                    int cameraSize = mChannelList.size();
                    for(int i = 0; i < cameraSize; i++)
                    {
                        final Channel channel = mChannelList.get(i);
                        final int cameraId    = channel.getCameraid();
                        if(cameraId == mCameraId)
                        {
                            channel.setCameraname(mCameraName);
                            mAdapter.update(mChannelList);
                            break;
                        }
                    }

                    // The same devdbid match as in onCreate finds the device whose channel list is
                    // replaced.
                    int size = HomeFragment.thiz.deviceList.size();
                    for (int i = 0; i < size; i++)
                    {
                        final DevBind.Device device = HomeFragment.thiz.deviceList.get(i);
                        final int devDbidOld = device.getDevdbid();
                        if (devDbidOld == mDevice.getDevdbid()) {
                            // Keep the shared device list in sync with the edited channels
                            device.setVchannel(mChannelList);
                            break;
                        }
                    }
                }
                else
                {
                    Toast.makeText(DevChannelActivity.this, getString(R.string.modify_fail), Toast.LENGTH_SHORT).show();
                }
            }
        }
    }

    /**
     * Static entry point that may be called from any thread. It wraps the raw reply in a message
     * so the UI work runs on the handler's looper, and it needs onCreate to have set mHandler
     * first.
     */
    public static void onModVideoChan(byte [] result)
    {
        Message message = mHandler.obtainMessage();
        message.what = MSG_WHAT_MOD_VIDEO;
        message.obj = result;
        mHandler.sendMessage(message);
    }
}
