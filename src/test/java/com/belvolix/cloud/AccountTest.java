/*
 * Robolectric tests that drive the sign-in screens through their views: the privacy consent,
 * register, reset password, login by name, phone or email, remembered and automatic login, relogin
 * after a dropped link, logout and the double back press. Account data and the requests the app
 * sends are held in static stores (Accounts, CloudStandIn) that setUp() empties, so each test
 * starts with no accounts. Server calls finish off the click's call stack, so after an action the
 * tests wait on Waits.until for a condition instead of asserting at once. Started activities are
 * not launched by Robolectric; the tests build them from the recorded intent.
 */
package com.belvolix.cloud;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.view.KeyEvent;
import android.view.View;
import android.webkit.WebView;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.TextView;

import com.belvolix.cloud.activity.MainActivity;
import com.belvolix.cloud.activity.PrivacyActivity;
import com.belvolix.cloud.activity.RegisterActivity;
import com.belvolix.cloud.activity.ResetPwdActivity;
import com.belvolix.cloud.stubs.Accounts;
import com.belvolix.cloud.stubs.CloudStandIn;
import com.belvolix.cloud.utils.CodeUtil;
import com.ashokvarma.bottomnavigation.BottomNavigationBar;
import com.google.android.material.textfield.TextInputLayout;

import androidx.appcompat.app.AlertDialog;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/** Sign-in jobs: privacy consent, register, reset password, log in, auto-login, relogin, log out, leave. */
@RunWith(RobolectricTestRunner.class)
public class AccountTest {

    /**
     * Both stores are static and outlive a test, so without this an account or request from one
     * test would show up in the next.
     */
    @Before
    public void setUp() {
        Accounts.clear();
        CloudStandIn.requests.clear();
    }

    @After
    public void tearDown() {
        // Runs after every test, also after one that fails.
        App.closeAll();
    }

    /**
     * Each form field is a TextInputLayout; the text sits in the EditText it wraps, so tests read
     * and write it through getEditText().
     */
    private static EditText edit(Activity a, int tilId) {
        return ((TextInputLayout) a.findViewById(tilId)).getEditText();
    }

    @Test
    public void privacyConsentGatesLogin() {
        MainActivity a = App.launch().get();
        CheckBox box = a.findViewById(R.id.cb_privacy_policy);
        // Launching shows the privacy dialog; cancelling it leaves the consent box unticked.
        ShadowAlertDialog.getLatestAlertDialog().findViewById(R.id.button_privacy_policy_cancel).performClick();
        assertFalse(box.isChecked());
        App.login(a, "alice01", "secret1");
        // Without consent, login stops at a toast before any device request goes out.
        assertEquals("请阅读隐私协议", ShadowToast.getTextOfLatestToast());
        assertFalse(CloudStandIn.requests.contains("getDevices"));

        a.findViewById(R.id.tv_privacy_policy).performClick();
        // The click only records an intent, so PrivacyActivity is built from it to check the local
        // asset page it loads.
        PrivacyActivity p = Robolectric.buildActivity(PrivacyActivity.class, shadowOf(a).getNextStartedActivity()).setup().get();
        assertEquals("file:///android_asset/privacy.html",
                shadowOf((WebView) p.findViewById(R.id.web_view_privacy)).getLastLoadedUrl());
    }

    @Test
    public void agreeTicksTheBox() {
        MainActivity a = App.launch().get();
        App.agreePrivacy();
        assertTrue(((CheckBox) a.findViewById(R.id.cb_privacy_policy)).isChecked());
    }

    @Test
    public void registerCreatesAccountOnServer() {
        MainActivity main = App.launch().get();
        main.findViewById(R.id.button_register).performClick();
        Intent next = shadowOf(main).getNextStartedActivity();
        ActivityController<RegisterActivity> c = Robolectric.buildActivity(RegisterActivity.class, next).setup();
        RegisterActivity r = c.get();
        TextView error = r.findViewById(R.id.tv_error_register);

        edit(r, R.id.phone_register_input_layout).setText("13800138000");
        EditText captcha = r.findViewById(R.id.et_code_view_register);
        captcha.setText("zzzzz");
        // A wrong captcha is reported in the error text view, and no code is asked for.
        r.findViewById(R.id.verify_register_btn).performClick();
        assertEquals(r.getString(R.string.codeview_error), error.getText().toString());

        // Refreshing the picture draws a new code, which the test reads back from the CodeUtil
        // instance.
        r.findViewById(R.id.iv_show_code_register).performClick();   // a new picture, a new code
        captcha.setText(CodeUtil.getInstance().getCode());
        r.findViewById(R.id.verify_register_btn).performClick();
        // The code is issued asynchronously, so the test waits until the account store holds one
        // for this number.
        Waits.until("code issued", () -> Accounts.lastCode("13800138000") != null);
        // After a code is issued the button stays disabled, so the same number cannot ask again at
        // once.
        assertFalse(r.findViewById(R.id.verify_register_btn).isEnabled());   // 60 s cooldown

        edit(r, R.id.code_input_layout_register).setText(Accounts.lastCode("13800138000"));
        edit(r, R.id.account_input_layout_register).setText("bob");
        edit(r, R.id.password_input_layout_register).setText("secret12");
        r.findViewById(R.id.reg_button_register).performClick();
        // The three-character name "bob" is refused with the length error, while "bobby1" below
        // passes.
        assertEquals(r.getString(R.string.account_length_error), error.getText().toString());

        edit(r, R.id.account_input_layout_register).setText("bobby1");
        r.findViewById(R.id.reg_button_register).performClick();
        // The activity finishes itself only after the server reports success.
        Waits.until("registered", r::isFinishing);
        assertEquals(r.getString(R.string.register_success), ShadowToast.getTextOfLatestToast());
        Accounts.Account acc = Accounts.find("bobby1", null, null);
        assertNotNull(acc);
        assertEquals("13800138000", acc.phonenum);
        // Checks the stored password through passwordMatches rather than comparing the raw value.
        assertTrue(Accounts.passwordMatches(acc, "secret12"));
    }

    @Test
    public void registerChecksFields() {
        // Built without an intent, the screen stands alone, not reached from MainActivity.
        RegisterActivity r = Robolectric.buildActivity(RegisterActivity.class).setup().get();
        TextView error = r.findViewById(R.id.tv_error_register);
        ((EditText) r.findViewById(R.id.et_code_view_register)).setText(CodeUtil.getInstance().getCode());
        r.findViewById(R.id.reg_button_register).performClick();
        // The empty phone is reported first, before any other field is looked at.
        assertEquals(r.getString(R.string.phone_cannot_empty), error.getText().toString());
        edit(r, R.id.phone_register_input_layout).setText("12345");
        edit(r, R.id.code_input_layout_register).setText("1");
        edit(r, R.id.account_input_layout_register).setText("bobby1");
        edit(r, R.id.password_input_layout_register).setText("secret12");
        r.findViewById(R.id.reg_button_register).performClick();
        // "12345" fails isMobileNO, so the error changes to the mobile format message.
        assertEquals(r.getString(R.string.mobile_error), error.getText().toString());
    }

    @Test
    public void resetPasswordReplacesTheOldOne() {
        // Seeds an account with login name, phone, email and password; an empty string leaves that
        // field unset.
        App.account("carol1", "13900139000", "", "oldpass1");
        ResetPwdActivity r = Robolectric.buildActivity(ResetPwdActivity.class).setup().get();
        edit(r, R.id.reset_new_pwd_input_layout_phone).setText("13900139000");
        r.findViewById(R.id.reset_verify_code_btn).performClick();
        Waits.until("code issued", () -> Accounts.lastCode("13900139000") != null);
        edit(r, R.id.text_verify_code_input_layout).setText(Accounts.lastCode("13900139000"));
        edit(r, R.id.reset_new_pwd_input_layout).setText("newpass1");
        edit(r, R.id.confirm_reset_new_pwd_input_layout).setText("newpass2");
        r.findViewById(R.id.button_reset_pwd).performClick();
        // Mismatched new passwords stop at a toast before any request is sent.
        assertEquals(r.getString(R.string.pwd_not_equal), ShadowToast.getTextOfLatestToast());

        edit(r, R.id.confirm_reset_new_pwd_input_layout).setText("newpass1");
        r.findViewById(R.id.button_reset_pwd).performClick();
        Waits.until("reset", r::isFinishing);
        assertEquals(r.getString(R.string.reset_success), ShadowToast.getTextOfLatestToast());

        MainActivity a = App.launch().get();
        App.agreePrivacy();
        App.login(a, "carol1", "oldpass1");
        // The old password no longer works after the reset; only the new one reaches the tabs.
        Waits.until("refused", () -> "登录失败,帐号或密码错误".equals(ShadowToast.getTextOfLatestToast()));
        App.login(a, "carol1", "newpass1");
        Waits.until("tabs shown", () -> a.findViewById(R.id.bottom_navigation_bar).isShown());
    }

    @Test
    public void loginByNamePhoneAndEmail() {
        App.account("dave01", "13700137000", "dave@example.com", "secret1");
        // One account reached by name, phone and email; the session name is "dave01" each time, so
        // the server resolves all three to it.
        for (String account : new String[]{"dave01", "13700137000", "dave@example.com"}) {
            CloudStandIn.requests.clear();
            ActivityController<MainActivity> c = App.loggedIn(account, "secret1");
            MainActivity a = c.get();
            assertEquals(View.GONE, a.findViewById(R.id.rl_login).getVisibility());
            Waits.until("device list asked", () -> CloudStandIn.requests.contains("getDevices"));
            assertEquals("dave01", CloudStandIn.session().loginname);
            // tearDown runs once per test, so each pass of the loop closes its own activities.
            App.closeAll();
        }
    }

    @Test
    public void loginRefusesWrongPasswordAndEmptyAccount() {
        App.account("erin01", "", "", "secret1");
        MainActivity a = App.launch().get();
        App.agreePrivacy();
        App.login(a, "", "secret1");
        // An empty account is reported on the field's own error, not as a toast.
        assertEquals(a.getString(R.string.login_can_not_empty),
                ((TextInputLayout) a.findViewById(R.id.account_layout)).getError().toString());
        App.login(a, "erin01", "wrong11");
        Waits.until("refused", () -> "登录失败,帐号或密码错误".equals(ShadowToast.getTextOfLatestToast()));
        // After a refused login the login panel stays visible.
        assertEquals(View.VISIBLE, a.findViewById(R.id.rl_login).getVisibility());
    }

    @Test
    public void rememberedPasswordLogsInByItself() {
        App.account("fred01", "", "", "secret1");
        ActivityController<MainActivity> first = App.launch();
        App.agreePrivacy();
        ((CheckBox) first.get().findViewById(R.id.cb_remember_pwd)).setChecked(true);
        App.login(first.get(), "fred01", "secret1");
        Waits.until("tabs shown", () -> first.get().findViewById(R.id.bottom_navigation_bar).isShown());
        // Closing everything means the second launch starts fresh and can only get the fields from
        // what was saved.
        App.closeAll();

        MainActivity again = App.launch().get();
        assertEquals("fred01", edit(again, R.id.account_layout).getText().toString());
        assertEquals("secret1", edit(again, R.id.password_layout).getText().toString());
        Waits.until("logged in by itself", () -> again.findViewById(R.id.bottom_navigation_bar).isShown());
    }

    @Test
    public void droppedLinkLogsInAgain() {
        App.account("gina01", "", "", "secret1");
        MainActivity a = App.launch().get();
        App.agreePrivacy();
        ((CheckBox) a.findViewById(R.id.cb_remember_pwd)).setChecked(true);
        App.login(a, "gina01", "secret1");
        Waits.until("logged in", () -> CloudStandIn.session() != null);
        CloudStandIn.dropLink();
        // Relogin counts as done only when a session is back and a heartbeat succeeds.
        Waits.until("relogin", () -> CloudStandIn.session() != null && CloudStandIn.heartbeat());
        assertEquals("gina01", CloudStandIn.session().loginname);
    }

    @Test
    public void logOutFromMeTab() {
        App.account("hank01", "", "", "secret1");
        MainActivity a = App.loggedIn("hank01", "secret1").get();
        ((BottomNavigationBar) a.findViewById(R.id.bottom_navigation_bar)).selectTab(3);
        Waits.until("me tab", () -> a.findViewById(R.id.button_me_logout) != null);
        a.findViewById(R.id.button_me_logout).performClick();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        Waits.until("login shown", () -> a.findViewById(R.id.rl_login).isShown());
        SharedPreferences sp = a.getSharedPreferences("config", 0);
        // With a null default, assertNull shows the token key is gone; with a true default,
        // assertFalse shows auto_login was stored as false, not just missing.
        assertNull(sp.getString("access_token", null));
        assertFalse(sp.getBoolean("auto_login", true));
        Waits.until("logged out", () -> CloudStandIn.session() == null);
    }

    @Test
    public void backTwiceLeaves() {
        MainActivity a = App.launch().get();
        a.findViewById(R.id.button_register).performClick();
        RegisterActivity r = Robolectric.buildActivity(RegisterActivity.class, shadowOf(a).getNextStartedActivity()).setup().get();
        // Both presses go straight to MainActivity: the first only shows the toast, and the second
        // finishes it and the RegisterActivity opened above it.
        a.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        assertEquals(a.getString(R.string.dbclick_exit), ShadowToast.getTextOfLatestToast());
        assertFalse(a.isFinishing());
        a.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        assertTrue(a.isFinishing());
        assertTrue(r.isFinishing());
    }
}
