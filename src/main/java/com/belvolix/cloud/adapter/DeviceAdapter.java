/*
 * Shows bound devices in a RecyclerView as one row per device, followed by a single footer row
 * whenever a list is set. Each device row gets an icon chosen from its host type and online
 * status, the device name, a status label and the battery value. Each bind stores the row's
 * position as the view's tag. The click handlers, which are created once per view, read that tag
 * and pass the position to the DeviceListener, so a listener must be set before any row is tapped.
 * The footer view is kept when it is bound, so setFooterVisible can show or hide it later.
 */
package com.belvolix.cloud.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.belvolix.cloud.R;
import com.belvolix.cloud.common.Constants;
import com.belvolix.cloud.pojo.DevBind;
import com.belvolix.cloud.utils.LogUtil;

import java.util.List;

public class DeviceAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
    private static final String TAG = DeviceAdapter.class.getSimpleName();
    private static final int TYPE_ITEM = 0;
    private static final int TYPE_FOOTER = 1;
    /**
     * Used in binding to look up the status label strings.
     */
    private Context context;
    /**
     * Set only when the footer row is bound. Until then it is null, and setFooterVisible can only
     * post the change notification.
     */
    private LinearLayout mFooter;

    /**
     * Held by reference; update swaps in a new list rather than copying it.
     */
    private List<DevBind.Device> listDevice;
    private DeviceListener mListener;

    public DeviceAdapter(Context context,List<DevBind.Device> listDevice) {
        this.context = context;
        this.listDevice = listDevice;
    }

    /**
     * 更新数据
     */
    public void update(List<DevBind.Device> list){
        // A full data-set change makes every visible row rebind, which also refreshes the position
        // tags that the click handlers read.
        listDevice = list;
        notifyDataSetChanged();
    }

    public void setDeviceListener(DeviceListener listener){
        this.mListener = listener;
    }

    //创建ViewHolder，返回每一项的布局
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup viewGroup, int viewType) {
        // viewType comes from getItemViewType, so only the last position takes the footer branch.
        if(viewType == TYPE_ITEM){
            View view = LayoutInflater.from(viewGroup.getContext())
                    .inflate(R.layout.item_device, viewGroup, false);
            // These handlers are attached once, when the view is created. They read the tag at
            // click time, so they report the position from the latest bind, not from creation.
            view.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    mListener.OnItemClick(v, (Integer) v.getTag());
                }
            });
            view.setOnLongClickListener(new View.OnLongClickListener() {
                @Override
                public boolean onLongClick(View v) {
                    mListener.OnItemLongClick(v, (Integer) v.getTag());
                    return true;
                }
            });
            return new ItemViewHolder(view);
        }
        else if(viewType == TYPE_FOOTER){
            View view = LayoutInflater.from(viewGroup.getContext())
                    .inflate(R.layout.item_device_footer, viewGroup, false);
            return new FooterViewHolder(view);
        }
        return null;
    }

    //数据绑定
    @Override
    public void onBindViewHolder(@NonNull RecyclerView.ViewHolder viewHolder, int position) {
        if(viewHolder instanceof ItemViewHolder){
            // Stored here because the click handlers set in onCreateViewHolder have no other
            // access to the row's position.
            viewHolder.itemView.setTag(position);
            // When the masked bits are zero, the exact host type picks the smoke, flame or generic
            // icon. Any nonzero masked bit picks the camera icons. A status of 1 selects the on
            // variant; any other value selects off.
            int maskedHostType = listDevice.get(position).getHosttype() & Constants.MASK_HOSTTYPE;
            int hostType = listDevice.get(position).getHosttype();
            int status = listDevice.get(position).getStatus();
            if(maskedHostType == 0){
                if(hostType == Constants.HOST_TYPE_HT_SD_NB){
                    //烟感
                    if(status == 1){
                        ((ItemViewHolder) viewHolder).ivDevice.setImageResource(R.drawable.ic_yangan_on);
                    }
                    else{
                        ((ItemViewHolder) viewHolder).ivDevice.setImageResource(R.drawable.ic_yangan_off);
                    }
                }
                else if(hostType == Constants.HOST_TYPE_HT_UFD_NB){
                    //火焰
                    if(status == 1){
                        ((ItemViewHolder) viewHolder).ivDevice.setImageResource(R.drawable.ic_huoyan_on);
                    }
                    else{
                        ((ItemViewHolder) viewHolder).ivDevice.setImageResource(R.drawable.ic_huoyan_off);
                    }
                }
                else{
                    // Covers every host type whose masked bits are zero but which matches neither
                    // specific constant.
                    if(status == 1){
                        ((ItemViewHolder) viewHolder).ivDevice.setImageResource(R.drawable.ic_iot_on);
                    }
                    else{
                        ((ItemViewHolder) viewHolder).ivDevice.setImageResource(R.drawable.ic_iot_off);
                    }
                }
            }
            else{
                if(status == 1){
                    ((ItemViewHolder) viewHolder).ivDevice.setImageResource(R.drawable.ic_camera_on);
                }
                else{
                    ((ItemViewHolder) viewHolder).ivDevice.setImageResource(R.drawable.ic_camera_off);
                }
            }
            ((ItemViewHolder) viewHolder).tvDevice.setText(listDevice.get(position).getDevname());
            // Sleep only changes the label for an online device.
            int sleep = listDevice.get(position).getSleep();

            // A status of 1 shows online, or sleep when sleep is also 1. Any other status shows
            // offline whatever the sleep flag is. For example, status 1 with sleep 1 gives the
            // sleep label, and status 0 with sleep 1 gives offline.
            if(status == 1) {
                ((ItemViewHolder) viewHolder).tvStatus.setText(context.getString(R.string.online));
                if(sleep == 1)
                    ((ItemViewHolder) viewHolder).tvStatus.setText(context.getString(R.string.sleep));
            }
            else
                ((ItemViewHolder) viewHolder).tvStatus.setText(context.getString(R.string.offline));

            // Logs the name and battery of each device as it is bound.
            LogUtil.d(TAG,"dev:"+listDevice.get(position).getDevname()+",电量:"+listDevice.get(position).getBattery());
            ((ItemViewHolder) viewHolder).tvBattery.setText("电量:"+listDevice.get(position).getBattery());
        }
        // Binding the footer only captures its view for setFooterVisible; it has no data.
        if(viewHolder instanceof FooterViewHolder){
            mFooter = (LinearLayout) viewHolder.itemView;
        }
    }

    @Override
    public int getItemViewType(int position) {
        // The footer sits one past the last device. With 3 devices the count is 4, positions 0 to
        // 2 are devices and position 3 is the footer.
        if(position +1 == getItemCount())
            return TYPE_FOOTER;
        else
            return TYPE_ITEM;
    }

    @Override
    public int getItemCount() {
        // A null list gives 0 rows and no footer. An empty list gives 1 row, the footer alone.
        return listDevice == null ? 0: listDevice.size()+1;
    }

    /**
     * Expects an Android View visibility constant such as View.VISIBLE or View.GONE.
     */
    public void setFooterVisible(int visible){
        if(mFooter != null)
            mFooter.setVisibility(visible);
        // Only when the footer is hidden is its position re-notified, so the RecyclerView rebinds
        // and lays it out again. Showing it relies on setVisibility alone.
        if(View.GONE == visible) {
            notifyItemRangeChanged(getItemCount() - 1, 1);
        }
    }

    /**
     * Caches the four child views, looked up once per created row.
     */
    static class ItemViewHolder extends RecyclerView.ViewHolder{
        ImageView ivDevice;
        TextView tvDevice;
        TextView tvStatus;
        TextView tvBattery;

        public ItemViewHolder(@NonNull View itemView) {
            super(itemView);
            ivDevice = itemView.findViewById(R.id.iv_device_item);
            tvDevice = itemView.findViewById(R.id.tv_dev_name_item);
            tvStatus = itemView.findViewById(R.id.tv_dev_status_item);
            tvBattery = itemView.findViewById(R.id.tv_dev_battery_item);
        }
    }

    public static class FooterViewHolder extends RecyclerView.ViewHolder{

        public FooterViewHolder(@NonNull View itemView) {
            super(itemView);
        }

    }

    /**
     * The positions passed here are adapter positions of device rows, and they index the list last
     * given to the adapter.
     */
    public interface DeviceListener {
        void OnItemClick(View v, int position);
        void OnItemLongClick(View v, int position);
    }
}
