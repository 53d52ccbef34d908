/*
 * Lists device shares as swipeable rows showing the device name, the account it is shared with and
 * the share end time, with modify and delete buttons revealed by swiping. generateView builds each
 * new row view once and wires the buttons. fillValues fills the row on each bind and writes its
 * position to the view tag. The buttons read that tag, so after a view is reused they report the
 * row it now shows, and then close the swipe. update replaces the list and refreshes.
 */
package com.belvolix.cloud.adapter;

import android.content.Context;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.daimajia.swipe.SimpleSwipeListener;
import com.daimajia.swipe.SwipeLayout;
import com.daimajia.swipe.adapters.BaseSwipeAdapter;
import com.belvolix.cloud.R;
import com.belvolix.cloud.pojo.DevBindState;

import java.util.List;

public class DevBindStateAdapter extends BaseSwipeAdapter {

    private Context mContext;
    private List<DevBindState.DeviceState> mDeviceStateList;

    private DevBindStateListener mListener;

    public DevBindStateAdapter(Context mContext, List<DevBindState.DeviceState> mDeviceStateList) {
        this.mContext = mContext;
        this.mDeviceStateList = mDeviceStateList;
    }

    public void setDevBindStateListener(DevBindStateListener mListener) {
        this.mListener = mListener;
    }

    public void update(List<DevBindState.DeviceState> mDeviceStateList) {
        this.mDeviceStateList = mDeviceStateList;
        notifyDataSetChanged();
    }

    @Override
    public void fillValues(int pos, View convertView) {
        DevBindState.DeviceState deviceState = mDeviceStateList.get(pos);
        // Read back by the modify and delete buttons set in generateView.
        convertView.setTag(pos);
        TextView tvDevName = convertView.findViewById(R.id.tv_devname_dev_bind_state_item);
        TextView tvAuthName = convertView.findViewById(R.id.tv_authname_dev_bind_state_item);
        TextView tvLimitTime = convertView.findViewById(R.id.tv_limittime_dev_bind_state_item);
        tvDevName.setText(deviceState.getDevname());
        // Shows the nickname, falling back to the login name when the nickname is null or empty.
        tvAuthName.setText(TextUtils.isEmpty(deviceState.getNickname()) ? deviceState.getLoginname() : deviceState.getNickname());
        // The end time is shown exactly as received, after a fixed label.
        tvLimitTime.setText("分享截止:" + deviceState.getLimittime());
    }

    @Override
    public View generateView(int pos, ViewGroup viewGroup) {
        View convertView = View.inflate(mContext, R.layout.layout_dev_bind_state_item, null);
        SwipeLayout swipeLayout = convertView.findViewById(R.id.swipe_layout_dev_bind_state_item);
        swipeLayout.addSwipeListener(new SimpleSwipeListener() {
            @Override
            public void onOpen(SwipeLayout layout) {
                super.onOpen(layout);
            }
        });
        convertView.findViewById(R.id.modify_dev_bind_state_item).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The position comes from the tag set in fillValues, not from the pos this view
                // was created for.
                mListener.onModify(view, (Integer) convertView.getTag());

                swipeLayout.close(true);
            }
        });
        convertView.findViewById(R.id.delete_dev_bind_state_item).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                mListener.onDelete(view, (Integer) convertView.getTag());

                swipeLayout.close(true);
            }
        });
        return convertView;
    }

    @Override
    public int getCount() {
        // A null list gives zero rows.
        return mDeviceStateList == null ? 0 : mDeviceStateList.size();
    }

    @Override
    public Object getItem(int i) {
        return mDeviceStateList.get(i);
    }

    @Override
    public long getItemId(int i) {
        return i;
    }

    @Override
    public int getSwipeLayoutResourceId(int i) {
        return R.id.swipe_layout_dev_bind_state_item;
    }

    public interface DevBindStateListener {
        void onModify(View v, int pos);

        void onDelete(View v, int pos);
    }
}
