/*
 * Lists devices as an expandable tree in a RecyclerView. Each row shows the device name and an on
 * or off camera icon. Devices with video channels also get an arrow and a grid of channels from a
 * ChannelAdapter. The device's isCheck flag picks the arrow direction and the head's background
 * color. Row taps report the current adapter position, and channel taps forward device and channel
 * positions to the RelateOptionListener.
 */
package com.belvolix.cloud.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.belvolix.cloud.R;
import com.belvolix.cloud.pojo.DevBind;

import java.util.List;

public class RelateOptionAdapter extends RecyclerView.Adapter<RelateOptionAdapter.ViewHolder> {
    private static final String TAG = "RelateOptionAdapter";
    private Context mContext;
    private List<DevBind.Device> mDeviceList;
    private RelateOptionListener mListener;


    public RelateOptionAdapter(Context context, List<DevBind.Device> devices) {
        this.mContext = context;
        this.mDeviceList = devices;
    }

    public void setOnRelateOptionListener(RelateOptionListener listener) {
        this.mListener = listener;
    }

    public void update(List<DevBind.Device> deviceList) {
        this.mDeviceList = deviceList;
        notifyDataSetChanged();
    }

    @Override
    public void onBindViewHolder(final ViewHolder holder, int position) {
        final DevBind.Device device = mDeviceList.get(position);
        holder.tvName.setText(device.getDevname());
        // A status of 1 shows the on icon; any other value shows the off icon.
        if (device.getStatus() == 1) {
            //Device On
            holder.ivStatus.setBackground(mContext.getResources().getDrawable(R.drawable.ic_camera_on));
        } else {
            //Device Off
            holder.ivStatus.setBackground(mContext.getResources().getDrawable(R.drawable.ic_camera_off));
        }
        // The arrow and the grid hide together when the device has no channels, so only devices
        // with channels look expandable.
        if (device.getVchannel().size() > 0) {
            holder.ivArrow.setVisibility(View.VISIBLE);
            holder.gridView.setVisibility(View.VISIBLE);
            //设置表和通道的Adapter
            ChannelAdapter channelAdapter = new ChannelAdapter(mContext, device.getVchannel(), position);

            // The channel adapter is rebuilt on every bind and carries this row's position, which
            // its callback passes back as the device position.
            holder.gridView.setAdapter(channelAdapter);
            channelAdapter.setOnChannelListener(new ChannelAdapter.OnChannelListener() {
                @Override
                public void onItemClick(View view, int position, int chanPos) {
                    // Forwards both positions unchanged to the listener set by the caller.
                    mListener.onChannelItemClick(view, position, chanPos);
                }
            });
        } else {
            holder.ivArrow.setVisibility(View.GONE);
            holder.gridView.setVisibility(View.GONE);
        }
        // isCheck true gives the down arrow and the colorRelateItem head color; false gives the
        // right arrow and white. Both are set even when the arrow is hidden.
        holder.ivArrow.setBackground(device.isCheck() ? mContext.getResources().getDrawable(R.drawable.ic_down_tree)
                : mContext.getResources().getDrawable(R.drawable.ic_right_tree));
        holder.layout.setBackgroundColor(device.isCheck() ? mContext.getResources().getColor(R.color.colorRelateItem)
                : mContext.getResources().getColor(android.R.color.white));

        holder.itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The position is read at tap time, so it stays current after items above move
                // without this row being rebound.
                mListener.onItemClick(holder.itemView, holder.getAdapterPosition());
            }
        });
    }


    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(mContext).inflate(R.layout.layout_relate_item, parent, false);

        return new ViewHolder(view);
    }

    @Override
    public int getItemCount() {
        // A null list yields zero rows.
        return mDeviceList == null ? 0 : mDeviceList.size();
    }

    static
    class ViewHolder extends RecyclerView.ViewHolder {
        LinearLayout layout;
        ImageView ivStatus;
        TextView tvName;
        ImageView ivArrow;
        GridView gridView;

        public ViewHolder(View itemView) {
            super(itemView);
            layout = itemView.findViewById(R.id.layout_relate_item_head);
            ivStatus = itemView.findViewById(R.id.iv_dev_status_relate);
            tvName = itemView.findViewById(R.id.tv_dev_name_relate);
            ivArrow = itemView.findViewById(R.id.iv_arrow_relate);
            gridView = itemView.findViewById(R.id.grid_view_relate_chan);
        }
    }

    /**
     * position is the device row and chanPos is the channel index inside that row's grid.
     */
    public interface RelateOptionListener {
        void onItemClick(View view, int position);

        void onChannelItemClick(View view, int position, int chanPos);
    }
}
