/*
 * Checks SettingActivity: the version label, the cache size worked out from the app's external
 * "resource" folder, clearing that folder through a dialog, and the three text pages it opens.
 * Files of exact sizes are made with write(), and cacheShown() builds a new activity for each
 * reading, waiting for the size text to replace the layout's placeholder. The text pages are
 * checked by starting each requested TextActivity from the Intent the settings screen issued.
 */
package com.quaveren.jijian.homepage;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.quaveren.jijian.R;
import com.quaveren.jijian.StandIn;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.io.RandomAccessFile;

@RunWith(RobolectricTestRunner.class)
public class SettingActivityTest {

    @BeforeClass
    public static void serve() {
        StandIn.serve();
    }

    private static File resource() {
        return RuntimeEnvironment.getApplication().getExternalFilesDir("resource");
    }

    /**
     * setLength makes the file exactly this many bytes long without writing content, and mkdirs
     * creates any missing folders on the way.
     */
    private static void write(File file, long bytes) throws Exception {
        file.getParentFile().mkdirs();
        try (RandomAccessFile f = new RandomAccessFile(file, "rw")) {
            f.setLength(bytes);
        }
    }

    private static String cacheShown() {
        // A new activity each time forces a new size reading, so files written since the last call
        // are counted.
        SettingActivity activity = Robolectric.buildActivity(SettingActivity.class).setup().get();
        TextView cache = activity.findViewById(R.id.tv_cache);
        // the layout's placeholder is "0MB"; the worker's float always has a point
        StandIn.idleUntil(() -> cache.getText().toString().matches("\\d+\\.\\d+MB"));
        return cache.getText().toString();
    }

    @Test
    public void showsVersionAndCacheSizeAndClearCacheEmptiesIt() throws Exception {
        write(new File(resource(), "StandardTemplate/a/data.bin"), 1024 * 1024);
        write(new File(resource(), "b.bin"), 512 * 1024);
        SettingActivity activity = Robolectric.buildActivity(SettingActivity.class).setup().get();
        assertEquals("1.0.6", ((TextView) activity.findViewById(R.id.tv_version)).getText().toString());
        TextView cache = activity.findViewById(R.id.tv_cache);
        // 1048576 plus 524288 bytes make 1.5 MiB, so the shown size sums the subfolder and divides
        // by 1024 times 1024.
        StandIn.idleUntil(() -> "1.5MB".equals(cache.getText().toString()));

        activity.findViewById(R.id.cache).performClick();
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        // The positive button of the latest dialog confirms clearing the cache.
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // getExternalFilesDir makes the folder again when the size is read, so check its entries.
        File resource = resource();
        StandIn.idleUntil(() -> !new File(resource, "StandardTemplate").exists() && !new File(resource, "b.bin").exists()
                && "0.0MB".equals(cache.getText().toString()));
    }

    @Test
    public void cacheSizeSumsSubfoldersToTwoDecimalsAndShowsTinyCachesAsOneHundredth() throws Exception {
        // With no files the size shows as "0.0MB".
        assertEquals("0.0MB", cacheShown());
        write(new File(resource(), "x.bin"), 1024);
        // 1024 bytes is about 0.001 MB, yet it shows as "0.01MB", so any non-empty cache shows at
        // least one hundredth.
        assertEquals("0.01MB", cacheShown());
        write(new File(resource(), "a/b/c.bin"), 1234567 - 1024);
        // The total is now 1234567 bytes, three folders deep, or 1.1774 MB, shown rounded to two
        // decimals as "1.18MB".
        assertEquals("1.18MB", cacheShown());
    }

    @Test
    public void theThreeTextPagesOpenFromSettings() {
        SettingActivity settings = Robolectric.buildActivity(SettingActivity.class).setup().get();
        settings.findViewById(R.id.agreement).performClick();
        WebView user = textPage(settings, "用户协议").findViewById(R.id.web_view);
        // The user agreement loads from the app's assets folder into the web view.
        assertEquals("file:///android_asset/user-agreement.html", shadowOf(user).getLastLoadedUrl());

        settings.findViewById(R.id.agreement_2).performClick();
        WebView privacy = textPage(settings, "隐私协议").findViewById(R.id.web_view);
        assertEquals("file:///android_asset/privacy.html", shadowOf(privacy).getLastLoadedUrl());

        settings.findViewById(R.id.contact).performClick();
        Activity contact = textPage(settings, "联系我们");
        assertEquals(contact.getString(R.string.contact_us),
                ((TextView) contact.findViewById(R.id.text)).getText().toString());
        // The contact page shows the contact_us string in a text view and hides the web view.
        assertEquals(View.GONE, contact.findViewById(R.id.web_view).getVisibility());
    }

    /** Starts the TextActivity the settings screen asked for; checks its title extra and TitleBar. */
    private static Activity textPage(SettingActivity settings, String title) {
        Intent intent = shadowOf(settings).getNextStartedActivity();
        assertEquals(TextActivity.class.getName(), intent.getComponent().getClassName());
        assertEquals(title, intent.getStringExtra("title"));
        // The page is built from the same Intent so it gets the title extra.
        TextActivity page = Robolectric.buildActivity(TextActivity.class, intent).setup().get();
        ViewGroup bar = page.findViewById(R.id.title_bar);
        // The TitleBar's second child holds the title text.
        assertEquals(title, ((TextView) bar.getChildAt(1)).getText().toString());
        return page;
    }
}
