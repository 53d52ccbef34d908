/*
 * Shows a list of device record results, inflating one item_dev_record row per entry. Each
 * ViewHolder looks up the file name, start time and stop time views once. onBindViewHolder fetches
 * the record for its position. update swaps in a new list and refreshes the rows. The listener
 * given to setDevRecordListener is stored, but its interface declares no methods.
 */
package com.belvolix.cloud.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.belvolix.cloud.R;
import com.belvolix.cloud.pojo.DevRecordResult;

import java.util.List;

public class DevRecordAdapter extends RecyclerView.Adapter<DevRecordAdapter.ViewHolder> {

    private DevRecordListener mListener;

    private Context mContext;
    private List<DevRecordResult> mList;

    public DevRecordAdapter(Context mContext, List<DevRecordResult> mList) {
        this.mContext = mContext;
        this.mList = mList;
    }

    public void setDevRecordListener(DevRecordListener mListener) {
        this.mListener = mListener;
    }

    public void update(List<DevRecordResult> mList) {
        this.mList = mList;
        notifyDataSetChanged();
    }

    @NonNull
    @Override
    public ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(mContext).inflate(R.layout.item_dev_record, parent, false);
        return new ViewHolder(view);
    }

    @Override
    public void onBindViewHolder(@NonNull ViewHolder holder, int position) {
        DevRecordResult result = mList.get(position);
    }

    @Override
    public int getItemCount() {
        // A null list gives zero rows.
        return mList == null ? 0 : mList.size();
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    interface DevRecordListener {

    }

    /**
     * Holds the three text views found once at creation, so binding does not need to search the
     * row again.
     */
    static class ViewHolder extends RecyclerView.ViewHolder {

        TextView tvFileName;
        TextView tvStartTime;
        TextView tvStopTime;

        public ViewHolder(@NonNull View itemView) {
            super(itemView);
            tvFileName = itemView.findViewById(R.id.tv_filename_item_dev_record);
            tvStartTime = itemView.findViewById(R.id.tv_starttime_item_dev_record);
            tvStopTime = itemView.findViewById(R.id.tv_stoptime_item_dev_record);
        }
    }
}
