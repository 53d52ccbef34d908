package com.belvolix.cloud;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;

import com.belvolix.cloud.activity.MainActivity;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.io.File;
import java.io.FileOutputStream;

/**
 * The start: Robolectric creates BaseApplication from the manifest and launches MainActivity with the
 * stand-ins (its native graphics mode is set for the package); the login screen shows, and a screenshot of it is saved to target/screenshots/start.png.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w411dp-h891dp-xxhdpi")
public class AppStartTest {

    @After
    public void tearDown() {
        App.closeAll();
    }

    @Test
    public void startShowsLoginForm() throws Exception {
        MainActivity activity = App.launch().get();

        for (int id : new int[]{R.id.rl_login, R.id.account_layout, R.id.password_layout, R.id.button_login,
                R.id.button_register, R.id.cb_remember_pwd, R.id.cb_privacy_policy}) {
            assertEquals(View.VISIBLE, activity.findViewById(id).getVisibility());
        }
        assertEquals(View.GONE, activity.findViewById(R.id.bottom_navigation_bar).getVisibility());

        View root = activity.getWindow().getDecorView();
        Bitmap bmp = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bmp));
        File dir = new File(System.getProperty("screenshot.dir", "target/screenshots"));
        assertTrue(dir.isDirectory() || dir.mkdirs());
        try (FileOutputStream out = new FileOutputStream(new File(dir, "start.png"))) {
            bmp.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
    }
}
