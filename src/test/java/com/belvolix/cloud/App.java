package com.belvolix.cloud;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.widget.EditText;

import com.belvolix.cloud.activity.MainActivity;
import com.belvolix.cloud.stubs.Accounts;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

import java.util.ArrayList;
import java.util.List;

/** Steps a user takes at the start, shared by the tests. */
public final class App {

    private App() {
    }

    /** An account as registration leaves it on the account server. */
    public static Accounts.Account account(String loginname, String phone, String email, String pwd) {
        String salt = "s" + loginname;
        return Accounts.add(loginname, phone, email, Accounts.sha256(pwd + salt), salt);
    }

    private static final List<ActivityController<?>> open = new ArrayList<>();

    /** Launches the app and waits until it has connected to the cloud. */
    public static ActivityController<MainActivity> launch() {
        ActivityController<MainActivity> c = track(Robolectric.buildActivity(MainActivity.class).setup());
        Waits.until("connected", () -> !c.get().getSharedPreferences("config", 0)
                .getString("app_update_url", "").isEmpty());
        return c;
    }

    /** Opens the screen that `from` started last, from the Intent it fired. */
    public static <T extends Activity> T open(Activity from, Class<T> cls) {
        Intent next = shadowOf(from).getNextStartedActivity();
        assertEquals(cls.getName(), next.getComponent().getClassName());
        return track(Robolectric.buildActivity(cls, next).setup()).get();
    }

    /** Closes the screen with the others in {@link #closeAll()}. */
    public static <T extends Activity> ActivityController<T> track(ActivityController<T> c) {
        open.add(c);
        return c;
    }

    /** Leaves the screen as a user would: it finishes and goes. */
    public static void close(ActivityController<?> c) {
        if (!c.get().isDestroyed()) {
            c.get().finish();
            c.pause().stop().destroy();
        }
    }

    /** Leaves every screen the test opened, newest first (the app's fragments are singletons). */
    public static void closeAll() {
        for (int i = open.size() - 1; i >= 0; i--) {
            close(open.get(i));
        }
        open.clear();
    }

    /** Taps "agree" on the privacy dialog that the first start shows. */
    public static void agreePrivacy() {
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        dialog.findViewById(R.id.button_privacy_policy_agree).performClick();
    }

    public static void type(EditText edit, String text) {
        edit.setText(text);
    }

    /** Types the account and password on the login form and taps "login". */
    public static void login(MainActivity a, String account, String pwd) {
        type(((com.google.android.material.textfield.TextInputLayout) a.findViewById(R.id.account_layout)).getEditText(), account);
        type(((com.google.android.material.textfield.TextInputLayout) a.findViewById(R.id.password_layout)).getEditText(), pwd);
        a.findViewById(R.id.button_login).performClick();
    }

    /** Launches, agrees, logs in and waits for the tabs. */
    public static ActivityController<MainActivity> loggedIn(String account, String pwd) {
        ActivityController<MainActivity> c = launch();
        agreePrivacy();
        login(c.get(), account, pwd);
        Waits.until("tabs shown", () -> c.get().findViewById(R.id.bottom_navigation_bar).isShown());
        return c;
    }
}
