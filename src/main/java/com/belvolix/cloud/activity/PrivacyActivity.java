/*
 * Shows the privacy policy: a toolbar titled 隐私政策 whose navigation icon closes the screen, and a
 * WebView that loads privacy.html from the app's assets.
 */
package com.belvolix.cloud.activity;

import android.os.Bundle;
import android.view.View;
import android.webkit.WebView;

import androidx.appcompat.widget.Toolbar;

import com.belvolix.cloud.R;
import com.belvolix.cloud.base.BaseActivity;

import java.util.Objects;

public class PrivacyActivity extends BaseActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_privacy);
        Toolbar toolbar = findViewById(R.id.tool_bar_privacy);
        WebView webView = findViewById(R.id.web_view_privacy);
        setSupportActionBar(toolbar);
        // Throws NullPointerException here if no support action bar exists after
        // setSupportActionBar.
        Objects.requireNonNull(getSupportActionBar()).setTitle("隐私政策");
        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
        webView.loadUrl("file:///android_asset/privacy.html");
    }
}
