/*
 * Lists a device's camera channels by name in a plain ListView adapter and reports a tap on a name
 * to DevChannelListener with its index. getView reuses a passed-in row view when one is given, and
 * rebinds its text and click handler every time. update replaces the channel list and refreshes.
 */
package com.belvolix.cloud.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.belvolix.cloud.R;
import com.belvolix.cloud.pojo.Channel;

import java.util.List;

public class DevChannelAdapter extends BaseAdapter {

    private Context mContext;
    private List<Channel> mChannelList;

    private DevChannelListener mListener;

    public DevChannelAdapter(Context mContext, List<Channel> mChannelList) {
        this.mContext = mContext;
        this.mChannelList = mChannelList;
    }

    public void update(List<Channel> mChannelList) {
        this.mChannelList = mChannelList;
        notifyDataSetChanged();
    }

    public void setDevChannelListener(DevChannelListener mListener) {
        this.mListener = mListener;
    }

    @Override
    public View getView(int i, View convertView, ViewGroup viewGroup) {
        if (convertView == null) {
            convertView = LayoutInflater.from(mContext).inflate(R.layout.layout_dev_channel, viewGroup, false);
        }
        TextView tvChannel = convertView.findViewById(R.id.tv_item_dev_channel);
        tvChannel.setText(mChannelList.get(i).getCameraname());
        // Replaced on every bind, so the captured index i always matches the name now shown, even
        // in a reused row.
        tvChannel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                mListener.onClick(view, i);
            }
        });
        return convertView;
    }

    @Override
    public Object getItem(int i) {
        return mChannelList.get(i);
    }

    @Override
    public int getCount() {
        // A null list gives zero rows.
        return mChannelList == null ? 0 : mChannelList.size();
    }

    @Override
    public long getItemId(int i) {
        return i;
    }

    public interface DevChannelListener {
        void onClick(View v, int pos);
    }
}
