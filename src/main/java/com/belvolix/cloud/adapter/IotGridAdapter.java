/*
 * Fills a grid with one tile per bound device, showing the device name and an on or off icon
 * chosen by device kind and online status. The caller supplies the list at construction or through
 * update, which swaps the list and redraws the grid. It also registers a DeviceGridListener, which
 * receives each tile click with the tile's position.
 */
package com.belvolix.cloud.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.belvolix.cloud.R;
import com.belvolix.cloud.common.Constants;
import com.belvolix.cloud.pojo.DevBind;

import java.util.List;

public class IotGridAdapter extends BaseAdapter {
    Context mContext;
    List<DevBind.Device> mListDevice;
    private DeviceGridListener mListener;

    public IotGridAdapter(Context context, List<DevBind.Device> mListDevice) {
        this.mContext = context;
        this.mListDevice = mListDevice;
    }

    public void setDeviceGridListener(DeviceGridListener listener) {
        this.mListener = listener;
    }

    public void update(List<DevBind.Device> listDevice) {
        this.mListDevice = listDevice;
        notifyDataSetChanged();
    }

    @Override
    public int getCount() {
        return mListDevice.size();
    }

    @Override
    public Object getItem(int position) {
        return mListDevice.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        View view = LayoutInflater.from(mContext).inflate(R.layout.layout_grid_iot, parent, false);
        ImageView ivIcon = view.findViewById(R.id.iv_dev_grid_item);
        TextView tvName = view.findViewById(R.id.tv_dev_name_grid_item);
        // A status of 1 counts as online; any other value picks the off icon.
        int status = mListDevice.get(position).getStatus(); //设备在线状态
        // Only a host type with no bits set inside Constants.MASK_HOSTTYPE takes the IoT branch
        // below; any other host type falls through to the camera icon.
        int hosttype_mask = mListDevice.get(position).getHosttype() & Constants.MASK_HOSTTYPE; //屏蔽指示灯、背光和扩展
        // The full, unmasked value is what gets compared with the smoke and flame constants.
        int hosttype = mListDevice.get(position).getHosttype();
        if (hosttype_mask == 0) {   //物联网
            if (hosttype == Constants.HOST_TYPE_HT_SD_NB) { //烟感
                ivIcon.setImageResource(status == 1 ? R.drawable.ic_yangan_on : R.drawable.ic_yangan_off);
            } else if (hosttype == Constants.HOST_TYPE_HT_UFD_NB) { //火焰
                ivIcon.setImageResource(status == 1 ? R.drawable.ic_huoyan_on : R.drawable.ic_huoyan_off);
            } else {
                ivIcon.setImageResource(status == 1 ? R.drawable.ic_iot_on : R.drawable.ic_iot_off);
            }
        } else {
            ivIcon.setImageResource(status == 1 ? R.drawable.ic_camera_on : R.drawable.ic_camera_off);
        }
        tvName.setText(mListDevice.get(position).getDevname());
        view.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The position is the one captured when this tile was built, and it goes straight
                // to the registered listener.
                mListener.OnItemClick(v, position);
            }
        });
        return view;
    }

    /**
     * Implemented by the screen that hosts the grid so it can react to a tapped device tile.
     */
    public interface DeviceGridListener {
        void OnItemClick(View view, int position);
    }
}
