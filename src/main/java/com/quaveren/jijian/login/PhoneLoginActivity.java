/*
 * Drives phone-number login: the user enters an 11-character number, passes a GeeTest check,
 * requests an SMS code, then submits the number and a 4-character code to log in. One text watcher
 * gates both buttons on input lengths, while the shared ifCountDown flag and timer keep the code
 * button locked during a 60-second resend wait. Network calls run on the AppExecutors network
 * executor and hop back to the UI thread for activity changes. A successful login stores the
 * returned token in the application cache, sets RESULT_OK and finishes. A successful UID login
 * started from here is passed on the same way through onActivityResult.
 */
package com.quaveren.jijian.login;

import android.content.Intent;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.quaveren.jijian.Myapplication;
import com.quaveren.jijian.R;
import com.quaveren.jijian.homepage.TextActivity;
import com.quaveren.jijian.utils.AppExecutors;
import com.quaveren.jijian.utils.GeeTestHelper;
import com.quaveren.jijian.utils.OkHttpPool;
import com.quaveren.jijian.utils.ToastUtil;

import java.util.Map;

import org.json.JSONObject;

public class PhoneLoginActivity extends AppCompatActivity {

    /**
     * Request code used to recognise the UID login screen's result in onActivityResult.
     */
    public static final int REQUEST_UID_LOGIN = 2002;
    private EditText etAccount;
    private EditText etVerifyCode;
    private TextView tvLogin;
    private TextView tvVerify;
    private CheckBox checkBox;
    /**
     * True from a confirmed code send until the timer finishes; while set, the text watcher leaves
     * the code button alone, so typing cannot re-enable it mid-countdown.
     */
    private boolean ifCountDown=false;
    /**
     * Running resend countdown, kept so onDestroy can cancel it before its callbacks touch the
     * views of a destroyed activity.
     */
    private CountDownTimer timer;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_phone_login);
        initView();
        initListener();
    }

    @Override
    protected void onDestroy() {
        if (timer != null) {
            timer.cancel();
            timer = null;
        }
        super.onDestroy();
    }

    private void initView() {
        etAccount = findViewById(R.id.et_account);
        etVerifyCode = findViewById(R.id.et_verify);
        tvLogin = findViewById(R.id.tv_login);
        tvVerify = findViewById(R.id.tv_verify);
        checkBox = findViewById(R.id.checkbox);

    }

    private void initListener() {
        etAccount.addTextChangedListener(watcher);
        etVerifyCode.addTextChangedListener(watcher);
        tvVerify.setOnClickListener(this::onClick);
        tvLogin.setOnClickListener(this::onClick);
        findViewById(R.id.tv_uid_login).setOnClickListener(this::onClick);
        findViewById(R.id.tv_user_agreement).setOnClickListener(this::onClick);
        findViewById(R.id.tv_privacy).setOnClickListener(this::onClick);

    }

    /**
     * Shared by both input fields, so every edit to either one re-evaluates both buttons.
     */
    TextWatcher watcher = new TextWatcher() {
        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {

        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {

        }

        @Override
        public void afterTextChanged(Editable s) {
            // Only lengths are checked: an 11-character number with a 3-character code enables the
            // code button but keeps login disabled until a fourth character is typed.
            boolean ifCanVeify = etAccount.getText().length() == 11;
            boolean verifyLen = etVerifyCode.getText().length()==4;
            enableLoginButton(ifCanVeify && verifyLen);
            if(!ifCountDown) {
                tvVerify.setEnabled(ifCanVeify);
                tvVerify.setTextColor(ifCanVeify ? getResources().getColor(R.color.white) :
                        getResources().getColor(R.color.text_gray));
            }
        }
    };

    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.tv_verify:
                // The code request goes through a GeeTest check first, and its result object
                // becomes the body of the request; a failed check does nothing.
                new GeeTestHelper(this).startGeeTest(new GeeTestHelper.OnGeeTest() {
                    @Override
                    public void onSuccess(JSONObject jsonObject) {
                        getVerifyCode(jsonObject, etAccount.getText().toString());
                    }

                    @Override
                    public void onFail(String errorMsg) {

                    }
                });
                break;
            case R.id.tv_uid_login:
                Intent i = new Intent(this, UidLoginActivity.class);
                // Started for a result so that a login completed there can close this screen too.
                startActivityForResult(i, REQUEST_UID_LOGIN);
                break;
            case R.id.tv_user_agreement:
                Intent i1 = new Intent(this, TextActivity.class);
                i1.putExtra("title", "用户协议");
                startActivity(i1);
                break;
            case R.id.tv_privacy:
                Intent i2 = new Intent(this, TextActivity.class);
                i2.putExtra("title", "隐私协议");
                startActivity(i2);
                break;
            case R.id.tv_login:
                if(checkBox.isChecked()){
                    login();
                }else{
                    ToastUtil.showToastAtCenter(this,"请选择同意协议");
                }
                break;
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Only RESULT_OK from the UID screen closes this one; coming back from it any other way
        // leaves the phone form open.
        if (requestCode == REQUEST_UID_LOGIN){
            if(resultCode == RESULT_OK){
                setResult(RESULT_OK);
                finish();
            }
        }else {
            super.onActivityResult(requestCode, resultCode, data);
        }
    }

    private void login() {
        // Runs off the main thread; the field texts are read inside the background task.
        AppExecutors.getInstance().networkIO().execute(() -> {
            try {
                JSONObject jsonObject = new JSONObject();
                jsonObject.put("tel_phone", etAccount.getText().toString());
                jsonObject.put("code", etVerifyCode.getText().toString());
                // Headers are built from the endpoint path and the same body object that is sent.
                Map<String, String> headers = OkHttpPool.getHeader("/app/auth/check_sms", jsonObject);
                String response = OkHttpPool.request(jsonObject.toString(), headers);
                // An empty response ends the task without any message.
                if (TextUtils.isEmpty(response)) {

                } else {
                    JSONObject json = new JSONObject(response);
                    // A missing errno becomes -1 and keeps the generic failure text; 0 means
                    // success, and any other value shows the server's errormsg if present.
                    int errno = json.optInt("errno", -1);
                    String errMsg = "请求失败";
                    if (errno != -1) {
                        if (errno == 0) {
                            errMsg = "登录成功";
                            // The token is cached before the activity finishes, so later screens
                            // can read it from the cache.
                            Myapplication.getInstance().getCacheHelper().put("token",json.optJSONObject("data").optString("token"));
                            // setResult and finish are posted to the UI thread because this code
                            // runs on the network executor.
                            runOnUiThread(()->{
                                setResult(RESULT_OK);
                                finish();
                            });
                        } else {
                            errMsg = json.optString("errormsg", "请求失败");
                        }
                    }

                    ToastUtil.showToast(this, errMsg);
                }
            } catch (Exception e) {
                ToastUtil.showToast(this, e.getMessage());
                e.printStackTrace();
            }

        });
    }

    /**
     * Adds the phone number to the GeeTest result object and posts it to the code-sending
     * endpoint; on success it starts the resend countdown on the UI thread.
     */
    private void getVerifyCode(JSONObject jsonObject, String phone) {
        AppExecutors.getInstance().networkIO().execute(() -> {
            try {
                jsonObject.put("tel_phone", phone);
                Map<String, String> headers = OkHttpPool.getHeader("/app/auth/gee_next", jsonObject);
                String response = OkHttpPool.request(jsonObject.toString(), headers);
                if (TextUtils.isEmpty(response)) {
                    return;
                } else {
                    JSONObject json = new JSONObject(response);
                    int errno = json.optInt("errno", -1);
                    String errMsg = "请求失败";
                    if (errno != -1) {
                        if (errno == 0) {
                            errMsg = "验证码已发送到手机，请注意查收";
                            // The countdown starts only after the server confirms the send, so a
                            // failed send leaves the button usable.
                            runOnUiThread(this::countDown);
                        } else {
                            errMsg = json.optString("errormsg", "请求失败");
                        }
                    }
                    ToastUtil.showToast(this, errMsg);
                }
            } catch (Exception e) {
                ToastUtil.showToast(this, e.getMessage());
                e.printStackTrace();
            }

        });


    }

    private void enableLoginButton(boolean ifCanLogin) {
        tvLogin.setBackgroundResource(ifCanLogin ? R.drawable.bg_purple_corner_2 : R.drawable.bg_login_disable);
        tvLogin.setTextColor(ifCanLogin ? getResources().getColor(R.color.white) : getResources().getColor(R.color.text_gray));
        tvLogin.setEnabled(ifCanLogin);
    }

    /**
     * Locks the code button and sets ifCountDown before starting the timer, so the watcher cannot
     * unlock it during the wait.
     */
    private void countDown() {
        tvVerify.setEnabled(false);
        tvVerify.setTextColor(getResources().getColor(R.color.text_gray));
        ifCountDown = true;
        // 60000 ms in total with a tick every 1000 ms; onTick shows l / 1000 using integer
        // division, so 59400 ms left reads as 59s.
        timer = new CountDownTimer(60 * 1000, 1000) {
            @Override
            public void onTick(long l) {
                tvVerify.setText("重新获取(" + l / 1000 + "s" + ")");
            }

            @Override
            public void onFinish() {
                // Clearing the flag hands the button back to the text watcher; it is re-enabled
                // here even if the number was edited during the wait, until the next edit reruns
                // the length check.
                ifCountDown = false;
                tvVerify.setText("重新获取");
                tvVerify.setEnabled(true);
                tvVerify.setTextColor(getResources().getColor(R.color.text_gray));

            }
        }.start();
    }
}
