package com.belvolix.cloud;

import static org.junit.Assert.assertEquals;

import android.widget.GridView;
import android.widget.TextView;

import com.belvolix.cloud.activity.MainActivity;
import com.belvolix.cloud.stubs.Accounts;
import com.belvolix.cloud.stubs.CloudDevices;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Home tab jobs: the devices by group. */
@RunWith(RobolectricTestRunner.class)
public class HomeTest {

    @Before
    public void setUp() {
        Accounts.clear();
        CloudDevices.clear();
    }

    @After
    public void tearDown() {
        App.closeAll();
    }

    @Test
    public void devicesShowAsCards() {
        Accounts.Account acc = App.account("ivan01", "", "", "secret1");
        CloudDevices.bind(acc, CloudDevices.camera("SN0001", "客厅", 2), 0);
        MainActivity a = App.loggedIn("ivan01", "secret1").get();
        Waits.until("card shown", () -> {
            GridView grid = a.findViewById(R.id.grid_view_group);
            return grid != null && grid.getChildCount() == 1;
        });
        GridView grid = a.findViewById(R.id.grid_view_group);
        assertEquals("客厅", ((TextView) grid.getChildAt(0).findViewById(R.id.tv_dev_name_item)).getText().toString());
    }
}
