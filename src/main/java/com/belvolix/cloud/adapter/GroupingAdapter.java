/*
 * Lists devices for grouping, each row showing an icon, the device name and a checkbox. Row views
 * are recycled through a ViewHolder kept in the view's tag. Each bind first restores the checkbox
 * from the device's isCheck value and then attaches a new listener, so only later toggles reach
 * the GroupingListener. That listener must be set before a box is toggled.
 */
package com.belvolix.cloud.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.TextView;

import com.belvolix.cloud.R;
import com.belvolix.cloud.common.Constants;
import com.belvolix.cloud.pojo.DevBind;

import java.text.SimpleDateFormat;
import java.util.List;

public class GroupingAdapter extends BaseAdapter {
    private Context mContext;
    private List<DevBind.Device> mDeviceList;
    /**
     * Stays null until setGroupingListener is called.
     */
    private GroupingListener mListener = null;

    public interface GroupingListener {
        void onItemCheck(View v, int position,boolean isChecked);
    }

    public GroupingAdapter(Context mContext, List<DevBind.Device> listDevice) {
        this.mContext = mContext;
        this.mDeviceList = listDevice;
    }

    public void update(List<DevBind.Device> list){
        mDeviceList = list;
        // Tells the ListView to rebind its visible rows from the new list.
        notifyDataSetChanged();
    }

    public void setGroupingListener(GroupingListener listener){
        mListener = listener;
    }

    @Override
    public int getCount() {
        return mDeviceList ==null?0: mDeviceList.size();
    }

    @Override
    public Object getItem(int i) {
        return mDeviceList.get(i);
    }

    @Override
    public long getItemId(int i) {
        return i;
    }

    /**
     * Holds the row's name, checkbox and icon views, looked up once per inflated row.
     */
    class ViewHolder{
        TextView tvName;
        CheckBox checkBox;
        ImageView img;
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup viewGroup) {
        final SimpleDateFormat formatter = new SimpleDateFormat("HH:mm:ss SSSS");
        ViewHolder holder;
        // A final copy of the row view so the anonymous listener below can pass it on.
        final View rowView;
        if (convertView == null) {
            convertView = LayoutInflater.from(mContext).inflate(R.layout.layout_grouping_item, viewGroup, false);

            holder = new ViewHolder();
            holder.img = convertView.findViewById(R.id.iv_dev_grouping_item);
            holder.tvName = convertView.findViewById(R.id.tv_dev_name_grouping_item);
            holder.checkBox = convertView.findViewById(R.id.checkbox_grouping_item);
            convertView.setTag(holder);
            rowView = convertView;
        }
        else {
            holder = (ViewHolder)convertView.getTag();
            rowView = convertView;
        }
        // Every bind indexes the current list directly, so update must be called whenever the list
        // is replaced.
        holder.tvName.setText(mDeviceList.get(position).getDevname());
        // The check state is taken from the device on every bind, so a recycled row shows its own
        // device's state rather than the previous one. The previous row's listener is dropped
        // first, so setting the state reports no change.
        holder.checkBox.setOnCheckedChangeListener(null);
        holder.checkBox.setChecked(mDeviceList.get(position).isCheck());

        // A status of 1 selects the on icons. Nonzero masked host-type bits select the camera
        // icons.
        int status = mDeviceList.get(position).getStatus();
        int maskedHostType = mDeviceList.get(position).getHosttype() & Constants.MASK_HOSTTYPE;
        int hostType = mDeviceList.get(position).getHosttype();
        if (maskedHostType == 0) {
            if (hostType == Constants.HOST_TYPE_HT_SD_NB) {
                //烟感
                holder.img.setImageResource(status == 1 ? R.drawable.ic_yangan_on : R.drawable.ic_yangan_off);
            } else if (hostType == Constants.HOST_TYPE_HT_UFD_NB) {
                //火焰
                holder.img.setImageResource(status == 1 ? R.drawable.ic_huoyan_on : R.drawable.ic_huoyan_off);
            } else{
                holder.img.setImageResource(status == 1 ? R.drawable.ic_iot_on : R.drawable.ic_iot_off);
            }
        } else {
            holder.img.setImageResource(status == 1 ? R.drawable.ic_camera_on : R.drawable.ic_camera_off);

        }

        // This captures this bind's position. The adapter does not write the new state back to the
        // device, and the next bind reloads it from isCheck, so a toggle survives scrolling only
        // if the listener updates the device.
        holder.checkBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean b) {
                mListener.onItemCheck(rowView, position, b);
            }
        });
        // The same view is returned whether it was inflated here or recycled.
        return convertView;
    }
}
