package com.belvolix.cloud.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CheckBox;

import com.belvolix.cloud.R;
import com.belvolix.cloud.pojo.Channel;

import java.util.List;

/**
 * Grid of one device's channels for the relation screens. Each cell shows the channel name and
 * its checked state; a tap only reports the device and channel positions, and the listener
 * changes the state and refreshes the list that holds this grid.
 */
public class ChannelAdapter extends BaseAdapter {

    private Context mContext;
    private List<Channel> mChannelList;
    /**
     * Position of the device that owns these channels, reported back with each tap.
     */
    private int mDevPosition;

    private OnChannelListener mListener;

    public ChannelAdapter(Context context, List<Channel> channelList, int devPosition) {
        this.mContext = context;
        this.mChannelList = channelList;
        this.mDevPosition = devPosition;
    }

    public void setOnChannelListener(OnChannelListener listener) {
        this.mListener = listener;
    }

    @Override
    public int getCount() {
        return mChannelList == null ? 0 : mChannelList.size();
    }

    @Override
    public Object getItem(int position) {
        return mChannelList.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        if (convertView == null) {
            convertView = LayoutInflater.from(mContext).inflate(R.layout.item_channel, parent, false);
        }
        CheckBox cbChannel = convertView.findViewById(R.id.cb_item_channel);
        Channel channel = mChannelList.get(position);
        cbChannel.setText(channel.getCameraname());
        cbChannel.setChecked(channel.isChecked());
        // The box itself is not clickable (see item_channel), so its state always follows the data.
        convertView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (mListener != null) {
                    mListener.onItemClick(v, mDevPosition, position);
                }
            }
        });
        return convertView;
    }

    public interface OnChannelListener {
        void onItemClick(View v, int devPosition, int chanPosition);
    }
}
