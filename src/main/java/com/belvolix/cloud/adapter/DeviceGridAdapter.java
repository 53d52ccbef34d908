/*
 * Fills grid cells for a BaseAdapter-backed view from a list of bound devices. Each cell shows an
 * icon, the name, battery/sleep/arm text, an alarm-state line for certain host types and a
 * shortened last-transmission time. Cell views are recycled: the looked-up child views are kept in
 * a ViewHolder stored as the view's tag. Click and long-click listeners are attached again on
 * every getView, so each one reports the position of its latest bind to the DeviceGridListener,
 * which must be set before a cell is tapped.
 */
package com.belvolix.cloud.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.cardview.widget.CardView;

import com.belvolix.cloud.R;
import com.belvolix.cloud.common.Constants;
import com.belvolix.cloud.pojo.DevBind;

import java.util.Date;
import java.util.GregorianCalendar;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class DeviceGridAdapter extends BaseAdapter {
    private static final String TAG = DeviceGridAdapter.class.getSimpleName();
    /**
     * Held by reference and replaced as a whole by update.
     */
    private List<DevBind.Device> mDeviceList;
    private Context mContext;
    private DeviceGridListener mListener;

    public DeviceGridAdapter(Context mContext,List<DevBind.Device> listDevice) {
        this.mContext = mContext;
        this.mDeviceList = listDevice;
    }

    public void setDeviceGridListener(DeviceGridListener listener){
        this.mListener = listener;
    }

    public void update(List<DevBind.Device> list){
        mDeviceList = list;
        // Tells the attached AdapterView that the previous data is no longer valid, rather than
        // only changed.
        notifyDataSetInvalidated();
    }

    @Override
    public int getCount() {
        // A null list yields no cells, so getView is not asked for any.
        return mDeviceList==null?0:mDeviceList.size();
    }

    @Override
    public Object getItem(int i) {
        return mDeviceList.get(i);
    }

    @Override
    public long getItemId(int i) {
        // The id is the position itself, so ids are not stable across updates.
        return i;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ViewHolder viewHolder;
        // Child views are inflated and looked up only for a new view. A recycled view brings its
        // holder back through the tag.
        if(convertView == null) {
            convertView = LayoutInflater.from(mContext).inflate(R.layout.item_device, parent, false);
            viewHolder = new ViewHolder();
            viewHolder.cardView = convertView.findViewById(R.id.card_view_device_item);
            viewHolder.ivDevice = convertView.findViewById(R.id.iv_device_item);
            viewHolder.tvDevice = convertView.findViewById(R.id.tv_dev_name_item);
            viewHolder.linearLayout = convertView.findViewById(R.id.ll_dev_battery_status_item);

            viewHolder.tvStatus = convertView.findViewById(R.id.tv_dev_status_item);
            viewHolder.tvBattery = convertView.findViewById(R.id.tv_dev_battery_item);
            viewHolder.tvArm = convertView.findViewById(R.id.tv_dev_arm_item);
            viewHolder.tvLastRegTime = convertView.findViewById(R.id.tv_lastregtime_item);
            viewHolder.tvState = convertView.findViewById(R.id.tv_dev_state_item);
            convertView.setTag(viewHolder);
        }
        else {
            viewHolder = (ViewHolder)convertView.getTag();
        }
        // If the list is empty, the view is returned without any binding.
        if(mDeviceList.size() > 0) {
            DevBind.Device device = mDeviceList.get(position);
            int status = device.getStatus();
            int sleep = device.getSleep();
            int arm  =device.getArm();
            // The battery/status row is hidden when the device is offline, or when it is awake
            // with a battery of 0. For example, status 1, sleep 0, battery 0 hides it, while
            // status 1, sleep 1, battery 0 keeps it visible to show the sleep text.
            if(status == 0 || (sleep == 0 && device.getBattery()==0))
                viewHolder.linearLayout.setVisibility(View.GONE);
            else
                viewHolder.linearLayout.setVisibility(View.VISIBLE);
            // Every text is cleared for offline devices, so a recycled cell does not keep values
            // from another device.
            if (status == 0) {
                viewHolder.tvBattery.setText(null);
                viewHolder.tvStatus.setText(null);
                viewHolder.tvArm.setText(null);
            } else {
                // When asleep with battery 0, the sleep text goes in the battery field. Otherwise
                // the battery goes there and the sleep text goes in the status field.
                if (sleep == 1) {
                    if (device.getBattery() == 0) {
                        viewHolder.tvBattery.setText(mContext.getString(R.string.sleep));
                        viewHolder.tvStatus.setText(null);
                    } else {
                        viewHolder.tvBattery.setText(mContext.getString(R.string.battery) + device.getBattery());
                        viewHolder.tvStatus.setText(mContext.getString(R.string.sleep));
                    }
                } else {
                    if (device.getBattery() == 0)
                        viewHolder.tvBattery.setText(null);
                    else
                        viewHolder.tvBattery.setText(mContext.getString(R.string.battery) + device.getBattery());
                    viewHolder.tvStatus.setText(null);
                }
                // The arm text appears only when arm is exactly 1 and the device is online.
                if(arm == 1){
                    viewHolder.tvArm.setText(mContext.getString(R.string.bufang));
                } else {
                    viewHolder.tvArm.setText(null);
                }
            }

            // Icon choice follows the same masked-type rule as the other adapters: zero masked
            // bits pick smoke, flame or generic by exact type; nonzero picks camera.
            int maskedHostType = device.getHosttype() & Constants.MASK_HOSTTYPE;
            int hostType = device.getHosttype();
            if (maskedHostType == 0) {
                if (hostType == Constants.HOST_TYPE_HT_SD_NB) {
                    //烟感
                    viewHolder.ivDevice.setImageResource(status == 1 ?
                            R.drawable.ic_yangan_on : R.drawable.ic_yangan_off);
                } else if (hostType == Constants.HOST_TYPE_HT_UFD_NB) {
                    //火焰
                    viewHolder.ivDevice.setImageResource(status == 1 ?
                            R.drawable.ic_huoyan_on : R.drawable.ic_huoyan_off);
                } else {
                    viewHolder.ivDevice.setImageResource(status == 1 ?
                            R.drawable.ic_iot_on : R.drawable.ic_iot_off);
                }
            } else {
                viewHolder.ivDevice.setImageResource(status == 1 ?
                        R.drawable.ic_camera_on : R.drawable.ic_camera_off);
            }
            viewHolder.tvDevice.setText(device.getDevname());
            // The label starts as this prefix. Each matching host type then appends the text for
            // state 0 or state 1 from its own devstate field. Any other state value, a null
            // devstate or an unlisted host type leaves the prefix alone.
            String state = "报警状态:";
            // These literal host type values decide which devstate field is read.
            if(hostType == 134242577||hostType==134243073) {
                if (device.getDevstate() != null) {
                    int devstate_smoke = device.getDevstate().getDevstate_smoke();
                    if (devstate_smoke == 0) {
                        state = state + "恢复";
                    } else if (devstate_smoke == 1) {
                        state = state + "报警";
                    }
                }
            }else if(hostType==134243084) {
                if (device.getDevstate() != null) {
                    int devstate_waterpress = device.getDevstate().getDevstate_waterpress();
                    if (devstate_waterpress == 0) {
                        state = state + "恢复";
                    } else if (devstate_waterpress == 1) {
                        state = state + "报警";
                    }
                    // For this type the pressure value is appended after the state text, whatever
                    // the state value is.
                    state = state + ",kPa值:" +device.getDevstate().getDevvalue_waterpress();
                }
            }else if(134243075==hostType) {
                if (device.getDevstate() != null) {
                    int devstate_doormagnetic = device.getDevstate().getDevstate_doormagnetic();
                    if (devstate_doormagnetic == 0) {
                        state = state + "恢复";
                    } else if (devstate_doormagnetic == 1) {
                        state = state + "报警";
                    }
                }
            }else if(134243077==hostType) {
                if (device.getDevstate() != null) {
                    int devstate_button = device.getDevstate().getDevstate_button();
                    if (devstate_button == 0) {
                        state = state + "恢复";
                    } else if (devstate_button == 1) {
                        state = state + "报警";
                    }
                }
            }else if(134243085==hostType) {
                if (device.getDevstate() != null) {
                    int devstate_geomagnetic = device.getDevstate().getDevstate_geomagnetic();
                    if (devstate_geomagnetic == 0) {
                        state = state + "恢复";
                    } else if (devstate_geomagnetic == 1) {
                        state = state + "报警";
                    }
                }
            }
            viewHolder.tvState.setText(state);
            // The value is expected in the form year-month-day hour:minute:second.
            String time = device.getLastregtime();
            if(time!=null) {
                GregorianCalendar c = new GregorianCalendar();
                c.setTime(new Date());
                int year = c.get(c.YEAR);
                // Group 1 is the whole date, group 2 the year, group 3 month-day, group 4 the
                // month, and group 6 the time.
                Pattern r = Pattern.compile("((\\d+)-((\\d+)-(\\d+))) (\\d+:\\d+:\\d+)");
                Matcher m = r.matcher(time);
                m.find();
                int regYear = Integer.parseInt(m.group(2));
                int month = 0;
                // Calendar months are zero-based, so 1 is added. The check below adds 12 only when
                // the year is earlier. For example, current month 2 and stored month 9 give 14 - 9
                // = 5, which is over 4, so the full date is shown. Stored month 11 gives 15 - 11 =
                // 4, so month-day and time are shown.
                month = c.get(c.MONTH) + 1;
                // from an earlier year and more than four months ago: show the full date
                if (regYear < year && (month += 12) - Integer.parseInt(m.group(4)) > 4) {
                    // Shows only the date part, without the time.
                    time = m.group(1);
                } else {
                    // Shows month-day and time and drops the year.
                    time = m.group(3) + " " + m.group(6);
                }
            }else{
                time="";
            }
            // Reads the raw field again, so a device without a time shows an empty line rather
            // than the prefix.
            viewHolder.tvLastRegTime.setText(device.getLastregtime()==null?"":"上次传输时间:"+time);
            // Set on every bind so the captured position matches the device now shown in a
            // recycled cell.
            viewHolder.cardView.setOnLongClickListener(new View.OnLongClickListener() {
                @Override
                public boolean onLongClick(View view) {
                    mListener.onItemLongClick(view, position);
                    return true;
                }
            });
            viewHolder.cardView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    mListener.onItemClick(view, position);
                }
            });
        }
        return convertView;
    }

    /**
     * Plain holder for the looked-up children, kept in the cell view's tag.
     */
    static class ViewHolder{
        CardView cardView;
        ImageView ivDevice;
        TextView tvDevice;
        LinearLayout linearLayout;

        TextView tvStatus;
        TextView tvBattery;
        TextView tvArm;
        TextView tvLastRegTime;
        TextView tvState;
    }

    /**
     * Positions are indexes into the list currently held by the adapter.
     */
    public interface DeviceGridListener{
        void onItemClick(View v, int position);
        void onItemLongClick(View v, int position);
    }
}
