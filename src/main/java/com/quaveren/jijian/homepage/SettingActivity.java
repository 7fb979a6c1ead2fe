/*
 * Shows the size of the app's "resource" external files folder, clears that folder on
 * confirmation, and opens TextActivity for the agreement and contact pages. The folder size is
 * computed recursively on a background thread and posted to tvCache via runOnUiThread, both on
 * every onResume and after each deletion step. Titles passed under the "title" extra must match
 * the cases TextActivity switches on.
 */
package com.quaveren.jijian.homepage;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;

import com.quaveren.jijian.R;
import com.quaveren.jijian.homepage.widget.TitleBar;

import java.io.File;

public class SettingActivity extends AppCompatActivity implements View.OnClickListener {

    /**
     * The same key TextActivity reads its title from.
     */
    private static final String TITLE = "title";

    private TitleBar titleBar;
    private TextView tvCache;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_setting);

        findViewById(R.id.contact).setOnClickListener(this);
        findViewById(R.id.cache).setOnClickListener(this);
        findViewById(R.id.agreement).setOnClickListener(this);
        findViewById(R.id.agreement_2).setOnClickListener(this);

        TextView tvVersion = (TextView) findViewById(R.id.tv_version);
        tvVersion.setText("1.0.6");


        titleBar = (TitleBar) findViewById(R.id.title_bar);
        titleBar.setTitle("设置");
        tvCache = (TextView) findViewById(R.id.tv_cache);
        tvCache.setOnClickListener(this);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Runs on every resume, so the size is refreshed after returning from another screen.
        showCacheSize();
    }

    private void showCacheSize() {
        // The recursive file walk runs off the main thread; only the TextView update is posted
        // back to the UI thread.
        new Thread(() -> {
            float size = getCacheSize();
            runOnUiThread(() -> tvCache.setText(size + "MB"));

        }).start();


    }


    /**
     * 取得文件夹大小
     */
    private long getFolderSize(File file){

        // Sums file lengths depth-first. If listFiles() returns null (the path is not a directory
        // or cannot be read), the loop throws, the exception is caught, and the size gathered so
        // far at that level is returned, so a null or unreadable folder counts as 0.
        long size = 0;
        try {
            File[] fileList = file.listFiles();
            for (int i = 0; i < fileList.length; i++)
            {
                //如果是子目录则递归统计
                if (fileList[i].isDirectory())
                {
                    size = size + getFolderSize(fileList[i]);
                }else
                {
                    size = size + fileList[i].length();
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return size;
    }

    /**
     * 取得缓存大小（MB，保留两位小数）
     */
    private float getCacheSize(){

        long folderSize = getFolderSize(getExternalFilesDir("resource"));
        // Converts bytes to MB and rounds to two decimals: 1572864 bytes is 1.5 MB, times 100 is
        // 150, and rounding and dividing back gives 1.5.
        float cacheSize = (float) (Math.round(folderSize / 1024f / 1024f * 100)) / 100;
        // A non-empty folder under 0.005 MB would round to 0, so it is shown as 0.01 instead; for
        // example, 3000 bytes gives 0.286 before rounding, which rounds to 0 and becomes 0.01.
        // Only an empty folder shows 0.
        if (cacheSize == 0) {
            cacheSize = folderSize == 0 ? 0f : 0.01f;
        }
        return cacheSize;
    }

    /**
     * 删除指定目录
     * @param file 要删除的file
     */
    private void deleteFolder(File file) {
        // Children are deleted first, so a directory is empty by the time its own delete runs; a
        // directory that still has entries afterwards is left in place.
        try {
            if(file.isDirectory())
            {
                File[] childFiles = file.listFiles();
                for (int i=0;i<childFiles.length;i++)
                {
                    deleteFolder(childFiles[i]);
                }
            }
            //子目录为空文件夹或者file是一个文件的时候就删除
            if(!file.isDirectory())
            {
                file.delete();
            }else if(file.listFiles().length==0)
            {
                file.delete();
            }
            // Every recursive call, one per file or folder, recomputes the full cache size and
            // posts it, so the label counts down as deletion proceeds, but the folder is walked
            // again for each entry.
            float cacheSize = getCacheSize();
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    tvCache.setText(cacheSize + "MB");

                }
            });
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
    }




    @Override
    public void onClick(View view) {
        // The intent is built for every click but started only in the agreement and contact
        // branches.
        Intent intent = new Intent(this, TextActivity.class);

        switch (view.getId()) {
            case R.id.agreement:
                intent.putExtra(TITLE, "用户协议");
                startActivity(intent);
                break;
            case R.id.agreement_2:
                intent.putExtra(TITLE, "隐私协议");
                startActivity(intent);
                break;
            case R.id.cache:
                // Confirming deletes on a new thread, so the recursive delete and the repeated
                // size walks stay off the main thread; cancel only dismisses the dialog.
                AlertDialog alertDialog = new AlertDialog.Builder(this).create();
                alertDialog.setTitle("清除缓存");
                alertDialog.setMessage("清除缓存不会影响您的草稿， 再次打开草稿时会重新加载。");
                alertDialog.setButton(DialogInterface.BUTTON_POSITIVE, "确认", (d, which) -> {
                    new Thread(()->deleteFolder(getExternalFilesDir("resource"))).start();
                });
                alertDialog.setButton(DialogInterface.BUTTON_NEGATIVE, "取消", (d, which) -> d.dismiss());
                alertDialog.show();
                break;
            case R.id.contact:
                intent.putExtra(TITLE, "联系我们");
                startActivity(intent);
                break;
        }
    }
}
