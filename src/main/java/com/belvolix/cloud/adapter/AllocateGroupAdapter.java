/*
 * Shows a swipeable list of devices, each row with a status icon, a name and a delete button
 * revealed by swiping. BaseSwipeAdapter calls generateView once per new row view to inflate it and
 * wire the delete button. It then calls fillValues on every bind, which fills the row from
 * mDeviceList and stores the row position in the view tag. The delete click reads that tag, so it
 * reports the row the view now shows rather than the one it was first made for, passes it to the
 * registered OnAllocateGroupListener, and closes the swipe layout. update swaps in a new list and
 * refreshes all rows.
 */
package com.belvolix.cloud.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.daimajia.swipe.SimpleSwipeListener;
import com.daimajia.swipe.SwipeLayout;
import com.daimajia.swipe.adapters.BaseSwipeAdapter;
import com.belvolix.cloud.R;
import com.belvolix.cloud.common.Constants;
import com.belvolix.cloud.pojo.DevBind;

import java.util.List;

public class AllocateGroupAdapter extends BaseSwipeAdapter {

    private Context mContext;
    private List<DevBind.Device> mDeviceList;

    private OnAllocateGroupListener mListener;

    public AllocateGroupAdapter(Context mContext, List<DevBind.Device> mDeviceList) {
        this.mContext = mContext;
        this.mDeviceList = mDeviceList;
    }

    public void setOnAllocateGroupListener(OnAllocateGroupListener mListener) {
        this.mListener = mListener;
    }

    public void update(List<DevBind.Device> mDeviceList) {
        this.mDeviceList = mDeviceList;
        notifyDataSetChanged();
    }

    @Override
    public View generateView(int pos, ViewGroup viewGroup) {

        View view = LayoutInflater.from(mContext).inflate(R.layout.layout_allocate_group, null);
        SwipeLayout swipeLayout = view.findViewById(R.id.swipe_layout_allocate_group_item);
        swipeLayout.addSwipeListener(new SimpleSwipeListener() {
            @Override
            public void onOpen(SwipeLayout layout) {
                super.onOpen(layout);
            }
        });
        view.findViewById(R.id.delete_allocate_item).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The listener must have been set by the time a row is clicked. The position comes
                // from the tag written in fillValues, because pos in this method is only the row
                // the view was first created for.
                mListener.onDelete(view, (Integer) view.getTag());

                // Folds the row back with animation once the delete has been reported.
                swipeLayout.close(true);
            }
        });
        return view;
    }

    @Override
    public void fillValues(int pos, View view) {
        ImageView ivStatus = view.findViewById(R.id.iv_dev_status_allocate_swipe_layout);
        TextView tvName = view.findViewById(R.id.tv_dev_name_allocate_swipe_layout);
        // Read back by the delete button set in generateView.
        view.setTag(pos);
        // Status 1 selects the "on" icon; any other value selects the "off" icon.
        int devstatus = mDeviceList.get(pos).getStatus();
        int type = mDeviceList.get(pos).getHosttype();
        // Types with no bit of MASK_HOSTTYPE set are matched exactly against the known host types,
        // and any unmatched type falls back to the generic icon.
        if ((type & Constants.MASK_HOSTTYPE) == 0) {
            switch (type) {
                // 烟感
                case Constants.HOST_TYPE_HT_SD_NB:
                    ivStatus.setImageResource(devstatus == 1 ? R.drawable.ic_yangan_on : R.drawable.ic_yangan_off);
                    break;
                // 火焰
                case Constants.HOST_TYPE_HT_UFD_NB:
                    ivStatus.setImageResource(devstatus == 1 ? R.drawable.ic_huoyan_on : R.drawable.ic_huoyan_off);
                    break;
                default:
                    ivStatus.setImageResource(devstatus == 1 ? R.drawable.ic_iot_on : R.drawable.ic_iot_off);
                    break;
            }
        } else { //网络摄像机
            ivStatus.setImageResource(devstatus == 1 ? R.drawable.ic_camera_on : R.drawable.ic_camera_off);
        }
        tvName.setText(mDeviceList.get(pos).getDevname());
    }

    @Override
    public int getCount() {
        // A null list reads as zero rows, so the adapter can be built before any data arrives.
        return mDeviceList == null ? 0 : mDeviceList.size();
    }

    @Override
    public Object getItem(int i) {
        return mDeviceList.get(i);
    }

    @Override
    public long getItemId(int i) {
        return i;
    }

    @Override
    public int getSwipeLayoutResourceId(int i) {
        return R.id.swipe_layout_allocate_group_item;
    }

    public interface OnAllocateGroupListener {
        void onDelete(View v, int pos);
    }
}
