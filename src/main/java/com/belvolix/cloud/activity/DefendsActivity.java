/*
 * Lists one device's arming plans and lets a user with power type 0 switch, edit, delete or add
 * them. onResume calls initData, which sends two requests through HTCloudUtil: one for the plans
 * and one for the next month's custom days and holidays. The replies arrive as raw bytes in the
 * static callbacks. Each callback posts a message to the shared static mHandler, and MainHandler
 * parses the JSON with Gson, replaces the matching list and refreshes the adapter. Before the add
 * screen opens, the menu handler counts each day's enabled plans over about a month and refuses to
 * continue if any day has more than three.
 */
package com.belvolix.cloud.activity;

import android.annotation.SuppressLint;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.Toolbar;

import com.belvolix.cloud.R;
import com.belvolix.cloud.adapter.DefendAdapter;
import com.belvolix.cloud.base.BaseActivity;
import com.belvolix.cloud.pojo.DefendPlanResult;
import com.belvolix.cloud.pojo.ErrorResult;
import com.belvolix.cloud.pojo.OneMonthResult;
import com.belvolix.cloud.utils.HTCloudUtil;
import com.belvolix.cloud.utils.LogUtil;
import com.google.gson.Gson;

import java.io.UnsupportedEncodingException;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Locale;

public class DefendsActivity extends BaseActivity {

    private static final String TAG = "DefendsActivity";

    /**获取布防列表*/
    private static final int MSG_WHAT_GET_DEFEND_PLANS = 1;
    /**删除布防计划*/
    private static final int MSG_WHAT_DELETE_DEFEND_PLAN = 2;
    /**开关布防计划*/
    private static final int MSG_WHAT_SWITCH_DEFEND_PLAN = 3;
    /**获取一个月所有自定义日和节假日*/
    private static final int MSG_WHAT_ONE_MONTH_DAYS = 4;

    /**
     * Shared with the static callbacks, which have no instance to reach. Each onCreate points it
     * at that activity's handler, so a callback must not run before some instance has been
     * created.
     */
    static MainHandler mHandler;

    /**
     * Same handler as mHandler, kept per instance.
     */
    MainHandler mMainHandler;

    private TextView tvNoPlan;
    private ListView mListView;
    private DefendAdapter mAdapter;
    /**
     * Holds the list the adapter is built on. MainHandler later replaces this reference with the
     * parsed reply and passes it to mAdapter.update, so positions from the adapter index into
     * whatever list was last loaded.
     */
    private List<DefendPlanResult.DefendPlan> mDefendPlanList = new ArrayList<>();
    /**
     * Filled by the one-month reply and read only by the add check in onOptionsItemSelected. Both
     * lists stay empty until that reply arrives.
     */
    private List<OneMonthResult.CustomDay> mCustomDayList = new ArrayList<>();
    private List<OneMonthResult.Holiday> mHolidayList = new ArrayList<>();
    /**
     * Device id taken from the intent (0 when absent). It is used for the plan request and passed
     * on to the edit screen.
     */
    private int nDevdbid = 0;
    // 设备权限类型, 非0时不能修改布防计划
    private int nDevPowerType = -1;

    private DefendPlanResult.DefendPlan mDelPlan;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_defend);
        nDevdbid = getIntent().getIntExtra("devdbid", 0);
        // Defaults to -1 when the extra is missing. Because -1 is nonzero, every change is blocked
        // in that case.
        nDevPowerType = getIntent().getIntExtra("powertype", -1);
        mMainHandler = new MainHandler();
        mHandler = mMainHandler;

        Toolbar toolbar = findViewById(R.id.tool_bar_defend);
        setSupportActionBar(toolbar);
        getSupportActionBar().setTitle(getString(R.string.defend));
        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

        tvNoPlan = findViewById(R.id.tv_no_plan_defend);
        mListView = findViewById(R.id.list_view_defend_plan);
        mAdapter = new DefendAdapter(this, mDefendPlanList);
        mListView.setAdapter(mAdapter);
        mAdapter.setDefendListener(new DefendAdapter.DefendListener() {
            @Override
            public void onCheckedChanged(View view, int position, boolean isChecked) {
                // position comes from the adapter, which shows mDefendPlanList, so the same index
                // selects the plan the user touched.
                DefendPlanResult.DefendPlan plan = mDefendPlanList.get(position);
                int id = plan.getPlanID();
                // Only power type 0 may switch a plan. The switch request sends 1 for on and 0 for
                // off, and the reply goes to switchPlanCallback.
                if (nDevPowerType == 0) {
                    if (isChecked) {
                        HTCloudUtil.switchDefendPlan(id, 1);
                    }
                    else {
                        HTCloudUtil.switchDefendPlan(id, 0);
                    }
                } else {
                    Toast.makeText(DefendsActivity.this, getString(R.string.power_type_zero), Toast.LENGTH_SHORT).show();
                    // 需要恢复开关
                    plan.setStatus(plan.getStatus());
                    mAdapter.update(mDefendPlanList);
                }
            }

            @Override
            public void onModify(View view, int position) {
                if (nDevPowerType == 0) {
                    DefendPlanResult.DefendPlan plan = mDefendPlanList.get(position);
                    Intent intent = new Intent(DefendsActivity.this, DefendEditActivity.class);
                    intent.putExtra("defend_edit_type", 2);
                    intent.putExtra("devdbid", nDevdbid);
                    intent.putExtra("defend_plan", plan);
                    startActivity(intent);
                } else {
                    Toast.makeText(DefendsActivity.this, getString(R.string.power_type_zero), Toast.LENGTH_SHORT).show();
                }
            }

            @Override
            public void onDelete(View view, int position) {
                if (nDevPowerType == 0) {
                    showDeleteDialog(position);
                } else {
                    Toast.makeText(DefendsActivity.this, getString(R.string.power_type_zero), Toast.LENGTH_SHORT).show();
                }
            }
        });
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Runs on every return to this screen, for example after the edit screen closes, so the
        // lists are fetched again each time.
        initData();
    }

    private void showDeleteDialog(int position) {
        // Kept in a field because the delete reply arrives later in MainHandler, which removes
        // this same object from the list on success.
        mDelPlan = mDefendPlanList.get(position);
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(getString(R.string.tip));
        builder.setMessage("您确定删除\"" + mDelPlan.getAlias() + "\"吗?");
        // A null listener makes the negative button just close the dialog.
        builder.setNegativeButton(android.R.string.no, null);
        builder.setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                HTCloudUtil.deleteDefendPlan(mDelPlan.getPlanID());
            }
        });
        builder.show();
    }

    /**
     * The two requests are independent and their replies may come back in either order. The add
     * check uses whatever lists have arrived by the time the menu is pressed.
     */
    private void initData() {
        // 获取云布防计划
        HTCloudUtil.getDefendPlans(nDevdbid);
        // 获取一个月内的自定义日和节假日, 添加计划时统计布防次数用
        HTCloudUtil.getOneMonthDays();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_add_defend, menu);
        return true;
    }

    @SuppressLint("NonConstantResourceId")
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        if (id == R.id.add_defend) {
            if (nDevPowerType == 0) {
                // 查询自定义日、节假日, 布防时间否一个月内布防3次或以内
                // 遍历一个月内的每一天, 统计这天的布防次数, 布防次数大于3次就提示
                int totalNum = 0;
                // Guards against the list being null after a parsed reply replaced it.
                if (mDefendPlanList != null) {
                    int total = mDefendPlanList.size();
                    Calendar calendar = Calendar.getInstance();
                    calendar.setTime(new Date());
                    // 清零时分秒, 以便与解析出的日期比较
                    calendar.set(Calendar.HOUR_OF_DAY, 0);
                    calendar.set(Calendar.MINUTE, 0);
                    calendar.set(Calendar.SECOND, 0);
                    calendar.set(Calendar.MILLISECOND, 0);
                    // The end point is not cleared, so it is now plus one month. If today is the
                    // 15th at 10:00, the loop tests the 15th through the 15th of next month, which
                    // is 32 days when the month has 31.
                    Calendar calendarMonthLater = Calendar.getInstance();
                    calendarMonthLater.add(Calendar.MONTH, 1);
                    // 逐天统计未来一个月内每天的布防次数
                    while (calendar.before(calendarMonthLater)) {
                        // Reset for each day, so totalNum is the number of plans that arm on the
                        // single day being tested.
                        totalNum= 0;
                        for (int i = 0; i < total; i++) {
                            DefendPlanResult.DefendPlan plan = mDefendPlanList.get(i);
                            // Only plans with status 1 (switched on) count toward the limit.
                            if (plan.getStatus() != 1) {
                                continue;
                            }
                            // Repeat values handled below: 1 counts every day, 2 counts days that
                            // are neither a custom day nor a holiday, 3 counts one on every tested
                            // day, 4 counts the weekdays set in the bit mask, and 5 counts custom
                            // days and holidays. Any other value adds nothing.
                            int repeats = plan.getRepeat();
                            if (repeats == 1) {
                                // 每天
                                totalNum++;
                            } else if (repeats == 2) {
                                // 自定义日以及节假日不布防
                                boolean isCustomDay = false;
                                boolean isHoliday = false;
                                if (mCustomDayList != null) {
                                    // 判断 mCustomDayList, 是 自定义布防
                                    int customDaySize = mCustomDayList.size();
                                    for (int index = 0; index < customDaySize; index++) {
                                        OneMonthResult.CustomDay cd = mCustomDayList.get(index);
                                        String dayStr = cd.getCustomday();
                                        // 转换为Date类
                                        SimpleDateFormat dfs = new SimpleDateFormat("yyyy-MM-dd",
                                                Locale.SIMPLIFIED_CHINESE);
                                        try {
                                            Date date = dfs.parse(dayStr);
                                            if (calendar.getTime().equals(date)) {
                                                isCustomDay = true;
                                                break;
                                            }
                                        } catch (ParseException ignored) {
                                        }
                                    }
                                }
                                if (mHolidayList != null) {
                                    // 判断 mHolidayList, 是 节假布防
                                    int holidaySize = mHolidayList.size();
                                    for (int index = 0; index < holidaySize; index++) {
                                        OneMonthResult.Holiday holiday = mHolidayList.get(index);
                                        String dayStr = holiday.getHoliday();
                                        // 转换为Date类
                                        SimpleDateFormat dfs = new SimpleDateFormat("yyyy-MM-dd",
                                                Locale.SIMPLIFIED_CHINESE);
                                        try {
                                            Date date = dfs.parse(dayStr);
                                            if (calendar.getTime().equals(date)) {
                                                isHoliday = true;
                                                break;
                                            }
                                        } catch (ParseException ignored) {
                                        }
                                    }
                                }
                                // A repeat-2 plan adds one only when the day matched neither list.
                                if (!isCustomDay && !isHoliday) {
                                    // 这天既不是"自定义"也不是"节假日"就布防
                                    totalNum++;
                                }
                            } else if (repeats == 3) {
                                // 当前天算一次布防
                                totalNum++;
                            } else if (repeats == 4) {
                                // 每周几布防(一次布防任务,一周内可以有多天布防),每周几用二进制表示： 64-周日；1-周一；2-周二
                                int day = calendar.get(Calendar.DAY_OF_WEEK) - 1;
                                if (day < 0) {
                                    day = 0;
                                }
                                int weekInt = plan.getWeek();
                                if ((weekInt & 64) > 0 && day == 0) {
                                    // 周日布防
                                    totalNum++;
                                }
                                if ((weekInt & 1) > 0 && day == 1) {
                                    // 周一布防
                                    totalNum++;
                                }
                                if ((weekInt & 2) > 0 && day == 2) {
                                    // 周二布防
                                    totalNum++;
                                }
                                if ((weekInt & 4) > 0 && day == 3) {
                                    // 周三布防
                                    totalNum++;
                                }
                                if ((weekInt & 8) > 0 && day == 4) {
                                    // 周四布防
                                    totalNum++;
                                }
                                if ((weekInt & 16) > 0 && day == 5) {
                                    // 周五布防
                                    totalNum++;
                                }
                                if ((weekInt & 32) > 0 && day == 6) {
                                    // 周六布防
                                    totalNum++;
                                }
                            } else if (repeats == 5) {
                                // 自定义日计划 或 节假日计划
                                boolean isCustomDay = false;
                                boolean isHoliday = false;
                                if (mCustomDayList != null) {
                                    // 判断 mCustomDayList, 是 自定义布防
                                    int customDaySize = mCustomDayList.size();
                                    for (int index = 0; index < customDaySize; index++) {
                                        OneMonthResult.CustomDay cd = mCustomDayList.get(index);
                                        String dayStr = cd.getCustomday();
                                        // 转换为Date类
                                        SimpleDateFormat dfs = new SimpleDateFormat("yyyy-MM-dd",
                                                Locale.SIMPLIFIED_CHINESE);
                                        try {
                                            Date date = dfs.parse(dayStr);
                                            if (calendar.getTime().equals(date)) {
                                                isCustomDay = true;
                                                break;
                                            }
                                        } catch (ParseException ignored) {
                                        }
                                    }
                                }
                                // The custom-day and holiday checks are separate. A day that is in
                                // both lists adds two for one repeat-5 plan.
                                if (isCustomDay) {
                                    totalNum++;
                                }
                                if (mHolidayList != null) {
                                    // 判断 mHolidayList, 是 节假布防
                                    int holidaySize = mHolidayList.size();
                                    for (int index = 0; index < holidaySize; index++) {
                                        OneMonthResult.Holiday holiday = mHolidayList.get(index);
                                        String dayStr = holiday.getHoliday();
                                        // 转换为Date类
                                        SimpleDateFormat dfs = new SimpleDateFormat("yyyy-MM-dd",
                                                Locale.SIMPLIFIED_CHINESE);
                                        try {
                                            Date date = dfs.parse(dayStr);
                                            if (calendar.getTime().equals(date)) {
                                                isHoliday = true;
                                                break;
                                            }
                                        } catch (ParseException ignored) {
                                        }
                                    }
                                }
                                if (isHoliday) {
                                    totalNum++;
                                }
                            }
                        }
                        if (totalNum > 3) {
                            // 布防大于3不用在查询了
                            break;
                        }
                        // Calendar is lenient by default, so setting the day past the month's end
                        // rolls over into the next month. For example, January 32 becomes February
                        // 1.
                        calendar.set(Calendar.DAY_OF_MONTH, calendar.get(Calendar.DAY_OF_MONTH) + 1);
                    }
                }
                if (totalNum > 3) {
                    Toast.makeText(this, getString(R.string.too_many_defend), Toast.LENGTH_SHORT).show();
                } else {
                    Intent intent = new Intent(this, DefendEditActivity.class);
                    intent.putExtra("defend_edit_type", 1);
                    intent.putExtra("devdbid", nDevdbid);
                    startActivity(intent);
                }
            } else {
                // Without power type 0 the add screen is never opened.
                Toast.makeText(DefendsActivity.this, getString(R.string.share_device_can_not_add_defend), Toast.LENGTH_SHORT).show();
            }
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * The no-argument constructor binds to the creating thread's looper. In onCreate that is the
     * main thread, so handleMessage may touch the views and lists without other locking.
     */
    @SuppressLint("HandlerLeak")
    private class MainHandler extends Handler {

        public MainHandler() {
        }

        public MainHandler(Looper looper) {
            super(looper);
        }

        @Override
        public void handleMessage(Message msg) {
            String json;
            switch (msg.what) {
                case MSG_WHAT_GET_DEFEND_PLANS:
                    try {
                        // Only this case decodes the bytes explicitly as UTF-8. The other cases
                        // use the platform's default charset.
                        json = new String((byte[])msg.obj, "utf8");
                        LogUtil.d(TAG, "布撤防计划" + json);
                        DefendPlanResult result = new Gson().fromJson(json,DefendPlanResult.class);
                        mDefendPlanList = result.getDefendPlans();
                        mAdapter.update(mDefendPlanList);
                    } catch (UnsupportedEncodingException e) {
                        // FIXME 需要根据情况处理异常
                    }
                    break;
                case MSG_WHAT_DELETE_DEFEND_PLAN:
                    json = new String((byte[])msg.obj);
                    ErrorResult er = new Gson().fromJson(json, ErrorResult.class);
                    // error_code 0 is the only case acted on. For other codes the list stays as it
                    // is and no message is shown.
                    if (er.getError_code() == 0) {
                        if (mDelPlan != null) {
                            // Removes the plan locally instead of fetching the list again, then
                            // redraws.
                            mDefendPlanList.remove(mDelPlan);
                            mAdapter.update(mDefendPlanList);
                        }
                        Toast.makeText(DefendsActivity.this, getString(R.string.delete_success), Toast.LENGTH_SHORT).show();
                    }
                    break;
                case MSG_WHAT_SWITCH_DEFEND_PLAN:
                    json = new String((byte[])msg.obj);
                    er = new Gson().fromJson(json, ErrorResult.class);
                    if (er.getError_code() == 0) {
                        // After a successful switch, both lists are fetched again, so the shown
                        // status comes from the server.
                        initData();
                    }
                    break;
                case MSG_WHAT_ONE_MONTH_DAYS:
                    json = new String((byte[])msg.obj);
                    OneMonthResult omResult = new Gson().fromJson(json,OneMonthResult.class);
                    // Replaced here and read only by the add check in onOptionsItemSelected.
                    mCustomDayList = omResult.getCustomDays();
                    mHolidayList = omResult.getHolidays();
                    break;
                default:
                    break;
            }
        }
    }

    /**
     * Each static callback wraps the raw reply bytes in a message tagged with its code and posts
     * it to mHandler. Parsing then happens on the handler's thread, whatever thread called the
     * callback.
     */
    public static void defendPlansCallback(byte[] data) {
        Message msg = mHandler.obtainMessage();
        msg.what = MSG_WHAT_GET_DEFEND_PLANS;
        msg.obj = data;
        mHandler.sendMessage(msg);
    }

    /**
     * Reply to deleteDefendPlan. It is handled using the plan stored in mDelPlan.
     */
    public static void deletePlanCallback(byte[] data) {
        Message msg = mHandler.obtainMessage();
        msg.what = MSG_WHAT_DELETE_DEFEND_PLAN;
        msg.obj = data;
        mHandler.sendMessage(msg);
    }

    /**
     * Reply to switchDefendPlan. Success triggers a full reload.
     */
    public static void switchPlanCallback(byte[] data) {
        Message msg = mHandler.obtainMessage();
        msg.what = MSG_WHAT_SWITCH_DEFEND_PLAN;
        msg.obj = data;
        mHandler.sendMessage(msg);
    }

    /**
     * Reply to getOneMonthDays. It fills the custom-day and holiday lists.
     */
    public static void oneMonthDaysCallback(byte[] data) {
        Message msg = mHandler.obtainMessage();
        msg.what = MSG_WHAT_ONE_MONTH_DAYS;
        msg.obj = data;
        mHandler.sendMessage(msg);
    }
}
