package com.belvolix.cloud;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Environment;
import android.widget.EditText;
import android.widget.RadioButton;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.core.content.FileProvider;

import com.ashokvarma.bottomnavigation.BottomNavigationBar;
import com.belvolix.cloud.activity.AboutActivity;
import com.belvolix.cloud.activity.ChangePwdActivity;
import com.belvolix.cloud.activity.ElectricWarnActivity;
import com.belvolix.cloud.activity.EmailActivity;
import com.belvolix.cloud.activity.InformationActivity;
import com.belvolix.cloud.activity.MainActivity;
import com.belvolix.cloud.activity.NickNameActivity;
import com.belvolix.cloud.activity.PhoneActivity;
import com.belvolix.cloud.activity.PrivacyActivity;
import com.belvolix.cloud.stubs.AccountServer;
import com.belvolix.cloud.stubs.Accounts;
import com.daimajia.numberprogressbar.NumberProgressBar;
import com.google.android.material.textfield.TextInputLayout;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.lang.reflect.Field;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Map;

/** Me tab jobs: profile, nickname, phone, email, password, about and app update, preview length. */
@RunWith(RobolectricTestRunner.class)
public class MeTest {

    private Accounts.Account acc;

    @Before
    public void setUp() {
        Accounts.clear();
        AccountServer.start();
        AccountServer.resetFiles();
        AccountServer.requests.clear();
        // Clears any stored preview length, so customPreviewLengthOnlyOneToThirty can assert the
        // key is absent after each refused input.
        RuntimeEnvironment.getApplication().getSharedPreferences("config", 0).edit().remove("pir_electric_warn").commit();
        acc = App.account("mia001", "13800138000", "mia@example.com", "secret1");
        // profile() waits until the screen shows this nickname, which is how a test knows the
        // server's reply has been applied.
        acc.nickname = "小米";
    }

    @After
    public void tearDown() {
        App.closeAll();
        AccountServer.resetFiles();
    }


    /** Hands the result of a finished screen back to the screen that started it. */
    private static void back(Activity parent, Activity child) {
        // A screen that has not finished has no result to hand back, so this fails early rather
        // than delivering a stale result.
        assertTrue(child.isFinishing());
        // Delivers the child's result code and data to the parent, so the parent's result handling
        // runs as it would when the child closes; tests call it child by child, innermost screen
        // first.
        shadowOf(parent).receiveResult(child.getIntent(), shadowOf(child).getResultCode(), shadowOf(child).getResultIntent());
    }

    private static void tapMeRow(MainActivity a, int row) {
        // Empties the queue of started intents, so that the next intent App.open reads is the one
        // this tap starts.
        while (shadowOf(a).getNextStartedActivity() != null) {
            // screens started before (the settings screen asked for at start)
        }
        ((BottomNavigationBar) a.findViewById(R.id.bottom_navigation_bar)).selectTab(3);
        // selectTab(3) picks the fourth tab; the row exists only once that tab's page is laid out
        // and visible, so the click waits for it.
        Waits.until("me tab", () -> a.findViewById(row) != null && a.findViewById(row).isShown());
        a.findViewById(row).performClick();
    }

    private static String text(Activity a, int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    private static TextInputLayout til(Activity a, int id) {
        return a.findViewById(id);
    }

    /**
     * Opens the profile screen from the Me tab and returns only after the server's user record has
     * filled it in.
     */
    private InformationActivity profile(MainActivity main) {
        tapMeRow(main, R.id.layout_me_information);
        InformationActivity info = App.open(main, InformationActivity.class);
        // Until the reply arrives the nickname view holds something else, so an equal nickname
        // marks the load as done.
        Waits.until("profile loaded", () -> text(info, R.id.tv_item_nick_name).equals(acc.nickname));
        return info;
    }

    /** Lets the app take in a reply the stand-in has already sent. */
    private static void settle() throws InterruptedException {
        // The reply comes in on another thread; the pause gives it time, and then Waits.until runs
        // once with a condition that holds at once.
        Thread.sleep(300);
        Waits.until("idle", () -> true);
    }

    private static AlertDialog updateDialog() {
        // Returns the first showing AlertDialog whose positive button reads 立即更新, or null, so
        // tests also use it to assert that no update was offered.
        for (Dialog d : ShadowDialog.getShownDialogs()) {
            if (d instanceof AlertDialog && d.isShowing()
                    && "立即更新".contentEquals(((AlertDialog) d).getButton(DialogInterface.BUTTON_POSITIVE).getText())) {
                return (AlertDialog) d;
            }
        }
        return null;
    }

    /**
     * The published apk's bytes; downloadAndInstall compares the downloaded file against them byte
     * for byte.
     */
    private static final byte[] APK = "apk v2".getBytes(StandardCharsets.UTF_8);

    private static void publishVersion2() {
        // Version code 2 is what the app compares with its own; appName names the file to fetch
        // and save, and the describe entries become the dialog's message, one "key:value" line
        // each, as aboutOffersNewerVersionAndInstallsIt checks.
        AccountServer.publish("version.json", ("{\"versionCode\":2,\"versionName\":\"2.0\",\"appName\":\"cloud-2.apk\","
                + "\"describe\":{\"1\":\"新功能\",\"2\":\"修复\"}}").getBytes(StandardCharsets.UTF_8));
        AccountServer.publish("cloud-2.apk", APK);
    }

    /** Taps "立即更新" and waits until the downloaded apk goes to the installer. */
    private static Intent downloadAndInstall(Activity a) throws Exception {
        // Drops intents started earlier, so the installer intent is the first one the wait below
        // finds.
        while (shadowOf(a).getNextStartedActivity() != null) {
            // screens started before
        }
        // FileProvider keeps the storage roots it first saw; each test has its own storage dirs
        Field roots = FileProvider.class.getDeclaredField("sCache");
        // sCache is a private static map, so reflection is the only way to reset it between tests.
        roots.setAccessible(true);
        ((Map<?, ?>) roots.get(null)).clear();
        updateDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        Intent[] install = new Intent[1];
        // The one-element array lets the lambda keep the intent it polled, because a local
        // captured by a lambda cannot be reassigned.
        Waits.until("installer", () -> (install[0] = shadowOf(a).getNextStartedActivity()) != null);
        assertEquals(Intent.ACTION_VIEW, install[0].getAction());
        // The installer intent must carry the apk MIME type; an ACTION_VIEW intent without it
        // would not reach a package installer.
        assertEquals("application/vnd.android.package-archive", install[0].getType());
        NumberProgressBar bar = ShadowDialog.getLatestDialog().findViewById(R.id.number_progress_download);
        // Full progress shows that the download ran to its end, and not just that a file appeared.
        assertEquals(100, bar.getProgress());
        // The apk is saved under the app's external Downloads folder, named after the version
        // file's appName.
        File apk = new File(a.getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS), "cloud-2.apk");
        assertArrayEquals(APK, Files.readAllBytes(apk.toPath()));
        return install[0];
    }

    @Test
    public void profileLoadsFromServer() {
        InformationActivity info = profile(App.loggedIn("mia001", "secret1").get());
        assertEquals("13800138000", text(info, R.id.tv_item_phone));
        assertEquals("mia@example.com", text(info, R.id.tv_item_email));
    }

    @Test
    public void nicknameSavedAndEmptyRefused() {
        InformationActivity info = profile(App.loggedIn("mia001", "secret1").get());
        info.findViewById(R.id.layout_item_nick_name).performClick();
        NickNameActivity nick = App.open(info, NickNameActivity.class);
        TextInputLayout name = til(nick, R.id.change_nick_input_layout);
        // An empty name must be refused in the screen itself, with the error on the input and the
        // screen left open.
        name.getEditText().setText("");
        shadowOf(nick).clickMenuItem(R.id.save);
        assertEquals("昵称为空", name.getError().toString());

        // A space and double quotes check that the name is sent and stored exactly as typed, with
        // no trimming or escaping lost along the way.
        name.getEditText().setText("大米 \"M\"");
        shadowOf(nick).clickMenuItem(R.id.save);
        Waits.until("saved", nick::isFinishing);
        assertEquals("大米 \"M\"", acc.nickname);
        back(info, nick);
        assertEquals("大米 \"M\"", text(info, R.id.tv_item_nick_name));
    }

    @Test
    public void phoneChangedWithSmsCode() throws Exception {
        MainActivity main = App.loggedIn("mia001", "secret1").get();
        InformationActivity info = profile(main);
        info.findViewById(R.id.layout_item_phone).performClick();
        PhoneActivity ph = App.open(info, PhoneActivity.class);
        TextInputLayout phone = til(ph, R.id.new_phone_input_layout);
        EditText code = til(ph, R.id.verify_input_layout).getEditText();
        // Seven digits fail the format check before any code is requested, so no SMS code exists
        // for this number.
        phone.getEditText().setText("1390013");
        ph.findViewById(R.id.fbutton_get_verify_phone).performClick();
        assertEquals("手机号码格式错误", phone.getError().toString());

        phone.getEditText().setText("13900139000");
        ph.findViewById(R.id.fbutton_get_verify_phone).performClick();
        Waits.until("sms code", () -> Accounts.lastCode("13900139000") != null);
        String sms = Accounts.lastCode("13900139000");
        // Picks a code that surely differs from the one sent: if the sent code is "000000", it
        // types "111111".
        code.setText(sms.equals("000000") ? "111111" : "000000");
        shadowOf(ph).clickMenuItem(R.id.save);
        // The wrong-code save must still reach the server; settle then lets its refusal be applied
        // before the checks.
        Waits.until("server answered", () -> AccountServer.requests.contains("account/modusermsg"));
        settle();
        assertEquals("13800138000", acc.phonenum);
        // A refused change keeps the screen open and the stored phone number unchanged, and shows
        // modify_fail.
        assertFalse(ph.isFinishing());
        assertEquals(ph.getString(R.string.modify_fail), ShadowToast.getTextOfLatestToast());

        code.setText(sms);
        shadowOf(ph).clickMenuItem(R.id.save);
        Waits.until("saved", ph::isFinishing);
        assertEquals("13900139000", acc.phonenum);
        back(info, ph);
        // The phone number is also a login name, so after the change the main screen drops the
        // session and shows the login form.
        back(main, info);   // the login account changed: log in again
        Waits.until("login shown", () -> main.findViewById(R.id.rl_login).isShown());
    }

    @Test
    public void emailChangedWithMailCode() {
        InformationActivity info = profile(App.loggedIn("mia001", "secret1").get());
        info.findViewById(R.id.layout_item_email).performClick();
        EmailActivity em = App.open(info, EmailActivity.class);
        TextInputLayout email = til(em, R.id.email_input_layout_email);
        // An address with no dot after the @ fails the format check before any mail is sent.
        email.getEditText().setText("mia@example");
        em.findViewById(R.id.fbutton_get_verify_email).performClick();
        assertEquals("邮箱格式错误", email.getError().toString());

        email.getEditText().setText("mia2@example.com");
        em.findViewById(R.id.fbutton_get_verify_email).performClick();
        // The screen reports the sent mail through the input's error line, so the wait reads the
        // error text and not a toast.
        Waits.until("mail sent", () -> "验证邮件已发送,请尽快登录邮箱查收".equals(String.valueOf(email.getError())));
        til(em, R.id.verify_code_input_layout_email).getEditText().setText(Accounts.lastCode("mia2@example.com"));
        shadowOf(em).clickMenuItem(R.id.save);
        Waits.until("saved", em::isFinishing);
        assertEquals("mia2@example.com", acc.email);
        back(info, em);
        assertEquals("mia2@example.com", text(info, R.id.tv_item_email));

        // opened without the user record: saving closes the screen, sending nothing
        EmailActivity bare = App.track(Robolectric.buildActivity(EmailActivity.class).setup()).get();
        til(bare, R.id.email_input_layout_email).getEditText().setText("mia3@example.com");
        til(bare, R.id.verify_code_input_layout_email).getEditText().setText("123456");
        shadowOf(bare).clickMenuItem(R.id.save);
        assertTrue(bare.isFinishing());
        assertEquals("mia2@example.com", acc.email);
    }

    @Test
    public void passwordChangedOnlyNewOneLogsIn() {
        MainActivity main = App.loggedIn("mia001", "secret1").get();
        InformationActivity info = profile(main);
        info.findViewById(R.id.layout_item_change_pwd).performClick();
        ChangePwdActivity cp = App.open(info, ChangePwdActivity.class);
        til(cp, R.id.old_pwd_input_layout).getEditText().setText("secret1");
        til(cp, R.id.new_pwd_input_layout).getEditText().setText("newpass1");
        // The confirmation differs from the new password, so the screen must refuse before sending
        // anything: no account/modpwd request is logged.
        til(cp, R.id.confirm_new_pwd_input_layout).getEditText().setText("newpass2");
        cp.findViewById(R.id.button_change_pwd).performClick();
        assertEquals(cp.getString(R.string.confirm_pwd), til(cp, R.id.confirm_new_pwd_input_layout).getError().toString());
        assertFalse(AccountServer.requests.contains("account/modpwd"));

        til(cp, R.id.confirm_new_pwd_input_layout).getEditText().setText("newpass1");
        cp.findViewById(R.id.button_change_pwd).performClick();
        Waits.until("changed", cp::isFinishing);
        assertTrue(Accounts.passwordMatches(acc, "newpass1"));
        back(info, cp);
        back(main, info);
        Waits.until("login shown", () -> main.findViewById(R.id.rl_login).isShown());
        // The old password must now fail with the login-failed toast, and the new one must bring
        // up the bottom tabs.
        App.login(main, "mia001", "secret1");
        Waits.until("old refused", () -> "登录失败,帐号或密码错误".equals(ShadowToast.getTextOfLatestToast()));
        App.login(main, "mia001", "newpass1");
        Waits.until("tabs shown", () -> main.findViewById(R.id.bottom_navigation_bar).isShown());
    }

    @Test
    public void aboutOffersNewerVersionAndInstallsIt() throws Exception {
        MainActivity main = App.loggedIn("mia001", "secret1").get();
        publishVersion2();
        tapMeRow(main, R.id.layout_me_about);
        AboutActivity about = App.open(main, AboutActivity.class);
        // The current version comes from the app itself and shows at once; the newest version
        // appears only after version.json is read.
        assertEquals("当前版本:V1.0", text(about, R.id.tv_update_version));
        Waits.until("newer version shown", () -> text(about, R.id.tv_version_info_about).equals("最新版本:V2.0"));
        about.findViewById(R.id.setting_item_update_version).performClick();
        // The two describe entries are joined in key order as "key:value" lines.
        assertEquals("1:新功能\n2:修复", ((TextView) updateDialog().findViewById(android.R.id.message)).getText().toString());
        downloadAndInstall(about);
    }

    @Test
    public void aboutPrivacyAndHotlineRows() {
        MainActivity main = App.loggedIn("mia001", "secret1").get();
        tapMeRow(main, R.id.layout_me_about);
        AboutActivity about = App.open(main, AboutActivity.class);
        about.findViewById(R.id.tv_privacy_about).performClick();
        App.open(about, PrivacyActivity.class);

        // Granting CALL_PHONE first lets the hotline tap start a direct call intent.
        shadowOf(about.getApplication()).grantPermissions(Manifest.permission.CALL_PHONE);
        about.findViewById(R.id.tv_hotline_about).performClick();
        Intent call = shadowOf(about).getNextStartedActivity();
        assertEquals(Intent.ACTION_CALL, call.getAction());
        assertEquals("tel:400-000-0000", call.getDataString());
    }

    @Test
    public void updateOfferedAtStart() throws Exception {
        // Published before launch, so the start-up version check already finds version code 2 and
        // offers the dialog without any tap.
        publishVersion2();
        MainActivity main = App.launch().get();
        Waits.until("update offered", () -> updateDialog() != null);
        downloadAndInstall(main);
    }

    @Test
    public void noUpdateForTheSameVersionCode() throws Exception {
        MainActivity main = App.loggedIn("mia001", "secret1").get();
        // Nothing newer is published in this test; the checks only mean something once the version
        // file has been read, so each part waits for that request first.
        Waits.until("update file read", () -> AccountServer.requests.contains("app/version.json"));
        settle();
        assertNull(updateDialog());
        // Clearing the log makes the second wait see the About screen's own read, and not the one
        // made at start.
        AccountServer.requests.clear();
        tapMeRow(main, R.id.layout_me_about);
        AboutActivity about = App.open(main, AboutActivity.class);
        Waits.until("update file read", () -> AccountServer.requests.contains("app/version.json"));
        settle();
        // With no newer version the latest-version line stays empty, and tapping the update row
        // opens no dialog.
        assertEquals("", text(about, R.id.tv_version_info_about));
        about.findViewById(R.id.setting_item_update_version).performClick();
        assertNull(updateDialog());
    }

    @Test
    public void previewLengthStored() {
        MainActivity main = App.loggedIn("mia001", "secret1").get();
        tapMeRow(main, R.id.layout_me_preview_time);
        ElectricWarnActivity ew = App.open(main, ElectricWarnActivity.class);
        SharedPreferences sp = ew.getSharedPreferences("config", 0);
        ((RadioButton) ew.findViewById(R.id.radio_15)).setChecked(true);
        shadowOf(ew).clickMenuItem(R.id.save);
        // Each save writes the chosen length under pir_electric_warn in the config preferences:
        // the radio button's 15, then the custom 12.
        assertEquals(15, sp.getInt("pir_electric_warn", 0));
        assertEquals(ew.getString(R.string.setting_success), ShadowToast.getTextOfLatestToast());

        ((RadioButton) ew.findViewById(R.id.radio_custom_electric)).setChecked(true);
        ((EditText) ew.findViewById(R.id.edit_custom_electric)).setText("12");
        shadowOf(ew).clickMenuItem(R.id.save);
        assertEquals(12, sp.getInt("pir_electric_warn", 0));

        // Reopening must restore the custom choice and its text from the stored value.
        main.findViewById(R.id.layout_me_preview_time).performClick();
        ElectricWarnActivity again = App.open(main, ElectricWarnActivity.class);
        assertTrue(((RadioButton) again.findViewById(R.id.radio_custom_electric)).isChecked());
        assertEquals("12", text(again, R.id.edit_custom_electric));
    }

    @Test
    public void customPreviewLengthOnlyOneToThirty() {
        // The screen is built directly, without logging in, because only the input checks are
        // tested.
        ActivityController<ElectricWarnActivity> c = Robolectric.buildActivity(ElectricWarnActivity.class).setup();
        App.track(c);
        ElectricWarnActivity ew = c.get();
        SharedPreferences sp = ew.getSharedPreferences("config", 0);
        ((RadioButton) ew.findViewById(R.id.radio_custom_electric)).setChecked(true);
        EditText custom = ew.findViewById(R.id.edit_custom_electric);
        // Each pair is an input and the toast it must give: 0 and 31 are out of range, while "ab"
        // and "" are not numbers.
        String[][] cases = {{"0", "超出设置范围"}, {"31", "超出设置范围"}, {"ab", "请输入数字"}, {"", "请输入数字"}};
        for (String[] k : cases) {
            custom.setText(k[0]);
            shadowOf(ew).clickMenuItem(R.id.save);
            // The input is passed as the assertion message, so a failure names the case.
            assertEquals(k[0], k[1], ShadowToast.getTextOfLatestToast());
            // No refused input may store anything; the key was removed in setUp.
            assertFalse(sp.contains("pir_electric_warn"));
        }
        // Both ends of the range are accepted, so the bounds are inclusive: 1 through 30.
        for (int ok : new int[]{1, 30}) {
            custom.setText(String.valueOf(ok));
            shadowOf(ew).clickMenuItem(R.id.save);
            assertEquals(ok, sp.getInt("pir_electric_warn", 0));
        }
    }
}
