/*
 * Lists defence plans as swipeable rows showing the alias, the time span, a repeat description and
 * an on/off switch, with modify and delete buttons revealed by swiping. generateView runs once per
 * new row view and wires the two buttons. fillValues runs on each bind: it fills the row from
 * mPlanList, stores the position in the view tag and attaches a fresh switch listener. All three
 * user actions go to one DefendListener with the row position. The buttons read that position from
 * the tag, while the switch captures it at bind time. update replaces the plan list and refreshes
 * the rows.
 */
package com.belvolix.cloud.adapter;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.TextView;

import com.daimajia.swipe.SimpleSwipeListener;
import com.daimajia.swipe.SwipeLayout;
import com.daimajia.swipe.adapters.BaseSwipeAdapter;
import com.belvolix.cloud.R;
import com.belvolix.cloud.pojo.DefendPlanResult;
import com.kyleduo.switchbutton.SwitchButton;

import java.util.List;

public class DefendAdapter extends BaseSwipeAdapter {

    private static final String TAG = "DefendAdapter";

    private Context mContext;
    private List<DefendPlanResult.DefendPlan> mPlanList;

    private DefendListener mListener;

    public DefendAdapter(Context mContext, List<DefendPlanResult.DefendPlan> mPlanList) {
        this.mContext = mContext;
        this.mPlanList = mPlanList;
    }

    public void setDefendListener(DefendListener mListener) {
        this.mListener = mListener;
    }

    public void update(List<DefendPlanResult.DefendPlan> mPlanList) {
        this.mPlanList = mPlanList;
        notifyDataSetChanged();
    }

    @Override
    public void fillValues(int position, View convertView) {

        DefendPlanResult.DefendPlan defendPlan = mPlanList.get(position);

        TextView tvAlias = convertView.findViewById(R.id.tv_defend_item_alias);
        TextView tvTime = convertView.findViewById(R.id.tv_defend_item_time);
        TextView tvWeek = convertView.findViewById(R.id.tv_defend_item_week);
        SwitchButton switchButton = convertView.findViewById(R.id.switch_defend_work);

        // Read back by the modify and delete buttons set in generateView.
        convertView.setTag(position);
        // Status 1 means enabled. Any other value shows the switch off. The previous row's listener
        // is dropped first, so setting the state reports no change.
        switchButton.setOnCheckedChangeListener(null);
        if (defendPlan.getStatus() == 1) {
            switchButton.setChecked(true);
        } else {
            switchButton.setChecked(false);

        }

        tvAlias.setText(defendPlan.getAlias());
        // Each time is cut before its last colon, so a start of 08:30:00 and an end of 18:00:00
        // show as 08:30—18:00. Both strings must contain a colon, or substring throws.
        tvTime.setText(defendPlan.getStartTime().substring(0, defendPlan.getStartTime().lastIndexOf(':'))
                + "—" + defendPlan.getEndTime().substring(0, defendPlan.getEndTime().lastIndexOf(':')));
        int repeat = defendPlan.getRepeat();
        // Repeat codes: 1 no repeat, 2 work days, 3 every day, 4 chosen weekdays taken from the
        // week bits, 5 holidays. Any other code leaves the text as it was.
        if (repeat == 1) {
            tvWeek.setText(mContext.getString(R.string.no_repeat));
        } else if (repeat == 2) {
            tvWeek.setText(mContext.getString(R.string.work_day));
        } else if (repeat == 3) {
            tvWeek.setText(mContext.getString(R.string.every_day));
        } else if (repeat == 4) {
            String week = "";
            // Bit 0 maps to the first day label through bit 6 to the last, and each label is
            // followed by a space. For example, 0x41 sets bits 0 and 6 and yields the first and
            // last labels with a trailing space.
            int weekBits = defendPlan.getWeek();
            if ((weekBits & 0x01) > 0) {
                week += "周一" + " ";
            }
            if ((weekBits & 0x02) > 0) {
                week += "周二" + " ";
            }
            if ((weekBits & 0x04) > 0) {
                week += "周三" + " ";
            }
            if ((weekBits & 0x08) > 0) {
                week += "周四" + " ";
            }
            if ((weekBits & 0x10) > 0) {
                week += "周五" + " ";
            }
            if ((weekBits & 0x20) > 0) {
                week += "周六" + " ";
            }
            if ((weekBits & 0x40) > 0) {
                week += "周日" + " ";
            }
            tvWeek.setText(week);
        } else if (repeat == 5) {
            tvWeek.setText(mContext.getString(R.string.holiday));
        }

        // Attached after the state is set, so only later toggles are reported, each with the
        // position captured for this bind.
        switchButton.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean b) {
                mListener.onCheckedChanged(compoundButton, position, b);
            }
        });
    }

    @Override
    public View generateView(int position, ViewGroup viewGroup) {

        View convertView = View.inflate(mContext, R.layout.layout_defend_item, null);
        SwipeLayout swipeLayout = convertView.findViewById(R.id.swipe_layout_defend_item);
        swipeLayout.addSwipeListener(new SimpleSwipeListener() {
            @Override
            public void onOpen(SwipeLayout layout) {
                super.onOpen(layout);
            }
        });

        convertView.findViewById(R.id.modify_defend_plan_item).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The position comes from the tag, which fillValues keeps current while the view
                // is reused.
                mListener.onModify(view, (Integer) convertView.getTag());

                swipeLayout.close(true);
            }
        });
        convertView.findViewById(R.id.delete_defend_plan_item).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                mListener.onDelete(view, (Integer) convertView.getTag());

                swipeLayout.close(true);
            }
        });

        return convertView;
    }


    @Override
    public int getCount() {
        // A null list reads as zero rows.
        return mPlanList == null ? 0 : mPlanList.size();
    }

    @Override
    public Object getItem(int i) {
        return mPlanList.get(i);
    }

    @Override
    public long getItemId(int i) {
        return i;
    }

    @Override
    public int getSwipeLayoutResourceId(int i) {
        return R.id.swipe_layout_defend_item;
    }

    /**
     * Receives the three row actions. It must be set before any row is touched, because the
     * handlers call it directly.
     */
    public interface DefendListener {
        void onModify(View view, int position);

        void onDelete(View view, int position);

        void onCheckedChanged(View v, int pos, boolean isChecked);
    }
}
