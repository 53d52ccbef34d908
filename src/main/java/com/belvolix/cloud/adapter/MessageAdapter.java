/*
 * Binds EventResult.Event rows into item_message views and fetches any snapshot the event does not
 * have yet. onBindViewHolder first uses a bitmap already on the event, then one from mSnapCache
 * looked up by the translated URL; failing both, it shows a placeholder and calls loadSnap.
 * loadSnap downloads on a new thread and posts the result to the main thread. As a result,
 * mLoadingUrls and mSnapCache are read and written only on the main thread. Clicks and long clicks
 * go to MessageAdapterListener with the holder's current adapter position.
 */
package com.belvolix.cloud.adapter;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.belvolix.cloud.R;
import com.belvolix.cloud.pojo.EventResult;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Event (message) list of MessageFragment. Each row shows the event's snapshot, device name, time,
 * description and an unread dot. The snapshot is downloaded once the fragment has set the event's
 * translated URL, and kept on the event as its bitmap.
 */
public class MessageAdapter extends RecyclerView.Adapter<MessageAdapter.ViewHolder> {
    private static final String TAG = "MessageAdapter";
    private Context mContext;
    private List<EventResult.Event> mEventList;
    /**
     * While this is null, taps and long presses on rows do nothing.
     */
    private MessageAdapterListener mListener;
    /**
     * Downloaded snapshots by URL: a reloaded page brings new Event objects with the same URLs.
     */
    private final Map<String, Bitmap> mSnapCache = new HashMap<>();
    /**
     * URLs being downloaded, so each is fetched once at a time.
     */
    private final Set<String> mLoadingUrls = new HashSet<>();
    /**
     * Download threads use this handler to hand their bitmaps back to the main thread.
     */
    private final Handler mMainHandler = new Handler(Looper.getMainLooper());

    public MessageAdapter(Context context, List<EventResult.Event> eventList) {
        this.mContext = context;
        this.mEventList = eventList;
    }

    public void setMessageAdapterListener(MessageAdapterListener listener) {
        this.mListener = listener;
    }

    /**
     * All rows are rebound, and onBindViewHolder refills the new events' bitmaps from mSnapCache
     * when their URLs were already downloaded.
     */
    public void update(List<EventResult.Event> eventList) {
        this.mEventList = eventList;
        notifyDataSetChanged();
    }

    @NonNull
    @Override
    public ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(mContext).inflate(R.layout.item_message, parent, false);
        return new ViewHolder(view);
    }

    @Override
    public void onBindViewHolder(@NonNull final ViewHolder holder, int position) {
        EventResult.Event event = mEventList.get(position);
        holder.tvDevName.setText(event.getDevname());
        holder.tvTime.setText(event.getEventtime());
        holder.tvDescri.setText(event.getEventdescri());
        // A read value of 1 hides the dot and any other value shows it; INVISIBLE keeps the dot's
        // space so the row layout does not shift.
        holder.viewUnread.setVisibility(event.getRead() == 1 ? View.INVISIBLE : View.VISIBLE);
        // On a cache miss, setBitmap receives null and the event stays without a bitmap.
        if (event.getBitmap() == null && event.getTransUrl() != null) {
            event.setBitmap(mSnapCache.get(event.getTransUrl()));
        }
        if (event.getBitmap() != null) {
            holder.ivSnap.setImageBitmap(event.getBitmap());
        } else {
            // The placeholder is needed because a recycled holder may still show another row's
            // snapshot.
            holder.ivSnap.setImageResource(android.R.drawable.ic_menu_gallery);
            // Returns at once when the event has no URL or its URL is already being fetched.
            loadSnap(event);
        }
    }

    @Override
    public int getItemCount() {
        return mEventList == null ? 0 : mEventList.size();
    }

    /**
     * Downloads the snapshot on a worker thread, stores it on the event and refreshes the list on
     * the main thread.
     */
    private void loadSnap(final EventResult.Event event) {
        final String url = event.getTransUrl();
        // TextUtils.isEmpty is true for both null and "", so events without a translated URL are
        // never fetched.
        if (TextUtils.isEmpty(url) || mLoadingUrls.contains(url)) {
            return;
        }
        mLoadingUrls.add(url);
        new Thread(new Runnable() {
            @Override
            public void run() {
                HttpURLConnection conn = null;
                Bitmap bitmap = null;
                try {
                    // Each of connect and read gives up after 10 seconds, which ends in the
                    // IOException branch with no bitmap.
                    conn = (HttpURLConnection) new URL(url).openConnection();
                    conn.setRequestMethod("GET");
                    conn.setConnectTimeout(10000);
                    conn.setReadTimeout(10000);
                    // Any response other than 200 leaves the bitmap null, so nothing is cached and
                    // a later bind tries again.
                    if (conn.getResponseCode() == HttpURLConnection.HTTP_OK) {
                        InputStream inputStream = conn.getInputStream();
                        BitmapFactory.Options options = new BitmapFactory.Options();
                        // A thumbnail only: a quarter of the pixels.
                        options.inSampleSize = 2;
                        // With inSampleSize 2, a 1280x720 snapshot decodes as 640x360.
                        // decodeStream returns null for bytes that are not an image, which is
                        // handled like a failed download.
                        bitmap = BitmapFactory.decodeStream(inputStream, null, options);
                        inputStream.close();
                    }
                } catch (IOException e) {
                    e.printStackTrace();
                } finally {
                    if (conn != null) {
                        conn.disconnect();
                    }
                }
                // The bitmap is copied into a final local because the posted Runnable can only
                // capture final variables.
                final Bitmap snap = bitmap;
                mMainHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        // A failed download is tried again the next time a row with this URL binds.
                        mLoadingUrls.remove(url);
                        if (snap != null) {
                            mSnapCache.put(url, snap);
                            event.setBitmap(snap);
                            // The event here may already have been replaced by update; the cache
                            // entry lets the new event with the same URL pick the bitmap up when
                            // all rows rebind.
                            notifyDataSetChanged();
                        }
                    }
                });
            }
        }).start();
    }

    public interface MessageAdapterListener {
        void onItemClick(View view, int position);

        void onItemLongClick(View view, int position);
    }

    class ViewHolder extends RecyclerView.ViewHolder {
        ImageView ivSnap;
        TextView tvDevName;
        TextView tvTime;
        TextView tvDescri;
        View viewUnread;

        ViewHolder(@NonNull final View itemView) {
            super(itemView);
            ivSnap = itemView.findViewById(R.id.iv_message_snap);
            tvDevName = itemView.findViewById(R.id.tv_message_dev_name);
            tvTime = itemView.findViewById(R.id.tv_message_time);
            tvDescri = itemView.findViewById(R.id.tv_message_descri);
            viewUnread = itemView.findViewById(R.id.view_message_unread);
            itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The position is NO_POSITION while the adapter is being changed, and such a
                    // tap is dropped.
                    int position = getAdapterPosition();
                    if (mListener != null && position != RecyclerView.NO_POSITION) {
                        mListener.onItemClick(v, position);
                    }
                }
            });
            itemView.setOnLongClickListener(new View.OnLongClickListener() {
                @Override
                public boolean onLongClick(View v) {
                    int position = getAdapterPosition();
                    if (mListener != null && position != RecyclerView.NO_POSITION) {
                        mListener.onItemLongClick(v, position);
                    }
                    // Returning true consumes the long press, so a plain click does not follow it.
                    return true;
                }
            });
        }
    }
}
