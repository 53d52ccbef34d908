/*
 * Shows each event link as a card with two lines: a condition line with the source device and its
 * reported content, and an execute line with the target device and the action. Each card also has
 * an enable switch and a delete overlay. Target names come from HomeFragment.thiz.deviceList,
 * matched on device database id. Clicks, switch toggles and delete taps go to a
 * LinkedAdapterListener with the position read when the row was bound. A long press reveals the
 * delete and back icons, and a tap on the card or the back icon while they show hides them instead
 * of opening the item.
 */
package com.belvolix.cloud.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.Switch;
import android.widget.TextView;

import androidx.appcompat.widget.AppCompatImageView;
import androidx.cardview.widget.CardView;
import androidx.recyclerview.widget.RecyclerView;

import com.belvolix.cloud.R;
import com.belvolix.cloud.fragment.HomeFragment;
import com.belvolix.cloud.pojo.DevBind;
import com.belvolix.cloud.pojo.EventLink;

import java.util.List;

public class LinkedAdapter extends RecyclerView.Adapter<LinkedAdapter.ViewHolder> {
    private static final String TAG = "LinkedAdapter";
    private Context mContext;
    private List<EventLink> mLinkList;
    private LinkedAdapterListener mListener;

    public LinkedAdapter(Context context, List<EventLink> linkList) {
        this.mContext = context;
        this.mLinkList = linkList;
    }

    public void update(List<EventLink> linkList) {
        this.mLinkList = linkList;
        notifyDataSetChanged();
    }

    public void setLinkedAdapterListener(LinkedAdapterListener listener) {
        this.mListener = listener;
    }

    @Override
    public LinkedAdapter.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(mContext).inflate(R.layout.item_linked, parent, false);
        return new ViewHolder(view);
    }

    @Override
    public void onBindViewHolder(final ViewHolder holder, final int position) {
        EventLink eventLink = mLinkList.get(position);
        String condition = "";
        // For example, devname Door and reportcontent open give the condition text Door "open".
        condition += eventLink.getDevname() + " " + "\"" + eventLink.getReportcontent() + "\""; //更新数据 安防上报信息
        String execute = "";
        // The execute line always starts with an arrow and a space before the target name.
        execute += "" + "\u2192 ";
        String linkAction = eventLink.getLinkaction();  //动作
        int linkDevDbid = eventLink.getLinkdevdbid();   //动作目标设备
        String targetName = "";
        // Linear scan over the home screen's device list: the first device whose devdbid equals
        // linkdevdbid names the target. With no match the name stays empty and the line shows only
        // the arrow and the quoted action.
        for (int i = 0, len = HomeFragment.thiz.deviceList.size(); i < len; i++) {
            DevBind.Device device = HomeFragment.thiz.deviceList.get(i);
            if (device.getDevdbid() == linkDevDbid) {
                targetName = device.getDevname();
                break;
            }
        }
        execute += (targetName + " " + "\"");
        // Each of the three known actions adds its label between the quotes and sets its matching
        // icon; any other action adds nothing and does not touch ivNotify here.
        if (linkAction.equals("smsnotify")) {
            execute += ("\u77ed\u4fe1\u901a\u77e5");
            holder.ivNotify.setImageResource(R.drawable.link_sms);
        } else if (linkAction.equals("telnotify")) {
            execute += ("\u7535\u8bdd\u901a\u77e5");
            holder.ivNotify.setImageResource(R.drawable.link_phone); //图标也要换
        } else if (linkAction.equals("videorecord")) {
            execute += ("\u89c6\u9891\u5f55\u50cf");
            holder.ivNotify.setImageResource(R.drawable.link_record);
        }
        // Closing quote, so a target Gate with smsnotify reads as the arrow, Gate, then the SMS
        // label in quotes.
        execute += "\"";
        holder.tvCondition.setText(condition);
        holder.tvExecute.setText(execute);
        // Any non-zero enable value shows the switch as on. A reused holder still has the
        // listener of the row it showed before, so it is dropped before the state is set.
        holder.switchLink.setOnCheckedChangeListener(null);
        holder.switchLink.setChecked(eventLink.getEnable() == 0 ? false : true);
        // Captured once at bind time; the switch, click and delete handlers below all report this
        // value rather than the position at the moment of the event.
        final int adapterPosition = holder.getAdapterPosition();
        holder.switchLink.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if (mListener != null) {
                    mListener.onItemChecked(buttonView, adapterPosition, isChecked);
                }
            }
        });
        holder.cardView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (mListener != null) {
                    // While the delete overlay is open, a tap only closes it; the item click is
                    // reported only when the overlay is hidden.
                    if (holder.ivDelete.getVisibility() == View.VISIBLE) {
                        holder.ivDelete.setVisibility(View.GONE);
                        holder.ivBack.setVisibility(View.GONE);
                    } else {
                        mListener.onItemClick(v, adapterPosition);
                    }
                }
            }
        });
        holder.cardView.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                if (mListener != null) {
                    // The delete and back icons appear only when a listener is set, so without one
                    // the overlay never opens.
                    if (holder.ivDelete.getVisibility() == View.GONE) {
                        holder.ivDelete.setVisibility(View.VISIBLE);
                        holder.ivBack.setVisibility(View.VISIBLE);
                    }
                }
                // Returning true consumes the long press, so the card's click handler does not
                // also fire for the same touch.
                return true;
            }
        });
        holder.ivDelete.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (mListener != null) {
                    // The listener is told about the deletion first, and only then is the overlay
                    // hidden on this holder.
                    mListener.onItemDelete(v, adapterPosition);
                    holder.ivBack.setVisibility(View.GONE);
                    holder.ivDelete.setVisibility(View.GONE);
                }
            }
        });
        holder.ivBack.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Needs no listener; it only hides the overlay if it is currently showing.
                if (holder.ivDelete.getVisibility() == View.VISIBLE) {
                    holder.ivDelete.setVisibility(View.GONE);
                    holder.ivBack.setVisibility(View.GONE);
                }
            }
        });
    }

    @Override
    public int getItemCount() {
        // A null list yields zero items.
        return mLinkList == null ? 0 : mLinkList.size();
    }

    public interface LinkedAdapterListener {
        void onItemClick(View view, int position);

        void onItemDelete(View view, int position);

        void onItemChecked(View view, int position, boolean isChecked);
    }

    /**
     * Looks up every view of a created card once so that rebinding only sets values and listeners.
     */
    static class ViewHolder extends RecyclerView.ViewHolder {
        CardView cardView;
        TextView tvCondition;
        TextView tvExecute;
        AppCompatImageView ivDelete;
        AppCompatImageView ivBack;
        ImageView ivNotify;
        Switch switchLink;

        public ViewHolder(View itemView) {
            super(itemView);
            cardView = itemView.findViewById(R.id.card_view_linked_item);
            tvCondition = itemView.findViewById(R.id.tv_linked_item_condition);
            tvExecute = itemView.findViewById(R.id.tv_linked_item_execute);
            ivBack = itemView.findViewById(R.id.iv_linked_item_delete_back);
            ivDelete = itemView.findViewById(R.id.iv_linked_item_delete);
            ivNotify = itemView.findViewById(R.id.iv_link_notify_type);
            switchLink = itemView.findViewById(R.id.switch_link) ;
        }
    }
}
