/*
 * Shows the home screen: a toolbar menu, a ViewPager of GroupFragment pages with tabs, and
 * pull-to-refresh over the bound device list. Replies come in through the static methods
 * getDevicesRsp, delDevBindRsp and devStatusRsp, which post messages to HomeFragmentHandler. The
 * handler parses the JSON, asks HTCloudUtil.getDevices for each further page until nTotalPage
 * pages are counted, then builds an "all" page plus one page per group. HomeFragmentReceiver
 * resets paging, reloads or clears the lists when app-level actions arrive. The static fields
 * mHandler and thiz are set only when the view is created, so the static methods and the receiver
 * rely on onCreateView having run first.
 */
package com.belvolix.cloud.fragment;

import android.annotation.SuppressLint;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.Nullable;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentPagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.baoyz.widget.PullRefreshLayout;
import com.belvolix.cloud.R;
import com.belvolix.cloud.activity.DevGroupActivity;
import com.belvolix.cloud.activity.DeviceTypeActivity;
import com.belvolix.cloud.activity.MainActivity;
import com.belvolix.cloud.activity.MapActivity;
import com.belvolix.cloud.pojo.DevBind;
import com.belvolix.cloud.pojo.DevGroupResult;
import com.belvolix.cloud.pojo.DevStatus;
import com.belvolix.cloud.pojo.ErrorResult;
import com.belvolix.cloud.utils.HTCloudUtil;
import com.belvolix.cloud.utils.LogUtil;
import com.google.android.material.tabs.TabLayout;
import com.google.gson.Gson;
import com.google.gson.JsonSyntaxException;

import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

/**
 * 首页
 */
public class HomeFragment extends Fragment {

    private static final String TAG = "HomeFragment";
    private static final int MSG_WHAT_DEVICE_RESPONSE = 1;

    /**
     * Created lazily by getInstance, which keeps returning this same instance from then on.
     */
    private static HomeFragment fragment = null;

    public static HomeFragment getInstance() {
        if (fragment == null) {
            fragment = new HomeFragment();
        }
        return fragment;
    }

    /**
     * Holds the devices gathered across all pages of the current load. On the first page the field
     * is pointed at the list parsed from that reply rather than filled, and later pages append to
     * that list.
     */
    public List<DevBind.Device> deviceList = new ArrayList<>();

    List<Fragment> mFragmentList = new ArrayList<>();
    ViewPager mViewPager;
    TabLayout mTabLayout;
    FragmentPagerAdapter pagerAdapter;

    //下拉刷新
    PullRefreshLayout pullRefreshLayout;
    private boolean isRefresh = false;
    private View mView;

    /**
     * Counts the pages handled since the last reset; 0 means the next device reply is treated as a
     * first page.
     */
    private int nPage = 0;
    public int nPageSize = 20;//默认每页20个
    /**
     * Derived as ceiling(nRecordCount / nPageSize) on each device reply; for example, 45 records
     * at 20 per page gives 3 pages.
     */
    private int nTotalPage = 0;
    private int nRecordCount = 0;
    /**
     * The most recently parsed reply; groups are read from it once the final page arrives.
     */
    public DevBind mDevBind;

    private static final int MSG_WHAT_DEL_DEV_BIND_RESPONSE = 2;

    /**
     * Action strings matched by HomeFragmentReceiver.onReceive.
     */
    public static final String LOGIN_SUCCESS = "login_success";
    public static final String LOGOUT = "logout";
    public static final String RELOGIN_START = "relogin_start";
    public static final String RELOGIN_END = "relogin_end";
    public static final String DEVICE_LIST_CHANGE = "device_list_change";
    private ProgressBar mProgressBar;
    private TextView tvNetErrorTip;
    /**
     * Set to true on RELOGIN_START and back to false on RELOGIN_END.
     */
    public static
    boolean isReLoging = false;

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The fragment instance is kept across configuration changes, so fields such as deviceList
        // and nPage outlive a recreated view.
        setRetainInstance(true);
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {


        mView = inflater.inflate(R.layout.fragment_home, container, false);
        LogUtil.d(TAG, "onCreateView");

        // initView must run before thiz is published, since it creates the handler that the static
        // response methods post to.
        initView(mView);
        context = getActivity();
        thiz = this;
        return mView;

    }

    private static Context context;

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        LogUtil.d(TAG, "onCreateOptionsMenu");
        inflater.inflate(R.menu.menu_home, menu);
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();

    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }


    /**
     * Resets paging and both lists, then wires the toolbar, pull-to-refresh, pager and tabs; it
     * runs each time the view is inflated.
     */
    private void initView(View view) {

        // The no-argument Handler binds to the looper of the thread running onCreateView, the main
        // thread, so dispatchMessage can touch views directly.
        mHomeHandler = new HomeFragmentHandler();
        mHandler = mHomeHandler;

        nPage = 0;
        mFragmentList.clear();
        deviceList.clear();
        Toolbar toolbar = view.findViewById(R.id.tool_bar_home);
        // Without this, onCreateOptionsMenu would not be called and menu_home would not be
        // inflated.
        setHasOptionsMenu(true);
        ((AppCompatActivity) getActivity()).setSupportActionBar(toolbar);
        ((AppCompatActivity) getActivity()).getSupportActionBar().setTitle("");
        pullRefreshLayout = view.findViewById(R.id.pull_refresh_layout);

        pullRefreshLayout.setOnRefreshListener(new PullRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {


                // While MainActivity.isRelogin is set, a refresh is refused and the spinner is
                // stopped at once.
                if (MainActivity.isRelogin) {
                    Toast.makeText(getContext(), getString(R.string.reconnect), Toast.LENGTH_SHORT).show();
                    pullRefreshLayout.setRefreshing(false);
                    return;
                }
                nPage = 0;
                isRefresh = true;
                // Asks for the first page at offset 0; the handler then asks for later pages with
                // offsets of nPage * nPageSize.
                int ret = HTCloudUtil.getDevices(0, 0, nPageSize);
                System.out.println("下拉刷新\t" + ret);
                // A return of 0 ends the refresh at once. Any other value leaves the spinner
                // running until the last page, or a reply with no devices, is handled in the handler.
                if (ret == 0) {
                    isRefresh = false;
                    pullRefreshLayout.setRefreshing(false);
                }
            }
        });


        mProgressBar = view.findViewById(R.id.progress_bar_home);
        tvNetErrorTip = view.findViewById(R.id.tv_net_error_tip);

        mTabLayout = view.findViewById(R.id.tab_layout_home);
        mViewPager = view.findViewById(R.id.view_pager_group);
        // The adapter reads mFragmentList live, so every change to that list must be followed by
        // notifyDataSetChanged.
        pagerAdapter = new FragmentPagerAdapter(getActivity().getSupportFragmentManager()) {
            @Override
            public Fragment getItem(int position) {
                return mFragmentList.get(position);
            }

            @Override
            public int getCount() {
                return mFragmentList == null ? 0 : mFragmentList.size();
            }

            // A page is known by its fragment, not by its position, so the GroupFragments that a
            // reload builds replace the pages added before.
            @Override
            public long getItemId(int position) {
                return System.identityHashCode(mFragmentList.get(position));
            }

            // Fragments no longer in mFragmentList return POSITION_NONE, which makes
            // notifyDataSetChanged drop their pages instead of keeping stale ones.
            @Override
            public int getItemPosition(Object object) {
                int position = mFragmentList.indexOf(object);
                return position < 0 ? POSITION_NONE : position;
            }

        };
        mViewPager.setAdapter(pagerAdapter);
        mTabLayout.setupWithViewPager(mViewPager);


        toolbar.setOnMenuItemClickListener(new Toolbar.OnMenuItemClickListener() {
            @SuppressLint("NonConstantResourceId")
            @Override
            public boolean onMenuItemClick(MenuItem menuItem) {
                //点击item后，跳转到对应的Activity
                switch (menuItem.getItemId()) {
                    // The braces give this intent its own scope, so it does not clash with the
                    // intent declared in the add_group case of the same switch.
                    case R.id.show_map: {
                        Intent intent = new Intent(getContext(), MapActivity.class);
                        startActivity(intent);
                    }
                    break;
                    case R.id.add_device:
                        startActivity(new Intent(getContext(), DeviceTypeActivity.class));
                        break;
                    case R.id.add_group:
                        Intent intent = new Intent(getContext(), DevGroupActivity.class);
                        startActivity(intent);
                        break;
                    default:
                        break;
                }
                return true;
            }
        });

    }


    /**
     * Points at the handler from the most recent initView; the static response methods post to it
     * and fail if no view has been created yet.
     */
    static HomeFragmentHandler mHandler;
    HomeFragmentHandler mHomeHandler;

    public static HomeFragment thiz;

    /**
     * Hands the reply to the handler so that parsing and UI changes happen on the handler's
     * thread, whatever thread calls this.
     */
    public static void getDevicesRsp(HTCloudUtil.ResponseMsg response) {
        LogUtil.d(TAG, "getDevicesRsp");
        Message msg = mHandler.obtainMessage();
        msg.what = MSG_WHAT_DEVICE_RESPONSE;
        msg.obj = response;
        mHandler.sendMessage(msg);
    }

    public static void delDevBindRsp(HTCloudUtil.ResponseMsg response) {
        Message msg = mHandler.obtainMessage();
        msg.what = MSG_WHAT_DEL_DEV_BIND_RESPONSE;
        msg.obj = response;
        mHandler.sendMessage(msg);
    }

    /**
     * Routes the three reply kinds by msg.what; the device case drives the paging loop and the
     * others update or reload state.
     */
    private class HomeFragmentHandler extends Handler {

        public HomeFragmentHandler() {
        }

        // The looper argument is not passed on; the handler uses the current thread's looper.
        public HomeFragmentHandler(Looper looper) {
        }

        @Override
        public void dispatchMessage(Message msg) {
            switch (msg.what) {
                case MSG_WHAT_DEVICE_RESPONSE:
                    HTCloudUtil.ResponseMsg response = (HTCloudUtil.ResponseMsg) msg.obj;
                    try {
                        // The reply bytes are decoded as UTF-8 here, whereas the delete and status
                        // cases use the platform default charset.
                        String devJson = new String(response.szMsg, "utf8");
                        LogUtil.d(TAG, "devJson: " + devJson);
                        Gson gson = new Gson();
                        mDevBind = gson.fromJson(devJson, DevBind.class);
                        nRecordCount = mDevBind.getRecordcount();
                        // A record count of 0 empties the lists and the pager and ends a refresh
                        // before it returns.
                        if(mDevBind.getRecordcount() == 0) {
                            deviceList.clear();
                            mFragmentList.clear();
                            pagerAdapter.notifyDataSetChanged();
                            if (isRefresh) {
                                isRefresh = false;
                                pullRefreshLayout.setRefreshing(false);
                            }
                            return;
                        }
                        // Ceiling division: 45 / 20 gives 2, and the remainder 5 raises it to 3.
                        nTotalPage = nRecordCount / nPageSize;
                        if (nRecordCount % nPageSize > 0) {
                            nTotalPage++;
                        }
                        // Page 0 is the first response after a reset, so it replaces the lists, and
                        // the pager is told its pages are gone while the later pages come. Later
                        // pages append to that same list until nTotalPage pages have been counted.
                        if (nPage == 0) {
                            deviceList.clear();
                            mFragmentList.clear();
                            pagerAdapter.notifyDataSetChanged();
                            // The parsed list may be null, which the check below treats the same
                            // as an empty list.
                            deviceList = mDevBind.getDevices();
                            nPage++;
                        } else if (nPage > 0 && nPage < nTotalPage) {
                            deviceList.addAll(mDevBind.getDevices());
                            nPage++;
                        }
                        // An empty or missing device list resets paging and refreshes the pager
                        // without building pages; isRefresh is left as it is here.
                        if (deviceList == null || deviceList.size() == 0) {
                            nPage = 0;
                            pagerAdapter.notifyDataSetChanged();
                            return;
                        }
                        // Requests the next page; after the first page nPage is 1, so with 20 per
                        // page the offset is 20.
                        if (nPage < nTotalPage) {
                            HTCloudUtil.getDevices(0, nPage * nPageSize, nPageSize);
                        } else if (nPage == nTotalPage) {
                            if (mDevBind.getGroups() != null) {
                                for (DevGroupResult.DevGroup group : mDevBind.getGroups()) {
                                    System.out.println(group);
                                }
                            }

                            if (mDevBind.getGroups() != null) {//如果分组不为空，插入所有设备信息
                                // The "all" page comes first with id 0, followed by one page per
                                // group in list order, so tab i + 1 matches group i.
                                GroupFragment fragment = GroupFragment.newInstance(0, getString(R.string.all));
                                mFragmentList.add(fragment);
                                for (int i = 0; i < mDevBind.getGroups().size(); i++) {
                                    DevGroupResult.DevGroup devGroup = mDevBind.getGroups().get(i);
                                    fragment = GroupFragment.newInstance(devGroup.getGroupid(), devGroup.getGroupname());
                                    mFragmentList.add(fragment);
                                }

                                // The tabs are recreated from the adapter by setupWithViewPager,
                                // so their text is set only after this notify.
                                pagerAdapter.notifyDataSetChanged();
                                mTabLayout.getTabAt(0).setText(getString(R.string.all));
                                for (int i = 0; i < mDevBind.getGroups().size(); i++) {
                                    DevGroupResult.DevGroup devGroup = mDevBind.getGroups().get(i);
                                    mTabLayout.getTabAt(i + 1).setText(devGroup.getGroupname());
                                }
                            } else {
                                GroupFragment fragment = GroupFragment.newInstance(0, getString(R.string.all));
                                mFragmentList.add(fragment);
                                pagerAdapter.notifyDataSetChanged();
                            }

                            if (isRefresh) {
                                isRefresh = false;
                                pullRefreshLayout.setRefreshing(false);
                            }
                            // Tells other components that a full load has finished; setPackage
                            // limits delivery to this app.
                            Intent intent = new Intent("pull_refresh");
                            intent.setPackage(Objects.requireNonNull(getContext()).getPackageName());
                            getContext().sendBroadcast(intent);
                        }
                    } catch (UnsupportedEncodingException | JsonSyntaxException e) {
                        e.printStackTrace();
                    }
                    break;
                case MSG_WHAT_DEL_DEV_BIND_RESPONSE:
                    response = (HTCloudUtil.ResponseMsg) msg.obj;
                    String delResult = new String(response.szMsg);
                    Gson gson = new Gson();
                    ErrorResult errorResult = gson.fromJson(delResult, ErrorResult.class);
                    // An error code of 0 counts as success. The lists are cleared, the pager is told, and
                    // paging restarts from offset 0 to reload the devices.
                    if (errorResult.getError_code() == 0) {
                        Toast.makeText(getContext(), getString(R.string.delete_success), Toast.LENGTH_SHORT).show();
                        mFragmentList.clear();
                        deviceList.clear();
                        pagerAdapter.notifyDataSetChanged();
                        nPage = 0;
                        HTCloudUtil.getDevices(0, 0, nPageSize);

                    } else {
                        Toast.makeText(getContext(), getString(R.string.delete_fail) + ":" + errorResult.getError_msg(), Toast.LENGTH_SHORT).show();
                    }
                    break;

                // Updates the cached device that matches devdbid in place and broadcasts
                // "dev_state_change"; the search stops at the first match, and if nothing matches,
                // nothing is sent.
                case MSG_WHAT_DEV_STATUS_RESPONSE: {
                    response = (HTCloudUtil.ResponseMsg) msg.obj;
                    String status = new String(response.szMsg);
                    LogUtil.i(TAG, "status:" + status);
                    DevStatus devStatus = new Gson().fromJson(status, DevStatus.class);
                    int devdbid = devStatus.getDevdbid();
                    // A null list is counted as zero devices, so the loop is skipped.
                    int deviceCount = deviceList == null ? 0 : deviceList.size();
                    for (int i = 0; i < deviceCount; i++) {
                        DevBind.Device device = deviceList.get(i);
                        if (device.getDevdbid() == devdbid) {
                            device.setArm(devStatus.getArm());
                            device.setStatus(devStatus.getOnline());
                            device.setSleep(devStatus.getSleep());
                            device.setBattery(devStatus.getBattery());
                            Intent intent = new Intent("dev_state_change");
                            intent.setPackage(getContext().getPackageName());
                            getContext().sendBroadcast(intent);
                            break;
                        }
                    }

                }
                break;

            }
        }


    }

    /**
     * Message code for a device status reply, handled by the third case of dispatchMessage.
     */
    private static final int MSG_WHAT_DEV_STATUS_RESPONSE = 3;

    /**
     * Posts a status reply to the handler, like the other static response methods, so it needs
     * mHandler to be set.
     */
    public static void devStatusRsp(HTCloudUtil.ResponseMsg response) {
        Message msg = mHandler.obtainMessage();
        msg.what = MSG_WHAT_DEV_STATUS_RESPONSE;
        msg.obj = response;
        mHandler.sendMessage(msg);
    }

    /**
     * Works on the shared fragment through thiz, so it needs a view to have been created; an
     * action matching none of the cases is ignored.
     */
    public static class HomeFragmentReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            // A null action throws NullPointerException from requireNonNull before any case is
            // checked.
            switch (Objects.requireNonNull(intent.getAction())) {
                case LOGIN_SUCCESS:
                    // Resets paging so that the reply to this request replaces the lists instead
                    // of appending to them.
                    thiz.nPage = 0;
                    HTCloudUtil.getDevices(0, 0, thiz.nPageSize);
                    LogUtil.d(TAG, "登录成功");
                    break;
                case LOGOUT:
                    thiz.deviceList.clear();
                    thiz.mFragmentList.clear();
                    // Asks the current GroupFragment, if any, to redraw against the emptied data.
                    if (GroupFragment.mThis != null) {
                        GroupFragment.mThis.update();
                    }
                    thiz.pagerAdapter.notifyDataSetChanged();

                    break;

                case RELOGIN_START:
                    isReLoging = true;
                    thiz.mProgressBar.setVisibility(View.VISIBLE);
                    thiz.tvNetErrorTip.setVisibility(View.VISIBLE);
                    break;

                case RELOGIN_END:
                    thiz.mProgressBar.setVisibility(View.INVISIBLE);
                    thiz.tvNetErrorTip.setVisibility(View.GONE);
                    // Only resets paging without asking for devices, so the next device reply is
                    // taken as a first page.
                    thiz.nPage = 0;
                    HomeFragment.isReLoging = false;
                    LogUtil.d(TAG, "重新登录成功");
                    break;
                case DEVICE_LIST_CHANGE:
                    LogUtil.d(TAG, "DEVICE_LIST_CHANGE");
                    // Same as LOGIN_SUCCESS: restart at page 0 and fetch the first page again.
                    thiz.nPage = 0;
                    HTCloudUtil.getDevices(0, 0, thiz.nPageSize);
                    break;
            }
        }
    }
}
