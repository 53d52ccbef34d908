/*
 * Shows the signed-in account's cloud events as a paged list, with an optional filter panel that
 * narrows them to one bound device and, if one is picked, one day. Queries go out through
 * HTCloudUtil, and their results come back through the static callbacks, which post them to the
 * static handler. The handler parses them on the thread that built the view, fills mEventList and
 * refreshes the adapter. In the unfiltered list each event's snapshot file is sent off for URL
 * translation; the answer returns on the same handler and is stored on the matching events. Read
 * state is kept per account and event in LitePal and laid over every loaded page, and unread push
 * messages are forwarded and marked read whenever data is reloaded.
 */
package com.belvolix.cloud.fragment;

import android.app.DatePickerDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AlphaAnimation;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.DatePicker;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.belvolix.cloud.R;
import com.belvolix.cloud.activity.DeviceActivity;
import com.belvolix.cloud.activity.MainActivity;
import com.belvolix.cloud.adapter.MessageAdapter;
import com.belvolix.cloud.pojo.DevBind;
import com.belvolix.cloud.pojo.EventResult;
import com.belvolix.cloud.pojo.EventStatus;
import com.belvolix.cloud.pojo.MessageInfo;
import com.belvolix.cloud.pojo.PushMessage;
import com.belvolix.cloud.utils.HTCloudUtil;
import com.belvolix.cloud.utils.LogUtil;
import com.belvolix.cloud.utils.SPUtils;
import com.google.gson.Gson;
import com.scwang.smart.refresh.layout.SmartRefreshLayout;
import com.scwang.smart.refresh.layout.api.RefreshLayout;
import com.scwang.smart.refresh.layout.listener.OnLoadMoreListener;
import com.scwang.smart.refresh.layout.listener.OnRefreshListener;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.Locale;
import java.util.Objects;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.litepal.LitePal;

/**
 * getInstance hands out one instance, and the paging fields and handler are static, so this state
 * is shared across view recreations of that instance and with the static callbacks.
 */
public class MessageFragment extends Fragment {
    private static final String TAG = "MessageFragment";
    private static final int MSG_WHAT_QUERY_EVENT = 1;
    private static final int MSG_WHAT_URL_TRANS = 2;
    /**
     * Holder for getInstance; created on the first call and never replaced.
     */
    private static MessageFragment fragment;
    private RecyclerView mRecyclerView;
    private MessageAdapter mAdapter;
    private SmartRefreshLayout mRefreshLayout;
    private MessageHandler mMessageHandler;
    /**
     * Set anew in every initView, so query and URL results reach the handler of the latest view;
     * while it is null, results are not posted.
     */
    private static MessageHandler mHandler;
    private boolean isFilter = false;
    // 获取事件结果
    private static int nPageNo = 0;
    /**
     * Page size sent with every query, starting at 10; the query callback overwrites it with the
     * size the result reports.
     */
    private static int nPageSize = 10;
    /**
     * Total page count from the last query result; load-more stops once nPageNo reaches it, for
     * example on page 3 of 3.
     */
    private static int nPageCount;
    private static int nRecord;
    /**
     * Events shown by the adapter. The filtered first page replaces this reference with the
     * result's own list, so other code must re-read the field rather than keep the old list.
     */
    private List<EventResult.Event> mEventList = new ArrayList<>();
    private List<MessageInfo> mMessageInfoList = new ArrayList<>();

    // 设备名称下拉框
    private List<String> devNameList = new ArrayList<>();
    private ArrayAdapter<String> devNameAdapter;

    // 查询事件条件
    private int nPosition;

    private FrameLayout mSearchFrameLayout;
    private ImageButton btnSearchBack;
    private Spinner mSearchSpinner;
    private TextView tvPickDate;
    private ImageButton btnSearch;
    /**
     * Date last chosen in the picker, with the month 0-based as Calendar and DatePicker give it;
     * starts at today.
     */
    private int mYear;
    private int mMonth;
    private int mDay;

    private DatePickerDialog mDatePickerDialog;

    /**
     * Set just before an unfiltered load-more query, so the handler knows to end the load-more
     * animation when that page arrives.
     */
    private boolean isLoadMore = false;
    /**
     * Set true on pull-to-refresh and cleared when an unfiltered page 1 arrives.
     */
    private boolean isRefresh = true;

    private String mAccount;
    SPUtils spUtils;

    private int nMaxID;
    private int nMinID;

    /**
     * Returns the one shared instance, creating it on the first call without any locking.
     */
    public static MessageFragment getInstance() {
        if (fragment == null) {
            fragment = new MessageFragment();
        }
        return fragment;
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container,
                             @Nullable Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_message, container, false);
        initView(view);

        return view;
    }

    @Override
    public void onHiddenChanged(boolean hidden) {
        LogUtil.d(TAG, "onHiddenChanged:" + hidden);
        if (!hidden) {
            initData();
            devNameList.clear();
            // The adapter was built over devNameList, so both clears act on the same backing list;
            // the loop below refills it and the adapter shows the new names.
            devNameAdapter.clear();
            // The refilled spinner shows its first device, so the filter starts on it too.
            nPosition = 0;
            final int len = HomeFragment.thiz.deviceList.size();
            for (int i = 0; i < len; i++) {
                devNameList.add(HomeFragment.thiz.deviceList.get(i).getDevname());
            }
            mSearchSpinner.setAdapter(devNameAdapter);
            devNameAdapter.notifyDataSetChanged();
        }
    }

    @Override
    public void onCreateOptionsMenu(@NonNull Menu menu, MenuInflater inflater) {
        inflater.inflate(R.menu.menu_message, menu);
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // A recreated view starts unfiltered, matching the hidden search panel, with its device
        // spinner refilled from the start and on its first device.
        isFilter = false;
        nPosition = 0;
        // Clearing is needed because the instance survives and initView appends names to this
        // list, so a rebuilt view would otherwise list every device twice.
        devNameList.clear();
    }

    private void initView(View view) {
        // Created here on the thread running onCreateView, so its messages are handled on that
        // thread's looper, the one allowed to touch these views.
        mHandler = new MessageHandler();
        spUtils = new SPUtils(Objects.requireNonNull(getContext()), "config");
        mAccount = spUtils.getString("account");
        Toolbar toolbar = view.findViewById(R.id.tool_bar_message);
        setHasOptionsMenu(true);
        ((AppCompatActivity) getActivity()).setSupportActionBar(toolbar);
        ((AppCompatActivity) getActivity()).getSupportActionBar().setTitle("");
        toolbar.setOnMenuItemClickListener(new Toolbar.OnMenuItemClickListener() {
            @Override
            public boolean onMenuItemClick(MenuItem item) {
                // Opening the search panel fades it in over 500 ms, switches to filter mode and
                // queries page 1 for the device at nPosition and the date shown.
                if (item.getItemId() == R.id.action_search_event) {
                    AlphaAnimation alphaAnimation = new AlphaAnimation(0, 1);
                    alphaAnimation.setDuration(500);
                    mSearchFrameLayout.startAnimation(alphaAnimation);
                    mSearchFrameLayout.setVisibility(View.VISIBLE);
                    isFilter = true;
                    nPageNo = 0;
                    searchFilter();
                }
                return true;
            }
        });

        mSearchFrameLayout = view.findViewById(R.id.search_event_layout);
        btnSearchBack = view.findViewById(R.id.ib_search_event_back);
        mSearchSpinner = view.findViewById(R.id.spinner_search_event);
        tvPickDate = view.findViewById(R.id.tv_search_event_time);
        btnSearch = view.findViewById(R.id.ib_search_event_go);

        // Spinner entries follow deviceList order, so a spinner position is also an index into
        // deviceList, which searchFilter relies on.
        final int len = HomeFragment.thiz.deviceList.size();
        for (int i = 0; i < len; i++) {
            devNameList.add(HomeFragment.thiz.deviceList.get(i).getDevname());
        }
        devNameAdapter = new ArrayAdapter<String>(getContext(), android.R.layout.simple_spinner_item, devNameList);
        devNameAdapter.setDropDownViewResource(android.R.layout.simple_list_item_1);
        mSearchSpinner.setAdapter(devNameAdapter);
        mSearchSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                // Selections made while the panel is hidden query nothing and leave nPosition
                // unchanged.
                if (isFilter) {
                    nPageNo = 0;
                    nPosition = position;
                    searchFilter();
                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {

            }
        });

        btnSearchBack.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Closing the panel fades it out, leaves filter mode and reloads the unfiltered
                // first page into an emptied list.
                AlphaAnimation alphaAnimation = new AlphaAnimation(1, 0);
                alphaAnimation.setDuration(500);
                mSearchFrameLayout.startAnimation(alphaAnimation);
                mSearchFrameLayout.setVisibility(View.INVISIBLE);
                isFilter = false;
                nPageNo = 0;
                mEventList.clear();
                mMessageInfoList.clear();
                initData();
            }
        });

        //获取当前时间包含年月日
        final Calendar c = Calendar.getInstance();
        mYear = c.get(Calendar.YEAR);
        mMonth = c.get(Calendar.MONTH);
        mDay = c.get(Calendar.DAY_OF_MONTH);

        // The picker starts on today; its positive and negative buttons are replaced below.
        mDatePickerDialog = new DatePickerDialog(getContext(), mDateSetListener, mYear, mMonth, mDay);
        tvPickDate.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mDatePickerDialog.show();
            }
        });
        // 按钮等文本显示
        mDatePickerDialog.setButton(DatePickerDialog.BUTTON_NEGATIVE, getString(android.R.string.cancel), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // Cancel resets the text to the placeholder, which searchFilter treats as no date,
                // so cancelling drops the day limit and searches again from page 1.
                tvPickDate.setText(getString(R.string.select_date));
                nPageNo = 0;
                searchFilter();
            }
        });
        mDatePickerDialog.setButton(DatePickerDialog.BUTTON_POSITIVE, getString(android.R.string.yes), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                nPageNo = 0;
                // The date is read from the picker itself. The text is written as year-month-day
                // with the 0-based month plus one, so month index 0 shows as 1, and searchFilter
                // turns that text into a day range.
                DatePicker datePicker = mDatePickerDialog.getDatePicker();
                mYear = datePicker.getYear();
                mMonth = datePicker.getMonth();
                mDay = datePicker.getDayOfMonth();
                tvPickDate.setText(new StringBuffer().append(mYear).append("-").append(mMonth + 1).append("-").append(mDay));
                searchFilter();
            }
        });
        // Re-runs the current device and date filter from page 1.
        btnSearch.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                nPageNo = 0;
                searchFilter();
            }
        });

        LinearLayoutManager manager = new LinearLayoutManager(getContext(), LinearLayoutManager.VERTICAL, false);
        mAdapter = new MessageAdapter(getContext(), mEventList);
        mRefreshLayout = view.findViewById(R.id.pull_refresh_layout_message);
        mRecyclerView = view.findViewById(R.id.recycler_view_message);
        mRecyclerView.setLayoutManager(manager);
        mRecyclerView.setAdapter(mAdapter);

        mAdapter.setMessageAdapterListener(new MessageAdapter.MessageAdapterListener() {
            // Before an event opens, its recording JSON is checked. With no file list, no video
            // entry, no begin time, or equal begin and end times, a toast explains why and the
            // event is only marked read. Otherwise the device type is looked up and DeviceActivity
            // is started with the event.
            @Override
            public void onItemClick(View view, int position) {

                if (mEventList != null) {
                    EventResult.Event event = mEventList.get(position);

                    String json = event.getVideorecordfile();
                    LogUtil.i(TAG, "录像文件:" + json);

                    if (json.isEmpty()) {
                        Toast.makeText(getContext(), "没有文件", Toast.LENGTH_SHORT).show();
                        updateEventStatus(event);
                        return;
                    }
                    try {
                        JSONObject jsonObject = new JSONObject(json);
                        JSONArray jsonArray = jsonObject.getJSONArray("filelist");
                        if (jsonArray == null) {
                            Toast.makeText(getContext(), "没有文件", Toast.LENGTH_SHORT).show();
                            updateEventStatus(event);
                            return;
                        }
                        int length = jsonArray.length();
                        int isVideo = 0;
                        String begin = null;
                        String end = null;
                        // Scans every entry; each video entry that has BeginTime or EndTime
                        // overwrites the stored value, so the last video entry carrying each key
                        // wins.
                        for (int i = 0; i < length; i++) {
                            JSONObject object = jsonArray.getJSONObject(i);
                            if (object.has("filetype") && object.get("filetype").equals("video")) {
                                if (object.has("BeginTime")) {
                                    begin = object.getString("BeginTime");
                                }
                                if (object.has("EndTime")) {
                                    end = object.getString("EndTime");
                                }
                                isVideo = 1;
                            }
                        }
                        if (isVideo == 0) {
                            updateEventStatus(event);
                            Toast.makeText(getContext(), "没有录像", Toast.LENGTH_SHORT).show();
                            return;
                        }
                        if (TextUtils.isEmpty(begin)) {
                            updateEventStatus(event);
                            Toast.makeText(getContext(), "没有录像时间", Toast.LENGTH_SHORT).show();
                            return;
                        }
                        // Identical begin and end times give a zero-length clip, which is refused
                        // for playback.
                        if (begin.equals(end)) {
                            updateEventStatus(event);
                            Toast.makeText(getContext(), "录像开始和结束时间一样,无法回放", Toast.LENGTH_SHORT).show();
                            return;
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                    int devDbid = event.getDevdbid();
                    int devType = 0;
                    // Matches the event's devdbid against the bound devices; devType stays 0 when
                    // no device matches.
                    final int dev_len = HomeFragment.thiz.deviceList.size();
                    for (int j = 0; j < dev_len; j++) {
                        DevBind.Device device = HomeFragment.thiz.deviceList.get(j);
                        if (device.getDevdbid() == devDbid) {
                            devType = device.getDevtype();
                            break;
                        }
                    }
                    Intent intent = new Intent(getContext(), DeviceActivity.class);
                    intent.putExtra("activity", MessageFragment.class.getSimpleName());
                    intent.putExtra("devtype", devType);
                    intent.putExtra("event", event);
                    startActivity(intent);
                    // The event is marked read after the activity starts; a repeat click finds it
                    // already read and skips the database write.
                    updateEventStatus(event);
                }
            }

            @Override
            public void onItemLongClick(View view, int position) {

            }
        });

        mRefreshLayout.setEnableRefresh(true);
        mRefreshLayout.setEnableLoadMore(true);
        mRefreshLayout.setOnRefreshListener(new OnRefreshListener() {
            @Override
            public void onRefresh(@NonNull RefreshLayout refreshLayout) {
                isRefresh = true;
                mEventList.clear();
                mMessageInfoList.clear();
                initData();
            }
        });
        mRefreshLayout.setOnLoadMoreListener(new OnLoadMoreListener() {
            @Override
            public void onLoadMore(@NonNull RefreshLayout refreshLayout) {
                // Example: after page 3 of 3 arrived, nPageNo is 3 and nPageCount is 3, so no
                // query is sent and only the load-more indicator is closed.
                if (nPageNo >= nPageCount) {
                    Toast.makeText(getContext(), getString(R.string.no_more_data), Toast.LENGTH_SHORT).show();
                    mRefreshLayout.finishLoadMore();
                    return;
                }
                // Both branches request page nPageNo + 1, since nPageNo holds the last page
                // delivered; searchFilter adds the 1 itself.
                if (isFilter) {
                    searchFilter();
                } else {
                    isLoadMore = true;
                    HTCloudUtil.queryEvent(nPageNo + 1, nPageSize, false, null);
                }
            }
        });

        initData();
    }

    private void initData() {
        // While MainActivity.isRelogin is set, no query is sent and push messages are left unread.
        if (MainActivity.isRelogin) {
            return;
        }
        if (isFilter) {
            nPageNo = 0;
            searchFilter();
        } else {
            // The unfiltered list always reloads from page 1; the handler clears mEventList when
            // page 1 arrives.
            HTCloudUtil.queryEvent(1, nPageSize, false, null);
        }
        // Runs after the query request on every reload that passes the check above.
        pushNotify();
    }

    private DatePickerDialog.OnDateSetListener mDateSetListener = new DatePickerDialog.OnDateSetListener() {
        @Override
        public void onDateSet(DatePicker view, int year, int month, int day) {
            mYear = year;
            mMonth = month;
            mDay = day;
            tvPickDate.setText(new StringBuffer().append(mYear).append("-").append(mMonth + 1).append("-").append(mDay));
        }
    };

    private void searchFilter() {
        // Builds a filter such as {"devdbid":7} or, with a day picked, the same plus starttime and
        // endtime at 00:00:00 and 23:59:59 of that day. It then requests page nPageNo + 1 with
        // that filter as UTF-8 bytes.
        String time = tvPickDate.getText().toString().trim();

        StringBuilder filterJson = new StringBuilder();
        filterJson.append("{");
        // nPosition is the spinner position, used as an index into deviceList, so it must stay
        // below the list's size.
        DevBind.Device device = HomeFragment.thiz.deviceList.get(nPosition);
        filterJson.append(String.format(Locale.SIMPLIFIED_CHINESE, "\"devdbid\":%d", device.getDevdbid()));
        // The placeholder text means no day was picked, so no time range is sent.
        if (!time.equals(getString(R.string.select_date))) {
            filterJson.append(String.format(Locale.SIMPLIFIED_CHINESE, ",\"starttime\":\"%s\",\"endtime\":\"%s\"",
                    time + " 00:00:00", time + " 23:59:59"));
        }
        filterJson.append("}");
        LogUtil.d(TAG, "searchFilter=" + filterJson.toString());

        HTCloudUtil.queryEvent(nPageNo + 1, nPageSize, true, filterJson.toString().getBytes(StandardCharsets.UTF_8));
    }

    // 读取推送消息
    private void pushNotify() {
        // Reads every unread push message, newest first, and forwards each one's id and device to
        // the cloud. Each is then stored as read, so it is forwarded only once.
        List<PushMessage> messageList = LitePal.where("read = 0").order("date desc").find(PushMessage.class);
        int len = messageList.size();
        for (int i = 0; i < len; i++) {
            HTCloudUtil.eventPushNotify(messageList.get(i).getPushid(), messageList.get(i).getDevdbid());
            LogUtil.i(TAG, "pushid:" + messageList.get(i).getPushid() + ",devdbid:" + messageList.get(i).getDevdbid());
            messageList.get(i).setRead(1);
            messageList.get(i).save();
        }
    }

    /**
     * 转换抓拍录像URL
     *
     * @param dbid 事件ID
     * @param json 含 filelist 的录像文件JSON
     */
    private void snapUrlTrans(Integer dbid, String json) {
        String filename;
        // Only the first snap entry in filelist is sent for translation; an empty JSON or one
        // without a snap entry sends nothing. The translated address arrives later through
        // onUrlCallback.
        if (!TextUtils.isEmpty(json)) {
            try {
                JSONObject jsonObject = new JSONObject(json);
                JSONArray filelist = jsonObject.getJSONArray("filelist");
                int length = filelist.length();
                for (int i = 0; i < length; i++) {
                    JSONObject fileobject = filelist.getJSONObject(i);
                    if (fileobject.has("filetype")) {
                        String type = fileobject.getString("filetype");
                        if (type.equals("snap")) {
                            filename = fileobject.getString("filename");
                            HTCloudUtil.recordSnapUrlTrans(dbid, filename);
                            break;
                        }
                    }
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * 更新本地事件状态
     *
     * @param event 事件
     */
    private void updateEventStatus(EventResult.Event event) {
        // 已读过的状态不再更新数据库
        if (event.getRead() == 1) {
            return;
        }
        // The flag is set on the shown event first so the adapter refresh shows it as read at
        // once. The stored EventStatus row then keeps that state for this account when the list is
        // reloaded and getEventStatus runs.
        event.setRead(1);
        mAdapter.update(mEventList);

        EventStatus eventStatus = new EventStatus();
        eventStatus.setAccount(mAccount);
        eventStatus.setDbid(event.getDbid());
        eventStatus.setRead(1);
        eventStatus.save();
    }

    // 获取本地事件状态
    private void getEventStatus(List<EventResult.Event> eventList) {
        final int len = eventList.size();
        for (int i = 0; i < len; i++) {
            EventResult.Event event = eventList.get(i);
            // Runs one query per event, matching on both dbid and account, so one account's read
            // marks never apply to another. It covers the whole list, so after three pages of 10
            // it makes 30 queries.
            List<EventStatus> eventStatusList = LitePal.where("dbid = ? and account = ?",
                    String.valueOf(event.getDbid()), String.valueOf(mAccount)).find(EventStatus.class);
            // Events without a stored row keep the read value parsed from the result; only the
            // first matching row is used.
            if (eventStatusList.size() > 0) {
                event.setRead(eventStatusList.get(0).isRead());
            }
        }
    }

    /**
     * Paging values go into the static fields before the message is posted, so the load-more check
     * reads the page just delivered. The message carries its own page and page count, which the
     * handler puts back, so a result queued behind another is handled as its own page. nPageNo here
     * is the 1-based page just delivered.
     */
    public static void onQueryEventCallback(int nPageNo, int nPageSize, int nPageCount, int nRecord, byte[] vBuf) {

        MessageFragment.nPageNo = nPageNo;
        MessageFragment.nPageSize = nPageSize;
        MessageFragment.nPageCount = nPageCount;
        MessageFragment.nRecord = nRecord;
        // Nothing is posted before the first view has built the handler, though the static paging
        // values are still updated.
        if (mHandler != null) {
            Message msg = mHandler.obtainMessage();
            msg.what = MSG_WHAT_QUERY_EVENT;
            msg.obj = vBuf;
            msg.arg1 = nPageNo;
            msg.arg2 = nPageCount;
            mHandler.sendMessage(msg);
        }
    }

    /**
     * Receives the result of a snapshot URL translation as JSON bytes holding dbid and url, and
     * hands it to the handler.
     */
    public static void onUrlCallback(byte[] json) {
        if (mHandler != null) {
            Message msg = mHandler.obtainMessage();
            msg.what = MSG_WHAT_URL_TRANS;
            msg.obj = json;
            mHandler.sendMessage(msg);
        }
    }

    /**
     * Handles both kinds of message directly in dispatchMessage.
     */
    private class MessageHandler extends Handler {
        public MessageHandler() {
        }

        public MessageHandler(Looper looper) {
        }

        @Override
        public void dispatchMessage(@NonNull Message msg) {
            switch (msg.what) {
                case MSG_WHAT_QUERY_EVENT: {
                    // The message's own page and count are restored before deciding between
                    // replacing and appending. For example, a page 2 that was queued after page
                    // 3's callback had already written 3 is still appended as page 2.
                    MessageFragment.nPageNo = msg.arg1;
                    MessageFragment.nPageCount = msg.arg2;
                    // 查询事件返回的是JSON字符串(字节流)
                    byte[] vBuf = (byte[]) msg.obj;
                    String msgContent = new String(vBuf);
                    LogUtil.i(TAG, "事件:" + msgContent);
                    EventResult result = new Gson().fromJson(msgContent.trim(), EventResult.class);
                    // In filter mode, page 1 replaces the list and an empty result shows a toast,
                    // while later pages are appended. No snapshot URLs are requested for filtered
                    // events.
                    if (isFilter) {
                        LogUtil.i(TAG, "页码:" + nPageNo + "," + nRecord);
                        if (nPageNo == 1) {
                            // 第一页时清空之前列表
                            mEventList.clear();
                            mEventList = result.getEvents();
                            if (mEventList.size() == 0) {
                                Toast.makeText(getContext(), getString(R.string.data_null), Toast.LENGTH_SHORT).show();
                            }
                            mRefreshLayout.finishRefresh();
                        } else if (nPageNo > 1) {
                            mEventList.addAll(result.getEvents());
                            mRefreshLayout.finishLoadMore();
                        }
                    } else {
                        // Each unfiltered event's snapshot is queued for URL translation before
                        // the events are added below. The answers post to this same handler, so
                        // they are handled only after this message, when the events are already in
                        // mEventList.
                        int size = result.getEvents().size();
                        LogUtil.i(TAG, "查询事件返回记录数:" + size);
                        if (size > 0) {
                            for (int i = 0; i < result.getEvents().size(); i++) {
                                EventResult.Event event = result.getEvents().get(i);
                                int dbid = event.getDbid();
                                String json = event.getVideorecordfile();
                                snapUrlTrans(dbid, json);
                            }
                        }

                        LogUtil.d(TAG, "nPageNo:" + nPageNo);
                        // Page 1 ends the pull-to-refresh and clears the list so the new page
                        // replaces it; later pages are appended to it.
                        if (nPageNo == 1) {
                            mRefreshLayout.finishRefresh();
                            isRefresh = false;
                            mEventList.clear();
                        }
                        if (isLoadMore) {
                            mRefreshLayout.finishLoadMore();
                            isLoadMore = false;
                        }
                        mEventList.addAll(result.getEvents());
                    }
                    // Local read marks are laid over the whole list, not just the new page, before
                    // the adapter is refreshed.
                    getEventStatus(mEventList);
                    mAdapter.update(mEventList);
                    break;
                }
                case MSG_WHAT_URL_TRANS: {
                    // dbid stays 0 and url stays null when the JSON lacks them. Every event with
                    // the matching dbid gets the url, and a parse failure leaves the list
                    // unchanged.
                    String json = new String((byte[]) msg.obj);
                    LogUtil.i(TAG, "抓拍地址:" + json);
                    int dbid = 0;
                    String url = null;
                    try {
                        JSONObject jsonObject = new JSONObject(json);
                        if (jsonObject.has("dbid")) {
                            dbid = jsonObject.getInt("dbid");
                        }
                        if (jsonObject.has("url")) {
                            url = jsonObject.getString("url");
                        }
                        for (EventResult.Event event : mEventList) {
                            if (event.getDbid() == dbid) {
                                event.setTransUrl(url);
                            }
                        }
                        mAdapter.update(mEventList);
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                    break;
                }
            }
        }
    }
}
