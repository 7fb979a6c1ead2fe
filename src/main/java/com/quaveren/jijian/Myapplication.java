/*
 * Sets up process-wide state when the app starts: a static instance reachable through getInstance,
 * a cache helper, the LitePal database, and the video engine's logging and asset manager. onCreate
 * then checks the video-engine license and requests a new one over the network when none is valid.
 * It also copies a bundled watermark image and portrait model out of assets and prepares template
 * fonts. Model loading runs on the disk-IO executor and font work on the network-IO executor, so
 * both finish after onCreate returns. A key that passes validation is stored in the cache helper
 * under ve_license.
 */
package com.quaveren.jijian;

import android.app.Application;
import android.content.Context;
import android.text.TextUtils;
import android.util.Log;

import com.quaveren.jijian.base.CategoryModel;
import com.quaveren.jijian.base.ListData;
import com.quaveren.jijian.utils.AppExecutors;
import com.quaveren.jijian.utils.CacheHelper;
import com.quaveren.jijian.utils.OkHttpPool;
import com.quaveren.jijian.utils.ToastUtil;
import com.quaveren.jijian.utils.Utils;
import com.quaveren.sxvideoengine.License;
import com.quaveren.sxvideoengine.SXLog;
import com.quaveren.sxvideoengine.SXTemplate;
import com.quaveren.sxvideoengine.SXVideo;

import java.io.File;
import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.lang.reflect.Method;

import org.json.JSONArray;
import org.json.JSONObject;
import org.litepal.LitePal;

public class Myapplication extends Application {

    /**
     * Set in attachBaseContext, which runs before onCreate, so getInstance returns this object
     * from then on and null before that.
     */
    private static Myapplication instance;
    /**
     * Written only by getLicense on a network thread after the key validates, so other threads may
     * see null until that request completes.
     */
    private String ve_license;
    /**
     * Used both as the asset name and as the file name under the external "model" files directory.
     */
    public static final String MODEL_NAME = "0926_model.mnn";
    private CacheHelper cacheHelper;

    public static Myapplication getInstance() {
        return instance;
    }

    public String getVELicense() {
        return ve_license;
    }

    public CacheHelper getCacheHelper() {
        return cacheHelper;
    }

    public static boolean TEST;

    @Override
    protected void attachBaseContext(Context context) {
        super.attachBaseContext(context);
        instance = this;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        cacheHelper = new CacheHelper(this);
        LitePal.initialize(this);
        SXLog.showInLogcat();
        SXVideo.initAssetManager(this, getExternalCacheDir().getAbsolutePath());
        // When no key is held, or the held key fails validation, a new one is requested
        // asynchronously; onCreate does not wait for it.
        if (!TextUtils.isEmpty(ve_license)) {
            boolean isInit = License.init(ve_license).isValid();
            if (!isInit) {
                getLicense();
            }
        } else {
            getLicense();
        }
        copyWaterMark();
        // copyModel must run before initPortraitModel because the model is read from the copied
        // path, and keeping both in one task preserves that order. The elapsed time is logged in
        // milliseconds.
        AppExecutors.getInstance().diskIO().execute(() -> {
            copyModel();
            long start = System.currentTimeMillis();
            SXVideo.initPortraitModel(getExternalFilesDir("model").getPath() + "/" + MODEL_NAME, 1);
            SXVideo.setPortraitGrade(9);
            Log.e("spend", System.currentTimeMillis() - start + "");
        });
        AppExecutors.getInstance().networkIO().execute(() -> {
            copyFonts();
        });
        closeAndroidPDialog();

    }

    private void getLicense() {
        AppExecutors.getInstance().networkIO().execute(() -> {
            try {
                // Request the VEClip_Android license
                String params = "{\"type\": \"VEClip_Android\"}";
                // Any network or JSON error in this block falls to the catch, which only prints
                // the stack trace.
                String response = OkHttpPool.request("https://api.clipservice.example/demo/licence/list", params);
                JSONObject obj = new JSONObject(response);
                // Only errno 0 counts as success; the key is read from the licence field of the
                // first element of data, so an empty array throws and is caught.
                if (obj.has("errno") && obj.getInt("errno") == 0) {
                    JSONArray arry = obj.getJSONArray("data");
                    JSONObject data = (JSONObject) arry.get(0);
                    String licenseKey = data.getString("licence");
                    boolean isInit = License.init(licenseKey).isValid();
                    if (isInit) {
                        ve_license = licenseKey;
                        cacheHelper.put("ve_license", ve_license);
                    } else {
                        // On an invalid key ve_license keeps its earlier value and the user is
                        // shown a message.
                        ToastUtil.showToast(this, "License过期，请联系我们");
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        });
    }

    private void downloadFonts(File fontsDir) {
        try {
            String coreVersion = SXTemplate.getVECurrentVersion();
            // Any ".beta" marker is removed from the core version before sending, e.g. 3.2.beta is
            // sent as 3.2.
            String paramsA = "{\"page_size\":10000, \"core_version\":\"" + ((coreVersion.contains(".beta") ? coreVersion.replace(".beta", "") : coreVersion)) + "\", \"app_version\":\"1.0.6\"}";
            String response = OkHttpPool.request("https://api.clipservice.example/source/typeface/list", paramsA);
            CategoryModel model = OkHttpPool.GSON_INSTANCE.fromJson(response, CategoryModel.class);
            // Each accepted font downloads asynchronously into fontsDir. Only a file whose saved
            // path contains 思源黑体 is registered with the template engine, replacing the engine's
            // font list.
            for (ListData item : model.data.list) {
                if (judgeFontName(item.name)){
                    OkHttpPool.download(item.url, fontsDir.getPath(), new OkHttpPool.DownloadListener() {
                        @Override
                        public void onProgress(int current) {

                        }

                        @Override
                        public void onSuccess(File file) {
                            if (file.getPath().contains("思源黑体")) {
                                SXTemplate.setFontFiles(new String[]{file.getPath()});
                            }
                        }

                        @Override
                        public void onFail(Exception e) {
                            // A failed 思源黑体 download points templates at the system CJK font.
                            if (item.name.contains("思源黑体")) {
                                SXTemplate.setFontFiles(new String[]{"/system/fonts/NotoSansCJK-Regular.ttc"});
                            }
                            e.printStackTrace();
                        }
                    });
                }
            }
        } catch (Exception e) {
            // A failure fetching or parsing the list falls back to the system CJK font, so
            // templates still get a font.
            SXTemplate.setFontFiles(new String[]{"/system/fonts/NotoSansCJK-Regular.ttc"});
            e.printStackTrace();
        }
    }


    /**
     * An empty directory triggers a download. If any file path contains SourceHanSansCN, every
     * file is deleted and the list is downloaded again. Otherwise the directory is assumed to hold
     * 39思源黑体.otf, which is registered directly without checking that it exists.
     */
    private void copyFonts() {
        File fontsDir = getExternalFilesDir("fonts");
        File[] fonts = fontsDir.listFiles();
        if (fonts.length > 0) {
            boolean isNew = false;
            for (File font : fonts) {
                if (font.getPath().contains("SourceHanSansCN")) {
                    isNew = true;
                    break;
                }
            }
            if (isNew) {
                for (File font : fonts) {
                    font.delete();
                }
                downloadFonts(fontsDir);
            } else {
                SXTemplate.setFontFiles(new String[]{fontsDir.getPath() + "/39思源黑体.otf"});
            }
        } else {
            downloadFonts(fontsDir);
        }
    }
    /**
     * Returns false for the four listed names so downloadFonts skips them; every other name
     * passes, including an empty one.
     */
    private boolean judgeFontName(String name) {
        if (name.contains("锐字真言体") || name.contains("庆科黄油体") || name.contains("快乐体") || name.contains("优设标题黑")) {
            return false;
        }
        return true;
    }
    /**
     * Copies from assets only when the target is missing, so later launches reuse the existing
     * copy.
     */
    private void copyModel() {
        File modelFile = new File(getExternalFilesDir("model").getPath(), MODEL_NAME);
        if (!modelFile.exists()) {
            Utils.copyFileFromAssets(this, MODEL_NAME, modelFile.getPath());
        }
    }

    /**
     * Same path that copyWaterMark writes to; the file is absent until that copy has run.
     */
    public String getWaterMarkPath() {
        return getExternalFilesDir("waterMark").getPath() + "/watermark.png";
    }

    private void copyWaterMark() {
        File waterMarkDir = getExternalFilesDir("waterMark");
        File[] files = waterMarkDir.listFiles();
        // Copies only when the directory is empty; any existing file, whatever its name, prevents
        // the copy.
        if (files.length <= 0) {
            Utils.copyFileFromAssets(this, "watermark.png", waterMarkDir.getPath() + "/watermark.png");
        }
    }

    // Suppresses the hidden API warning dialog on Android P via reflection
    private void closeAndroidPDialog() {
        try {
            // A failure here is only printed, and the second block still runs.
            Class aClass = Class.forName("android.content.pm.PackageParser$Package");
            Constructor declaredConstructor = aClass.getDeclaredConstructor(String.class);
            declaredConstructor.setAccessible(true);
        } catch (Exception e) {
            e.printStackTrace();
        }
        try {
            Class cls = Class.forName("android.app.ActivityThread");
            Method declaredMethod = cls.getDeclaredMethod("currentActivityThread");
            declaredMethod.setAccessible(true);
            // currentActivityThread is static, so it is invoked with a null receiver. The flag is
            // then set on the returned object.
            Object activityThread = declaredMethod.invoke(null);
            Field mHiddenApiWarningShown = cls.getDeclaredField("mHiddenApiWarningShown");
            mHiddenApiWarningShown.setAccessible(true);
            mHiddenApiWarningShown.setBoolean(activityThread, true);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
