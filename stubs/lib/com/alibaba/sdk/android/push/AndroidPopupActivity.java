// Stand-in for the Aliyun push SDK's popup activity base
// (com.alibaba.sdk.android.push.AndroidPopupActivity), which is not served: see MessageReceiver.
// The activity is started for an opened notification; onCreate reads the same extras as
// MessageReceiver ("title", "summary", "extraMap" as a JSON object string; the map is null when
// "extraMap" is absent) from its intent and calls onSysNoticeOpened.
package com.alibaba.sdk.android.push;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import java.util.Map;

public abstract class AndroidPopupActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Intent intent = getIntent();
        onSysNoticeOpened(intent.getStringExtra(MessageReceiver.EXTRA_TITLE),
                intent.getStringExtra(MessageReceiver.EXTRA_SUMMARY),
                MessageReceiver.toMap(intent.getStringExtra(MessageReceiver.EXTRA_EXTRA_MAP)));
    }

    protected abstract void onSysNoticeOpened(String title, String summary, Map<String, String> extraMap);
}
