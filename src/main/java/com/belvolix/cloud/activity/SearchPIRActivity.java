/*
 * Scans nearby Wi-Fi access points, keeps those whose SSID matches PIR_SSID as a sorted list the
 * user can tick, and starts ConnectPIRActivity with the ticked devices. A receiver registered in
 * onCreate rebuilds the list through showScanResults each time the system reports new scan
 * results, and onDestroy unregisters it. Tick state is held in two places, on each PIR object and
 * in the adapter's isAllChecked flag. The per-device listener, the select-all box, the Next button
 * and showScanResults all read or write both, so a change to one of these must keep the two in
 * step.
 */
package com.belvolix.cloud.activity;

import android.Manifest;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiManager;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.appcompat.widget.Toolbar;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.belvolix.cloud.R;
import com.belvolix.cloud.adapter.SearchDeviceAdapter;
import com.belvolix.cloud.base.BaseActivity;
import com.belvolix.cloud.common.Constants;
import com.belvolix.cloud.hisilink.WiFiAdmin;
import com.belvolix.cloud.pojo.PIR;
import com.belvolix.cloud.utils.LogUtil;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Finds alarm (PIR) devices by their Wi-Fi access points, lets the user tick the ones to add and
 * passes them to ConnectPIRActivity. When that screen has connected them all (106), this one
 * answers 107 to DeviceTypeActivity and closes.
 */
public class SearchPIRActivity extends BaseActivity {
    private static final String TAG = SearchPIRActivity.class.getSimpleName();
    /**
     * Used only for the location permission request, and checked again in
     * onRequestPermissionsResult.
     */
    private static final int REQUEST_CODE_LOCATION = 1;

    /**
     * A device's access point is named after its MAC address: 12 upper-case hex digits (the part
     * ConnectPIRActivity turns into the "online:" message), optionally followed by "_" and the
     * serial number. Without a serial the MAC serves as one.
     */
    private static final Pattern PIR_SSID = Pattern.compile("^([0-9A-F]{12})(?:_(\\w+))?$");

    private WiFiAdmin mWiFiAdmin;
    /**
     * showScanResults replaces this list rather than changing it, so the listeners below read the
     * field each time instead of holding on to an old list.
     */
    private List<PIR> mPirList = new ArrayList<>();
    private SearchDeviceAdapter mAdapter;
    private TextView tvTip;
    private CheckBox cbAll;
    /**
     * Set while cbAll is unticked because one device was unticked, so the rest keep their state.
     */
    private boolean mIgnoreAllChange = false;

    /**
     * onReceive runs on the main thread, so showScanResults can update the adapter and the tip
     * text directly.
     */
    private final BroadcastReceiver mScanReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (WifiManager.SCAN_RESULTS_AVAILABLE_ACTION.equals(intent.getAction())) {
                showScanResults();
            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_search_pir);
        Toolbar toolbar = findViewById(R.id.tool_bar_search_pir);
        setSupportActionBar(toolbar);
        getSupportActionBar().setTitle(getString(R.string.search_pir));
        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
        tvTip = findViewById(R.id.tv_search_pir_tip);
        cbAll = findViewById(R.id.cb_search_pir_all);
        RecyclerView recyclerView = findViewById(R.id.recycler_view_search_pir);
        Button btnNext = findViewById(R.id.btn_search_pir_next);

        // The adapter starts with the empty list; the first showScanResults call fills it.
        mAdapter = new SearchDeviceAdapter(this, mPirList);
        // Set before the first bind, because binding a box can report a change.
        mAdapter.setSearchDeviceListener(new SearchDeviceAdapter.SearchDeviceListener() {
            @Override
            public void onItemClick(View view, int position, boolean isChecked) {
                // A stale position would index outside the list, for example after a rescan has
                // replaced mPirList with a shorter one.
                if (position == RecyclerView.NO_POSITION || position >= mPirList.size()) {
                    return;
                }
                mPirList.get(position).setChecked(isChecked);
                // Example: three devices are all ticked through cbAll and the user unticks the
                // second. The first and third stay ticked, and only the select-all box and flag
                // are cleared.
                if (!isChecked && mAdapter.isAllChecked) {
                    mAdapter.isAllChecked = false;
                    mIgnoreAllChange = true;
                    cbAll.setChecked(false);
                    mIgnoreAllChange = false;
                }
            }
        });
        recyclerView.setLayoutManager(new LinearLayoutManager(this, LinearLayoutManager.VERTICAL, false));
        recyclerView.setAdapter(mAdapter);

        cbAll.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                // The change came from a single device being unticked, so the other devices must
                // keep their state.
                if (mIgnoreAllChange) {
                    return;
                }
                // The flag also makes showScanResults tick devices found by later scans.
                mAdapter.isAllChecked = isChecked;
                for (PIR pir : mPirList) {
                    pir.setChecked(isChecked);
                }
                mAdapter.notifyDataSetChanged();
            }
        });

        btnNext.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ArrayList<PIR> chosen = new ArrayList<>();
                for (PIR pir : mPirList) {
                    // While isAllChecked is set, every listed device is chosen, even one whose own
                    // flag is clear.
                    if (mAdapter.isAllChecked || pir.isChecked()) {
                        chosen.add(pir);
                    }
                }
                if (chosen.isEmpty()) {
                    Toast.makeText(SearchPIRActivity.this, getString(R.string.search_pir_none_checked), Toast.LENGTH_SHORT).show();
                    return;
                }
                Intent intent = new Intent(SearchPIRActivity.this, ConnectPIRActivity.class);
                intent.putParcelableArrayListExtra(ConnectPIRActivity.PIR_DATA, chosen);
                // The request code lets onActivityResult recognise the answer from
                // ConnectPIRActivity.
                startActivityForResult(intent, Constants.REQUEST_CODE_CONNECT_PIR_ACTIVITY);
            }
        });

        mWiFiAdmin = new WiFiAdmin(this);
        // The receiver is registered before any scan starts, so the results of the first scan are
        // not missed.
        registerReceiver(mScanReceiver, new IntentFilter(WifiManager.SCAN_RESULTS_AVAILABLE_ACTION));
        // Scan results are only given to apps holding the location permission.
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION)
                == PackageManager.PERMISSION_GRANTED) {
            startScan();
        } else {
            ActivityCompat.requestPermissions(this,
                    new String[]{Manifest.permission.ACCESS_FINE_LOCATION}, REQUEST_CODE_LOCATION);
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        if (requestCode == REQUEST_CODE_LOCATION) {
            // Without the permission the scan finds nothing, and the list stays empty.
            startScan();
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Any other request or result code leaves this screen open with its list.
        if (requestCode == Constants.REQUEST_CODE_CONNECT_PIR_ACTIVITY
                && resultCode == Constants.RESULT_CODE_CONNECT_PIR_ACTIVITY) {
            setResult(Constants.RESULT_CODE_DEVICE_TYPE_ACTIVITY);
            finish();
        }
    }

    @Override
    protected void onDestroy() {
        // Pairs with the registerReceiver call in onCreate.
        unregisterReceiver(mScanReceiver);
        super.onDestroy();
    }

    private void startScan() {
        // The last results are shown at once; a finished scan replaces them.
        showScanResults();
        // The return value is only logged; the list is filled only when results arrive through
        // mScanReceiver.
        boolean started = mWiFiAdmin.startScan();
        LogUtil.d(TAG, "startScan:" + started);
    }

    /**
     * Rebuilds the list from the latest scan, one entry per device access point; devices already
     * ticked stay ticked.
     */
    private void showScanResults() {
        // The SSIDs are collected because the rebuilt list holds new PIR objects, and the old tick
        // state can only be carried across by name.
        Set<String> checkedSsids = new HashSet<>();
        for (PIR pir : mPirList) {
            if (pir.isChecked()) {
                checkedSsids.add(pir.getSsid());
            }
        }
        Set<String> seen = new HashSet<>();
        List<PIR> pirList = new ArrayList<>();
        for (ScanResult result : mWiFiAdmin.getScanResults()) {
            String ssid = result.SSID;
            // Skips a null SSID and any later result whose SSID was already seen, so two access
            // points with the same name give one entry.
            if (ssid == null || !seen.add(ssid)) {
                continue;
            }
            Matcher matcher = PIR_SSID.matcher(ssid);
            if (!matcher.matches()) {
                continue;
            }
            // Example: "A1B2C3D4E5F6_SN01" gives devsn "SN01", and "A1B2C3D4E5F6" gives
            // "A1B2C3D4E5F6". "a1b2c3d4e5f6" was already skipped above, because the pattern allows
            // only upper-case hex.
            String devsn = matcher.group(2) != null ? matcher.group(2) : matcher.group(1);
            boolean checked = mAdapter.isAllChecked || checkedSsids.contains(ssid);
            pirList.add(new PIR(devsn, ssid, devsn, ssid, checked));
        }
        // Sorting by title keeps the rows in a steady order from one scan to the next, whatever
        // order the scan returns.
        Collections.sort(pirList, new Comparator<PIR>() {
            @Override
            public int compare(PIR o1, PIR o2) {
                return o1.getTitle().compareTo(o2.getTitle());
            }
        });
        mPirList = pirList;
        mAdapter.update(mPirList);
        // The count shown is the number of matching devices; it is 0 when nothing matched.
        tvTip.setText(getString(R.string.search_pir_found, mPirList.size()));
    }
}
