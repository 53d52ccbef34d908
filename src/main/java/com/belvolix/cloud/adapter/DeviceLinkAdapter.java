/*
 * Binds a RecyclerView of devices, each row showing an icon chosen from host type and online
 * status plus the device name. Click and long-click listeners are set on the row's card on every
 * bind, and they forward the position read at bind time to a DeviceLinkListener. That listener
 * must be set before a row is tapped. update swaps the list and triggers a full rebind.
 */
package com.belvolix.cloud.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.cardview.widget.CardView;
import androidx.recyclerview.widget.RecyclerView;

import com.belvolix.cloud.R;
import com.belvolix.cloud.common.Constants;
import com.belvolix.cloud.pojo.DevBind;

import java.util.List;

public class DeviceLinkAdapter extends RecyclerView.Adapter<DeviceLinkAdapter.ViewHolder> {
    private static final String TAG = DeviceLinkAdapter.class.getSimpleName();
    private Context mContext;
    private List<DevBind.Device> mDeviceList;
    private DeviceLinkListener mListener;

    public DeviceLinkAdapter(Context context,List<DevBind.Device> list) {
        this.mContext = context;
        this.mDeviceList = list;
    }

    public void setDeviceLinkListener(DeviceLinkListener listener){
        this.mListener = listener;
    }

    public void update(List<DevBind.Device> list){
        mDeviceList = list;
        // A full refresh rebinds every row, which also replaces the click listeners and their
        // captured positions.
        notifyDataSetChanged();
    }

    @NonNull
    @Override
    public ViewHolder onCreateViewHolder(@NonNull ViewGroup viewGroup, int viewType) {
        // Every row uses the same layout, so viewType is not checked.
        View view = LayoutInflater.from(mContext).inflate(R.layout.item_link_add, viewGroup, false);
        return new ViewHolder(view);
    }

    @Override
    public void onBindViewHolder(@NonNull ViewHolder viewHolder, int position) {
        DevBind.Device device = mDeviceList.get(position);
        // Zero masked bits pick the smoke, flame or generic icon by exact host type; nonzero picks
        // the camera icons. A status of 1 selects the on variant.
        int maskedHostType = device.getHosttype() & Constants.MASK_HOSTTYPE;
        int hostType = device.getHosttype();
        int status = device.getStatus();
        if (maskedHostType == 0) {
            if (hostType == Constants.HOST_TYPE_HT_SD_NB) {
                //烟感
                viewHolder.ivDevice.setImageResource(status == 1 ?
                        R.drawable.ic_yangan_on : R.drawable.ic_yangan_off);
            } else if (hostType == Constants.HOST_TYPE_HT_UFD_NB) {
                //火焰
                viewHolder.ivDevice.setImageResource(status == 1 ?
                        R.drawable.ic_huoyan_on : R.drawable.ic_huoyan_off);
            } else{
                viewHolder.ivDevice.setImageResource(status == 1 ?
                        R.drawable.ic_iot_on : R.drawable.ic_iot_off);
            }
        } else {
            viewHolder.ivDevice.setImageResource(status == 1 ?
                    R.drawable.ic_camera_on : R.drawable.ic_camera_off);
        }
        // Read once during binding and captured by both listeners below. A later rebind replaces
        // the listeners with a fresh value.
        final int adapterPosition = viewHolder.getAdapterPosition();
        viewHolder.tvDevice.setText(device.getDevname());
        // Listeners go on the card view, not on itemView, so taps are handled by the card.
        viewHolder.cardView.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View view) {
                mListener.onItemLongClick(view, adapterPosition);
                return true;
            }
        });
        viewHolder.cardView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                mListener.onItemClick(view, adapterPosition);
            }
        });
    }

    @Override
    public int getItemCount() {
        // A null list shows no rows.
        return mDeviceList==null?0:mDeviceList.size();
    }

    /**
     * Caches the card, icon and name views, looked up once per created row.
     */
    static class ViewHolder extends RecyclerView.ViewHolder{
        CardView cardView;
        ImageView ivDevice;
        TextView tvDevice;

        public ViewHolder(@NonNull View itemView) {
            super(itemView);
            ivDevice = itemView.findViewById(R.id.iv_device_item_link_add);
            tvDevice = itemView.findViewById(R.id.tv_dev_name_item_link_add);
            cardView = itemView.findViewById(R.id.card_view_device_item_link_add);
        }
    }

    /**
     * Positions are adapter positions that index the list last passed to the adapter.
     */
    public interface DeviceLinkListener{
        void onItemClick(View v, int position);
        void onItemLongClick(View v, int position);
    }
}
