/*
 * Backs a swipe-to-delete list of devices using the swipe library's BaseSwipeAdapter, which calls
 * generateView to create a row and fillValues to bind it. Each row shows the device name and an on
 * or off camera icon. When the device has video channels, the row also shows a grid of them driven
 * by a ChannelAdapter. Channel taps and delete taps go to the RelateListener. The delete handler
 * is wired once in generateView and finds its device through the position tag that fillValues
 * stores on the row.
 */
package com.belvolix.cloud.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.TextView;

import com.daimajia.swipe.SimpleSwipeListener;
import com.daimajia.swipe.SwipeLayout;
import com.daimajia.swipe.adapters.BaseSwipeAdapter;
import com.belvolix.cloud.R;
import com.belvolix.cloud.pojo.DevBind;

import java.util.List;

public class RelateListViewAdapter extends BaseSwipeAdapter {
    private List<DevBind.Device> mDeviceList;
    private Context mContext;
    private RelateListener mListener;

    public RelateListViewAdapter(Context context, List<DevBind.Device> deviceList) {
        this.mContext = context;
        this.mDeviceList = deviceList;
    }

    public void setRelateListener(RelateListener listener) {
        this.mListener = listener;
    }

    public void update(List<DevBind.Device> deviceList) {
        this.mDeviceList = deviceList;
        notifyDataSetChanged();
    }

    @Override
    public int getCount() {
        // A null list yields zero rows.
        return mDeviceList == null ? 0 : mDeviceList.size();
    }

    @Override
    public Object getItem(int position) {
        return null;
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public void fillValues(int position, View convertView) {
        ImageView ivIcon = convertView.findViewById(R.id.iv_dev_status_relate_swipe_layout);
        TextView tvName = convertView.findViewById(R.id.tv_dev_name_relate_swipe_layout);
        DevBind.Device device = mDeviceList.get(position);
        // Read back by the delete button set in generateView.
        convertView.setTag(position);
        tvName.setText(device.getDevname());
        // A status of 1 shows the on icon as the background; every other value shows the off icon.
        if (device.getStatus() == 1) {
            //Device On
            ivIcon.setBackground(mContext.getResources().getDrawable(R.drawable.ic_camera_on));
        } else {
            //Device Off
            ivIcon.setBackground(mContext.getResources().getDrawable(R.drawable.ic_camera_off));
        }
        GridView gridView = convertView.findViewById(R.id.grid_view_relate_swipe_layout);
        // An empty channel list hides the grid; otherwise a new ChannelAdapter is built for this
        // row on every fill and given the row's position.
        if (device.getVchannel().size() > 0) {
            gridView.setVisibility(View.VISIBLE);
            //设置表和通道的Adapter
            ChannelAdapter channelAdapter = new ChannelAdapter(mContext, device.getVchannel(), position);
            channelAdapter.setOnChannelListener(new ChannelAdapter.OnChannelListener() {
                @Override
                public void onItemClick(View view, int position, int chanPos) {
                    // Passes the device and channel positions on exactly as the channel adapter
                    // reports them.
                    mListener.onChanItemClick(view, position, chanPos);
                }
            });
            gridView.setAdapter(channelAdapter);
        } else {
            gridView.setVisibility(View.GONE);
        }
    }

    @Override
    public View generateView(final int position, ViewGroup parent) {
        View view = LayoutInflater.from(mContext).inflate(R.layout.list_view_relate_item, null);
        final SwipeLayout swipeLayout = view.findViewById(R.id.swipe_layout_relate_item);
        // The open callback only defers to the library's default handling and adds no behaviour.
        swipeLayout.addSwipeListener(new SimpleSwipeListener() {
            @Override
            public void onOpen(SwipeLayout layout) {
                super.onOpen(layout);
            }
        });
        // Deletion reports the position the row was last filled for and then closes the swipe
        // with animation.
        view.findViewById(R.id.delete_relate_item).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mListener.onDelete(v, (Integer) view.getTag());
                swipeLayout.close(true);
            }
        });
        return view;
    }

    @Override
    public int getSwipeLayoutResourceId(int position) {
        // Tells the swipe library which view inside the row is the SwipeLayout; every position
        // uses the same id.
        return R.id.swipe_layout_relate_item;
    }

    /**
     * devPos is the device row and chanPos the channel within that device's grid.
     */
    public interface RelateListener {
        void onChanItemClick(View view, int devPos, int chanPos);

        void onDelete(View view, int position);
    }
}
