/*
 * Shows a layout holding a surface view and a start button, and registers a click handler on the
 * button. The handler builds a path string from Constants.ROOT_PATH with "/htcloud/" appended. The
 * activity implements the SurfaceHolder callbacks, but each of their bodies is empty.
 */
package com.belvolix.cloud.activity;

import android.os.Bundle;
import androidx.appcompat.app.AppCompatActivity;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.widget.Button;

import com.belvolix.cloud.R;
import com.belvolix.cloud.common.Constants;

public class FilePlayActivity extends AppCompatActivity implements
        SurfaceHolder.Callback {

    private SurfaceView mSurfaceView;
    private Button btnStart;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_file_play);

        mSurfaceView = findViewById(R.id.surface_view_file_play);
        btnStart = findViewById(R.id.btn_file_play);
        // The listener is set in onCreate, right after setContentView, because findViewById only
        // finds btn_file_play once the layout is inflated.
        btnStart.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String file = Constants.ROOT_PATH + "/htcloud/";
            }
        });
    }

    @Override
    public void surfaceCreated(SurfaceHolder holder) {

    }

    @Override
    public void surfaceChanged(SurfaceHolder holder, int format, int width,
                               int height) {
    }

    @Override
    public void surfaceDestroyed(SurfaceHolder holder) {
    }


}
