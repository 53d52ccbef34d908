/*
 * Lists device groups as swipeable rows showing the group name, with rename and delete buttons
 * revealed by swiping. generateView builds each new row view once and wires the two buttons.
 * fillValues sets the name, stores the position in the tag and attaches a name-click handler for
 * that position. A tap on the name calls onItemClick with the row view. Rename and delete call
 * onEdit and onDelete with the tapped button and the tagged position, then close the swipe. update
 * replaces the group list and refreshes.
 */
package com.belvolix.cloud.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.daimajia.swipe.SimpleSwipeListener;
import com.daimajia.swipe.SwipeLayout;
import com.daimajia.swipe.adapters.BaseSwipeAdapter;
import com.belvolix.cloud.R;
import com.belvolix.cloud.pojo.DevGroupResult;

import java.util.List;

public class DevGroupAdapter extends BaseSwipeAdapter {

    private Context mContext;
    private List<DevGroupResult.DevGroup> devGroupList;
    private DevGroupListener mListener;

    public DevGroupAdapter(Context mContext, List<DevGroupResult.DevGroup> devGroupList) {
        this.mContext = mContext;
        this.devGroupList = devGroupList;
    }

    public void setDevGroupListener(DevGroupListener mListener) {
        this.mListener = mListener;
    }

    public void update(List<DevGroupResult.DevGroup> devGroupList) {
        this.devGroupList = devGroupList;
        notifyDataSetChanged();
    }

    @Override
    public void fillValues(int pos, View convertView) {
        DevGroupResult.DevGroup devGroup = devGroupList.get(pos);
        // Read back by the rename and delete buttons set in generateView; the row's root is its
        // SwipeLayout.
        convertView.setTag(pos);
        TextView tvGroupName = convertView.findViewById(R.id.tv_group_name_group_item);
        tvGroupName.setText(devGroup.getGroupname());
        // Set anew on each bind, so pos is the row now shown. It passes the whole row view, not
        // the tapped text.
        tvGroupName.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                mListener.onItemClick(convertView, pos);
            }
        });

    }

    @Override
    public View generateView(int pos, ViewGroup viewGroup) {

        View view = LayoutInflater.from(mContext).inflate(R.layout.layout_group_item, null);
        SwipeLayout swipeLayout = view.findViewById(R.id.swipe_layout_group_item);
        swipeLayout.addSwipeListener(new SimpleSwipeListener() {
            @Override
            public void onOpen(SwipeLayout layout) {
                super.onOpen(layout);
            }
        });
        view.findViewById(R.id.modify_group_name_item).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The tag is read from the SwipeLayout because fillValues writes it to the row
                // root. The view passed on is the tapped button.
                mListener.onEdit(view, (Integer) swipeLayout.getTag());

                swipeLayout.close(true);
            }
        });
        view.findViewById(R.id.delete_group_item).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                mListener.onDelete(view, (Integer) swipeLayout.getTag());

                swipeLayout.close(true);
            }
        });
        return view;
    }

    @Override
    public int getCount() {
        // A null list gives zero rows.
        return devGroupList == null ? 0 : devGroupList.size();
    }

    @Override
    public Object getItem(int i) {
        return devGroupList.get(i);
    }

    @Override
    public long getItemId(int i) {
        return i;
    }

    @Override
    public int getSwipeLayoutResourceId(int i) {
        return R.id.swipe_layout_group_item;
    }

    public interface DevGroupListener {
        void onItemClick(View v, int pos);

        void onEdit(View v, int pos);

        void onDelete(View v, int pos);
    }
}
