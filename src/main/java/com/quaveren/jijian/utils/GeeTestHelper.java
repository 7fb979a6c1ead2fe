// Stand-in for the GeeTest captcha SDK: a plain confirm dialog that answers a result JSON itself, with no outside service.
package com.quaveren.jijian.utils;

import android.app.Activity;
import android.app.AlertDialog;

import org.json.JSONException;
import org.json.JSONObject;

import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.UUID;

/**
 * The result JSON has the GeeTest fields geetest_challenge, geetest_validate (MD5 hex of the
 * challenge) and geetest_seccode (validate + "|jordan"); the caller sends it on to the server.
 */
public class GeeTestHelper {

    private final Activity activity;

    public GeeTestHelper(Activity activity) {
        this.activity = activity;
    }

    public void startGeeTest(OnGeeTest listener) {
        new AlertDialog.Builder(activity)
                .setTitle("安全验证")
                .setMessage("点击按钮完成验证")
                .setPositiveButton("验证", (dialog, which) -> {
                    try {
                        listener.onSuccess(makeResult());
                    } catch (JSONException | NoSuchAlgorithmException e) {
                        listener.onFail(e.getMessage());
                    }
                })
                .setOnCancelListener(dialog -> listener.onFail("cancel"))
                .show();
    }

    private static JSONObject makeResult() throws JSONException, NoSuchAlgorithmException {
        String challenge = UUID.randomUUID().toString().replace("-", "");
        byte[] digest = MessageDigest.getInstance("MD5").digest(challenge.getBytes(StandardCharsets.UTF_8));
        String validate = String.format("%032x", new BigInteger(1, digest));
        JSONObject result = new JSONObject();
        result.put("geetest_challenge", challenge);
        result.put("geetest_validate", validate);
        result.put("geetest_seccode", validate + "|jordan");
        return result;
    }

    public interface OnGeeTest {
        void onSuccess(JSONObject jsonObject);

        void onFail(String errorMsg);
    }
}
