/*
 * Logs in by UID: a single field enables the login button and shows a clear button once it is
 * non-empty, and login also requires the agreement checkbox. The request runs on the AppExecutors
 * network executor. On success it stores the returned token in the application cache and reports
 * RESULT_OK before finishing, which the phone login screen that starts it passes on. The phone
 * login link just finishes, returning the default canceled result.
 */
package com.quaveren.jijian.login;

import android.content.Intent;
import android.os.Bundle;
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
import com.quaveren.jijian.utils.OkHttpPool;
import com.quaveren.jijian.utils.ToastUtil;

import java.util.Map;

import org.json.JSONObject;

public class UidLoginActivity extends AppCompatActivity {


    private EditText etUid;
    private TextView tvLogin;
    private CheckBox checkBox;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_uid_login);
        initView();
        initListener();
    }

    private void initView() {
        etUid = findViewById(R.id.et_uid);
        tvLogin = findViewById(R.id.tv_login);
        checkBox = findViewById(R.id.checkbox);
    }

    /**
     * Sets background, text colour and enabled state together, so the button's look matches
     * whether it can be clicked.
     */
    private void enableLoginButton(boolean canLogin) {
        tvLogin.setBackgroundResource(canLogin ? R.drawable.bg_purple_corner_2 : R.drawable.bg_login_disable);
        tvLogin.setTextColor(canLogin ? getResources().getColor(R.color.white) : getResources().getColor(R.color.text_gray));
        tvLogin.setEnabled(canLogin);
    }

    private void initListener() {
        tvLogin.setOnClickListener(this::onClick);
        findViewById(R.id.tv_phone_login).setOnClickListener(this::onClick);
        findViewById(R.id.tv_user_agreement).setOnClickListener(this::onClick);
        findViewById(R.id.tv_privacy).setOnClickListener(this::onClick);
        findViewById(R.id.tv_clear).setOnClickListener(this::onClick);
        etUid.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {

            }

            @Override
            public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {

            }

            @Override
            public void afterTextChanged(Editable editable) {
                // Any non-empty UID enables login, and the clear button is shown only while there
                // is text. Clearing through tv_clear fires this watcher again, which hides the
                // button and disables login.
                enableLoginButton(etUid.getText().length()>0);
                if(etUid.getText().length()>0){
                    findViewById(R.id.tv_clear).setVisibility(View.VISIBLE);
                }else{
                    findViewById(R.id.tv_clear).setVisibility(View.GONE);
                }
            }
        });
    }


    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.tv_phone_login:
                // Finishing without setResult returns RESULT_CANCELED, so the phone login screen
                // stays open.
                finish();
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
                // Without the agreement box checked, only a centred toast is shown and no request
                // is sent.
                if (checkBox.isChecked()) {
                    uidLogin();
                } else {
                    ToastUtil.showToastAtCenter(this, "请选择同意协议");
                }
                break;
            case R.id.tv_clear:
                etUid.setText("");
                break;
        }
    }

    private void uidLogin() {

        // The UID text is read on the network thread; headers come from the endpoint path and the
        // same body object that is sent.
        AppExecutors.getInstance().networkIO().execute(() -> {
            try {
                JSONObject jsonObject = new JSONObject();
                jsonObject.put("uid", etUid.getText().toString());
                Map<String, String> headers = OkHttpPool.getHeader("/app/auth/login", jsonObject);
                String response = OkHttpPool.request(jsonObject.toString(), headers);
                // An empty response ends the task silently.
                if (TextUtils.isEmpty(response)) {

                } else {
                    JSONObject json = new JSONObject(response);
                    int errno = json.optInt("errno", -1);
                    String errMsg = "请求失败";
                    // A missing errno gives -1 and the generic failure text; 0 is success, and
                    // other values use the server's errormsg if present.
                    if (errno != -1) {
                        if (errno == 0) {
                            errMsg = "登录成功";
                            Myapplication.getInstance().getCacheHelper().put("token", json.optJSONObject("data").optString("token"));
                            // Posted to the UI thread since setResult and finish are called from
                            // the network executor.
                            runOnUiThread(() -> {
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
                e.printStackTrace();
                runOnUiThread(() -> ToastUtil.showToast(this, "请求失败"));
            }

        });
    }
}
