/*
 * Edits one custom defence day in a single row: a radio group choosing between two day types, plus
 * a remark field. update supplies the day and an operation code, then rebinds. onBindViewHolder
 * sets the radios and remark from the day, or clears both when the day is null. It then hooks
 * listeners that report every radio change and every remark edit back through
 * CustomDefendDayListener, together with the current day and nOperType. The adapter stores no
 * edits itself; the listener decides what to do with them.
 */
package com.belvolix.cloud.adapter;

import android.content.Context;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RadioButton;
import android.widget.RadioGroup;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.belvolix.cloud.R;
import com.belvolix.cloud.pojo.CustomDefendDaysResult;
import com.google.android.material.textfield.TextInputLayout;

public class CustomDefendDateAdapter extends RecyclerView.Adapter<CustomDefendDateAdapter.ViewHolder> {

    private Context mContext;
    private CustomDefendDaysResult.CustomDefendDay mCustomDefendDay;

    private CustomDefendDayListener mListener;
    /**
     * Operation code passed back unchanged in every listener call; it stays 0 until update is
     * first called.
     */
    private int nOperType;

    public CustomDefendDateAdapter(Context mContext, CustomDefendDaysResult.CustomDefendDay mCustomDefendDay) {
        this.mContext = mContext;
        this.mCustomDefendDay = mCustomDefendDay;
    }

    public void update(CustomDefendDaysResult.CustomDefendDay mCustomDefendDay, int nOperType) {
        this.mCustomDefendDay = mCustomDefendDay;
        this.nOperType = nOperType;
        notifyDataSetChanged();
    }

    public void setCustomDefendDayListener(CustomDefendDayListener mListener) {
        this.mListener = mListener;
    }

    @Override
    public void onBindViewHolder(@NonNull ViewHolder holder, int position) {

        if (mCustomDefendDay != null) {
            // Type 0 means neither choice, 1 the overtime button and 2 the take-off button; any
            // other value leaves the radios as they were.
            if (mCustomDefendDay.getType() == 0) {
                holder.radioGroup.clearCheck();
            } else if (mCustomDefendDay.getType() == 1) {
                holder.radioButtonOvertime.setChecked(true);
            } else if (mCustomDefendDay.getType() == 2) {
                holder.radioButtonTakeoff.setChecked(true);
            }
            holder.textInputLayout.getEditText().setText(mCustomDefendDay.getRemark());
        } else {
            holder.radioGroup.clearCheck();
            holder.textInputLayout.getEditText().setText("");
        }

        // The type codes sent back match those read above. For example, checking the take-off
        // button reports 2, and clearing the group reports 0.
        holder.radioGroup.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(RadioGroup radioGroup, int i) {
                int checkedtype = 0;//默认没有选择
                if (holder.radioButtonOvertime.isChecked()) {//加班在家
                    checkedtype = 1;
                } else if (holder.radioButtonTakeoff.isChecked()) { //休假在外
                    checkedtype = 2;
                }
                // mCustomDefendDay may be null here when binding found no day, and the listener
                // receives it as it is.
                mListener.onDayTypeChecked(mCustomDefendDay, checkedtype, nOperType);
            }
        });

        holder.textInputLayout.getEditText().addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // Fires on each change of the text, so the listener gets the full remark after
                // every keystroke, not only when editing ends.
                mListener.onRemarkChanged(mCustomDefendDay, s, nOperType);
            }

            @Override
            public void afterTextChanged(Editable editable) {
            }
        });

    }

    @NonNull
    @Override
    public ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(mContext).inflate(R.layout.layout_custom_defend_date_type, parent, false);
        return new ViewHolder(view);
    }

    @Override
    public int getItemCount() {
        // Always exactly one row, whatever the day holds; a null day still yields one cleared row.
        return 1;
    }


    @Override
    public long getItemId(int position) {
        return position;
    }

    public interface CustomDefendDayListener {
        void onDayTypeChecked(CustomDefendDaysResult.CustomDefendDay mCustomDefendDay, int type, int nOperType);

        void onRemarkChanged(CustomDefendDaysResult.CustomDefendDay mCustomDefendDay, CharSequence remark, int nOperType);
    }

    /**
     * Looks up the row's widgets once, so binding does not search the view tree again.
     */
    static class ViewHolder extends RecyclerView.ViewHolder {
        private RadioGroup radioGroup;
        private RadioButton radioButtonOvertime;
        private RadioButton radioButtonTakeoff;
        private TextInputLayout textInputLayout;

        public ViewHolder(@NonNull View itemView) {
            super(itemView);
            radioGroup = itemView.findViewById(R.id.radio_group_custom_defend_day);
            radioButtonOvertime = itemView.findViewById(R.id.radio_custom_defend_day_overtime);
            radioButtonTakeoff = itemView.findViewById(R.id.radio_custom_defend_day_takeoff);
            textInputLayout = itemView.findViewById(R.id.text_input_custom_day_remark);
        }
    }
}
