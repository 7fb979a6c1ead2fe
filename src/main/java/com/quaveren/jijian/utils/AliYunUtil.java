package com.quaveren.jijian.utils;

import com.alibaba.sdk.android.oss.ClientConfiguration;
import com.alibaba.sdk.android.oss.ClientException;
import com.alibaba.sdk.android.oss.OSS;
import com.alibaba.sdk.android.oss.OSSClient;
import com.alibaba.sdk.android.oss.ServiceException;
import com.alibaba.sdk.android.oss.callback.OSSCompletedCallback;
import com.alibaba.sdk.android.oss.common.auth.OSSCredentialProvider;
import com.alibaba.sdk.android.oss.common.auth.OSSPlainTextAKSKCredentialProvider;
import com.alibaba.sdk.android.oss.model.PutObjectRequest;
import com.alibaba.sdk.android.oss.model.PutObjectResult;
import com.quaveren.jijian.Myapplication;

/**
 * Uploads files to the media bucket through the Alibaba OSS SDK. Uploaded objects are read back
 * as http://media-bucket.example/&lt;objectName&gt; (the bucket's own domain, used as endpoint).
 */
public class AliYunUtil {

    private static final String ENDPOINT = "http://media-bucket.example";
    private static final String BUCKET = "media-bucket";
    // No access key ships with the app; the server refuses unsigned uploads and onFailed is called.
    private static final String ACCESS_KEY_ID = "";
    private static final String ACCESS_KEY_SECRET = "";

    private static AliYunUtil instance;
    private final OSS oss;

    private AliYunUtil() {
        OSSCredentialProvider provider = new OSSPlainTextAKSKCredentialProvider(ACCESS_KEY_ID, ACCESS_KEY_SECRET);
        oss = new OSSClient(Myapplication.getInstance().getApplicationContext(), ENDPOINT, provider, new ClientConfiguration());
    }

    public static synchronized AliYunUtil getInstance() {
        if (instance == null) {
            instance = new AliYunUtil();
        }
        return instance;
    }

    /**
     * Runs asynchronously; the listener is called on the SDK's thread. Progress is in bytes sent,
     * capped at Integer.MAX_VALUE.
     */
    public void upload(String localPath, String objectName, AliYunUploadListener listener) {
        PutObjectRequest request = new PutObjectRequest(BUCKET, objectName, localPath);
        request.setProgressCallback((req, currentSize, totalSize) -> listener.onProgress((int) Math.min(currentSize, Integer.MAX_VALUE)));
        oss.asyncPutObject(request, new OSSCompletedCallback<PutObjectRequest, PutObjectResult>() {
            @Override
            public void onSuccess(PutObjectRequest req, PutObjectResult result) {
                listener.onSuccess();
            }

            @Override
            public void onFailure(PutObjectRequest req, ClientException clientException, ServiceException serviceException) {
                listener.onFailed(clientException, serviceException);
            }
        });
    }

    public interface AliYunUploadListener {
        void onSuccess();

        void onFailed(ClientException clientException, ServiceException serviceException);

        void onProgress(int currentSize);
    }
}
