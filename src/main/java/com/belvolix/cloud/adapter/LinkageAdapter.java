/*
 * Adapter for a list of event links that inflates item_linkage rows and keeps each row's text and
 * image views in a ViewHolder stored as the row's tag. update replaces the list and triggers a
 * redraw, and a null list counts as empty.
 */
package com.belvolix.cloud.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.belvolix.cloud.R;
import com.belvolix.cloud.pojo.EventLink;

import java.util.List;

public class LinkageAdapter extends BaseAdapter {
    private Context mContext;
    private List<EventLink> mEventLinks;

    public LinkageAdapter(Context context, List<EventLink> eventLinks) {
        this.mContext = context;
        this.mEventLinks = eventLinks;
    }

    public void update(List<EventLink> eventLinks) {
        this.mEventLinks = eventLinks;
        notifyDataSetChanged();
    }

    @Override
    public int getCount() {
        // A null list yields zero rows, so the adapter can be built before any data arrives.
        return mEventLinks == null ? 0 : mEventLinks.size();
    }

    @Override
    public Object getItem(int position) {
        return null;
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ViewHolder viewHolder = null;
        // Inflation and view lookups happen only for a new row; a recycled row gets its holder
        // back from the tag set below.
        if (convertView == null) {
            convertView = LayoutInflater.from(mContext).inflate(R.layout.item_linkage, parent, false);
            viewHolder = new ViewHolder();
            viewHolder.tvLinkText = convertView.findViewById(R.id.tv_linkage_text);
            viewHolder.ivLinkImg = convertView.findViewById(R.id.iv_linkage_img);
            convertView.setTag(viewHolder);
        } else {
            viewHolder = (ViewHolder) convertView.getTag();
        }
        return convertView;
    }

    /**
     * Caches a row's views so that findViewById runs once per inflated row rather than on every
     * pass.
     */
    private static class ViewHolder {
        TextView tvLinkText;
        ImageView ivLinkImg;
    }
}
