/*
 * Tests the two sign-in screens, PhoneLoginActivity and UidLoginActivity, against the server
 * configured for the tests. The token in the app's cache helper is emptied before each test, so a
 * sign-in succeeds only if it leaves a non-empty token and finishes its screen with RESULT_OK. The
 * phone flow goes through a captcha dialog, a sent SMS code and the agreement checkbox, in that
 * order. The UID screen is started for a result by the phone screen and, on success, closes it as
 * well.
 */
package com.quaveren.jijian.login;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.TextView;

import com.quaveren.jijian.Myapplication;
import com.quaveren.jijian.R;
import com.quaveren.jijian.StandIn;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import stubs.server.StandInServer;

@RunWith(RobolectricTestRunner.class)
public class LoginActivityTest {

    @BeforeClass
    public static void serve() {
        StandIn.serve();
    }

    @Before
    public void noToken() {
        // Any token left from an earlier test would make a failed sign-in look like a success.
        Myapplication.getInstance().getCacheHelper().put("token", "");
    }

    private static String token() {
        return Myapplication.getInstance().getCacheHelper().getAsString("token");
    }

    @Test
    public void phoneCaptchaSmsCodeAndAgreementSignIn() {
        PhoneLoginActivity a = Robolectric.buildActivity(PhoneLoginActivity.class).setup().get();
        TextView verify = a.findViewById(R.id.tv_verify);
        ((EditText) a.findViewById(R.id.et_account)).setText("13800138000");
        // Entering the phone number enables the send-code button.
        assertTrue(verify.isEnabled());
        verify.performClick();
        AlertDialog captcha = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        captcha.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // The button turns disabled once the captcha is accepted and the code is sent.
        StandIn.idleUntil(() -> !verify.isEnabled());
        // the worker posts the toast after the countdown: wait for it too
        StandIn.idleUntil(() -> ShadowToast.shownToastCount() > 0);
        assertEquals("验证码已发送到手机，请注意查收", ShadowToast.getTextOfLatestToast());

        ((EditText) a.findViewById(R.id.et_verify)).setText(StandInServer.SMS_CODE);
        a.findViewById(R.id.tv_login).performClick();
        ShadowLooper.idleMainLooper();
        // Without the agreement ticked, sign-in stops with a toast and the screen stays open.
        assertEquals("请选择同意协议", ShadowToast.getTextOfLatestToast());
        assertFalse(a.isFinishing());

        ((CheckBox) a.findViewById(R.id.checkbox)).setChecked(true);
        a.findViewById(R.id.tv_login).performClick();
        StandIn.idleUntil(a::isFinishing);
        // With the agreement ticked, the same code signs in, stores a token and closes the screen
        // with RESULT_OK.
        assertEquals(Activity.RESULT_OK, shadowOf(a).getResultCode());
        assertNotEquals("", token());
    }

    @Test
    public void uidSignInClosesBothScreens() {
        PhoneLoginActivity phone = Robolectric.buildActivity(PhoneLoginActivity.class).setup().get();
        phone.findViewById(R.id.tv_uid_login).performClick();
        // The UID screen is started for a result, so the phone screen gets to hear how it ended.
        ShadowActivity.IntentForResult started = shadowOf(phone).getNextStartedActivityForResult();
        assertEquals(UidLoginActivity.class.getName(), started.intent.getComponent().getClassName());

        // Built from the same Intent, as it would be when started normally.
        UidLoginActivity uid = Robolectric.buildActivity(UidLoginActivity.class, started.intent).setup().get();
        ((EditText) uid.findViewById(R.id.et_uid)).setText("10086");
        ((CheckBox) uid.findViewById(R.id.checkbox)).setChecked(true);
        uid.findViewById(R.id.tv_login).performClick();
        StandIn.idleUntil(uid::isFinishing);
        assertEquals(Activity.RESULT_OK, shadowOf(uid).getResultCode());
        assertNotEquals("", token());

        // Passing RESULT_OK back to the phone screen makes it finish too.
        shadowOf(phone).receiveResult(started.intent, Activity.RESULT_OK, null);
        assertTrue(phone.isFinishing());
    }

    @Test
    public void uidSignInWithTheServerUnreachableSaysItFailed() {
        String server = System.getProperty("jijian.server");
        // Points every request at a loopback port with nothing listening, so the sign-in request
        // fails; the old value is restored in the finally block.
        System.setProperty("jijian.server", "http://127.0.0.1:1");
        try {
            UidLoginActivity uid = Robolectric.buildActivity(UidLoginActivity.class).setup().get();
            ((EditText) uid.findViewById(R.id.et_uid)).setText("10086");
            ((CheckBox) uid.findViewById(R.id.checkbox)).setChecked(true);
            uid.findViewById(R.id.tv_login).performClick();
            StandIn.idleUntil(() -> "请求失败".equals(ShadowToast.getTextOfLatestToast()));
            // The failed sign-in keeps the screen open and stores no token.
            assertFalse(uid.isFinishing());
            assertEquals("", token());
        } finally {
            System.setProperty("jijian.server", server);
        }
    }
}
