/*
 * Shows a titled text page chosen by the "title" extra: the contact title fills a TextView from a
 * string resource and hides the WebView, while the two agreement titles load bundled HTML files
 * from the app's assets into the WebView.
 */
package com.quaveren.jijian.homepage;

import android.os.Bundle;
import android.view.View;
import android.webkit.WebView;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.quaveren.jijian.R;
import com.quaveren.jijian.homepage.widget.TitleBar;

public class TextActivity extends AppCompatActivity {


    private static final String TITLE = "title";

    private WebView webView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_text);

        String title = getIntent().getStringExtra(TITLE);

        webView = (WebView) findViewById(R.id.web_view);
        ((TitleBar)findViewById(R.id.title_bar)).setTitle(title);
        TextView tvText = (TextView) findViewById(R.id.text);

        // A missing extra gives a null title, and switching on a null String throws
        // NullPointerException; an unrecognised title matches no case and leaves the WebView
        // empty.
        switch (title) {
            case "联系我们":
                tvText.setText(R.string.contact_us);
                webView.setVisibility(View.GONE);
                break;
            case "用户协议":
                webView.loadUrl("file:///android_asset/user-agreement.html");
                break;
            case "隐私协议":
                webView.loadUrl("file:///android_asset/privacy.html");
        }



    }
}
