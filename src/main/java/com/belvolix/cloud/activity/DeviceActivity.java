/*
 * Runs one device's video screen: live preview with main or sub stream and camera switching, local
 * recording and capture, and playback of device or cloud records, or of an event's video files
 * when opened from the message list. initView reads the intent's "activity" extra into
 * nSrcActivity (1 for the group path, 2 for the message path), and that value decides which views
 * show and what onResume requests through HTCloudUtil. Replies come in through the static methods
 * at the end, such as videoRsp and recordFileRsp, which post to the DeviceHandler held in
 * mHandler, so dispatchMessage handles them on the looper the handler was built on in onCreate.
 * Two timers share fields with the UI: one counts down to close live preview behind a warning
 * dialog, and one re-requests the stream every two seconds while copying status from
 * HomeFragment's device list. The system auto-rotate setting decides whether an orientation
 * listener switches the player in and out of full screen.
 */
package com.belvolix.cloud.activity;

import android.Manifest;
import android.annotation.SuppressLint;
import android.content.ContentResolver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.database.ContentObserver;
import android.media.AudioFormat;
import android.media.AudioRecord;
import android.media.audiofx.AcousticEchoCanceler;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.provider.Settings;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.Menu;
import android.view.MenuItem;
import android.view.OrientationEventListener;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.PopupMenu;
import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentPagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.belvolix.cloud.R;
import com.belvolix.cloud.common.Constants;
import com.belvolix.cloud.base.BaseActivity;
import com.belvolix.cloud.fragment.CloudRecordFragment;
import com.belvolix.cloud.fragment.DeviceRecordFragment;
import com.belvolix.cloud.fragment.GroupFragment;
import com.belvolix.cloud.fragment.HomeFragment;
import com.belvolix.cloud.fragment.MessageFragment;
import com.belvolix.cloud.pojo.Channel;
import com.belvolix.cloud.pojo.DevBind;
import com.belvolix.cloud.pojo.DevEvent;
import com.belvolix.cloud.pojo.EventRecordFileList;
import com.belvolix.cloud.pojo.EventResult;
import com.belvolix.cloud.pojo.HTSSPlaybackFileRSP;
import com.belvolix.cloud.pojo.Relate;
import com.belvolix.cloud.utils.AppUtil;
import com.belvolix.cloud.utils.DateUtils;
import com.belvolix.cloud.utils.HTCloudUtil;
import com.belvolix.cloud.utils.LogUtil;
import com.belvolix.cloud.utils.SPUtils;
import com.belvolix.cloud.view.MediaPlayerView;
import com.google.android.material.tabs.TabLayout;
import com.google.gson.Gson;
import com.google.gson.JsonSyntaxException;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.Objects;
import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.litepal.LitePal;

public class DeviceActivity extends BaseActivity implements View.OnClickListener {
    private static final String TAG = "DeviceActivity";
    /**
     * Set in onCreate to the newest instance; the warning dialog's negative button reads mDevice
     * through it.
     */
    public static DeviceActivity mThis;
    /**
     * Codes for the messages the static methods at the end post; each matches one case in
     * DeviceHandler.dispatchMessage.
     */
    private static final int MSG_WHAT_VIDEO = 1;
    private static final int MSG_WHAT_RESEND_STREAM_REQ = 2;
    private static final int MSG_WHAT_HTSS_STREAM_RSP = 3;
    private static final int MSG_WHAT_RECORD = 4;
    private static final int MSG_WHAT_RECORD_FILE_RSP = 5;
    private static final int MSG_WHAT_EVENT_RECORD_FILE = 6;
    private static final int MSG_WHAT_CONNECT_STREAM_SERVER = 10;
    private static final int MSG_WHAT_DEV_RECORD_PLAYBACK = 7;
    private static final int MSG_WHAT_OPEN_DEVICE_RECORD = 8;
    /**
     * Values for nSrcActivity, chosen in initView from the caller's simple class name; 0 stays
     * when neither name matches, and then the camera label is hidden.
     */
    private static final int SRC_ACTIVITY_GROUP_FRAGMENT = 1;
    private static final int SRC_ACTIVITY_MESSAGE_FRAGMENT = 2;
    private static final int SRC_ACTIVITY_NOTIFY = 3;
    /**
     * Static so the static callbacks can reach the live screen; until onCreate runs it is null and
     * those callbacks drop their message.
     */
    static DeviceHandler mHandler;
    /**
     * Set in initView and used only to build the warning dialog and its text view.
     */
    private static Context mContext;
    private String[] permissions = {Manifest.permission.WRITE_SETTINGS};
    private int nSrcActivity = 0;
    /**
     * On the group path this ends up as the very object from HomeFragment's device list, so
     * setStatus, setSleep and setOfflinereport here change that list entry too.
     */
    public DevBind.Device mDevice = null;
    private ArrayList<Channel> mChannels = null;
    /**
     * Holds only entries whose filetype is "video"; parseRecordJson appends to it, and the
     * event-record reply clears it before refilling.
     */
    private List<EventRecordFileList.EventRecordFile> mFilelist = new ArrayList<>();
    /**
     * Menu labels and full file names; filterVideoFile appends to both in one loop, and the file
     * popup looks up both with the menu item id minus one.
     */
    private List<String> mRecordFileMenu = new ArrayList<>();
    private List<String> mRecordFileNameList = new ArrayList<>();
    /**
     * Request id passed with every netSdkPlayBackPlay call; this class never changes it from 1.
     */
    public int nDevRecordReqId = 1;
    public String mCurrentFileName;
    boolean bDevRecordRsp = false;
    SPUtils spUtils;
    DeviceHandler mDeviceHandler;
    public MediaPlayerView mediaPlayerView;
    private OrientationDetector detector = null;
    private RotationObserver mRotationObserver = null;
    private ImageView ivPlayerPlay;
    private ImageView playerLock = null;
    /**
     * 1 is the main stream and 2 the sub stream, as the labels in switchStream show; the default 2
     * matches the sub-stream label set in initView.
     */
    public int nCurrentStream = 2;
    /**
     * Camera id of the chosen channel, not its position; nChannelIndex holds the position in
     * mChannels.
     */
    public int curChannel = 0;
    private int nChannelIndex = 0;
    private TextView tvCamera;
    private static int audioEncoding = AudioFormat.ENCODING_PCM_16BIT;
    private static int channelConfig = AudioFormat.CHANNEL_IN_MONO;
    private static int sampleRate = 8000;
    public AudioRecord audioRecord;
    private AcousticEchoCanceler canceler = null;
    private byte[] audioBuffer = null;
    private boolean isRecording = false;
    /**
     * True between onPause and onResume; MSG_WHAT_VIDEO replies are dropped while it is set, so no
     * stream starts in the background.
     */
    private boolean isPause = false;
    private ImageView ivCapture;
    private ImageView ivRecord;
    private TextView tvStream, tv_stream_0, tv_stream_1;
    private RelativeLayout rl_select_stream;
    /**
     * Shared by the overlay record button and the bottom record button, so a start on one makes
     * the next press of either one a stop.
     */
    private boolean isRecordOn;
    private PopupMenu mChanPopupMenu;
    private RelativeLayout mLayoutOpera;
    public ImageView mIvTalk;
    public ImageView mIvRecord;
    private ProgressBar mProgressRecording;
    public ImageView mIvCapture;
    public String mSrcActivity;
    public EventResult.Event mEvent;
    public int mDevtype;
    private HTSSPlaybackFileRSP mPlaybackFileRSP;
    /**
     * Minutes of live preview before the closing countdown ends it; read from the
     * "pir_electric_warn" preference, with 0 taken as unset and replaced by 3.
     */
    private int mElecWarnValue;
    private RelativeLayout rlPlayerStatus;
    private ProgressBar progressBarWait;
    private TabLayout mTabLayoutRecord;
    private ViewPager mViewPagerRecord;
    private RelativeLayout rlDevRecordList;
    private Button btnGoPreview;
    /**
     * 0 is live preview, 1 device record, 2 cloud record; this class only resets it to 0 and reads
     * 1 and 2 to choose playback handling.
     */
    public int RecordFragmentType = 0;
    Timer timerWarn = null;
    TimerTask timerTaskWarn = null;
    AlertDialog dialogWarn = null;
    AlertDialog.Builder builderWarn = null;
    TextView textView = null;
    /**
     * Seconds left in the warning countdown; decremented on the Timer thread and read inside
     * runOnUiThread.
     */
    int timerCount = 0;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The handler is built here, before initView, so its looper is this main thread; mHandler
        // and mThis are then pointed at this instance, replacing any earlier screen.
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_device);
        mDeviceHandler = new DeviceHandler();
        mHandler = mDeviceHandler;
        mThis = this;
        initView();
    }

    @Override
    public void onConfigurationChanged(@NonNull Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // The general settings screen returns the device's offline-report value; it is copied into
        // mDevice, which on the group path is the shared list entry, and defaults to 0 when the
        // extra is missing.
        if (requestCode == Constants.REQUEST_CODE_DEVICE_GENERAL_SETTING && resultCode == Constants.RESULT_CODE_DEVICE_GENERAL_SETTING) {
            int offlinereport = data.getIntExtra("offlinereport", 0);
            mDevice.setOfflinereport(offlinereport);
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed() {
        // A locked player swallows Back entirely; in full screen Back first returns to portrait,
        // and only a portrait, unlocked player lets the activity close.
        if (mediaPlayerView != null && mediaPlayerView.isLockScreen()) {
            return;
        }

        if (mediaPlayerView != null && mediaPlayerView.isFullScreen()) {
            mediaPlayerView.setOrientationPortrait();
            return;
        }
        super.onBackPressed();
    }

    @Override
    protected void onResume() {
        super.onResume();
        isPause = false;
        // The observer is registered for auto-rotate changes and the detector is enabled or
        // disabled to match the current setting.
        if (mRotationObserver != null) {
            mRotationObserver.startObserver();
            initDetector();
        }
        // Nothing is requested without a network or on mobile data; on mobile data the player's
        // bottom menu is shown in place of the waiting spinner.
        if (!AppUtil.hasNetWork(this) || AppUtil.isMobile(this)) {
            Toast.makeText(this, getString(R.string.is_not_wifi_pause), Toast.LENGTH_SHORT).show();
            progressBarWait.setVisibility(View.GONE);

            if (AppUtil.isMobile(this))
                mediaPlayerView.toggleBottomMenu(View.VISIBLE);
            return;
        }

        // Group path: live preview (type 0) asks for the current stream, device record (type 1)
        // asks for the playback resource, and cloud record (type 2) sends nothing here. Message
        // path asks for the event device's record resource.
        if (1 == nSrcActivity) {
            if (RecordFragmentType == 0) {

                RequestStream(nCurrentStream);
            }
            if (RecordFragmentType == 1) {
                HTCloudUtil.reqDevPlayback(mDevice.getDevdbid(), mDevice.getDevtype(), 1);
            }
        } else if (2 == nSrcActivity) {
            HTCloudUtil.reqRecord(mEvent.getDevdbid(), mDevtype);
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        isPause = true;
        // Dropping the builder makes initWarnDialog rebuild it; the two timers are stopped so no
        // countdown or stream request runs while paused, and the player is cleaned up.
        builderWarn = null;
        stopWarnTimer();
        stopStreamReqTask();
        if (mediaPlayerView != null) {
            mediaPlayerView.cleanup();
        }
    }

    @Override
    protected void onDestroy() {
        LogUtil.d(TAG, "onDestroy");
        super.onDestroy();
        // Stops orientation callbacks and unregisters the auto-rotate observer registered in
        // onResume.
        if (detector != null) {
            detector.disable();
        }
        if (mRotationObserver != null) {
            mRotationObserver.stopObserver();
        }
    }

    @Override
    public void onClick(View v) {
        // Leaving a record tab: the active fragment's playing flag and list selection are cleared
        // through its static mthiz, the mode goes back to live, and the current stream is
        // requested again.
        if (v.getId() == R.id.btn_go_preview) {
            if (RecordFragmentType == 1) {
                DeviceRecordFragment.mthiz.bDeviceRecordPlay = false;
                DeviceRecordFragment.mthiz.mDeviceRecordView.resetSelectPosition();
            } else if (RecordFragmentType == 2) {
                CloudRecordFragment.mthiz.bCloudRecordPlay = false;
                CloudRecordFragment.mthiz.mCloudRecordView.resetSelectPosition();
            }
            RecordFragmentType = 0;
            RequestStream(nCurrentStream);
        }
    }

    public void RequestStream(int stream) {
        if (mDevice == null)
            return;
        // Status 0 is offline: the spinner and bottom menu are hidden and nothing is sent.
        if (mDevice.getStatus() == 0) {
            Toast.makeText(this, getString(R.string.device_offline), Toast.LENGTH_SHORT).show();
            progressBarWait.setVisibility(View.GONE);
            mediaPlayerView.toggleBottomMenu(View.GONE);
            return;
        }

        // When the masked host-type bits are 0 the device is previewed through its first related
        // device, always on channel 0 with stream type 2 whatever stream was asked for; a related
        // id of 0 or an empty relate list sends nothing.
        if ((mDevice.getHosttype() & Constants.MASK_HOSTTYPE) == 0) {
            if (mDevice.getRelate() != null && mDevice.getRelate().size() > 0) {
                Relate relate = mDevice.getRelate().get(0);
                if (relate.getRelatedevdbid() != 0) {
                    htssStreamReq(relate.getRelatedevdbid(), 0, 2, 1);
                }
            }
        } else {
            // Otherwise the device itself is asked, on the camera id of the chosen channel, or
            // channel 0 when it has no channel list. Example: channels with camera ids 5 and 7 and
            // nChannelIndex 1 give htssStreamReq(devdbid, 7, stream, 1).
            if ((null != mChannels) && (mChannels.size() != 0)) {
                int devdbId = mDevice.getDevdbid();
                int nCameraId = mChannels.get(nChannelIndex).getCameraid();
                htssStreamReq(devdbId, nCameraId, stream, 1);
            } else {
                htssStreamReq(mDevice.getDevdbid(), 0, stream, 1);
            }
        }
    }

    @SuppressLint("ClickableViewAccessibility")
    private void initView() {
        Window window = this.getWindow();
        // Keeps the screen on for as long as this window is shown.
        window.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        mContext = this;
        Toolbar toolbar = findViewById(R.id.toolbar_device);
        setSupportActionBar(toolbar);
        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

        // The intent is read before any view is set up, because nSrcActivity and mDevice decide
        // the camera label, tabs, battery text and relation checks below.
        Intent intent = getIntent();
        if (intent != null) {
            mSrcActivity = intent.getStringExtra("activity");
            if (mSrcActivity.equals(GroupFragment.class.getSimpleName())) {
                nSrcActivity = SRC_ACTIVITY_GROUP_FRAGMENT;
                // The parcelled copy is swapped for the list entry with the same devdbid; when
                // none matches, the copy is kept.
                mDevice = Objects.requireNonNull(intent.getExtras()).getParcelable("device_data");
                int deviceListSize = HomeFragment.thiz.deviceList.size();
                for (int i = 0; i < deviceListSize; i++) {
                    DevBind.Device device = HomeFragment.thiz.deviceList.get(i);
                    if (device.getDevdbid() == mDevice.getDevdbid()) {
                        mDevice = device;
                        break;
                    }
                }
                if (mDevice != null) {
                    Objects.requireNonNull(getSupportActionBar()).setTitle(mDevice.getDevname());
                    mChannels = mDevice.getVchannel();
                }
            } else if (mSrcActivity.equals(MessageFragment.class.getSimpleName())) {
                nSrcActivity = SRC_ACTIVITY_MESSAGE_FRAGMENT;
                // Message path: the event's videorecordfile JSON becomes mFilelist, and the menu
                // labels and file names are built from it.
                mEvent = intent.getParcelableExtra("event");
                getSupportActionBar().setTitle(mEvent.getDevname());
                mDevtype = intent.getIntExtra("devtype", 0);
                parseRecordJson(mEvent.getVideorecordfile());
                filterVideoFile(mFilelist);
            }
        }
        // Both are created here but the detector is only enabled through initDetector, first in
        // onResume.
        mRotationObserver = new RotationObserver(new Handler());
        detector = new OrientationDetector(this);
        mediaPlayerView = findViewById(R.id.player_device);
        // These views live inside the player's own layout, so they are looked up from
        // mediaPlayerView, not from the activity.
        ivPlayerPlay = mediaPlayerView.findViewById(R.id.iv_player_play);
        playerLock = mediaPlayerView.findViewById(R.id.player_iv_lock);
        playerLock.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                mediaPlayerView.toggleLockScreen();
                // This writes the system-wide auto-rotate setting, not just this screen's, and
                // needs the write-settings grant. Locking turns it off and unlocking turns it on.
                // Without the grant (asked for at start) the setting is left as it is.
                if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.M && !Settings.System.canWrite(DeviceActivity.this)) {
                    return;
                }
                if (mediaPlayerView.isLockScreen()) {
                    // Set screen orientation to manual.
                    android.provider.Settings.System.putInt(getContentResolver(), android.provider.Settings.System.ACCELEROMETER_ROTATION, 0);
                } else {
                    android.provider.Settings.System.putInt(getContentResolver(), android.provider.Settings.System.ACCELEROMETER_ROTATION, 1);
                }

                initDetector();
            }
        });

        TextView battery = mediaPlayerView.findViewById(R.id.tv_battery);
        rlPlayerStatus = mediaPlayerView.findViewById(R.id.rl_player_status);
        progressBarWait = mediaPlayerView.findViewById(R.id.bar_player_wait);
        tvStream = mediaPlayerView.findViewById(R.id.tv_stream);
        tv_stream_0 = mediaPlayerView.findViewById(R.id.tv_stream_0);//主码流
        tv_stream_1 = mediaPlayerView.findViewById(R.id.tv_stream_1);//次码流
        // The starting label must agree with nCurrentStream's default of 2.
        tvStream.setText(getString(R.string.sub_stream));
        rl_select_stream = mediaPlayerView.findViewById(R.id.rl_select_stream);
        tvStream.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                rl_select_stream.setVisibility(View.VISIBLE);
            }
        });
        // The first option asks for stream 1 (main), the second for stream 2 (sub); switchStream
        // ignores a press on the stream already shown.
        tv_stream_0.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                switchStream((byte) 1);
            }
        });
        tv_stream_1.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                switchStream((byte) 2);
            }
        });

        ivCapture = mediaPlayerView.findViewById(R.id.iv_capture);
        ivRecord = mediaPlayerView.findViewById(R.id.iv_record);
        ivCapture.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (mediaPlayerView != null) {
                    mediaPlayerView.capture();
                }
            }
        });
        // Toggles the player's muxer; the icon and isRecordOn flip only when the player exists.
        ivRecord.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (mediaPlayerView != null) {
                    if (isRecordOn) {
                        mediaPlayerView.stopMuxer();
                        ivRecord.setImageResource(R.mipmap.player_record);
                    } else {
                        mediaPlayerView.startMuxer();
                        ivRecord.setImageResource(R.mipmap.player_recording);
                        Toast.makeText(DeviceActivity.this, "开始录制", Toast.LENGTH_SHORT).show();
                    }
                    isRecordOn = !isRecordOn;
                }
            }
        });
        tvCamera = findViewById(R.id.tv_dev_camera);
        tvCamera.setBackgroundColor(getResources().getColor(R.color.color_dark));
        // Group path: the first channel is preselected, so curChannel starts as its camera id
        // while nChannelIndex stays 0.
        if (1 == nSrcActivity) {
            if (mChannels != null && mChannels.size() > 0) {
                tvCamera.setVisibility(View.VISIBLE);
                tvCamera.setText(mChannels.get(0).getCameraname());
                curChannel = mChannels.get(0).getCameraid();
            }
            mChanPopupMenu = new PopupMenu(this, tvCamera);
            tvCamera.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The menu is rebuilt on every press so it follows mChannels; item ids are
                    // position plus one, and the listener subtracts one to get the position back.
                    Menu menu = mChanPopupMenu.getMenu();
                    menu.clear();
                    if (mChannels != null && mChannels.size() > 0) {
                        int size = mChannels.size();
                        for (int i = 0; i < size; i++) {
                            menu.add(0, i + 1, i, mChannels.get(i).getCameraname());
                        }
                        mChanPopupMenu.show();
                    }
                }
            });
            mChanPopupMenu.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
                @Override
                public boolean onMenuItemClick(MenuItem item) {
                    nChannelIndex = item.getItemId() - 1;
                    tvCamera.setText(mChannels.get(nChannelIndex).getCameraname());
                    curChannel = mChannels.get(nChannelIndex).getCameraid();
                    LogUtil.d(TAG, "当前通道:" + curChannel);
                    // As switchStream does: the player closes and the picked channel is requested.
                    if (mediaPlayerView != null) {
                        mediaPlayerView.close();
                        RequestStream(nCurrentStream);
                    }
                    return true;
                }
            });
        } else if (2 == nSrcActivity) {
            // Message path: the same label and popup list the event's record files in place of
            // channels.
            initRecordFileMenu();
        } else {
            tvCamera.setVisibility(View.GONE);
        }

        mLayoutOpera = findViewById(R.id.layout_device_operation);
        mIvTalk = findViewById(R.id.iv_talk_device);
        mIvRecord = findViewById(R.id.iv_record_device);
        mProgressRecording = findViewById(R.id.progress_recording_device);
        mIvCapture = findViewById(R.id.iv_capture_device);

        // Same toggle as the overlay button, but stopping greys this icon and disables the button.
        mIvRecord.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (mediaPlayerView != null) {
                    if (isRecordOn) {
                        mediaPlayerView.stopMuxer();
                        mIvRecord.setImageResource(R.drawable.ic_videogray);
                        mIvRecord.setEnabled(false);
                    } else {
                        mediaPlayerView.startMuxer();
                        Toast.makeText(DeviceActivity.this, "开始录制", Toast.LENGTH_SHORT).show();
                        mIvRecord.setImageResource(R.mipmap.player_recording);
                    }
                    isRecordOn = !isRecordOn;
                }
            }
        });

        //屏幕截图
        mIvCapture.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (mediaPlayerView != null) {
                    mediaPlayerView.capture();
                }
            }
        });

        rlDevRecordList = findViewById(R.id.layout_dev_record_list);
        mTabLayoutRecord = findViewById(R.id.tab_layout_record_device);
        mViewPagerRecord = findViewById(R.id.view_pager_record_device);
        btnGoPreview = findViewById(R.id.btn_go_preview);
        btnGoPreview.setOnClickListener(this);
        // Only the group path keeps the operation bar and record tabs; there record and capture
        // start disabled and the battery level is shown with a percent sign.
        if (1 != nSrcActivity) {
            mLayoutOpera.setVisibility(View.GONE);
            rlDevRecordList.setVisibility(View.GONE);
        } else {
            mIvRecord.setEnabled(false);
            mIvCapture.setEnabled(false);
            battery.setVisibility(View.VISIBLE);
            battery.setText(mDevice.getBattery() + "%");
            List<Fragment> fragments = new ArrayList<>();
            fragments.add(DeviceRecordFragment.newInstance());
            fragments.add(CloudRecordFragment.newInstance());
            // Tab 0 holds the device-record fragment and tab 1 the cloud-record fragment, in the
            // order the icons below assume.
            FragmentPagerAdapter pagerAdapter = new FragmentPagerAdapter(getSupportFragmentManager()) {
                @NonNull
                @Override
                public Fragment getItem(int position) {
                    return fragments.get(position);
                }

                @Override
                public int getCount() {
                    return fragments.size();
                }
            };
            mViewPagerRecord.setAdapter(pagerAdapter);
            mTabLayoutRecord.setupWithViewPager(mViewPagerRecord);
            // The tabs exist only after setupWithViewPager, so the icons are set after it.
            mTabLayoutRecord.getTabAt(0).setIcon(R.drawable.sdcard);
            mTabLayoutRecord.getTabAt(1).setIcon(R.drawable.cloud_record);
        }

        spUtils = new SPUtils(this, "config");
        mElecWarnValue = spUtils.getInt("pir_electric_warn", 0);
        // Example: a stored 0 becomes 3 minutes, which startWarnTimer turns into a 180-second
        // countdown.
        if (mElecWarnValue == 0)
            mElecWarnValue = 3;

        if (mDevice != null) {
            int hostType = mDevice.getHosttype() & Constants.MASK_HOSTTYPE;
            // No relate list means no preview; an empty list blocks preview only when the masked
            // host type is 0, because RequestStream then needs a related device.
            if (mDevice.getRelate() == null) {
                Toast.makeText(this, getString(R.string.no_relation_preview), Toast.LENGTH_SHORT).show();
                progressBarWait.setVisibility(View.GONE);
                mLayoutOpera.setVisibility(View.GONE);
            } else if (hostType == 0 && mDevice.getRelate().size() == 0) {
                Toast.makeText(this, getString(R.string.no_relation_preview), Toast.LENGTH_SHORT).show();
                progressBarWait.setVisibility(View.GONE);
                mLayoutOpera.setVisibility(View.GONE);
            }
        }
        // Called once the layout is set up.
        mediaPlayerView.savePlayerLocation();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
    }

    private void switchStream(byte stream) {
        // The byte is widened to int for the comparison, so asking for the stream already playing
        // does nothing.
        if (nCurrentStream == stream)
            return;
        switch (stream) {
            case 1:
                tvStream.setText(R.string.main_stream);
                break;
            case 2:
                tvStream.setText(R.string.sub_stream);
                break;
        }
        // Labels only change for 1 or 2, but any value is stored; the player is closed first so
        // the old stream stops before the new request.
        nCurrentStream = stream;
        rl_select_stream.setVisibility(View.GONE);
        if (mediaPlayerView != null) {
            mediaPlayerView.close();
            RequestStream(nCurrentStream);
        }
    }

    public void htssStreamReq(int devdbid, int channel, int streamtype, int talkmode) {
        HTCloudUtil.HtssStreamReq req = new HTCloudUtil.HtssStreamReq();
        // The device type always comes from mDevice, even when devdbid belongs to a related
        // device; protocoltype 0 and idletimeout 30 are fixed for every request.
        req.devtype = mDevice.getDevtype();
        req.devdbid = devdbid;
        req.channel = channel;
        req.streamtype = streamtype;
        req.protocoltype = 0;
        req.talkmode = talkmode;
        req.idletimeout = 30;
        HTCloudUtil.requestVideo(req);
    }

    public void startWarnTimer() {
        // The count is minutes times 60, e.g. 3 gives 180. If a task already exists only the count
        // is reset, so calling this again restarts the countdown without adding a second task.
        initWarnDialog();
        timerCount = mElecWarnValue * 60;
        if (timerWarn == null) {
            timerWarn = new Timer();
        }
        if (timerTaskWarn == null) {
            timerTaskWarn = new TimerTask() {
                @Override
                public void run() {
                    // The task runs at once and then every second, so its first run brings 180 to
                    // 179; the dialog appears at 10, the text counts 9 down to 1, and at 0 the
                    // dialog closes and the activity finishes.
                    timerCount--;
                    DeviceActivity.this.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            if (timerCount == 10) {
                                textView.setText(timerCount + "秒后关闭视频预览");
                                if (dialogWarn != null)
                                    dialogWarn.show();
                            } else if (timerCount < 10 && timerCount > 0) {
                                textView.setText(timerCount + "秒后关闭视频预览");
                            } else if (timerCount == 0) {
                                if (dialogWarn != null)
                                    dialogWarn.dismiss();
                                stopWarnTimer();
                                finish();
                            }
                        }
                    });
                }
            };
            timerWarn.schedule(timerTaskWarn, 0, 1000);
        }
    }

    public void stopWarnTimer() {
        // Both are nulled because a cancelled Timer or TimerTask cannot be scheduled again, so
        // startWarnTimer must build new ones.
        if (timerTaskWarn != null) {
            timerTaskWarn.cancel();
            timerTaskWarn = null;
        }
        if (timerWarn != null) {
            timerWarn.cancel();
            timerWarn = null;
        }
        timerCount = 0;
    }

    public void initWarnDialog() {
        // The text view and dialog are built once and reused; after onPause nulls the builder a
        // new one is made, but an existing dialogWarn is not recreated from it.
        if (textView == null) {
            textView = new TextView(mContext);
            textView.setGravity(Gravity.CENTER);
        }
        if (builderWarn == null) {
            builderWarn = new AlertDialog.Builder(mContext);
            builderWarn.setTitle(android.R.string.dialog_alert_title);
            builderWarn.setIcon(android.R.drawable.ic_dialog_alert);
            builderWarn.setView(textView);
            builderWarn.setCancelable(false);
            // Yes ends live preview and closes the screen.
            builderWarn.setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int whichButton) {
                    dialog.dismiss();
                    stopWarnTimer();
                    mediaPlayerView.close();
                    finish();
                }
            });
            // No restarts the countdown (stop first, so fresh timer objects are made) and asks for
            // live play to be extended by the full warning time in seconds, e.g. 180.
            builderWarn.setNegativeButton(android.R.string.no, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int whichButton) {
                    dialog.dismiss();
                    stopWarnTimer();
                    startWarnTimer();
                    HTCloudUtil.delayRealPlay(mThis.mDevice.getDevdbid(), mThis.mDevice.getDevtype(), mElecWarnValue * 60);
                }
            });
        }

        if (dialogWarn == null) {
            dialogWarn = builderWarn.create();
        }
    }

    Timer timerStreamReq = null;
    TimerTask timerTaskStreamReq = null;

    public void startStreamReqTask() {
        // First run after 5 seconds, then every 2 seconds, on the Timer thread; a task that
        // already exists is kept, so repeated video replies do not stack tasks.
        if (timerStreamReq == null) {
            timerStreamReq = new Timer();
        }
        if (timerTaskStreamReq == null) {
            timerTaskStreamReq = new TimerTask() {
                @Override
                public void run() {
                    //必须是唤醒的设备
                    if ((DeviceActivity.this.mDevice.getStatus() == 1) && (DeviceActivity.this.mDevice.getSleep() == 1))
                        DeviceActivity.this.RequestStream(DeviceActivity.this.nCurrentStream);

                    // Status and sleep are copied from HomeFragment's list after the check above,
                    // so a change seen on one run takes effect on the next run, 2 seconds later.
                    int deviceListSize = HomeFragment.thiz.deviceList.size();
                    for (int i = 0; i < deviceListSize; i++) {
                        DevBind.Device device = HomeFragment.thiz.deviceList.get(i);
                        if ((DeviceActivity.this.mDevice != null) && (device.getDevdbid() == DeviceActivity.this.mDevice.getDevdbid())) {
                            DeviceActivity.this.mDevice.setStatus(device.getStatus());
                            DeviceActivity.this.mDevice.setSleep(device.getSleep());
                            break;
                        }
                    }
                }
            };
            timerStreamReq.schedule(timerTaskStreamReq, 5000, 2000);
        }
    }

    private void stopStreamReqTask() {
        // Both are nulled so startStreamReqTask can build new ones the next time live preview
        // starts.
        if (timerStreamReq != null) {
            timerStreamReq.cancel();
            timerStreamReq = null;
        }
        if (timerTaskStreamReq != null) {
            timerTaskStreamReq.cancel();
            timerTaskStreamReq = null;
        }
    }

    private void parseRecordJson(String strJson) {
        // Empty or null input leaves mFilelist untouched; entries are only appended, never
        // replaced, so callers clear the list first when they refill it.
        if (!TextUtils.isEmpty(strJson)) {
            try {
                JSONObject jsonObject = new JSONObject(strJson);
                if (jsonObject.has("filelist")) {
                    JSONArray jsonArray = jsonObject.getJSONArray("filelist");
                    int arraySize = jsonArray.length();
                    for (int i = 0; i < arraySize; i++) {
                        JSONObject objectFile = jsonArray.getJSONObject(i);
                        // Only "video" entries are kept; filename, devid, channel, BeginTime,
                        // EndTime and FileSize are copied only when present, and devid is read as
                        // an int, the rest as strings.
                        if (objectFile.has("filetype")) {
                            if (objectFile.getString("filetype").equals("video")) {
                                EventRecordFileList.EventRecordFile fileInfo = new EventRecordFileList.EventRecordFile();
                                fileInfo.setFiletype(objectFile.getString("filetype"));
                                if (objectFile.has("filename"))
                                    fileInfo.setFilename(objectFile.getString("filename"));

                                if (objectFile.has("devid")) {
                                    fileInfo.setDevid(objectFile.getInt("devid"));
                                }

                                if (objectFile.has("channel")) {
                                    fileInfo.setChannel(objectFile.getString("channel"));
                                }

                                if (objectFile.has("BeginTime")) {
                                    fileInfo.setBeginTime(objectFile.getString("BeginTime"));
                                }

                                if (objectFile.has("EndTime")) {
                                    fileInfo.setEndTime(objectFile.getString("EndTime"));
                                }

                                if (objectFile.has("FileSize")) {
                                    fileInfo.setFileSize(objectFile.getString("FileSize"));
                                }

                                mFilelist.add(fileInfo);
                            }
                        }
                    }
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    }

    private void filterVideoFile(List<EventRecordFileList.EventRecordFile> list) {
        // Only the label list is cleared here; the file-name list keeps what was added before.
        mRecordFileMenu.clear();
        int listSize = list.size();
        for (int i = 0; i < listSize; i++) {
            EventRecordFileList.EventRecordFile file = list.get(i);
            if (file.getFiletype().equals("video")) {
                mRecordFileNameList.add(file.getFilename());
                // Without a devid the label is built from the path; with one it is the device
                // name, "_", and the channel, e.g. devid 12 named "Door" on channel "1" gives
                // "Door_1", or "null_1" when no device matches.
                if (file.getDevid() == null) {
                    String filename = file.getFilename();
                    String strName = splitRecordFileName(filename);
                    mRecordFileMenu.add(strName);
                } else {
                    String strName = getDevName(file.getDevid());
                    mRecordFileMenu.add(strName + "_" + file.getChannel());
                }
            }
        }
    }

    /**
     * Linear search of HomeFragment's device list; returns null when no device has this devdbid.
     */
    private String getDevName(int devdbid) {
        String strName = null;
        int deviceListSize = HomeFragment.thiz.deviceList.size();
        for (int i = 0; i < deviceListSize; i++) {
            DevBind.Device device = HomeFragment.thiz.deviceList.get(i);
            if (devdbid == device.getDevdbid()) {
                strName = device.getDevname();
                break;
            }
        }
        return strName;
    }

    /**
     * Joins the last two path parts with nothing between them, e.g. "a/b/c.mp4" gives "bc.mp4";
     * the name needs at least one '/', since with none the split has one element and index -1
     * throws.
     */
    private String splitRecordFileName(String filename) {
        String[] split = filename.split("/");
        return split[split.length - 2] + split[split.length - 1];
    }

    private void initRecordFileMenu() {
        // The first file is preselected; with no files the label keeps its text and
        // mCurrentFileName is unchanged.
        if (mRecordFileMenu.size() > 0) {
            tvCamera.setVisibility(View.VISIBLE);
            mCurrentFileName = mRecordFileNameList.get(0);
            tvCamera.setText(mRecordFileMenu.get(0));
        }
        // A new popup and listeners replace any from an earlier call; the event-record reply calls
        // this again after refilling the lists.
        mChanPopupMenu = new PopupMenu(this, tvCamera);
        tvCamera.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Menu menu = mChanPopupMenu.getMenu();
                menu.clear();
                int size = mRecordFileMenu.size();
                for (int i = 0; i < size; i++) {
                    String recordFileName = mRecordFileMenu.get(i);
                    menu.add(0, i + 1, i, recordFileName);
                }
                mChanPopupMenu.show();
            }
        });
        mChanPopupMenu.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
            @Override
            public boolean onMenuItemClick(MenuItem item) {
                boolean bReturn = true;
                String curText = tvCamera.getText().toString().trim();
                if (curText.equals(mCurrentFileName)) {
                    bReturn = true;
                } else {
                    // The item id minus one picks the same position in both lists; the full name
                    // is what gets sent, the label is what gets shown.
                    mCurrentFileName = mRecordFileNameList.get(item.getItemId() - 1);
                    String recordFileName = mRecordFileMenu.get(item.getItemId() - 1);
                    tvCamera.setText(recordFileName);
                    // A player waiting on the playback semaphore is released before playback
                    // closes; then the media is reset and the new file is sent.
                    // MSG_WHAT_RECORD_FILE_RSP later matches mFilelist against mCurrentFileName.
                    if (mediaPlayerView.isPlayBackSemWait) {
                        HTCloudUtil.netSdkPlayBackSemPost();
                        mediaPlayerView.isPlayBackSemWait = false;
                    }
                    HTCloudUtil.netSdkPlayBackClose();
                    mediaPlayerView.resetMedia();
                    HTCloudUtil.netSdkPlayBackSendReordFile(mCurrentFileName);
                }
                return bReturn;
            }
        });
    }

    /**
     * Watches the system auto-rotate setting, including changes made by the lock button, and
     * re-syncs the detector on each change.
     */
    private class RotationObserver extends ContentObserver {
        ContentResolver contentResolver = DeviceActivity.this.getContentResolver();

        public RotationObserver(Handler handler) {
            super(handler);
        }

        @Override
        public void onChange(boolean selfChange) {
            super.onChange(selfChange);
            initDetector();
        }

        public void startObserver() {
            // Registered on each onResume and removed in onDestroy.
            contentResolver.registerContentObserver(android.provider.Settings.System.getUriFor(
                    Settings.System.ACCELEROMETER_ROTATION),
                    false, this);
        }

        public void stopObserver() {
            contentResolver.unregisterContentObserver(this);
        }
    }

    private void initDetector() {
        try {
            // The listener runs only while auto-rotate is on (1); when the setting cannot be
            // found, the detector is left as it was.
            if (Settings.System.getInt(getContentResolver(), android.provider.Settings.System.ACCELEROMETER_ROTATION) == 1) {
                detector.enable();
            } else {
                detector.disable();
            }
        } catch (Settings.SettingNotFoundException e) {
            e.printStackTrace();
        }
    }

    class OrientationDetector extends OrientationEventListener {
        public OrientationDetector(Context context) {
            super(context);
        }

        public void onOrientationChanged(int orientation) {
            // The first test passes for angles strictly between 270 and 285, e.g. 280, and turns a
            // portrait, non-full-screen player to landscape. The second passes for angles strictly
            // between 345 and 360, e.g. 350, and turns a full-screen landscape player back to
            // portrait. Other angles, including -1 for unknown, change nothing.
            if (orientation <= 360 && orientation - 360 < -75 && orientation - 360 > -90 && !mediaPlayerView.isFullScreen()) {
                if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT) {
                    mediaPlayerView.setOrientationLandscape();
                }
            } else if (orientation - 270 > 75 && orientation - 270 < 90 && mediaPlayerView.isFullScreen()) {
                if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
                    mediaPlayerView.setOrientationPortrait();
                }
            }
        }
    }

    private void playBack(EventRecordFileList.EventRecordFile event, HTSSPlaybackFileRSP video) {
        // Times are compared as strings, so they must share one fixed-width,
        // most-significant-first format for string order to equal time order.
        if (event.getBeginTime() == null || event.getEndTime() == null) {
            Toast.makeText(this, "录像文件没有开始时间或结束时间", Toast.LENGTH_SHORT).show();
            mediaPlayerView.showErrorView();
            return;
        }
        if (event.getBeginTime().compareTo(event.getEndTime()) > 0) {
            Toast.makeText(this, "开始时间大于结束时间", Toast.LENGTH_SHORT).show();
            mediaPlayerView.showErrorView();
            return;
        }
        String startTime;
        String stopTime;
        // Playback covers only where the event and the file overlap: the later start and the
        // earlier end. Example: event 0805 to 0830 and file 0810 to 0900 give 0810 to 0830.
        if (event.getBeginTime().compareTo(video.getBeginTime()) > 0) {
            startTime = event.getBeginTime();
        } else {
            startTime = video.getBeginTime();
        }

        if (event.getEndTime().compareTo(video.getEndTime()) < 0) {
            stopTime = event.getEndTime();
        } else {
            stopTime = video.getEndTime();
        }
        mediaPlayerView.setPlayBackTime(startTime, stopTime);
        HTCloudUtil.netSdkPlayBackPlay(startTime, stopTime, nDevRecordReqId);
    }

    private class DeviceHandler extends Handler {
        public DeviceHandler() {
            super();
        }

        public DeviceHandler(Looper looper) {
            super(looper);
        }

        @Override
        public void dispatchMessage(Message msg) {
            // The handler overrides dispatchMessage itself, so every message posted by the static
            // methods below goes straight into this switch.
            switch (msg.what) {
                case MSG_WHAT_VIDEO: {
                    // A reply that arrives while paused is dropped, so nothing starts behind
                    // another screen; onResume requests again.
                    if (isPause)
                        return;
                    HTCloudUtil.ResponseMsg responseMsg = (HTCloudUtil.ResponseMsg) msg.obj;
                    int passWay = msg.arg1;
                    Gson gson = new Gson();
                    // The raw reply bytes are decoded with the platform charset and parsed as a
                    // stream response; an empty LAN address counts as a bad resource.
                    String strJson = new String(responseMsg.szMsg);
                    LogUtil.i(TAG, "流媒体信息" + strJson);
                    try {
                        HTCloudUtil.HtssStreamRsp stream = gson.fromJson(strJson, HTCloudUtil.HtssStreamRsp.class);
                        if (TextUtils.isEmpty(stream.streamserverip_lan)) {
                            Toast.makeText(DeviceActivity.this, "流媒体资源错误", Toast.LENGTH_SHORT).show();
                            mediaPlayerView.showErrorView();
                        } else {
                            if (mediaPlayerView != null) {
                                // arg1 1 is live preview: live play is extended by the warning
                                // time plus 15 seconds (195 at 3 minutes), and the periodic
                                // re-request starts. arg1 2 is cloud record preview, posted
                                // by recordRsp.
                                if (passWay == 1) {//点击预览
                                    if (mDevice != null) {
                                        HTCloudUtil.delayRealPlay(mDevice.getDevdbid(), mDevice.getDevtype(),
                                                mElecWarnValue * 60 + 15);
                                    }
                                    LogUtil.d(TAG, "开始预览");
                                    mediaPlayerView.netSdkSendMediaResource(stream, 1);
                                    startStreamReqTask();
                                } else if (passWay == 2) {//云录像预览
                                    mediaPlayerView.netSdkSendMediaResource(stream, 2);
                                }
                            }
                        }
                    } catch (JsonSyntaxException e) {
                        Toast.makeText(DeviceActivity.this, "流媒体资源错误:" + e.getMessage(), Toast.LENGTH_SHORT).show();
                        e.printStackTrace();
                    }
                }
                break;
                case MSG_WHAT_RESEND_STREAM_REQ: {

                }
                break;
                // A non-zero arg1 is a failed request. On success, the message path sends the
                // first video file, which is the first entry since mFilelist holds only videos. On
                // the group path device record opens the device on curChannel, cloud record sends
                // the fragment's current file, and live preview sends nothing.
                case MSG_WHAT_HTSS_STREAM_RSP: {
                    int errNo = msg.arg1;
                    if (errNo != 0) {
                        Toast.makeText(DeviceActivity.this, "请求资源失败:" + errNo, Toast.LENGTH_SHORT).show();
                        mediaPlayerView.showErrorView();
                    } else {
                        if (2 == nSrcActivity) {
                            int listSize = mFilelist.size();
                            if (listSize > 0) {
                                for (EventRecordFileList.EventRecordFile file : mFilelist) {
                                    if (file.getFiletype().equals("video")) {
                                        HTCloudUtil.netSdkPlayBackSendReordFile(file.getFilename());
                                        break;
                                    }
                                }
                            }
                        } else {
                            if (RecordFragmentType == 1) {
                                HTCloudUtil.netSdkOpenDevice(curChannel);
                            } else if (RecordFragmentType == 2) {
                                HTCloudUtil.netSdkPlayBackSendReordFile(CloudRecordFragment.mthiz.mCurFilename);
                            }
                        }
                    }
                }
                break;
                case MSG_WHAT_DEV_RECORD_PLAYBACK: {
                    String strPlayback = new String((byte[]) msg.obj);
                    LogUtil.i(TAG, "设备录像资源:" + strPlayback);
                    try {
                        // All four keys must exist, or getString and getInt throw and the
                        // JSONException is only logged; then the three strings must be non-empty
                        // before the reply is passed to the player as mode 3.
                        JSONObject jsonObject = new JSONObject(strPlayback);
                        String resourceuri = jsonObject.getString("resourceuri");
                        String streamserverip = jsonObject.getString("streamserverip_wan");//必须用外网ip
                        int streamserverport = jsonObject.getInt("streamserverport_wan");
                        String streamserveraccesstoken = jsonObject.getString("streamserveraccesstoken");
                        if ((!TextUtils.isEmpty(resourceuri)) && (!TextUtils.isEmpty(streamserverip)) && (!TextUtils.isEmpty(streamserveraccesstoken))) {
                            Gson gson = new Gson();
                            HTCloudUtil.HtssStreamRsp stream = gson.fromJson(strPlayback, HTCloudUtil.HtssStreamRsp.class);
                            mediaPlayerView.netSdkSendMediaResource(stream, 3);
                        } else {
                            Toast.makeText(DeviceActivity.this, "设备录像资源请求失败", Toast.LENGTH_SHORT).show();
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
                break;
                case MSG_WHAT_OPEN_DEVICE_RECORD: {
                    LogUtil.d(TAG, "设备录像 OpenDevice Play 返回");
                    // Only arg1 is read; the open type and play parameters posted with it are
                    // ignored.
                    int errNo = msg.arg1;
                    if (errNo == 0) {
                        // Playback starts at the fragment's chosen time; when a device record is
                        // already playing, the player's played time is added as milliseconds.
                        // Example: chosen 10:00:00 with 90000 played gives a start of 10:01:30.
                        if (!TextUtils.isEmpty(DeviceRecordFragment.mthiz.mCurrentDeviceRecordTime)) {
                            Date devRecordTime = DateUtils.getDate(DeviceRecordFragment.mthiz.mCurrentDeviceRecordTime);
                            if (DeviceRecordFragment.mthiz.bDeviceRecordPlay) {
                                devRecordTime.setTime(devRecordTime.getTime() + mediaPlayerView.devRecordPlayedTime);
                            }
                            String strStartTime = DateUtils.getStringDateFormat1(devRecordTime);

                            Calendar calendar = Calendar.getInstance();
                            calendar.setTime(devRecordTime);
                            // Calendar months start at 0, hence the +1; the result is the chosen
                            // day with 235959 appended, so playback runs until that day's last
                            // second.
                            String strStopTime = String.format(Locale.getDefault(), "%04d%02d%02d235959", calendar.get(Calendar.YEAR), calendar.get(Calendar.MONTH) + 1, calendar.get(Calendar.DAY_OF_MONTH));//设备录像当天结束时间
                            HTCloudUtil.netSdkPlayBackPlay(strStartTime, strStopTime, nDevRecordReqId);
                            // Set after the request, so the next open on this fragment adds the
                            // played offset.
                            DeviceRecordFragment.mthiz.bDeviceRecordPlay = true;
                        }
                    } else {
                        DeviceRecordFragment.mthiz.bDeviceRecordPlay = false;
                        Toast.makeText(DeviceActivity.this, "连接设备失败", Toast.LENGTH_SHORT).show();
                    }
                }
                break;
                case MSG_WHAT_RECORD: {
                }
                break;
                case MSG_WHAT_RECORD_FILE_RSP: {
                    int errNo = msg.arg1;
                    if (errNo != 0) {
                        mediaPlayerView.showErrorView();
                        Toast.makeText(DeviceActivity.this, "打开文件失败", Toast.LENGTH_SHORT).show();
                    } else {
                        byte[] buff = (byte[]) msg.obj;
                        Gson gson = new Gson();
                        String strJson = new String(buff);
                        LogUtil.i(TAG, "录像文件头信息:" + strJson);
                        if (!strJson.isEmpty()) {
                            // The header is kept in a field because the event-record reply reuses
                            // it later for playBack.
                            mPlaybackFileRSP = gson.fromJson(strJson, HTSSPlaybackFileRSP.class);
                            if (2 == nSrcActivity) {
                                int arraySize = mFilelist.size();
                                for (int i = 0; i < arraySize; i++) {
                                    EventRecordFileList.EventRecordFile event = mFilelist.get(i);
                                    if (event.getFilename().equals(mCurrentFileName)) {
                                        // When the file's begin time is unknown, the event's
                                        // record info is queried and the handler returns at once;
                                        // MSG_WHAT_EVENT_RECORD_FILE then plays the file with the
                                        // stored header.
                                        if (null == event.getBeginTime()) {//查询事件录像信息
                                            HTCloudUtil.queryEventRecordFile(mEvent.getDbid());
                                            return;
                                        }
                                        playBack(event, mPlaybackFileRSP);
                                        break;
                                    }
                                }
                            } else if (RecordFragmentType == 2) {
                                // Cloud record: the same overlap rule as playBack, using the
                                // fragment's chosen range, but without its null and order checks.
                                String startTime = CloudRecordFragment.mthiz.mCurStartTime.compareTo(mPlaybackFileRSP.getBeginTime()) > 0 ? CloudRecordFragment.mthiz.mCurStartTime : mPlaybackFileRSP.getBeginTime();
                                String stopTime = CloudRecordFragment.mthiz.mCurStopTime.compareTo(mPlaybackFileRSP.getEndTime()) < 0 ? CloudRecordFragment.mthiz.mCurStopTime : mPlaybackFileRSP.getEndTime();
                                mediaPlayerView.setPlayBackTime(startTime, stopTime);
                                HTCloudUtil.netSdkPlayBackPlay(startTime, stopTime, nDevRecordReqId);
                            }
                        }
                    }
                }
                break;
                case MSG_WHAT_EVENT_RECORD_FILE: {
                    // The reply is the event's record-file JSON with the times filled in.
                    byte[] buff = (byte[]) msg.obj;
                    String strJson = new String(buff);
                    LogUtil.i(TAG, "查询事件录像:" + strJson);
                    if (!strJson.isEmpty()) {
                        // The file list is refilled from the reply, which replaces the entries
                        // without times, and the menus are rebuilt before the current file is
                        // looked up.
                        mFilelist.clear();
                        parseRecordJson(strJson);
                        filterVideoFile(mFilelist);
                        initRecordFileMenu();
                        //开始解码播放视频
                        int size = mFilelist.size();
                        for (int i = 0; i < size; i++) {
                            EventRecordFileList.EventRecordFile event = mFilelist.get(i);
                            if (event.getFilename().equals(mCurrentFileName)) {
                                playBack(event, mPlaybackFileRSP);
                                break;
                            }
                        }

                        // The reply is saved into the stored event row with the same dbid, so the
                        // next open of this event reads a file list that already has its times.
                        List<DevEvent> devEventList = LitePal.where("dbid = " + mEvent.getDbid()).find(DevEvent.class);
                        if (devEventList.size() > 0) {
                            LogUtil.i(TAG, "更新录像文件信息:" + devEventList.get(0).getVideorecordfile());
                            devEventList.get(0).setVideorecordfile(strJson);
                            devEventList.get(0).save();
                        }
                    }
                }
                break;
                case MSG_WHAT_CONNECT_STREAM_SERVER: {//连接视频错误
                    // Only a positive error closes the player and shows the error view; 0 or a
                    // negative value is ignored.
                    int err = msg.arg1;
                    if (err > 0) {
                        mediaPlayerView.close();
                        mediaPlayerView.showErrorView();
                        Toast.makeText(DeviceActivity.this, "连接视频失败:" + err, Toast.LENGTH_SHORT).show();
                    }
                }
                break;
            }
        }
    }

    /**
     * Live-stream reply: arg1 1 tells MSG_WHAT_VIDEO to start live preview and the re-request
     * task.
     */
    public static void videoRsp(HTCloudUtil.ResponseMsg msg) {
        if (mHandler != null) {
            Message message = mHandler.obtainMessage();
            message.what = MSG_WHAT_VIDEO;
            message.obj = msg;
            message.arg1 = 1;
            mHandler.sendMessage(message);
        }
    }

    public static void resendStreamReq() {
        if (mHandler != null) {
            Message message = mHandler.obtainMessage();
            message.what = MSG_WHAT_RESEND_STREAM_REQ;
            mHandler.sendMessage(message);
        }
    }

    /**
     * Result of a stream request; 0 lets the handler continue with the step for the current mode.
     */
    public static void htssResponse(int errNo) {
        if (mHandler != null) {
            Message message = mHandler.obtainMessage();
            message.what = MSG_WHAT_HTSS_STREAM_RSP;
            message.arg1 = errNo;
            mHandler.sendMessage(message);
        }
    }

    public static void recordRsp(HTCloudUtil.ResponseMsg msg) {
        if (mHandler != null) {
            Message message = mHandler.obtainMessage();
            // The record resource starts the player like a live one, on the cloud-record way.
            message.what = MSG_WHAT_VIDEO;
            message.obj = msg;
            message.arg1 = 2;
            mHandler.sendMessage(message);
        }
    }

    /**
     * errNo 0 means buff holds the record file's header JSON.
     */
    public static void recordFileRsp(int errNo, byte[] buff) {
        if (mHandler != null) {
            Message message = mHandler.obtainMessage();
            message.what = MSG_WHAT_RECORD_FILE_RSP;
            message.arg1 = errNo;
            message.obj = buff;
            mHandler.sendMessage(message);
        }
    }

    /**
     * The bytes are the event's record-file JSON that replaces mFilelist.
     */
    public static void eventRecordFileCallback(byte[] recordInfo) {//查询事件录像文件回调
        if (mHandler != null) {
            Message message = mHandler.obtainMessage();
            message.obj = recordInfo;
            message.what = MSG_WHAT_EVENT_RECORD_FILE;
            mHandler.sendMessage(message);
        }
    }

    /**
     * Posts the stream-server connection result; the handler reacts only to positive values.
     */
    public static void connectStreamServerCallback(int err) {
        if (mHandler != null) {
            Message message = mHandler.obtainMessage();
            message.arg1 = err;
            message.what = MSG_WHAT_CONNECT_STREAM_SERVER;
            mHandler.sendMessage(message);
        }
    }

    /**
     * The bytes are the device-record resource JSON read under MSG_WHAT_DEV_RECORD_PLAYBACK.
     */
    public static void devRecordPlaybackCallback(byte[] devPlayback) {//设备录像回调
        if (mHandler != null) {
            Message message = mHandler.obtainMessage();
            message.obj = devPlayback;
            message.what = MSG_WHAT_DEV_RECORD_PLAYBACK;
            mHandler.sendMessage(message);
        }
    }

    /**
     * All three values are posted, but the handler reads only errno.
     */
    public static void openDeviceRsp(int errno, int openType, byte[] playparam) {
        if (mHandler != null) {
            Message message = mHandler.obtainMessage();
            message.obj = playparam;
            message.arg1 = errno;
            message.arg2 = openType;
            message.what = MSG_WHAT_OPEN_DEVICE_RECORD;
            mHandler.sendMessage(message);
        }
    }
}
