/*
 * Uploads a picked image to object storage, sends its bucket URL to HTTP image services (face
 * detection, keying, cartoon, aging, background fill, face merge), downloads each result into the
 * app's external cache and assigns it to a media slot of the shared TemplateModel.
 * upLoadAndProcessAi is the entry point. It shrinks large images, uploads them under a timestamped
 * name, then branches on the picked slot's UI key, usually filling that slot and a paired slot
 * found with searchWithUiKey. The process* methods each post one JSON body and return a Rect or
 * URL, or null on failure. The download helpers and processKeyingCartoon finish their paths by
 * running the caller's Runnable, after a toast when a step fails.
 */
package com.quaveren.jijian.utils;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Rect;
import android.text.TextUtils;

import com.alibaba.sdk.android.oss.ClientException;
import com.alibaba.sdk.android.oss.ServiceException;
import com.quaveren.jijian.Myapplication;
import com.quaveren.jijian.standardtemplate.model.MediaUiModel;
import com.quaveren.jijian.standardtemplate.model.MediaUiModel2;
import com.quaveren.jijian.standardtemplate.model.TemplateModel;

import java.io.File;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Each instance works against one TemplateModel, so it must be built for the template whose slots
 * are being filled.
 */
public class AiProcessUtil{

    /**
     * Source of every paired slot; searchWithUiKey can return null when the template lacks a key,
     * which most branches below check before use.
     */
    TemplateModel mTemplateModel;

    public AiProcessUtil(TemplateModel templateModel) {
        mTemplateModel = templateModel;
    }

    /**
     * Sends the bucket URL of an uploaded file to the face-detection service and reads
     * FaceRectangles as [x, y, width, height]. For [100, 50, 200, 240] this gives left 100, top
     * 50, right 300, bottom 290. requestAI returns the response text directly, so the call blocks
     * until the service answers; any thrown exception, from network or JSON parsing, ends in the
     * null return below.
     */
    public Rect processDetectFace(String fileName) {
        try {
            JSONObject body = new JSONObject();
            body.put("image_url","http://media-bucket.example/" + fileName);

            String result = OkHttpPool.requestAI("https://ai-service.example/ai/images/defect-face", body.toString());
            JSONObject object = new JSONObject(result);
            // A missing errno defaults to -1, so only an explicit 0 counts as success; any other
            // value falls through to null.
            if (object.optInt("errno", -1) == 0) {
                if (object.getJSONObject("data").has("FaceRectangles")) {
                    JSONArray jsonArray = object.getJSONObject("data").getJSONArray("FaceRectangles");
                    Rect rect = new Rect();
                    // optInt yields 0 for an absent index, so a short array produces a rect with
                    // zero width or height instead of an exception.
                    rect.left = jsonArray.optInt(0);
                    rect.top = jsonArray.optInt(1);
                    rect.right = jsonArray.optInt(0) + jsonArray.optInt(2);
                    rect.bottom = jsonArray.optInt(1) + jsonArray.optInt(3);
                    return rect;
                }

            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * Asks the segmentation service to cut the subject out of the uploaded file and returns
     * data.image_url, or null under the same rules as processDetectFace. Callers both download
     * this URL and pass it to processFill as the mask.
     */
    public String processKeying(String fileName) {
        try {
            JSONObject body = new JSONObject();
            body.put("image_url","http://media-bucket.example/" + fileName);
            String result = OkHttpPool.requestAI("https://ai-service.example/render/charge/image/segment", body.toString());
            JSONObject object = new JSONObject(result);
            if (object.optInt("errno", -1) == 0) {
                if (object.getJSONObject("data").has("image_url")) {
                    String url = object.getJSONObject("data").getString("image_url");
                    return url;
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * Unlike the other calls, fileName must already be a full URL: callers prepend the bucket
     * address themselves, which lets processKeyingCartoon pass a re-uploaded temp file. type picks
     * the style; this class uses "anime" and "handdrawn".
     */
    public String processCartoon(String fileName,String type) {
        try {
            JSONObject body = new JSONObject();
            body.put("image_url",fileName);
            body.put("type",type);
            // Android's JSONObject.toString escapes '/' as '\/'; the replace restores plain
            // slashes in the URLs before the body is sent.
            String result = OkHttpPool.requestAI("https://ai-service.example/ai/images/face-change-cartoon", body.toString().replace("\\/","/"));
            JSONObject object = new JSONObject(result);
            if (object.optInt("errno", -1) == 0) {
                if (object.getJSONObject("data").has("ImageURL")) {
                    String url = object.getJSONObject("data").getString("ImageURL");
                    return url;
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * Requests an age-changed face with a fixed age of 10 and returns data.url, or null.
     */
    public String processYoung(String fileName) {
        try {
            JSONObject body = new JSONObject();
            body.put("image_url","http://media-bucket.example/" + fileName);
            body.put("age",10);
            String result = OkHttpPool.requestAI("https://ai-service.example/ai/images/face-change-age", body.toString().replace("\\/","/"));
            JSONObject object = new JSONObject(result);
            if (object.optInt("errno", -1) == 0) {
                if (object.getJSONObject("data").has("url")) {
                    String url = object.getJSONObject("data").getString("url");
                    return url;
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * origin is a bucket file name while keying is the full URL returned by processKeying, sent as
     * mask_url; returns data.imageUrl, which callers place into the background fill slot.
     */
    public String processFill(String origin,String keying) {
        try {
            JSONObject body = new JSONObject();
            body.put("image_url","http://media-bucket.example/" + origin);
            body.put("mask_url",keying);
            String result = OkHttpPool.requestAI("https://ai-service.example/ai/images/image-fix", body.toString().replace("\\/","/"));
            JSONObject object = new JSONObject(result);
            if (object.optInt("errno", -1) == 0) {
                if (object.getJSONObject("data").has("imageUrl")) {
                    String url = object.getJSONObject("data").getString("imageUrl");
                    return url;
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * Merges the uploaded face into the service-side template named by templateId and returns
     * data.ImageURL, or null. Each service names its result key differently (ImageURL, image_url,
     * imageUrl, url), so each method reads its own.
     */
    public String processMergeFace(String fileName,String templateId) {
        try {
            JSONObject body = new JSONObject();
            body.put("image_url","http://media-bucket.example/" + fileName);
            body.put("template_id",templateId);
            String result = OkHttpPool.requestAI("https://ai-service.example/ai/images/merge-face-image", body.toString());
            JSONObject object = new JSONObject(result);
            if (object.optInt("errno", -1) == 0) {
                if (object.getJSONObject("data").has("ImageURL")) {
                    String url = object.getJSONObject("data").getString("ImageURL");
                    return url;
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * Downloads a result URL into the external cache dir under fileName and, on success, points
     * model at the local file. A null model or null url skips the download, and each branch runs
     * runnable once per call. Since the cache name is fileName, two downloads in one flow need
     * distinct names, which is why callers use "fill_" and "_1" to "_3" variants.
     */
    public void downloadAiProcessImageAndApply(final String url,String fileName, final String finalPath, MediaUiModel model, Runnable runnable) {
        if (model == null) {
            runnable.run();
            return;
        } else if (url == null) {
            runnable.run();
            return;
        }
        OkHttpPool.download(url,
                Myapplication.getInstance().getApplicationContext().getExternalCacheDir().getPath() + "/" + fileName, new OkHttpPool.DownloadListener() {
                    @Override
                    public void onSuccess(File file) {
                        model.setImageAsset(file.getPath());
                        runnable.run();
                    }

                    @Override
                    public void onFail(Exception e) {
                        e.printStackTrace();
                        // The failure toast is shown before runnable so the caller's follow-up
                        // still happens after a failed download.
                        ToastUtil.showToast(Myapplication.getInstance().getApplicationContext(),"下载失败！");
                        runnable.run();
                    }

                    @Override
                    public void onProgress(int progress) {

                    }
                });
    }

    /**
     * An empty or null tempUrl shows the recognition-failed toast and runs runnable. Otherwise the
     * result goes to the slot under fusionKey; a missing slot reaches the null-model branch of
     * downloadAiProcessImageAndApply, which only runs runnable.
     */
    public void downloadMergeFace(String tempUrl,String fileName,String finalPath, String fusionKey, Runnable runnable) {
        if (!TextUtils.isEmpty(tempUrl)) {
            downloadAiProcessImageAndApply(tempUrl, fileName, finalPath, mTemplateModel.searchWithUiKey(fusionKey),runnable);
        } else {
            ToastUtil.showToast(Myapplication.getInstance().getApplicationContext(), "识别失败！");
            runnable.run();
        }
    }

    /**
     * Chains keying and cartoon. model receives the local original and the keyed result is
     * downloaded under a timestamp name. That file is uploaded back to the bucket under the same
     * name so the cartoon service can read it by URL, cartooned in "anime" style, and downloaded
     * into model2. Either model being null stops the chain before any request. Each failing step
     * toasts and runs runnable, so runnable runs once whichever step ends the chain.
     */
    private void processKeyingCartoon(MediaUiModel model,MediaUiModel model2, String fileName, String finalPath, Runnable runnable) {
        if (model == null || model2 == null){
            runnable.run();
            return;
        }
        model.setImageAsset(finalPath);//扣图和漫画使用一张原图
        String url = processKeying(fileName);
        if (!TextUtils.isEmpty(url)) {
            // The same timestamp serves as the cache file name and the bucket key, which lets the
            // cartoon request below build its URL from it.
            String tempFileName = System.currentTimeMillis() + "";
            OkHttpPool.download(url,
                    Myapplication.getInstance().getApplicationContext().getExternalCacheDir().getPath() + "/" + tempFileName, new OkHttpPool.DownloadListener() {
                        @Override
                        public void onSuccess(File file) {
                            // The re-upload is needed because the keyed image only exists locally
                            // after download, while processCartoon takes a URL.
                            AliYunUtil.getInstance().upload(file.getPath(), tempFileName, new AliYunUtil.AliYunUploadListener() {
                                @Override
                                public void onSuccess() {
                                    String url = processCartoon("http://media-bucket.example/" + tempFileName,"anime");
                                    if (!TextUtils.isEmpty(url)) {
                                        downloadAiProcessImageAndApply(url, fileName, finalPath, model2,runnable);
                                    } else {
                                        ToastUtil.showToast(Myapplication.getInstance().getApplicationContext(), "识别失败！");
                                        runnable.run();
                                    }
                                }

                                @Override
                                public void onFailed(ClientException clientException, ServiceException serviceException) {
                                    ToastUtil.showToast(Myapplication.getInstance().getApplicationContext(), "上传图片失败！");
                                    runnable.run();
                                }

                                @Override
                                public void onProgress(int currentSize) {

                                }
                            });
                        }

                        @Override
                        public void onFail(Exception e) {
                            e.printStackTrace();
                            ToastUtil.showToast(Myapplication.getInstance().getApplicationContext(),"下载失败！");
                            runnable.run();
                        }

                        @Override
                        public void onProgress(int progress) {

                        }
                    });
        }else {
            ToastUtil.showToast(Myapplication.getInstance().getApplicationContext(), "识别失败！");
            runnable.run();
        }
    }

    // Large images are scaled so that the shorter side becomes 1080 before upload.
    private static String scaleBitmapForFaceDetect(String imagePath){
        BitmapFactory.Options bitmapOptions = new BitmapFactory.Options();
        // Decoding only the bounds reads width and height without allocating pixels, so small
        // images return without a full decode.
        bitmapOptions.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(imagePath, bitmapOptions);
        int width = bitmapOptions.outWidth;
        int height = bitmapOptions.outHeight;
        // Images under 1928 on both sides are uploaded unchanged.
        if(!(width >= 1928 || height >= 1928)){
            return imagePath;
        }
        // finalH is really the target width. Landscape 4000x3000 gives 1080 / (3000/4000) = 1440,
        // and portrait 3000x4000 gives 1080. The factor finalH over the width then scales them to
        // 1440x1080 and 1080x1440, so the shorter side is 1080 either way.
        int finalH = width >= height ? (int) (1080 / ((float)height / width)) : 1080;

        Bitmap bitmap = BitmapFactory.decodeFile(imagePath);
        Bitmap outBitmap = Utils.scaleBitmap(bitmap, (float) finalH / bitmap.getWidth());
        // The full-size bitmap is recycled once the scaled copy exists; outBitmap is the one
        // saved.
        bitmap.recycle();
        // The scaled copy gets a new timestamped .jpg in the external files "cache" dir. This
        // path, not the original, becomes finalPath for the upload and for the slots' local image.
        String finalPath  = Myapplication.getInstance().getApplicationContext().getExternalFilesDir("cache").getPath() + "/" + System.currentTimeMillis() + ".jpg";
        Utils.saveBitmap2(outBitmap,finalPath);
        return finalPath;
    }

    /**
     * type becomes the extension of the bucket name, giving "<timestamp>.<type>". fileName is what
     * every service call receives, while finalPath is the local image put into slots. Only a
     * MediaUiModel2 is dispatched by UI key; for other model types the success callback does
     * nothing else.
     */
    public void upLoadAndProcessAi(final String type, final String path, MediaUiModel mModel, Runnable runnable) {
        final String fileName = System.currentTimeMillis() + "." + type;
        final String finalPath = scaleBitmapForFaceDetect(path);
        AliYunUtil.getInstance().upload(finalPath, fileName, new AliYunUtil.AliYunUploadListener() {
            @Override
            public void onSuccess() {

                if (mModel instanceof MediaUiModel2){
                    MediaUiModel2 model = (MediaUiModel2)mModel;
                    // The detected rect is stored with the image on this slot, and face_origin, if
                    // present, shows the same local image without a rect. runnable runs whether
                    // detection succeeded or not.
                    if ("face_detect".equals(model.getUiKey())) {
                        Rect rect = processDetectFace(fileName);
                        if (rect != null) {
                            mModel.setImageAssetWithRect(finalPath, rect);
                            if (mTemplateModel.searchWithUiKey("face_origin") != null){
                                mTemplateModel.searchWithUiKey("face_origin").setImageAsset(finalPath);
                            }
                        } else {
                            ToastUtil.showToast(Myapplication.getInstance().getApplicationContext(),"识别失败！");
                        }
                        runnable.run();
                    } else if ("face_origin".equals(model.getUiKey())) {
                        // This branch only proceeds when a face_detect slot exists; the rect goes
                        // to that slot, and without one nothing is set before runnable runs.
                        MediaUiModel2 face_detect = mTemplateModel.searchWithUiKey("face_detect");
                        if (face_detect != null) {
                            Rect rect = processDetectFace(fileName);
                            if (rect != null) {
                                mModel.setImageAsset(finalPath);
                                face_detect.setImageAssetWithRect(finalPath, rect);
                            } else {
                                ToastUtil.showToast(Myapplication.getInstance().getApplicationContext(), "识别失败！");
                            }
                        }
                        runnable.run();
                    } else if (model.getUiKey() != null && model.getUiKey().contains("face_fusion")){
                        // Any key containing face_fusion triggers three merges against fixed
                        // templates, one each for slots face_fusion1 to face_fusion3. All three
                        // requests finish before any download starts. Each downloadMergeFace call
                        // runs runnable on its own, so runnable runs three times on this path.
                        String url1 = processMergeFace(fileName,"f27d3fd9-c8de-4605-9501-cc40b4636bd5");
                        String url2 = processMergeFace(fileName,"157d33d4-069e-4df3-b75d-80c09d7c2a25");
                        String url3 = processMergeFace(fileName,"40fd373d-4cf5-4adb-98e0-a8ea3c89baaf");

                        downloadMergeFace(url1, fileName + "_1", finalPath, "face_fusion1",runnable);
                        downloadMergeFace(url2,fileName + "_2",finalPath,"face_fusion2",runnable);
                        downloadMergeFace(url3,fileName + "_3",finalPath,"face_fusion3",runnable);

                    } else if ("cartoon_new_hand drawn".equals(model.getUiKey())) {
                        // The hand-drawn result goes into this slot, and the paired origin slot
                        // gets the local image.
                        String url = processCartoon("http://media-bucket.example/" + fileName,"handdrawn");
                        if (!TextUtils.isEmpty(url)) {
                            downloadAiProcessImageAndApply(url, fileName, finalPath, mModel,runnable);
                            if (mTemplateModel.searchWithUiKey("cartoon_origin_hand drawn") != null){
                                mTemplateModel.searchWithUiKey("cartoon_origin_hand drawn").setImageAsset(finalPath);
                            }
                        } else {
                            ToastUtil.showToast(Myapplication.getInstance().getApplicationContext(), "识别失败！");
                            runnable.run();
                        }
                    } else if ("cartoon_origin_hand drawn".equals(model.getUiKey())) {
                        // Mirror of the branch above: this slot keeps the local image and the
                        // result goes to cartoon_new_hand drawn. The cartoon request is made even
                        // when that slot is missing, and then only runnable runs.
                        mModel.setImageAsset(finalPath);
                        String url = processCartoon("http://media-bucket.example/" + fileName,"handdrawn");
                        MediaUiModel2 handDrawnModel = mTemplateModel.searchWithUiKey("cartoon_new_hand drawn");
                        if (handDrawnModel != null) {
                            if (!TextUtils.isEmpty(url)) {
                                downloadAiProcessImageAndApply(url, fileName, finalPath, handDrawnModel,runnable);
                            } else {
                                ToastUtil.showToast(Myapplication.getInstance().getApplicationContext(), "识别失败！");
                                runnable.run();
                            }
                        }else {
                            runnable.run();
                        }
                    } else if ("keying".equals(model.getUiKey())) {
                        // With a keying_origin slot this is a plain pair. Without one, the
                        // template is treated as keying plus origin and background fill slots, and
                        // the keyed URL also serves as the fill mask.
                        MediaUiModel originModel = mTemplateModel.searchWithUiKey("keying_origin");
                        if (originModel != null) {
                            String url = processKeying(fileName);
                            if (!TextUtils.isEmpty(url)) {
                                downloadAiProcessImageAndApply(url, fileName, finalPath, mModel,runnable);
                                originModel.setImageAsset(finalPath);
                            } else {
                                ToastUtil.showToast(Myapplication.getInstance().getApplicationContext(), "识别失败！");
                                runnable.run();
                            }
                        }else {
                            String keyingUrl = processKeying(fileName);
                            if (!TextUtils.isEmpty(keyingUrl)) {
                                downloadAiProcessImageAndApply(keyingUrl, fileName, finalPath, mModel,runnable);
                                MediaUiModel keyingOriginModel = mTemplateModel.searchWithUiKey("origin");
                                if (keyingOriginModel != null){
                                    keyingOriginModel.setImageAsset(finalPath);
                                }
                                MediaUiModel2 backgroundModel = mTemplateModel.searchWithUiKey("background fill");
                                if (backgroundModel != null){
                                    String backgroundUrl = processFill(fileName,keyingUrl);
                                    // The "fill_" cache name keeps the fill result from
                                    // overwriting the keyed download. This path starts two
                                    // downloads, and each one runs runnable.
                                    downloadAiProcessImageAndApply(backgroundUrl, "fill_" + fileName, finalPath, backgroundModel,runnable);
                                }
                            } else {
                                ToastUtil.showToast(Myapplication.getInstance().getApplicationContext(), "识别失败！");
                                runnable.run();
                            }
                        }

                    } else if ("origin".equals(model.getUiKey())) {//扣图_原图
                        // Needs a keying slot; the same keyed URL feeds that slot and, when
                        // present, the background fill request, while this slot keeps the local
                        // image.
                        MediaUiModel2 keyingModel = mTemplateModel.searchWithUiKey("keying");
                        if (keyingModel != null) {
                            String keyingUrl = processKeying(fileName);
                            if (!TextUtils.isEmpty(keyingUrl)) {
                                downloadAiProcessImageAndApply(keyingUrl, fileName, finalPath, keyingModel,runnable);
                                MediaUiModel2 backgroundModel = mTemplateModel.searchWithUiKey("background fill");
                                if (backgroundModel != null){
                                    String backgroundUrl = processFill(fileName,keyingUrl);
                                    downloadAiProcessImageAndApply(backgroundUrl, "fill_" + fileName, finalPath, backgroundModel,runnable);
                                }
                                mModel.setImageAsset(finalPath);
                            } else {
                                ToastUtil.showToast(Myapplication.getInstance().getApplicationContext(), "识别失败！");
                                runnable.run();
                            }
                        } else {
                            runnable.run();
                        }

                    } else if ("keying_cartoon".equals(model.getUiKey())) {
                        // keying_origin acts as the original and this slot receives the cartoon. A
                        // missing keying_origin makes processKeyingCartoon only run runnable.
                        MediaUiModel2 keyingOrigin = mTemplateModel.searchWithUiKey("keying_origin");
                        processKeyingCartoon(keyingOrigin,mModel, fileName, finalPath,runnable);

                    } else if ("keying_origin".equals(model.getUiKey())) {
                        // A keying slot means a plain keying pair, and the return keeps the
                        // cartoon chain from also starting. Otherwise keying_cartoon receives the
                        // chain's result.
                        MediaUiModel2 keyingModel = mTemplateModel.searchWithUiKey("keying");
                        if (keyingModel != null) {
                            String keyingUrl = processKeying(fileName);
                            if (!TextUtils.isEmpty(keyingUrl)) {
                                downloadAiProcessImageAndApply(keyingUrl, fileName, finalPath, keyingModel,runnable);
                                mModel.setImageAsset(finalPath);
                            } else {
                                ToastUtil.showToast(Myapplication.getInstance().getApplicationContext(), "识别失败！");
                                runnable.run();
                            }
                            return;
                        }

                        MediaUiModel2 keyingCartoonModel = mTemplateModel.searchWithUiKey("keying_cartoon");
                        processKeyingCartoon(mModel,keyingCartoonModel,fileName,finalPath,runnable);
                    } else if ("girl_young_origin".equals(model.getUiKey()) || "boy_young_origin".equals(model.getUiKey())) {
                        // The girl and boy variants differ only in the target slot, girl_young_new
                        // or boy_young_new. The aging request is made before that slot is looked
                        // up.
                        String url = processYoung(fileName);
                        if (!TextUtils.isEmpty(url)) {
                            mModel.setImageAsset(finalPath);
                            MediaUiModel2 newMediaModel = null;
                            if ("girl_young_origin".equals(model.getUiKey())){
                                newMediaModel = mTemplateModel.searchWithUiKey("girl_young_new");
                            }else if ("boy_young_origin".equals(model.getUiKey())){
                                newMediaModel = mTemplateModel.searchWithUiKey("boy_young_new");
                            }
                            if (newMediaModel != null) {
                                downloadAiProcessImageAndApply(url, fileName, finalPath, newMediaModel,runnable);
                            }else {
                                runnable.run();
                            }
                        } else {
                            ToastUtil.showToast(Myapplication.getInstance().getApplicationContext(), "识别失败！");
                            runnable.run();
                        }
                    } else {
                        if (model.getUiKey() != null && model.getUiKey().contains("keying_")){
                            // Numbered pairs: "keying_origin_2" loses "_origin" to find
                            // "keying_2", and "keying_2" becomes "keying_origin_2". The origin
                            // test must come first because every origin key also contains
                            // "keying_".
                            if (model.getUiKey().contains("keying_origin_")){
                                String newUiKey = model.getUiKey().replace("_origin","");
                                MediaUiModel2 keyingModel = mTemplateModel.searchWithUiKey(newUiKey);
                                if (keyingModel != null) {
                                    String keyingUrl = processKeying(fileName);
                                    if (!TextUtils.isEmpty(keyingUrl)) {
                                        downloadAiProcessImageAndApply(keyingUrl, fileName, finalPath, keyingModel,runnable);
                                        model.setImageAsset(finalPath);
                                    } else {
                                        ToastUtil.showToast(Myapplication.getInstance().getApplicationContext(), "识别失败！");
                                        runnable.run();
                                    }
                                } else {
                                    runnable.run();
                                }
                            }else {
                                String newUiKey = model.getUiKey().replace("keying_","keying_origin_");
                                MediaUiModel2 keyingOrigin = mTemplateModel.searchWithUiKey(newUiKey);
                                if (keyingOrigin != null) {
                                    String key = processKeying(fileName);
                                    if (!TextUtils.isEmpty(key)) {
                                        downloadAiProcessImageAndApply(key, fileName, finalPath, model,runnable);
                                        keyingOrigin.setImageAsset(finalPath);
                                    } else {
                                        ToastUtil.showToast(Myapplication.getInstance().getApplicationContext(), "识别失败！");
                                        runnable.run();
                                    }
                                } else {
                                    runnable.run();
                                }
                            }
                        } else {
                            // Keys matching no branch only run runnable.
                            runnable.run();
                        }
                    }
                }
            }

            @Override
            public void onFailed(ClientException clientException, ServiceException serviceException) {
                // A failed upload leaves no bucket file for the services to read, so processing
                // stops here with a toast and runnable.
                ToastUtil.showToast(Myapplication.getInstance().getApplicationContext(), "上传图片失败！");
                runnable.run();
            }

            @Override
            public void onProgress(int currentSize) {

            }
        });
    }
}
