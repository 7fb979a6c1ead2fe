package com.quaveren.jijian.utils;

import com.google.gson.Gson;
import com.quaveren.jijian.base.CategoryModel;
import com.quaveren.jijian.base.ListData;
import com.quaveren.jijian.edit.data.ActionItem;

import org.json.JSONObject;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.HttpUrl;
import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;
import okhttp3.ResponseBody;

/**
 * Every network call of the app. request, requestAI and getDataList block the calling thread;
 * download runs on OkHttp's own threads and reports through its listener.
 * When the system property jijian.server (e.g. http://127.0.0.1:PORT) is set, every request and
 * download goes to that server, keeping the path and query of the URL.
 */
public class OkHttpPool {

    public static final Gson GSON_INSTANCE = new Gson();

    // Base of the signed requests (getHeader + request(body, headers)).
    private static final String BASE_URL = "https://api.jijian.example";
    // Base of the resource catalogues read by getDataList.
    private static final String RESOURCE_URL = "https://api.materials.example";

    private static final MediaType JSON = MediaType.get("application/json; charset=utf-8");

    private static final OkHttpClient CLIENT = new OkHttpClient.Builder()
            .connectTimeout(10, TimeUnit.SECONDS)
            .readTimeout(30, TimeUnit.SECONDS)
            .build();

    // The AI services answer only after processing the image.
    private static final OkHttpClient AI_CLIENT = CLIENT.newBuilder()
            .readTimeout(120, TimeUnit.SECONDS)
            .build();

    public interface DownloadListener {
        void onSuccess(File file);

        void onProgress(int progress);

        void onFail(Exception e);
    }

    /**
     * The URL to really use: scheme, host and port of the jijian.server setting when it is set.
     */
    private static HttpUrl route(String url) {
        HttpUrl httpUrl = HttpUrl.get(url);
        String server = System.getProperty("jijian.server");
        if (server == null || server.isEmpty()) {
            return httpUrl;
        }
        HttpUrl target = HttpUrl.get(server);
        return httpUrl.newBuilder()
                .scheme(target.scheme())
                .host(target.host())
                .port(target.port())
                .build();
    }

    private static String post(OkHttpClient client, String url, String json, Map<String, String> headers) throws IOException {
        Request.Builder builder = new Request.Builder()
                .url(route(url))
                .post(RequestBody.create(json, JSON));
        if (headers != null) {
            for (Map.Entry<String, String> entry : headers.entrySet()) {
                builder.header(entry.getKey(), entry.getValue());
            }
        }
        try (Response response = client.newCall(builder.build()).execute()) {
            if (!response.isSuccessful()) {
                throw new IOException("Unexpected code " + response.code());
            }
            return response.body().string();
        }
    }

    /**
     * POSTs the JSON string to url and returns the answer's body.
     */
    public static String request(String url, String json) throws IOException {
        return post(CLIENT, url, json, null);
    }

    /**
     * Signed request: POSTs body to BASE_URL plus the path that getHeader put in the headers.
     */
    public static String request(String body, Map<String, String> headers) throws IOException {
        return post(CLIENT, BASE_URL + headers.get("path"), body, headers);
    }

    public static String requestAI(String url, String json) throws IOException {
        return post(AI_CLIENT, url, json, null);
    }

    /**
     * Headers of a signed request: the path, a timestamp and sign = md5(path + json + timestamp).
     * Build the JSON completely before calling this; the body sent must be json.toString().
     */
    public static Map<String, String> getHeader(String path, JSONObject json) {
        String timestamp = String.valueOf(System.currentTimeMillis() / 1000);
        Map<String, String> headers = new LinkedHashMap<>();
        headers.put("path", path);
        headers.put("timestamp", timestamp);
        headers.put("sign", md5(path + json.toString() + timestamp));
        return headers;
    }

    private static String md5(String text) {
        try {
            byte[] digest = MessageDigest.getInstance("MD5").digest(text.getBytes(StandardCharsets.UTF_8));
            StringBuilder sb = new StringBuilder();
            for (byte b : digest) {
                sb.append(String.format("%02x", b & 0xff));
            }
            return sb.toString();
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }

    /**
     * Catalogue of one resource type: fills titleList with the category names (in server order)
     * and returns the items of each category keyed by that name. With addNone every list starts
     * with a "无" item (empty srcPath and actionType). The last flag is false at every call site
     * and changes nothing.
     */
    public static HashMap<String, List<ActionItem>> getDataList(int type, ArrayList<String> titleList, boolean addNone, boolean unused) throws IOException {
        JSONObject categoryJson = new JSONObject();
        HashMap<String, List<ActionItem>> map = new HashMap<>();
        try {
            categoryJson.put("type", type);
        } catch (Exception e) {
            throw new IOException(e);
        }
        CategoryModel categories = GSON_INSTANCE.fromJson(request(RESOURCE_URL + "/source/category/list", categoryJson.toString()), CategoryModel.class);
        if (categories.errno != 0) {
            throw new IOException("Unexpected code " + categories.errno);
        }
        titleList.clear();
        for (ListData category : categories.data.list) {
            JSONObject itemJson = new JSONObject();
            try {
                itemJson.put("type", type);
                itemJson.put("category_id", category.id);
                itemJson.put("page_size", 10000);
            } catch (Exception e) {
                throw new IOException(e);
            }
            CategoryModel items = GSON_INSTANCE.fromJson(request(RESOURCE_URL + "/source/sources/list", itemJson.toString()), CategoryModel.class);
            if (items.errno != 0) {
                throw new IOException("Unexpected code " + items.errno);
            }
            List<ActionItem> list = new ArrayList<>();
            if (addNone) {
                list.add(new ActionItem("无", "", ""));
            }
            for (ListData listData : items.data.list) {
                list.add(changeData(listData));
            }
            titleList.add(category.name);
            map.put(category.name, list);
        }
        return map;
    }

    /**
     * A list entry as an ActionItem: name, cover as srcPath, download url as actionType.
     */
    public static ActionItem changeData(ListData listData) {
        ActionItem item = new ActionItem(listData.name, listData.cover_image, listData.url);
        item.id = listData.id;
        return item;
    }

    /**
     * Downloads url into the folder dir as dir/getNameFromUrl(url), asynchronously. Progress is
     * in percent; callbacks run on OkHttp's threads.
     */
    public static void download(String url, String dir, DownloadListener listener) {
        Request request;
        try {
            request = new Request.Builder().url(route(url)).build();
        } catch (IllegalArgumentException e) {
            listener.onFail(e);
            return;
        }
        CLIENT.newCall(request).enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                listener.onFail(e);
            }

            @Override
            public void onResponse(Call call, Response response) {
                File file = new File(dir, getNameFromUrl(url));
                try (ResponseBody body = response.body()) {
                    if (!response.isSuccessful()) {
                        throw new IOException("Unexpected code " + response.code());
                    }
                    file.getParentFile().mkdirs();
                    long total = body.contentLength();
                    long done = 0;
                    int last = -1;
                    byte[] buffer = new byte[8192];
                    try (InputStream in = body.byteStream(); OutputStream out = new FileOutputStream(file)) {
                        int n;
                        while ((n = in.read(buffer)) != -1) {
                            out.write(buffer, 0, n);
                            done += n;
                            if (total > 0) {
                                int progress = (int) (done * 100 / total);
                                if (progress != last) {
                                    last = progress;
                                    listener.onProgress(progress);
                                }
                            }
                        }
                    }
                } catch (Exception e) {
                    file.delete();
                    listener.onFail(e);
                    return;
                }
                listener.onSuccess(file);
            }
        });
    }

    /**
     * Unpacks zipFile into dir (entries keep their paths); the zip is deleted after when deleteZip.
     */
    public static void unZipFile(File zipFile, String dir, boolean deleteZip) {
        byte[] buffer = new byte[8192];
        try (ZipInputStream in = new ZipInputStream(new java.io.FileInputStream(zipFile))) {
            ZipEntry entry;
            String base = new File(dir).getCanonicalPath();
            while ((entry = in.getNextEntry()) != null) {
                File out = new File(dir, entry.getName());
                String path = out.getCanonicalPath();
                if (!path.equals(base) && !path.startsWith(base + File.separator)) {
                    throw new IOException("Entry outside target folder: " + entry.getName());
                }
                if (entry.isDirectory()) {
                    out.mkdirs();
                    continue;
                }
                out.getParentFile().mkdirs();
                try (OutputStream os = new FileOutputStream(out)) {
                    int n;
                    while ((n = in.read(buffer)) != -1) {
                        os.write(buffer, 0, n);
                    }
                }
            }
        } catch (IOException e) {
            e.printStackTrace();
            return;
        }
        if (deleteZip) {
            zipFile.delete();
        }
    }

    /**
     * Last path segment of url, e.g. ".../a/b/name.zip?x=1" gives "name.zip".
     */
    public static String getNameFromUrl(String url) {
        String path = url;
        int query = path.indexOf('?');
        if (query >= 0) {
            path = path.substring(0, query);
        }
        return path.substring(path.lastIndexOf('/') + 1);
    }

    /**
     * getNameFromUrl without the extension: "name.zip" gives "name", the folder the zip unpacks to.
     */
    public static String getUrlName(String url) {
        String name = getNameFromUrl(url);
        int dot = name.lastIndexOf('.');
        return dot > 0 ? name.substring(0, dot) : name;
    }

    /**
     * The URL Glide should load (routed like every request); null when url is not an http(s) URL.
     */
    public static URL urlChange(String url) {
        HttpUrl httpUrl = url == null ? null : HttpUrl.parse(url);
        return httpUrl == null ? null : route(url).url();
    }
}
