/*
 * A FrameLayout that plays live and recorded camera video on a TextureView, with overlay controls
 * for play/pause, mute, speed, fullscreen and screen lock. Static entry points post media headers,
 * video bytes, audio bytes and resume notices to the handler of the most recently constructed
 * instance. That handler stores the media format, sets up an H.264 MediaCodec and appends the
 * incoming bytes to the video and audio buffers. A Timer task decodes one framed packet per tick
 * under videoBufferUtilLockObj, and a separate thread drains the audio buffer under audioLockObj
 * into an AudioTrack. For playback types 2 and 3, the decode task throttles the HTCloudUtil netSdk
 * stream when too many frames are buffered. Recording copies framed payloads to a raw .h264 file
 * on its own thread and converts it to MP4 once stopMuxer marks the end.
 */
package com.belvolix.cloud.view;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.SurfaceTexture;
import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioTrack;
import android.media.MediaCodec;
import android.media.MediaFormat;
import android.net.Uri;
import android.os.BatteryManager;
import android.os.Build;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.Surface;
import android.view.SurfaceView;
import android.view.TextureView;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import com.coremedia.iso.boxes.Container;
import com.belvolix.cloud.R;
import com.belvolix.cloud.activity.DeviceActivity;
import com.belvolix.cloud.fragment.DeviceRecordFragment;
import com.belvolix.cloud.fragment.GroupFragment;
import com.belvolix.cloud.utils.AppUtil;
import com.belvolix.cloud.utils.AudioBufferUtil;
import com.belvolix.cloud.utils.DateUtils;
import com.belvolix.cloud.utils.G711Code;
import com.belvolix.cloud.utils.HTCloudUtil;
import com.belvolix.cloud.utils.LogUtil;
import com.belvolix.cloud.utils.MediaUtil;
import com.belvolix.cloud.utils.PlayerUtils;
import com.belvolix.cloud.utils.VideoBufferUtil;
import com.googlecode.mp4parser.FileDataSourceImpl;
import com.googlecode.mp4parser.authoring.Movie;
import com.googlecode.mp4parser.authoring.builder.DefaultMp4Builder;
import com.googlecode.mp4parser.authoring.tracks.h264.H264TrackImpl;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.channels.FileChannel;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.Timer;
import java.util.TimerTask;

/**
 * The three play types share one decode pipeline. nPlayType changes only how pause, play, seeking
 * and end-of-recording are handled, and which overlay items are shown.
 */
public class MediaPlayerView extends FrameLayout implements View.OnClickListener, TextureView.SurfaceTextureListener,
        GestureDetector.OnGestureListener {

    private static final String TAG = "MediaPlayerView";
    private Context mContext;
    private Activity mActivity;
    private TextureView mTextureView;
    private SurfaceView palyer_surfaceView;
    private LinearLayout ll_screen_top;
    private LinearLayout ll_screen_bottom;
    private RelativeLayout rl_top_menu;
    private ImageView iv_fullScreen;
    private RelativeLayout rl_bottom_menu;
    private TextView tv_system_time;
    private ImageView iv_battery;
    private TextView tv_battery;
    private ImageView iv_record;
    private ImageView iv_capture;
    private LinearLayout ll_speed_menu;
    private RelativeLayout rl_select_stream;
    private ImageView player_iv_lock;
    private ImageView iv_player_mute;
    private TextView tv_play_1x_speed;
    private TextView tv_play_2x_speed;
    private TextView tv_play_4x_speed;
    private TextView tv_title;
    private TextView tv_stream;
    private TextView tv_stream_0;
    private TextView tv_stream_1;
    private TextView tv_stream_2;
    private TextView tv_video_speed_btn;
    private ImageView iv_back;
    private SeekBar mSeekBar;
    private TextView tvRecordDuration;
    private RelativeLayout player_status;
    private ProgressBar player_progress_bar_wait;
    private ImageView player_iv_play;
    private LinearLayout player_ll_net;
    private LinearLayout player_ll_error;
    private ImageView iv_play_pause;

    /**
     * Counts frames queued to the codec; videoDecoder multiplies it into each input buffer's
     * presentation timestamp so the timestamps keep increasing.
     */
    private int mCount = 0;
    private MediaCodec videoCodec = null;
    private AudioTrack audioTrack = null;
    private int video_position = 0;
    private int nPlayType = 1;              // 1=预览 2=设备消息 3=设备录像

    private boolean isFullscreen = false;
    private boolean isLockScreen = false;
    private boolean isPrepare = false;
    private boolean isNeedBatteryListen = true;
    private boolean isNeedNetChangeListen = true;

    private boolean isFirstPlay = false;
    /**
     * Gates both the handler's video writes and the decode and audio loops for playback. It starts
     * true, so nothing is buffered until netSdkSendMediaResource, playerPlay or a resume message
     * clears it.
     */
    private boolean isPause = true;
    private boolean isClickFull = false;
    private boolean isSingleScreen = true;
    /**
     * True means muted. It starts true to match the AudioTrack, which audioPlay creates at volume
     * 0; the media-header handler resets it to true on every new stream.
     */
    private boolean bMute = true;

    /**
     * Audio format codes compared with HtcNetMediaFormat.audio_format. Only ALAW, MULAW and PCM
     * are mapped to a MIME in the handler; any other code leaves AUDIO_MIME at its previous value.
     */
    public static final short WAVE_FORMAT_MULAW = 7;
    public static final short WAVE_FORMAT_ALAW = 6;
    public static final short WAVE_FORMAT_PCM = 1;
    public static final short WAVE_FORMAT_DVI_ADPCM = 17;	///< DVI ADPCM
    public static final short WAVE_FORMAT_G726 = 69;			///< G726
    public static final short WAVE_FORMAT_AAC = 255;			///< AAC

    /**
     * Whole seconds of playback reached, mirrored into the seek bar. decoderTask advances it once
     * every nFrameRate decoded frames.
     */
    private int nRecordProgress = 0;
    private boolean isStartTrackingTouch = false;
    /**
     * Grows by 40 for each decoded frame in decoderTask, whatever the actual frame rate is.
     */
    public long devRecordPlayedTime = 0;

    /**
     * Return value of HTCloudUtil.netSdkInit(), or -1 after close(). playerPlay treats -1 as
     * needing a new stream or playback request and 0 as ready to restart. The media-header handler
     * stops after storing the format while it is -1.
     */
    private int nSdkInit = -1;

    /**
     * Static, so the static producer methods reach only the last MediaPlayerView constructed; each
     * constructor overwrites it. Messages are handled on the thread that built the view.
     */
    static MediaPlayerViewHandler  mHandler;

    /**
     * Holds framed audio packets written by the handler and read by the audio thread;
     * sendPauseRecvData, resetMedia, cleanup and seeking clear it.
     */
    public AudioBufferUtil mAudioBufferUtil = new AudioBufferUtil();
    private boolean isAudioTaskRun = false;
    public VideoBufferUtil videoBufferUtil = new VideoBufferUtil();

    /**
     * Runs decoderTask every nVideoDecodeFrame ms. It is replaced, not rescheduled, because
     * cancelTimerAndTask discards the old Timer and a cancelled TimerTask cannot be scheduled
     * again.
     */
    public Timer timerDecodePlayback = null;
    public TimerTask timerTaskDecodePlayback = null;
    /**
     * Frames decoded since the last seek. sendPlayForRecvData presets it to progress × nFrameRate,
     * so the one-per-second seek-bar step stays aligned after a jump.
     */
    private long nDecodeTaskCount = 0;

    private boolean isVideoTaskRun = false;
    /**
     * True while the decode task has called netSdkPlayBackSemWait and not yet
     * netSdkPlayBackSemPost. Every path that pauses or closes playback posts first when it is set,
     * so the two calls stay paired.
     */
    public boolean isPlayBackSemWait = false;

    private static MediaPlayerView mThis;// 实时视频的this

    private int mediaPlayerW;             // 保存传入的窗口大小，用于窗口切换时还原使用
    private int mediaPlayerH;
    private float mediaPlayerX;
    private float mediaPlayerY;

    private Timer timer_controller;
    private TimerTask task_controller;

    private short CURRENT_AUDIO_TYPE = 0;
    /**
     * Chosen from audio_format by the media-header handler; audioPlay compares it by string to
     * decide between A-law expansion, μ-law expansion or writing the bytes directly.
     */
    private String AUDIO_MIME = "audio/raw";

    private final static String VIDEO_TYPE_MIME = "video/avc";

    private Surface mSurface;
    /**
     * Frames per second, computed as video_clockrate / video_tick_per_frame when the media header
     * arrives; the speed buttons and the seek-bar step divide by it.
     */
    private int nFrameRate;
    private HTCloudUtil.HtcNetMediaFormat mMediaFormat = null;
    /**
     * Current decode timer period in ms. At 1x it is 1000 / nFrameRate (40 at 25 fps), at 2x it is
     * half of that and at 4x a quarter.
     */
    private int nVideoDecodeFrame = 0;
    /**
     * Set by the 2x and 4x buttons; while true, the audio thread still consumes packets but does
     * not play them, so audio does not lag the faster video.
     */
    private boolean isRatePlay = false;

    private int mAudioMinBufferSize;
    /**
     * Message codes handled by MediaPlayerViewHandler.dispatchMessage; the static methods at the
     * end of the class post them from other threads.
     */
    private static final int MSG_WHAT_MEDIA_HEAD = 1;
    private static final int MSG_WHAT_WRITE_VIDEO_BUFFER = 2;
    private static final int MSG_WHAT_VIDEO_DECODER = 3;
    private static final int MSG_WHAT_AUDIO_DECODER = 4;
    private static final int MSG_WHAT_PLAY_BACK_END = 5;
    private static final int MSG_WHAT_PLAY_FOR_REVC_DATA = 6;
    private static final int TIMEOUT_USEC = 10;//超时时间(微秒)


    private BatteryReceiver batteryReceiver;
    private GestureDetector gestureDetector;
    MediaPlayerViewHandler mediaPlayerViewHandler;

    // 主线程 Handler
    final static Handler myHandler = new Handler(Looper.getMainLooper()){

    };

    /**
     * Static, so the locks are shared by every instance. The video lock covers the decode tick and
     * codec release in cleanup; the audio lock covers each audio-thread read.
     */
    private final static Object videoBufferUtilLockObj = new Object();
    private final static Object audioLockObj = new Object();

    public MediaPlayerView(Context context) {
        this(context, null);
    }

    public MediaPlayerView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    /**
     * The context is cast to Activity, so the view can only be inflated in an Activity.
     * Constructing it also redirects the static handler and mThis to this instance.
     */
    public MediaPlayerView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        this.mContext = context;
        this.mActivity = (Activity) context;

        mediaPlayerViewHandler = new MediaPlayerViewHandler();
        mHandler = mediaPlayerViewHandler;
        mThis = this;

        init();
    }

    /**
     * Routes every overlay click. The speed cases rebuild the decode timer with a new period and
     * do nothing until the media header has started decoding (isVideoTaskRun).
     */
    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.iv_play_pause:
                if (isPause) {
                    playerPlay();
                } else {
                    playerPause();
                }
                break;
            case R.id.iv_play_mute:
                if (audioTrack != null) {
                    if (bMute) {
                        iv_player_mute.setImageResource(R.mipmap.player_unmute);
                    } else {
                        iv_player_mute.setImageResource(R.mipmap.player_mute);
                    }
                    // bMute is read before it is flipped. When muted, volume goes to 1.0, the
                    // unmute icon is shown and bMute becomes false; the reverse happens when
                    // unmuted.
                    audioTrack.setVolume(bMute ? 1.0f : 0.0f);
                    bMute = !bMute;
                }
                break;
            case R.id.iv_fullScreen:
            case R.id.iv_back:
                // The back arrow first leaves fullscreen, and only finishes the activity when
                // already in portrait; the fullscreen button toggles between the two orientations.
                if (isFullscreen) {
                    setProtrait();
                } else {
                    if (v.getId() == R.id.iv_back) {
                        ((Activity)getContext()).finish();
                    } else {
                        setLandscape();
                    }
                }
                break;
            case R.id.tv_video_speed_btn:
                ll_speed_menu.setVisibility(ll_speed_menu.getVisibility() == View.VISIBLE ? View.GONE : View.VISIBLE);
                break;
            case R.id.tv_player_1x_speed:
                ll_speed_menu.setVisibility(View.GONE);
                if (isVideoTaskRun) {
                    tv_video_speed_btn.setText("1x");

                    isRatePlay = false;
                    // With 25 fps, delay is 40; the timer is rebuilt only if the period differs,
                    // for example 10 at 4x, so repeated 1x clicks do nothing.
                    int delay = 1000 / nFrameRate;
                    if (nVideoDecodeFrame != delay) {
                        createTask();
                        nVideoDecodeFrame = delay;
                        timerDecodePlayback.schedule(timerTaskDecodePlayback, 0, nVideoDecodeFrame);
                        isVideoTaskRun = true;
                    }
                }
                break;
            case R.id.tv_player_2x_speed:
                ll_speed_menu.setVisibility(View.GONE);
                if (isVideoTaskRun) {
                    isRatePlay = true;
                    tv_video_speed_btn.setText("2x");
                    int delay = 1000 / nFrameRate;
                    // Trace at 25 fps: from 1x (40) the period halves to 20; from 4x (10 == 40/4)
                    // it doubles to 20. At 20 it is already 2x, so the inner break leaves the
                    // switch without rebuilding.
                    if (nVideoDecodeFrame == delay) {
                        nVideoDecodeFrame /= 2;
                    } else if (nVideoDecodeFrame == delay / 4) {
                        nVideoDecodeFrame *= 2;
                    } else {
                        break;
                    }
                    // createTask must run before schedule. It cancels the old Timer and task and
                    // creates a fresh Timer, because a cancelled task cannot be scheduled again.
                    createTask();
                    timerDecodePlayback.schedule(timerTaskDecodePlayback, 0, nVideoDecodeFrame);
                    isVideoTaskRun = true;
                }
                break;
            case R.id.tv_player_4x_speed:
                ll_speed_menu.setVisibility(View.GONE);
                if (isVideoTaskRun) {
                    isRatePlay = true;
                    tv_video_speed_btn.setText("4x");
                    int delay = 1000 / nFrameRate;
                    // From 1x (40) the period becomes 10, and from 2x (20 == 40/2) it is halved to
                    // 10. Any other value means 4x is already active.
                    if (nVideoDecodeFrame == delay) {
                        nVideoDecodeFrame /= 4;
                    } else if (nVideoDecodeFrame == delay / 2) {
                        nVideoDecodeFrame /= 2;
                    } else {
                        break;
                    }
                    createTask();
                    timerDecodePlayback.schedule(timerTaskDecodePlayback, 0, nVideoDecodeFrame);
                    isVideoTaskRun = true;
                }

                break;
        }
    }

    /**
     * Resizes the view when the orientation changes. Portrait restores the bounds saved by
     * savePlayerLocation, with zeros if it was never called. Landscape fills the screen and hides
     * the system bars.
     */
    @Override
    protected void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        int screenWidth = PlayerUtils.getScreenWidth(mActivity);
        int screenHeight = PlayerUtils.getScreenHeight(mActivity);
        ViewGroup.LayoutParams layoutParams = getLayoutParams();
        View decorView = mActivity.getWindow().getDecorView();
        if (newConfig.orientation == Configuration.ORIENTATION_PORTRAIT) {
            decorView.setSystemUiVisibility(View.SYSTEM_UI_FLAG_VISIBLE);
            mActivity.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
            layoutParams.width = mediaPlayerW;
            layoutParams.height = mediaPlayerH;
            setX(mediaPlayerX);
            setY(mediaPlayerY);
        }
        if (newConfig.orientation == Configuration.ORIENTATION_LANDSCAPE) {
            decorView.setSystemUiVisibility(View.SYSTEM_UI_FLAG_HIDE_NAVIGATION | View.SYSTEM_UI_FLAG_FULLSCREEN
                    | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY);
            mActivity.getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
            // On a notch screen, the width is reduced by the status-bar height. For example, a
            // 2340-wide screen with an 80 px status bar gives 2260.
            layoutParams.width = AppUtil.hasNotchScreen(mActivity) ? screenWidth - AppUtil.getStatusBarHeight(getContext()) : screenWidth;
            layoutParams.height = screenHeight;
            setX(0);
            setY(0);
        }
        setLayoutParams(layoutParams);
    }

    @Override
    public void onSurfaceTextureAvailable(SurfaceTexture surface, int width, int height) {
        LogUtil.d(TAG, "onSurfaceTextureAvailable");
    }

    @Override
    public void onSurfaceTextureSizeChanged(SurfaceTexture surface, int width, int height) {
        LogUtil.d(TAG, "onSurfaceTextureSizeChanged");
    }

    /**
     * Returning false tells TextureView not to release the SurfaceTexture itself; mSurface built
     * from it is released in cleanup.
     */
    @Override
    public boolean onSurfaceTextureDestroyed(SurfaceTexture surface) {
        LogUtil.d(TAG, "Device onSurfaceTextureDestroyed");
        return false;
    }

    @Override
    public void onSurfaceTextureUpdated(SurfaceTexture surface) {
    }

    /**
     * Inflates the layout into this FrameLayout, looks up the controls and wires every clickable
     * one to onClick. The SurfaceTexture listener is attached after initView has set the waiting
     * state.
     */
    private void init() {
        View view = inflate(mContext, R.layout.view_media_player, this);
        mTextureView = view.findViewById(R.id.player_textureView);
        rl_bottom_menu = view.findViewById(R.id.rl_bottom_menu);
        iv_play_pause = view.findViewById(R.id.iv_play_pause);
        iv_player_mute = view.findViewById(R.id.iv_play_mute);
        iv_fullScreen = view.findViewById(R.id.iv_fullScreen);
        tv_stream = view.findViewById(R.id.tv_stream);
        tv_video_speed_btn = view.findViewById(R.id.tv_video_speed_btn);
        tvRecordDuration = view.findViewById(R.id.tv_record_duration);
        rl_top_menu = view.findViewById(R.id.rl_top_menu);
        ll_speed_menu = view.findViewById(R.id.ll_player_video_speed);
        iv_back = view.findViewById(R.id.iv_back);
        tv_system_time = view.findViewById(R.id.tv_system_time);
        iv_battery = view.findViewById(R.id.iv_battery);
        tv_battery = view.findViewById(R.id.tv_battery);
        iv_record = view.findViewById(R.id.iv_record);
        iv_capture = view.findViewById(R.id.iv_capture);
        player_iv_lock = view.findViewById(R.id.player_iv_lock);
        ll_speed_menu = view.findViewById(R.id.ll_player_video_speed);
        tv_play_1x_speed = view.findViewById(R.id.tv_player_1x_speed);
        tv_play_2x_speed = view.findViewById(R.id.tv_player_2x_speed);
        tv_play_4x_speed = view.findViewById(R.id.tv_player_4x_speed);
        mSeekBar = view.findViewById(R.id.seek_bar_player);
        rl_select_stream = view.findViewById(R.id.rl_select_stream);
        player_status = view.findViewById(R.id.rl_player_status);
        player_ll_net = view.findViewById(R.id.player_ll_net);
        player_ll_error = view.findViewById(R.id.player_ll_error);
        player_iv_play = view.findViewById(R.id.iv_player_play);
        player_progress_bar_wait = view.findViewById(R.id.bar_player_wait);


        iv_play_pause.setOnClickListener(this);
        iv_player_mute.setOnClickListener(this);
        iv_fullScreen.setOnClickListener(this);
        iv_back.setOnClickListener(this);
        player_iv_lock.setOnClickListener(this);
        player_ll_net.setOnClickListener(this);
        player_ll_error.setOnClickListener(this);
        tv_video_speed_btn.setOnClickListener(this);
        tv_play_1x_speed.setOnClickListener(this);
        tv_play_2x_speed.setOnClickListener(this);
        tv_play_4x_speed.setOnClickListener(this);

        initView();

        // mediaHeader setup reads mTextureView.getSurfaceTexture(); until the texture is
        // available, that is null and codec setup fails into the NullPointerException branch.
        mTextureView.setSurfaceTextureListener(this);

        initGesture();
    }

    /**
     * Sets the startup state: seek bar disabled, menus and fullscreen-only items hidden, and the
     * status overlay showing the wait spinner until the first media header arrives.
     */
    private void initView() {
        setSeekBarEnabled(false);
        mSeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {

            }

            // Dragging pauses the stream and empties both buffers, so frames from the old position
            // are not decoded after the jump.
            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
                isStartTrackingTouch = true;
                sendPauseRecvData();
                videoBufferUtil.clear();
                mAudioBufferUtil.clear();
            }

            // Resumes from the released position. The pause icon is shown now, but isPause stays
            // true until the SDK reports data through sendPlayForRecvDataCallBack
            // (MSG_WHAT_PLAY_FOR_REVC_DATA).
            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
                // A release that was not preceded by onStartTrackingTouch still pauses first, so
                // every resume follows a pause.
                if (!isStartTrackingTouch) {
                    sendPauseRecvData();
                }
                iv_play_pause.setImageResource(R.mipmap.player_pause);
                sendPlayForRecvData();
                isStartTrackingTouch = false;
            }
        });
        tv_system_time.setText(PlayerUtils.getCurrentHHmmTime());

        rl_bottom_menu.setVisibility(View.GONE);
        iv_record.setVisibility(View.GONE);
        iv_capture.setVisibility(View.GONE);
        iv_battery.setVisibility(View.GONE);
        tv_battery.setVisibility(View.GONE);
        tv_system_time.setVisibility(View.GONE);
        player_iv_lock.setVisibility(View.GONE);

        initLock();

        player_status.setVisibility(View.VISIBLE);
        player_ll_error.setVisibility(View.GONE);
        player_ll_net.setVisibility(View.GONE);

        player_iv_play.setVisibility(View.GONE);
        player_progress_bar_wait.setVisibility(View.VISIBLE);


        initMenu();
    }

    /**
     * Stops playback data flow. It sets isPause first so the decode and audio loops stop
     * consuming, posts any pending semaphore wait, pauses the SDK, and flushes the AudioTrack,
     * codec and both buffers.
     */
    public void sendPauseRecvData() {
        isPause = true;

        LogUtil.i(TAG, "sendPauseRecvData");
        // The SDK is released from a pending wait before it is paused, and the flag is cleared so
        // the decode task's thresholds start from a clean state.
        if (isPlayBackSemWait) {
            HTCloudUtil.netSdkPlayBackSemPost();
            isPlayBackSemWait = false;
        }
        HTCloudUtil.netSdkPlayBackPause();

        if (audioTrack != null) {
            audioTrack.flush();
        }
        if (videoCodec != null) {
            videoCodec.flush();
        }

        videoBufferUtil.clear();
        mAudioBufferUtil.clear();
    }

    /**
     * Requests playback from the seek-bar position to mEndTime. It requires setPlayBackTime to
     * have set mBeginTime and mEndTime.
     */
    public void sendPlayForRecvData() {
        nRecordProgress = mSeekBar.getProgress();
        // Example: progress 10 at 25 fps gives 250. Because 250 % 25 == 0, the next decoded frame
        // moves the seek bar to 11.
        nDecodeTaskCount = nRecordProgress * nFrameRate;

        Date beginTimeDate = DateUtils.getDateFormat1(mBeginTime);
        // The begin time in whole seconds plus the progress in seconds. Begin 10:00:00 with
        // progress 90 requests from 10:01:30.
        long time = (beginTimeDate.getTime() / 1000 + nRecordProgress) * 1000;
        String strBeginTime = DateUtils.getStringDateFormat1(new Date(time));
        LogUtil.i(TAG, "sendPlayForRecvData 开始时间:" + strBeginTime);
        HTCloudUtil.netSdkPlayBackPlay(strBeginTime, mEndTime, 0);
    }

    /**
     * In portrait, the fullscreen-only items are forced hidden; in fullscreen, only the top bar is
     * shown.
     */
    private void initMenu() {
        if (isFullscreen) {
            rl_top_menu.setVisibility(View.VISIBLE);
        } else {
            iv_record.setVisibility(View.GONE);
            iv_capture.setVisibility(View.GONE);
            iv_battery.setVisibility(View.GONE);
            tv_battery.setVisibility(View.GONE);
            tv_system_time.setVisibility(View.GONE);
        }
    }

    private void initLock() {
        if (isFullscreen) {
            player_iv_lock.setVisibility(View.VISIBLE);
        } else {
            player_iv_lock.setVisibility(View.GONE);
        }
    }

    /**
     * Must run before switching to landscape; onConfigurationChanged restores these values when
     * returning to portrait.
     */
    public void savePlayerLocation() {
        mediaPlayerX = getX();
        mediaPlayerY = getY();

        mediaPlayerW = getLayoutParams().width;
        mediaPlayerH = getLayoutParams().height;
    }

    private void unLockScreen() {
        isLockScreen = false;
        player_iv_lock.setImageResource(R.mipmap.player_landscape_screen_lock_open);
    }

    private void lockScreen() {
        isLockScreen = true;
        player_iv_lock.setImageResource(R.mipmap.player_landscape_screen_lock_close);
    }


    /**
     * For live view (type 1), pausing stops the SDK real-time play. Type 3 always pauses and
     * clears the buffers. Type 2 does so only between the start and the end of the recording,
     * because at either end the next play restarts from the beginning.
     */
    private void playerPause() {
        iv_play_pause.setImageResource(R.mipmap.player_play);
        player_iv_play.setVisibility(GONE);
        // 暂停接收数据
        player_progress_bar_wait.setVisibility(GONE);
        isPause = true;

        if (nPlayType == 1) {
            HTCloudUtil.netSdkStopRealPlay();
        } else if (nPlayType == 2) {
            if (mSeekBar.getProgress() > 0 && mSeekBar.getProgress() < mSeekBar.getMax()) {
                sendPauseRecvData();

                videoBufferUtil.clear();
                mAudioBufferUtil.clear();
            }
        } else if (nPlayType == 3) {
            sendPauseRecvData();

            videoBufferUtil.clear();
            mAudioBufferUtil.clear();
        }
    }

    /**
     * Starts or resumes data for the current play type, then marks the player unpaused. Video only
     * appears after data arrives and the media header has set up the codec.
     */
    private void playerPlay() {
        iv_play_pause.setImageResource(R.mipmap.player_pause);
        player_iv_play.setVisibility(GONE);
        player_progress_bar_wait.setVisibility(VISIBLE);
        // 开始接收数据
        if (nPlayType == 1) { //实时视频
            // Type 1: with no SDK session (-1), a new stream is requested from DeviceActivity at
            // its current stream index; with an initialized session (0), real-time play restarts.
            if (nSdkInit == -1) {
                DeviceActivity.mThis.RequestStream(DeviceActivity.mThis.nCurrentStream);
            } else if (nSdkInit == 0){
                HTCloudUtil.netSdkStartRealPlay();
            }
        } else if (nPlayType == 2) { //设备消息

            // Type 2 in the middle of a recording resumes from the seek position. Otherwise it
            // rewinds to 0 and restarts, by file name when no time range was set, or by the begin
            // and end times.
            if (mSeekBar.getProgress() > 0 && mSeekBar.getProgress() < mSeekBar.getMax()) {
                player_progress_bar_wait.setVisibility(GONE);
                sendPlayForRecvData();
            } else {
                mSeekBar.setProgress(0);
                if (mBeginTime == null) {
                    if (DeviceActivity.mThis.mCurrentFileName != null){
                        HTCloudUtil.netSdkPlayBackSendReordFile(DeviceActivity.mThis.mCurrentFileName);
                    }
                } else {
                    HTCloudUtil.netSdkPlayBackPlay(mBeginTime, mEndTime, 0);
                }
            }
        } else if (nPlayType == 3) { // 设备录像
            // Type 3 either requests a new device playback session or, when the SDK is ready,
            // restarts playback from the record time selected in DeviceRecordFragment with an
            // empty end time.
            if (nSdkInit == -1) {
                HTCloudUtil.reqDevPlayback(DeviceActivity.mThis.mDevice.getDevdbid(), DeviceActivity.mThis.mDevice.getDevtype(), 1);
            } else if (nSdkInit == 0 ){
                HTCloudUtil.netSdkPlayBackPlay(DateUtils.getStringDateFormat1(DateUtils.getDate(DeviceRecordFragment.mthiz.mCurrentDeviceRecordTime)), "", 1);
            }
        }
        isPause = false;

    }

    public void toggleBottomMenu(int state) {
        rl_bottom_menu.setVisibility(state);
    }

    /**
     * Toggles the controller overlay on a tap. Showing it refreshes the clock, shows the bars and
     * fullscreen extras, and starts the 10 s auto-hide; hiding it cancels that timer at once.
     */
    private void initBottomMenuState() {
        tv_system_time.setText(PlayerUtils.getCurrentHHmmTime());
        if (rl_bottom_menu.getVisibility() == GONE) {
            initControllerTask();

            rl_bottom_menu.setVisibility(View.VISIBLE);
            rl_top_menu.setVisibility(View.VISIBLE);
            if (isFullscreen) {
                player_iv_lock.setVisibility(View.VISIBLE);
                iv_record.setVisibility(View.VISIBLE);
                iv_capture.setVisibility(View.VISIBLE);
                iv_battery.setVisibility(View.VISIBLE);
                tv_system_time.setVisibility(View.VISIBLE);
                // 仅实时预览显示电量
                if (nPlayType == 1) {
                    tv_battery.setVisibility(View.VISIBLE);
                } else {
                    tv_battery.setVisibility(View.GONE);
                }

            }

        } else {
            destroyControllerTask(true);
        }
    }

    /**
     * The lock icon stays visible while the screen is locked, so the user can still unlock it;
     * every other menu is hidden.
     */
    private void dismissControllerMenu() {
        if (isFullscreen & !isLockScreen) {
            player_iv_lock.setVisibility(View.GONE);
        }

        ll_speed_menu.setVisibility(View.GONE);
        rl_bottom_menu.setVisibility(View.GONE);
        rl_top_menu.setVisibility(View.GONE);
        rl_select_stream.setVisibility(View.GONE);


    }

    /**
     * Clickable, enabled and focusable are switched together, so a disabled seek bar cannot start
     * a seek by touch or key.
     */
    private void setSeekBarEnabled(boolean enabled) {
        mSeekBar.setClickable(enabled);
        mSeekBar.setEnabled(enabled);
        mSeekBar.setFocusable(enabled);
    }

    /**
     * Puts the player in its failed state: the error panel is shown, seeking is disabled and
     * isPause is set so the loops stop consuming.
     */
    public void showErrorView() {
        LogUtil.d(TAG, "showErrorView");

        setSeekBarEnabled(false);
        player_iv_play.setVisibility(GONE);

        player_progress_bar_wait.setVisibility(GONE);
        player_ll_error.setVisibility(VISIBLE);
        iv_play_pause.setImageResource(R.mipmap.player_play);
        isPause = true;
    }

    /**
     * Returns playback state to zero for a new recording: the seek bar and counters are reset,
     * both buffers are cleared, and the AudioTrack and codec are flushed so no stale frames are
     * output.
     */
    public void resetMedia() {
        isPause = true;

        setSeekBarEnabled(false);
        mSeekBar.setProgress(0);

        videoBufferUtil.clear();
        mAudioBufferUtil.clear();
        nDecodeTaskCount = 0;
        nRecordProgress = 0;

        if (audioTrack != null) {
            audioTrack.flush();
        }
        if (videoCodec != null) {
            videoCodec.flush();
        }
    }

    /**
     * Requests landscape; the actual resize happens in onConfigurationChanged. The fullscreen
     * extras appear at once only if the bottom menu is already showing.
     */
    private void setLandscape() {
        isFullscreen = true;
        ((Activity) mContext).setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
        if (rl_bottom_menu.getVisibility() == VISIBLE) {
            iv_record.setVisibility(View.VISIBLE);
            iv_capture.setVisibility(View.VISIBLE);
            iv_battery.setVisibility(View.VISIBLE);
            tv_system_time.setVisibility(View.VISIBLE);
        }
        if (nPlayType == 2 || nPlayType == 3) {
            tv_video_speed_btn.setVisibility(View.VISIBLE);
            tv_battery.setVisibility(View.GONE);
        }

        // Starts the 10 s timer that hides the controller after entering fullscreen.
        initControllerTask();

        iv_fullScreen.setImageResource(R.mipmap.player_ic_fullscreen_exit);

        initLock();
    }

    /**
     * Requests portrait and hides every fullscreen-only control, including the speed button.
     */
    private void setProtrait() {
        isFullscreen = false;
        ((Activity) mContext).setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        iv_record.setVisibility(GONE);
        iv_capture.setVisibility(GONE);
        iv_battery.setVisibility(GONE);
        tv_battery.setVisibility(GONE);
        tv_system_time.setVisibility(GONE);
        tv_video_speed_btn.setVisibility(GONE);
        iv_fullScreen.setImageResource(R.mipmap.player_fullscreen);

        // Leaving fullscreen always clears the lock, because the lock icon is shown only in
        // fullscreen.
        unLockScreen();

        initLock();
    }

    public void protrait() {
        setProtrait();
    }

    // -----------------------------------------------tv_control隐藏任务---------------------------------------------------
    private void initControllerTask() {
        // A Timer hides the controller after 10000 ms; its callback runs on the Timer thread, so
        // it asks destroyControllerTask to post the view changes to the main looper.
        timer_controller = new Timer();
        task_controller = new TimerTask() {
            @Override
            public void run() {
                destroyControllerTask(false);
            }
        };
        timer_controller.schedule(task_controller, 10000);
    }

    private void destroyControllerTask(boolean isImmediately) {
        if (isImmediately) {
            dismissControllerMenu();
        } else {
            // Views may only be changed on the UI thread, so calls coming from the Timer thread
            // post the hide to myHandler.
            myHandler.post(new Runnable() {
                @Override
                public void run() {
                    dismissControllerMenu();
                }
            });
        }

        // The timer fields are nulled after cancelling, so a later destroyControllerTask call
        // skips the cancel.
        if (timer_controller != null && task_controller != null) {
            timer_controller.cancel();
            task_controller.cancel();
            timer_controller = null;
            task_controller = null;
        }
    }

    // -----------------------------------------------tv_control隐藏任务---------------------------------------------------

    // ------------------------------------------------------手势---------------------------------------------------------
    /**
     * 手势处理
     */
    private void initGesture() {
        // This view is passed as the listener, so the taps reach onSingleTapUp; long press is
        // enabled, but onLongPress does nothing.
        gestureDetector = new GestureDetector(mContext, this);
        setLongClickable(true);
        gestureDetector.setIsLongpressEnabled(true);
    }

    /**
     * Returning true for the down event makes onTouchEvent report the gesture as consumed, so the
     * later events of the same gesture are still delivered to this view.
     */
    @Override
    public boolean onDown(MotionEvent e) {
        return true;
    }

    @Override
    public void onShowPress(MotionEvent e) {

    }

    @Override
    public void onLongPress(MotionEvent e) {

    }

    /**
     * While locked, taps are ignored; otherwise each tap toggles the controller through
     * initBottomMenuState.
     */
    @Override
    public boolean onSingleTapUp(MotionEvent e) {
        if (isLockScreen) {
            return false;
        }
        initBottomMenuState();
        return false;
    }

    @Override
    public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
        return false;
    }

    @Override
    public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
        return false;
    }

    /**
     * 处理各种手势
     */
    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // All touches go through the GestureDetector; its result decides whether the view keeps
        // receiving the gesture.
        return gestureDetector.onTouchEvent(event);
    }
    // ----------------------------------------------------手势结束-------------------------------------------------------

    class BatteryReceiver extends BroadcastReceiver {
        /**
         * Maps the battery percentage to one of five icons. Example: level 45 of scale 100 gives
         * 45, which falls below 65 and shows icon 03; a reading above 100 hides the icon.
         */
        @Override
        public void onReceive(Context context, Intent intent) {
            if (Intent.ACTION_BATTERY_CHANGED.equals(intent.getAction())) {
                int level = intent.getIntExtra(BatteryManager.EXTRA_LEVEL, 0);
                int scale = intent.getIntExtra(BatteryManager.EXTRA_SCALE, 100);
                // Integer division; scale defaults to 100 when the extra is missing, so level
                // alone is the percentage.
                int percentage = level * 100 / scale;
                iv_battery.setVisibility(VISIBLE);
                // A percentage of 0 fails the first test and falls to the < 40 branch.
                if (percentage > 0 && percentage < 20) {
                    iv_battery.setImageResource(R.mipmap.player_battery_01);
                } else if (percentage < 40) {
                    iv_battery.setImageResource(R.mipmap.player_battery_02);
                } else if (percentage < 65) {
                    iv_battery.setImageResource(R.mipmap.player_battery_03);
                } else if (percentage < 90) {
                    iv_battery.setImageResource(R.mipmap.player_battery_04);
                } else if (percentage <= 100) {
                    iv_battery.setImageResource(R.mipmap.player_battery_05);
                } else {
                    iv_battery.setVisibility(GONE);
                }
            }
        }
    }

    // 注册电量监听
    private void registerBatteryReceiver() {
        // Registration happens only once; the null check stops a second receiver being registered,
        // and unRegisterBatteryReceiver nulls the field so it can be registered again.
        if (batteryReceiver == null) {
            IntentFilter intentFilter = new IntentFilter(Intent.ACTION_BATTERY_CHANGED);
            batteryReceiver = new BatteryReceiver();
            mContext.registerReceiver(batteryReceiver, intentFilter);
            LogUtil.d(TAG, "register batteryReceiver");
        }
    }

    // 取消注电量册监听
    private void unRegisterBatteryReceiver() {
        if (batteryReceiver != null) {
            mContext.unregisterReceiver(batteryReceiver);
            batteryReceiver = null;
            LogUtil.d(TAG, "unregister batteryReceiver");
        }
    }

    public void setOrientationPortrait() {
        setProtrait();
    }

    public void setOrientationLandscape() {
        setLandscape();
    }

    public boolean isFullScreen() {
        return isFullscreen;
    }

    public boolean isLockScreen() {
        return isLockScreen;
    }

    /**
     * Only acts in fullscreen. Unlocking brings the controller back; locking hides it immediately
     * and cancels the auto-hide timer.
     */
    public void toggleLockScreen() {
        if (isFullscreen) {
            if (isLockScreen) {
                unLockScreen();
                initBottomMenuState();//初始化bottom
            } else {
                lockScreen();
                destroyControllerTask(true);
            }
        }
    }


    private String mBeginTime ;
    private String mEndTime;

    /**
     * Sets the playback window and sizes the seek bar in seconds. Example: 10:00:00 to 10:05:00
     * gives t = 300000 ms, a max of 300 and a duration label built from t.
     */
    public void setPlayBackTime(String beginTime, String endTime) {
        mBeginTime = beginTime;
        mEndTime = endTime;
        Date beginTimeDate = DateUtils.getDateFormat1(beginTime);
        Date endTimeDate = DateUtils.getDateFormat1(endTime);

        long t = (endTimeDate.getTime() - beginTimeDate.getTime());
        mSeekBar.setMax((int)t / 1000);

        String showtime = DateUtils.stringForTime(t);
        tvRecordDuration.setText(showtime);
    }

    /**
     * Shuts down the SDK session and sets nSdkInit to -1, so later media headers stop before codec
     * setup and playerPlay requests a new stream.
     */
    public void close() {
        nSdkInit = -1;

        HTCloudUtil.netSdkStopRealPlay();

        HTCloudUtil.netSdkCloseRealPlay();

        HTCloudUtil.netSdkCleanup();
    }

    /**
     * Drops pending main-looper callbacks, such as a queued controller hide, so none run after the
     * player is gone.
     */
    public void releasePlayer() {
        myHandler.removeCallbacksAndMessages(null);
    }

    /**
     * Tears down the whole pipeline: the SDK session, the audio thread and track, the decode
     * timer, the Surface and the codec.
     */
    public void cleanup() {

        // For playback types, a pending semaphore wait is posted after closing, so the SDK is not
        // left blocked.
        if (nPlayType == 2 || nPlayType == 3) {
            // 停止接收数据
            HTCloudUtil.netSdkPlayBackClose();
            if (isPlayBackSemWait) {
                HTCloudUtil.netSdkPlayBackSemPost();
                isPlayBackSemWait = false;
            }
        }
        // 停止接收数据
        HTCloudUtil.netSdkStopRealPlay();

        HTCloudUtil.netSdkCloseRealPlay();

        HTCloudUtil.netSdkCleanup();

        // Clearing the flag ends the audio thread's while loop after its current pass.
        isAudioTaskRun = false;
        mAudioBufferUtil.clear();
        // release audio
        if (audioTrack != null) {
            audioTrack.flush();
            audioTrack.stop();
            audioTrack.release();
            audioTrack = null;
        }

        // Taken so that a decode tick still running on the Timer thread finishes before the codec
        // and Surface it uses are released.
        synchronized (videoBufferUtilLockObj) {
            if (videoBufferUtil != null) {
                videoBufferUtil.clear();
            }

            if (timerDecodePlayback != null) {
                timerDecodePlayback.cancel();
                timerDecodePlayback = null;
            }
            if (timerTaskDecodePlayback != null) {
                timerTaskDecodePlayback.cancel();
                timerTaskDecodePlayback = null;
            }
            isVideoTaskRun = false;
            isAudioTaskRun = false;

            // release video
            if (mSurface != null) {
                mSurface.release();
                mSurface = null;
            }

            if (videoCodec != null) {
                videoCodec.flush();
                videoCodec.stop();
                videoCodec.release();
                videoCodec = null;
            }
        }
    }

    /**
     * Starts a new SDK session for the stream in strRsp. It shows the controls for the play type,
     * tears down any session already initialized, then runs init, open and start in that order.
     * The media header for the new stream later arrives through mediaHeader.
     */
    public void netSdkSendMediaResource(HTCloudUtil.HtssStreamRsp strRsp, int playType) {
        nPlayType = playType;
        rl_bottom_menu.setVisibility(View.VISIBLE);
        if (nPlayType == 2) {//设备消息
            mSeekBar.setVisibility(View.VISIBLE);
            tvRecordDuration.setVisibility(View.VISIBLE);
            tv_stream.setVisibility(View.GONE);
            tv_battery.setVisibility(View.GONE);
        } else if (nPlayType == 3) {
            tv_stream.setVisibility(View.GONE);
            tv_battery.setVisibility(View.GONE);
        } else {
            mSeekBar.setVisibility(View.GONE);
            tvRecordDuration.setVisibility(View.GONE);
        }

        iv_play_pause.setImageResource(R.mipmap.player_pause);
        isPause = false;

        // With an existing session (0), the old session is stopped, closed and cleaned up first,
        // so the new init does not start over a live one.
        if (nSdkInit == 0) {
            HTCloudUtil.netSdkStopRealPlay();
            HTCloudUtil.netSdkCloseRealPlay();
            HTCloudUtil.netSdkCleanup();
        }
        LogUtil.i(TAG, "startDecode 发送预览资源 : " + strRsp.resourceuri);

        // nSdkInit is updated before the stream opens, so the media header that follows sees the
        // new state.
        nSdkInit = HTCloudUtil.netSdkInit();
        HTCloudUtil.netSdkOpenRealPlay(strRsp, playType);
        int nRet = HTCloudUtil.netSdkStartRealPlay();
        LogUtil.i(TAG, "netSdkStartRealPlay:" + nRet);

    }

    public HTCloudUtil.HtcNetMediaFormat getHtcNetMediaFormat() {
        return mMediaFormat;
    }

    /**
     * Assembles a little-endian int: bytes[off] is the lowest byte. Example: {0x01, 0x02, 0x00,
     * 0x00} gives 0x0201 = 513. The packet marker and length words in both buffers are read this
     * way.
     */
    public int bytesToInt(byte[] bytes, int off) {
        int b3 = bytes[off] & 0xFF;
        int b2 = bytes[off + 1] & 0xFF;
        int b1 = bytes[off + 2] & 0xFF;
        int b0 = bytes[off + 3] & 0xFF;
        return (b0 << 24) | (b1 << 16) | (b2 << 8) | b3;
    }

    /**
     * Posts the stream's media format to the handler; codec setup and timer start happen in
     * dispatchMessage on the handler's thread. A view must have been constructed first so that
     * mHandler is set.
     */
    public static void mediaHeader(HTCloudUtil.HtcNetMediaFormat mediaHead) {
        Message msg = mHandler.obtainMessage();
        msg.what = MSG_WHAT_MEDIA_HEAD;
        msg.obj = mediaHead;
        mHandler.sendMessage(msg);
    }

    /**
     * Processes the messages posted by the static producers on the view's thread, so every buffer
     * write and UI change is serialized there.
     */
    private class  MediaPlayerViewHandler  extends Handler {
        public MediaPlayerViewHandler() {
            super();
        }

        public MediaPlayerViewHandler(Looper looper) {
            super(looper);
        }

        /**
         * dispatchMessage is overridden instead of handleMessage, so every message is processed
         * here by its what code.
         */
        @Override
        public void dispatchMessage(Message msg) {
            switch (msg.what) {
                // Handles a new stream's media format. It sets up the codec and UI once per codec,
                // then restarts the decode timer and starts the audio thread if it is not running.
                case MSG_WHAT_MEDIA_HEAD:
                    HTCloudUtil.HtcNetMediaFormat mediaHead = (HTCloudUtil.HtcNetMediaFormat) msg.obj;
                    mMediaFormat = mediaHead;
                    LogUtil.d(TAG, "video_width:" + mMediaFormat.video_width + ";video_height:"+mMediaFormat.video_height
                            +"\taudio_format:"+ mMediaFormat.audio_format+"\taudio_samplesrate:"+mMediaFormat.audio_samplesrate
                            +"\taudio_channels:"+mMediaFormat.audio_channels+"\taudio_bits_per_sample:"+mMediaFormat.audio_bits_per_sample
                            +"\taudio_bitrate:"+mMediaFormat.audio_bitrate+"\tvideo_clockrate:"+mMediaFormat.video_clockrate
                            +"\tvideo_tick_per_frame;"+mMediaFormat.video_tick_per_frame);

                    // Unlisted formats keep the previous AUDIO_MIME; the initial value is
                    // "audio/raw".
                    switch (mMediaFormat.audio_format) {
                        case WAVE_FORMAT_ALAW:
                        {
                            AUDIO_MIME = "audio/g711-alaw";
                        }
                        break;
                        case WAVE_FORMAT_MULAW:
                        {
                            AUDIO_MIME = "audio/g711-mlaw";
                        }
                        break;
                        case WAVE_FORMAT_PCM:
                        {
                            AUDIO_MIME = "audio/raw";
                        }
                        break;
                    }

                    // Without an SDK session, only the format is kept; no codec, timer or audio
                    // thread is started.
                    if (nSdkInit == -1) {
                        break;
                    }

                    // The codec is created only once; later headers reuse it until cleanup
                    // releases it and sets it to null.
                    if ((videoCodec == null) && (mTextureView != null)) {
                        try {
                            videoCodec = MediaCodec.createDecoderByType(VIDEO_TYPE_MIME);//avc here is h264

                            MediaFormat mediaFormat = MediaFormat.createVideoFormat(VIDEO_TYPE_MIME,
                                    mMediaFormat.video_width, mMediaFormat.video_height);

                            // Example: video_clockrate 90000 with video_tick_per_frame 3600 gives
                            // 25 fps. The same division sets nFrameRate below, so a zero tick
                            // count would throw here.
                            mediaFormat.setInteger(MediaFormat.KEY_FRAME_RATE, mMediaFormat.video_clockrate / mediaHead.video_tick_per_frame);
                            mediaFormat.setInteger(MediaFormat.KEY_I_FRAME_INTERVAL, 25);
                            mediaFormat.setInteger(MediaFormat.KEY_BIT_RATE,  mMediaFormat.audio_bitrate);
                            LogUtil.i(TAG, "配置TextureView");
                            // getSurfaceTexture() is null until the TextureView is attached and
                            // available. The resulting NullPointerException is caught below, where
                            // the codec is released and set to null.
                            SurfaceTexture surfaceTexture = mTextureView.getSurfaceTexture();
                            surfaceTexture.setDefaultBufferSize(mediaHead.video_width, mediaHead.video_height);
                            mSurface = new Surface(surfaceTexture);

                            videoCodec.configure(mediaFormat, mSurface, null, 0);

                            videoCodec.start();
                        } catch (IOException e) {
                            e.printStackTrace();
                        } catch (NullPointerException npe) {
                            // After this branch videoCodec is null, so videoDecoder's calls throw
                            // and are caught and logged until another header creates a codec.
                            npe.printStackTrace();
                            LogUtil.e(TAG, npe.getMessage());
                            videoCodec.release();
                            videoCodec = null;
                        }

                        // When DeviceActivity was opened from GroupFragment, its warn timer is
                        // restarted each time a codec is created.
                        if ((DeviceActivity.mThis != null) && (DeviceActivity.mThis.mSrcActivity.equals(GroupFragment.class.getSimpleName()))) {
                            DeviceActivity.mThis.stopWarnTimer();
                            DeviceActivity.mThis.startWarnTimer();
                        }
                    }

                    // The first header hides the waiting overlay that initView showed.
                    if (player_status.getVisibility() == VISIBLE) {
                        player_progress_bar_wait.setVisibility(GONE);
                        player_status.setVisibility(GONE);
                    }

                    // The AudioTrack starts at volume 0, so the icon and flag are reset to muted
                    // for each stream.
                    bMute =  true;
                    iv_player_mute.setImageResource(R.mipmap.player_mute);
                    LogUtil.d(TAG, "nPlayType：" + nPlayType);
                    if (nPlayType == 1) {
                        if (DeviceActivity.mThis != null) {
                            LogUtil.d(TAG, "设置截图和录像按钮可用");
                            DeviceActivity.mThis.mIvCapture.setEnabled(true);
                            DeviceActivity.mThis.mIvRecord.setEnabled(true);
                            DeviceActivity.mThis.mIvCapture.setImageDrawable(mContext.getDrawable(R.drawable.ic_photo));
                            DeviceActivity.mThis.mIvRecord.setImageDrawable(mContext.getDrawable(R.drawable.ic_video));
                        }

                    } else if (nPlayType == 2) {
                        setSeekBarEnabled(true);
                    }

                    // Old bytes are dropped before the decode timer restarts, so decoding begins
                    // on data of the new format.
                    videoBufferUtil.clear();

                    createTask();
                    // With 25 fps the period is 40 ms, so decoderTask handles about 25 packets per
                    // second at 1x.
                    nFrameRate =  mMediaFormat.video_clockrate / mediaHead.video_tick_per_frame;
                    nVideoDecodeFrame = 1000 / nFrameRate;
                    LogUtil.i(TAG, "nVideoDecodeFrame:" + nVideoDecodeFrame);
                    timerDecodePlayback.schedule(timerTaskDecodePlayback, 0, nVideoDecodeFrame);
                    isVideoTaskRun = true;

                    mAudioBufferUtil.clear();
                    // Set before the thread starts, whose loop runs only while it is set.
                    if (!isAudioTaskRun) {
                        isAudioTaskRun = true;
                        createAudioThread();
                    }

                    break;
                // Appends video bytes unless paused; frameFlag 1 counts a complete frame, and the
                // decode task's 125/50 throttle thresholds use that count.
                case MSG_WHAT_WRITE_VIDEO_BUFFER: {
                    if (isPause) {
                        break;
                    }
                    byte[] buffer = (byte[])msg.obj;
                    int frameFlag = msg.arg1;
                    int nType = msg.arg2;

                    videoBufferUtil.write(buffer, buffer.length);
                    if (frameFlag == 1) {
                        videoBufferUtil.addFrames(1);
                    }

                } break;
                // Audio bytes are appended even while paused; only writes longer than 8 bytes are
                // counted as packets.
                case MSG_WHAT_AUDIO_DECODER: {
                    byte[] data = (byte[]) msg.obj;
                    mAudioBufferUtil.write(data, data.length);
                    if (data.length > 8) {
                        mAudioBufferUtil.addWritePkg(1);
                    }
                } break;
                // Sent by the decode task when type-2 playback reaches the seek-bar max; it
                // rewinds the progress and shows the play icon so the next play restarts.
                case MSG_WHAT_PLAY_BACK_END:
                    // 录像回放完成
                    mSeekBar.setProgress(0);
                    iv_play_pause.setImageResource(R.mipmap.player_play);
                    nDecodeTaskCount = 0;
                    nRecordProgress = 0;
                    mAudioBufferUtil.clear();
                    break;
                // The SDK confirmed data after a seek or resume. Only now is isPause cleared so
                // the loops consume again, and the seek bar is re-enabled.
                case MSG_WHAT_PLAY_FOR_REVC_DATA:
                    // 快进后收到数据
                    videoBufferUtil.clear();
                    isPause = false;
                    isPlayBackSemWait = false;
                    iv_play_pause.setImageResource(R.mipmap.player_pause);

                    setSeekBarEnabled(true);
                    break;
            }
        }
    }

    /**
     * Starts a thread that polls the audio buffer while isAudioTaskRun is set. Each packet is a
     * marker word, a little-endian length, then that many payload bytes, which go to audioPlay.
     */
    private void createAudioThread() {
        new Thread(new Runnable() {
            @Override
            public void run() {
                while (isAudioTaskRun) {

                    synchronized (audioLockObj) {
                        // The loop keeps spinning while paused or empty, holding audioLockObj only
                        // for one pass at a time.
                        if (!isPause) {
                            if (mAudioBufferUtil.getReadable()) {

                                byte[] bytestart = mAudioBufferUtil.read(4);
                                // The 4 bytes are consumed whether or not they match, so a word
                                // that is not the marker is skipped whole, unlike the 1-byte
                                // resync in decoderTask.
                                mAudioBufferUtil.moveReadPos(4);
                                int frameStart = bytesToInt(bytestart, 0);
                                if (frameStart == 1028933668) { // 帧头标识

                                    byte[] bufferLen = mAudioBufferUtil.read(4);
                                    int bufferSizeRev = bytesToInt(bufferLen, 0);
                                    mAudioBufferUtil.moveReadPos(4);


                                    final byte[] frameBuffer = mAudioBufferUtil.read(bufferSizeRev);
                                    mAudioBufferUtil.moveReadPos(bufferSizeRev);

                                    mAudioBufferUtil.addReadPkg(1);
                                    // At 2x or 4x, the packet is read and counted but not played.
                                    if (!isRatePlay) {
                                        audioPlay(frameBuffer);
                                    }
                                }

                            }
                        }
                    }

                }
            }
        }).start();
    }

    /**
     * Builds a new decode TimerTask on a fresh Timer and syncs nRecordProgress with the seek bar.
     * Callers schedule it afterwards with the current period.
     */
    private void createTask() {
        nRecordProgress = mSeekBar.getProgress();
        cancelTimerAndTask();
        timerTaskDecodePlayback = new TimerTask() {
            @Override
            public void run() {
                synchronized (videoBufferUtilLockObj) {
                    // Live view (type 1) decodes on every tick. Playback types decode only while
                    // unpaused and throttle the SDK by buffered frame count.
                    if (nPlayType == 1) {
                        decoderTask();
                    } else if (nPlayType == 2 || nPlayType == 3) {
                        if (!isPause) {
                            decoderTask();

                            // Hysteresis: the SDK is made to wait when more than 125 frames are
                            // buffered, and is released once fewer than 50 remain. At 25 fps, that
                            // means about 5 s and 2 s.
                            if ((!isPlayBackSemWait) && ((videoBufferUtil.getFrames() > 125))) {
                                HTCloudUtil.netSdkPlayBackSemWait();
                                isPlayBackSemWait = true;
                            }
                            if ((isPlayBackSemWait) && ((videoBufferUtil.getFrames() < 50))) {
                                HTCloudUtil.netSdkPlayBackSemPost();
                                isPlayBackSemWait = false;
                            }
                        }
                        // Type 2 stops at the seek-bar max: the task sets isPause and clears the
                        // buffer itself, then posts the end message for the UI reset on the
                        // handler thread.
                        if (nPlayType == 2 && mSeekBar.getProgress() == mSeekBar.getMax()) {
                            isPause = true;
                            videoBufferUtil.clear();
                            Message msgClose = mHandler.obtainMessage();
                            msgClose.what = MSG_WHAT_PLAY_BACK_END;
                            mHandler.sendMessage(msgClose);
                        }
                    }
                }
            }
        };
    }

    /**
     * Always leaves a new Timer in timerDecodePlayback and null in timerTaskDecodePlayback, ready
     * for createTask to assign the task.
     */
    private void cancelTimerAndTask(){
        if(timerDecodePlayback!=null){
            timerDecodePlayback.cancel();
            timerDecodePlayback = null;
        }
        timerDecodePlayback = new Timer();

        if(timerTaskDecodePlayback!=null){
            timerTaskDecodePlayback.cancel();
            timerTaskDecodePlayback = null;
        }
    }

    /**
     * Decodes at most one video packet per call. It waits until the buffer reports readable data
     * and that decoding can start, then checks for the marker at the read position.
     */
    private void decoderTask() {
        if (!videoBufferUtil.getReadable()) {
            return;
        }

        if (!videoBufferUtil.bStartDecode()) {
            return;
        }

        // This read does not advance the position; it advances only on a marker match, and
        // otherwise by one byte below, so decoding resyncs byte by byte.
        byte[] bytestart = videoBufferUtil.read(4);
        int frameStart = bytesToInt(bytestart, 0);
        if (frameStart == 1028933668) { // 帧头标识
            videoBufferUtil.moveReadPos(4);


            // The packet header holds a marker word and two little-endian words, and the payload
            // size comes from the third. For example, a third word of 1500 reads 1500 payload
            // bytes.
            byte[] bufferLen = videoBufferUtil.read(4);
            int bufferSizeT = bytesToInt(bufferLen, 0);
            videoBufferUtil.moveReadPos(4);

            byte[] bufferSizeRevBufLen = videoBufferUtil.read(4);
            int bufferSizeRev = bytesToInt(bufferSizeRevBufLen, 0);
            videoBufferUtil.moveReadPos(4);
            final byte[] data = videoBufferUtil.read(bufferSizeRev);
            videoBufferUtil.moveReadPos(bufferSizeRev);

            videoDecoder(data);

            // One frame is removed from the count the throttle checks. If the buffer then runs
            // dry, the function returns before the progress and counters update.
            videoBufferUtil.subtractFrames(1);
            if (!videoBufferUtil.getReadable()) {
                return;
            }
            if (!videoBufferUtil.bStartDecode()) {
                return;
            }

            // Checked before the increment, so the first frame after a reset or seek moves the
            // seek bar; after that it moves once every nFrameRate frames, which is one second at
            // 1x.
            if ((nDecodeTaskCount % nFrameRate) == 0) {
                mSeekBar.setProgress(++nRecordProgress);
            }
            nDecodeTaskCount++;

            devRecordPlayedTime += 40;
        } else {
            //寻找帧
            videoBufferUtil.moveReadPos(1);
        }
    }

    /**
     * Recording state shared between startMuxer, the record thread and stopMuxer: the raw .h264
     * file, its stream, the stop position (0 while recording) and the loop flag.
     */
    File mFileSaveRecord;
    FileOutputStream mOutputStreamRecord;
    private int nRecordReadPos = 0;
    boolean bRecord = false;
    /**
     * Runs on its own thread. It steps back from the decode read position to the header of a frame
     * with non-zero length, then copies payloads forward until stopMuxer's position is reached. It
     * then closes the file, converts it to MP4 and restores the record button.
     */
    public void record() {
        // Starts 12 bytes before the read position, which is the size of one packet header (the
        // marker and two words).
        int nSearPos = videoBufferUtil.moveDataPos(videoBufferUtil.getReadPos(), -12);
        byte[] frameHead = videoBufferUtil.readByPos(nSearPos, 4); //寻找当前帧的起点 同时查看的录像第一帧长度是否为0 为0的话 向前查找到有数据的帧起点
        int frameStart = bytesToInt(frameHead, 0);
        byte[] frameLenBuf = videoBufferUtil.readByPos(nSearPos + 4, 4);
        int frameLen =bytesToInt(frameLenBuf, 0);
        // Steps back one byte at a time until it finds the marker followed by a non-zero second
        // word; this loop has no other exit.
        while ((frameStart != 1028933668) || (frameLen == 0)) {
            nSearPos = videoBufferUtil.moveDataPos(nSearPos, -1);
            frameHead = videoBufferUtil.readByPos(nSearPos, 4);
            frameStart = bytesToInt(frameHead, 0);
            frameLenBuf = videoBufferUtil.readByPos(nSearPos + 4, 4);
            frameLen =bytesToInt(frameLenBuf, 0);
        }

        this.nRecordReadPos = 0;
        while (bRecord) {
            // nRecordReadPos stays 0 until stopMuxer sets it, so the loop copies frames until the
            // copy position reaches the decode position captured at stop.
            if ((this.nRecordReadPos > 0) && (nSearPos >= this.nRecordReadPos)) {
                if (mOutputStreamRecord != null) {
                    try {
                        mOutputStreamRecord.close();

                        saveMp4();
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }
                mActivity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        DeviceActivity.mThis.mIvRecord.setImageResource(R.drawable.ic_video);
                        DeviceActivity.mThis.mIvRecord.setEnabled(true);

                        Toast.makeText(mContext, "结束录制,已保存到系统相册", Toast.LENGTH_SHORT).show();
                    }
                });
                bRecord = false;
                break;
            }
            // The same packet layout as decoderTask: skip the marker and the second word, read the
            // size from the third, then copy only the payload to the file.
            byte[] bytestart = videoBufferUtil.readByPos(nSearPos, 4);
            int frameStart2 = bytesToInt(bytestart, 0);
            if (frameStart2 == 1028933668) {
                nSearPos = videoBufferUtil.moveDataPos(nSearPos, 8);

                byte[] bufferSizeRevBufLen = videoBufferUtil.readByPos(nSearPos, 4);
                int bufferSizeRev = bytesToInt(bufferSizeRevBufLen, 0);
                nSearPos = videoBufferUtil.moveDataPos(nSearPos, 4);

                final byte[] data = videoBufferUtil.readByPos(nSearPos, bufferSizeRev);
                saveFile(data);
                nSearPos = videoBufferUtil.moveDataPos(nSearPos, bufferSizeRev);
                try {
                    // Sleeping one decode period per frame keeps the copy from outrunning the
                    // decoder through the shared buffer.
                    Thread.sleep(nVideoDecodeFrame);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }

            } else if (nSearPos != videoBufferUtil.getWritePos()) {
                //寻找帧
                nSearPos = videoBufferUtil.moveDataPos(nSearPos, 1);
            }
        }
    }

    public void startMuxer() {
        try {
            File muxerFile = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DCIM) + "/Camera/");
            //创建文件夹
            if (!muxerFile.exists()) {
                if (!muxerFile.mkdirs()) {
                    LogUtil.d(TAG, "failed to create directory 目录创建失败");
                    return;
                }
            }
            //设置压缩输出文件路径
            String timeStamp = new SimpleDateFormat("yyyyMMdd_HHmmss", Locale.SIMPLIFIED_CHINESE).format(new Date());
            // The name uses the local time with seconds, for example HT_20240101_120000.h264 in
            // DCIM/Camera. saveMp4 later swaps the extension for .mp4.
            String saveFilePath = muxerFile.getPath() + File.separator + "HT_" + timeStamp + ".h264";

            mFileSaveRecord = new File(saveFilePath);
            if (!mFileSaveRecord.exists()) {
                if (!mFileSaveRecord.createNewFile()) {
                    LogUtil.d(TAG, "failed to create file 文件创建失败");
                    return;
                }
            }

            mOutputStreamRecord = new FileOutputStream(mFileSaveRecord);

            // bRecord is set before the thread starts, because record() loops only while it is
            // true.
            bRecord = true;
            new Thread(new Runnable() {
                @Override
                public void run() {
                    record();
                }
            }).start();

        } catch (IOException ioe) {
            ioe.printStackTrace();
        }
    }

    /**
     * Marks where recording ends: the record thread stops once its copy position reaches the
     * current decode read position.
     */
    public void stopMuxer() {
        nRecordReadPos = videoBufferUtil.getReadPos();
    }

    /**
     * Drops the data when no file is open; write errors are printed and the copy continues.
     */
    private void saveFile(byte[] datas) {
        try {
            if (mOutputStreamRecord != null) {
                mOutputStreamRecord.write(datas);
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
    }


    /** 将h264 文件转为mp4 */
    private void saveMp4() {
        // Wraps the raw H.264 stream in an MP4 with the same base name, deletes the .h264, and
        // asks the media scanner to index the MP4. On any exception, the raw file is kept.
        try {
            if (mFileSaveRecord != null && mFileSaveRecord.exists()) {
                H264TrackImpl h264Track = new H264TrackImpl(new FileDataSourceImpl(mFileSaveRecord));
                Movie movie = new Movie();
                movie.addTrack(h264Track);
                Container build = new DefaultMp4Builder().build(movie);
                // The path is cut at its last dot, so .../HT_x.h264 becomes .../HT_x.mp4.
                String path = mFileSaveRecord.getPath().substring(0, mFileSaveRecord.getPath().lastIndexOf("."));
                String mp4_temp = path + ".mp4";
                File mFile_mp4 = new File(mp4_temp);
                FileOutputStream mOutputStream_mp4 = new FileOutputStream(mFile_mp4);
                FileChannel fc = mOutputStream_mp4.getChannel();
                build.writeContainer(fc);
                fc.close();
                h264Track.close();
                mFileSaveRecord.delete();
                this.getContext().sendBroadcast(new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE,
                        Uri.fromFile(mFile_mp4)));
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    /**
     * Saves the frame currently shown on the TextureView through MediaUtil.saveImage. getBitmap
     * returns null before a frame has been rendered, which shows the failure toast.
     */
    public void capture() {
        try {
            Bitmap bitmap = mTextureView.getBitmap();
            if (null == bitmap) {
                Toast.makeText(mContext, "抓拍失败", Toast.LENGTH_SHORT).show();
                return;
            }
            File file = MediaUtil.saveImage(bitmap);
            if (null != file) {
                Toast.makeText(getContext(), "抓拍完成,已保存到系统相册", Toast.LENGTH_SHORT).show();
                this.getContext().sendBroadcast(new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, Uri.fromFile(file)));
            } else {
                Toast.makeText(this.getContext(), "抓拍出错", Toast.LENGTH_SHORT).show();
            }
        } catch (IOException e) {
            e.printStackTrace();
            Toast.makeText(this.getContext(), "抓拍出错", Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Feeds one payload to the codec and renders every output buffer ready within TIMEOUT_USEC. If
     * no input buffer frees up within 1000 µs, the payload is dropped.
     */
    public void videoDecoder(byte[] datas) {
        if (datas == null) {
            return;
        }
        try {
            // API 21+ takes the buffer by index; older versions index into the getInputBuffers
            // array.
            int inIndex = videoCodec.dequeueInputBuffer(1000);
            if (inIndex >= 0) {
                ByteBuffer buffer = null;
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                    buffer = videoCodec.getInputBuffer(inIndex);
                } else {
                    ByteBuffer[] inputBuffers = videoCodec.getInputBuffers();
                    buffer = inputBuffers[inIndex];
                }

                if (buffer != null) {
                    buffer.clear();
                    buffer.put(datas, 0, datas.length);
                    //开始为buffer开始位置，长度为buffer大小
                    videoCodec.queueInputBuffer(inIndex, 0, datas.length, mCount * 100000 / 30, 0);//时间戳需递增，按帧率累加
                    // Timestamps are mCount × 100000 / 30 µs, so frame 3 is stamped 10000.
                    mCount++;
                }
            }

            //解码缓存
            MediaCodec.BufferInfo bufferInfo = new MediaCodec.BufferInfo();
            // Passing true to releaseOutputBuffer renders each decoded frame onto mSurface; the
            // loop drains all frames that are ready now.
            int index = videoCodec.dequeueOutputBuffer(bufferInfo, TIMEOUT_USEC);
            while (index >= 0) {
                videoCodec.releaseOutputBuffer(index, true);
                index = videoCodec.dequeueOutputBuffer(bufferInfo, TIMEOUT_USEC);
            }

        } catch (Exception e){
            e.printStackTrace();
            LogUtil.e(TAG, "videoDecoder:" + e.getMessage());
        }
    }

    /**
     * Creates the AudioTrack on the first packet: mono, 16-bit PCM, an 8192-byte buffer and the
     * header's sample rate, started at volume 0 to match bMute. G.711 payloads are expanded to
     * PCM; raw payloads are written as bytes.
     */
    private void audioPlay(byte[] datas) {
        if (audioTrack == null) {
            LogUtil.i(TAG,"audio format:"+AUDIO_MIME);
            audioTrack = new AudioTrack(AudioManager.STREAM_MUSIC,
                    mMediaFormat.audio_samplesrate,
                    AudioFormat.CHANNEL_OUT_MONO,
                    AudioFormat.ENCODING_PCM_16BIT,
                    8192,
                    AudioTrack.MODE_STREAM);
            audioTrack.setVolume(0.0f);
            audioTrack.play();
        }

        // G.711 stores one sample per byte, so the PCM array has as many 16-bit samples as there
        // are input bytes.
        short[] pcm = new short[datas.length];
        if (AUDIO_MIME.equals("audio/g711-alaw")) {
            G711Code.alaw2linear(datas, pcm, datas.length);
        } else if (AUDIO_MIME.equals("audio/g711-mlaw")) {
            G711Code.ulaw2linear(datas, pcm, datas.length);
        }else if (AUDIO_MIME.equals("audio/raw")) {
            audioTrack.write(datas, 0, datas.length);
            return;
        }
        audioTrack.write(pcm, 0, pcm.length);
    }


    /**
     * Posts audio bytes to the handler, which appends them to mAudioBufferUtil; null input is
     * ignored.
     */
    public static void audioDecoder(byte[] datas)  throws IOException{
        if (datas != null) {
            Message msg = mHandler.obtainMessage();
            msg.what = MSG_WHAT_AUDIO_DECODER;
            msg.obj = datas;
            mHandler.sendMessage(msg);
        }
    }

    /**
     * Posts video bytes with their frame flag to the handler, which appends them unless paused;
     * nothing is posted before any view exists or for null input.
     */
    public static void writeVideoBuffer(byte[]datas, int frameFlag, int nType) {
        if ((mHandler != null) && (datas != null)) {
            Message msg = mHandler.obtainMessage();
            msg.what = MSG_WHAT_WRITE_VIDEO_BUFFER;
            msg.obj = datas;
            msg.arg1 = frameFlag;
            msg.arg2 = nType;
            mHandler.sendMessage(msg);
        }
    }

    // 接收到数据
    public static void sendPlayForRecvDataCallBack() {
        // Signals that the SDK delivered data after a resume or seek; the handler then clears the
        // buffer and unpauses.
        if (mHandler != null) {
            Message msg = mHandler.obtainMessage();
            msg.what = MSG_WHAT_PLAY_FOR_REVC_DATA;
            mHandler.sendMessage(msg);
        }
    }
}
