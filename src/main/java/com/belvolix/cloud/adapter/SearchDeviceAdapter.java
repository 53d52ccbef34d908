/*
 * Shows searched PIR entries as rows with a title and a checkbox. Each row's check state comes
 * from its entry unless the public isAllChecked flag is set, which checks every row. The checkbox
 * listener is installed once per holder. It reports the row's current adapter position and new
 * state to the SearchDeviceListener.
 */
package com.belvolix.cloud.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.belvolix.cloud.R;
import com.belvolix.cloud.pojo.PIR;

import java.util.List;

public class SearchDeviceAdapter extends RecyclerView.Adapter<SearchDeviceAdapter.SearchDeviceViewHolder> {
    private static final String TAG = "SearchDeviceAdapter";
    private Context mContext;
    private List<PIR> mPirList;
    private SearchDeviceListener mListener;
    /**
     * When true, every bound row shows as checked. Within this adapter it is read only while
     * binding, so a change shows after update or notifyDataSetChanged.
     */
    public boolean isAllChecked = false;

    public SearchDeviceAdapter(Context context, List<PIR> mPirList) {
        this.mContext = context;
        this.mPirList = mPirList;
    }

    public void setSearchDeviceListener(SearchDeviceListener listener) {
        this.mListener = listener;
    }

    public void update(List<PIR> pirList) {
        this.mPirList = pirList;
        notifyDataSetChanged();
    }

    @Override
    public SearchDeviceViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(mContext).inflate(R.layout.item_search_device, parent, false);
        return new SearchDeviceViewHolder(view);
    }

    @Override
    public void onBindViewHolder(SearchDeviceViewHolder holder, int position) {
        holder.tvDeviceName.setText(mPirList.get(position).getTitle());
        // Because the holder's listener stays attached, setChecked here runs it whenever the state
        // actually changes, so binding can also produce a SearchDeviceListener callback.
        if (isAllChecked) {
            holder.checkBox.setChecked(isAllChecked);
        } else {
            holder.checkBox.setChecked(mPirList.get(position).isChecked());
        }
    }

    @Override
    public int getItemCount() {
        // A null list yields zero rows.
        return mPirList == null ? 0 : mPirList.size();
    }

    public interface SearchDeviceListener {
        void onItemClick(View view, int position, boolean isChecked);
    }

    /**
     * An inner class rather than a static one, so its listener can reach the adapter's mListener.
     */
    class SearchDeviceViewHolder extends RecyclerView.ViewHolder {
        TextView tvDeviceName;
        CheckBox checkBox;

        public SearchDeviceViewHolder(final View itemView) {
            super(itemView);
            tvDeviceName = itemView.findViewById(R.id.tv_search_device_name);
            checkBox = itemView.findViewById(R.id.cb_search_device);
            checkBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                    // getAdapterPosition is read when the event fires, not when the holder was
                    // created, so it follows the row's current place.
                    mListener.onItemClick(itemView, getAdapterPosition(), isChecked);
                }
            });
        }
    }
}
