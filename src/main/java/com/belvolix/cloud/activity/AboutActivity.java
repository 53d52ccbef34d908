/*
 * Shows the about screen with the installed version and offers an update download when a remote
 * JSON manifest reports a newer version. onCreate reads the manifest URL from the "config"
 * preferences and derives the APK directory from it. It then starts initVersionInfo, whose OkHttp
 * callback reads the body on its own thread and parses it on the UI thread into versionCode,
 * versionName, appName and versionDescribe. The update row's click handler reads those same
 * fields. A separate path asks for CALL_PHONE with request code 17 and dials a fixed number once
 * that permission is granted.
 */
package com.belvolix.cloud.activity;

import android.Manifest;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.appcompat.widget.Toolbar;
import androidx.core.app.ActivityCompat;

import com.daimajia.numberprogressbar.NumberProgressBar;
import com.belvolix.cloud.R;
import com.belvolix.cloud.base.BaseActivity;
import com.belvolix.cloud.utils.AppUtil;
import com.belvolix.cloud.utils.DownloadUtil;
import com.belvolix.cloud.utils.LogUtil;
import com.belvolix.cloud.utils.SPUtils;

import java.io.IOException;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

import org.json.JSONException;
import org.json.JSONObject;

public class AboutActivity extends BaseActivity {
    private static final String TAG = AboutActivity.class.getSimpleName();

    private TextView tvCurrentVersion, tvVersionInfo;
    private LinearLayout layoutUpdateVersion;

    private String appName;

    /**
     * Directory part of appUpdateUrl, without a trailing slash, which is later joined with appName
     * to build the APK download URL.
     */
    private String apkBaseUrl;
    /**
     * Numbered release notes built from the manifest's describe object, one "n:text" entry per
     * line.
     */
    private String versionDescribe;
    /**
     * Latest version code from the manifest. It stays 0 until a response is parsed, so a click
     * before then opens no dialog for any installed code of 0 or more.
     */
    private int versionCode;
    private String versionName;
    private String appUpdateUrl;

    private DownloadUtil downloadUtil = null;

    private NumberProgressBar numberProgressBar;



    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_about);
        Toolbar toolbar = findViewById(R.id.tool_bar_about);
        setSupportActionBar(toolbar);
        getSupportActionBar().setTitle(getString(R.string.about));
        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
        tvCurrentVersion = findViewById(R.id.tv_update_version);
        layoutUpdateVersion = findViewById(R.id.setting_item_update_version);
        tvVersionInfo = findViewById(R.id.tv_version_info_about);
        TextView tvPrivacy = findViewById(R.id.tv_privacy_about);
        String appVersionName = AppUtil.getAppVersionName(getApplicationContext());
        tvCurrentVersion.append(appVersionName);

        downloadUtil = DownloadUtil.getInstance();
        downloadUtil.init(this);
        appUpdateUrl = new SPUtils(getApplicationContext(), "config").getString("app_update_url");
        // Strips the last path segment, so "x/apk/ver.json" gives the base "x/apk". This needs the
        // stored URL to contain a '/', because an index of -1 makes substring throw.
        int index = appUpdateUrl.lastIndexOf('/');
        apkBaseUrl = appUpdateUrl.substring(0, index);
        // Asynchronous; returns before the version fields are filled.
        initVersionInfo();
        layoutUpdateVersion.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (versionCode > AppUtil.getAppVersionCode(getApplicationContext())) {
                    //如果当前版本号低于最新版本号，检查权限
                    checkWriteStoragePermission();

                    // With base "x/apk" and appName "app.apk" this downloads "x/apk/app.apk".
                    downloadUtil.showUpdateDialog(apkBaseUrl + "/" + appName, versionName, versionDescribe);
                }
            }
        });
        tvPrivacy.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent intent = new Intent(AboutActivity.this, PrivacyActivity.class);
                startActivity(intent);
            }
        });
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Only code 17, from callPhone, is handled here. The codes 0 and 6666 used in
        // checkWriteStoragePermission get no follow-up.
        if (requestCode == 17) {
            if (grantResults.length > 0 && grantResults[0]
                    == PackageManager.PERMISSION_GRANTED) {
                LogUtil.i("CMCC", "权限被允许");
                // Calls callPhone again, which now finds the permission granted and dials. The
                // view argument is not read by callPhone.
                callPhone(getWindow().getDecorView());
            } else {
                LogUtil.i("CMCC", "权限被拒绝");
            }
        }
    }

    /**
     * 查看是否有写权限
     */
    void checkWriteStoragePermission() {
        // Runtime permission checks exist only from API 23.
        if (Build.VERSION.SDK_INT >= 23) {
            String[] permissions = new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE};
            // The array has one entry, so at most one request is made. That request asks for the
            // whole array under code 0.
            for (String str : permissions) {
                if (checkSelfPermission(str) != PackageManager.PERMISSION_GRANTED) {
                    requestPermissions(permissions, 0);
                }
            }
        }
        //兼容高版本手机
        if (Build.VERSION.SDK_INT >= 26) {
            // From API 26, installing a downloaded APK needs the per-app unknown-sources grant,
            // which canRequestPackageInstalls reports.
            if (!getPackageManager().canRequestPackageInstalls()) requestPermissions(
                    new String[]{Manifest.permission.REQUEST_INSTALL_PACKAGES}, 6666);
        }
    }

    /**
     * 查询版本信息,并判断是否最新版本
     */
    private void initVersionInfo() {
        final OkHttpClient client = new OkHttpClient();
        final Request getRequest = new Request.Builder()
                .url(appUpdateUrl)
                .build();
        final Call call = client.newCall(getRequest);
        call.enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {

            }

            @Override
            public void onResponse(Call call, final Response response) throws IOException {
                // Non-2xx responses are ignored in the same way as failures.
                if (response.isSuccessful()) {
                    // Read on the callback's thread: the main thread may not use the network.
                    final String res = response.body().string();
                    // Fields are written on the main thread, the same thread as the click handler
                    // that reads them.
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            try {
                                LogUtil.d(TAG, "response:" +res);
                                JSONObject jsonObject = new JSONObject(res);
                                versionCode = jsonObject.getInt("versionCode");
                                versionName = jsonObject.getString("versionName");
                                appName = jsonObject.getString("appName");
                                // Keys must be "1" to "n", where n is the object's size.
                                // {"1":"a","2":"b"} becomes "1:a\n2:b", with no trailing newline.
                                // A gap in the keys makes getString throw.
                                JSONObject jsonObj = jsonObject.getJSONObject("describe");
                                int describeCount = jsonObj.length();
                                StringBuilder sb = new StringBuilder();
                                for (int i = 0; i < describeCount; i++) {
                                    String describeDetail = jsonObj.getString(String.valueOf(i + 1));
                                    if (i == describeCount - 1) {
                                        sb.append((i + 1) + ":" + describeDetail);
                                    } else {
                                        sb.append((i + 1) + ":" + describeDetail + "\n");
                                    }

                                }
                                versionDescribe = sb.toString();
                                // The version text is set only when the manifest is newer;
                                // otherwise the layout's default text stays.
                                if (versionCode > AppUtil.getAppVersionCode(getApplicationContext())) {
                                    tvVersionInfo.setText("最新版本:V" + versionName);
                                }
                            } catch (JSONException e) {
                                e.printStackTrace();
                            }

                        }
                    });
                }
            }
        });
    }

    /**
     * 拨打当前电话
     */
    public void callPhone(View v) {
        // On the first call the permission is requested with code 17, and
        // onRequestPermissionsResult calls back here once it is granted.
        if (ActivityCompat.checkSelfPermission(this, Manifest.permission.CALL_PHONE)
                != PackageManager.PERMISSION_GRANTED) {
            ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.CALL_PHONE}, 17);
        } else {
            Intent call_intent = new Intent(Intent.ACTION_CALL);
            call_intent.setAction(Intent.ACTION_CALL);
            // Fixed dial string; ACTION_CALL dials directly rather than opening the dialer.
            Uri tel_uri = Uri.parse("tel:400-000-0000");
            call_intent.setData(tel_uri);
            startActivity(call_intent);
        }
    }
}
