// Stand-in for the video engine's template model (native SXVideoSDK): a template read from its folder's config.json.
package stubs.engine;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;

import com.quaveren.common.editable.SXEditable;
import com.quaveren.common.editable.SXEditableGroup;
import com.quaveren.common.editable.SXEditableProperty;
import com.quaveren.common.editable.SXStreamData;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.File;
import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicLong;

/**
 * One template: its folder, output size, fps, duration (frames), slots (assets with "ui"), the
 * replace JSON set on it, and what commit resolved. Camera templates have no folder and play live.
 * Handles of every engine object of this package come from nextHandle().
 */
public class TemplateModelStub {
    private static final AtomicLong HANDLES = new AtomicLong(0x5000);
    private static final Map<Long, TemplateModelStub> TEMPLATES = new ConcurrentHashMap<>();

    static long nextHandle() {
        return HANDLES.incrementAndGet();
    }

    static TemplateModelStub get(long handle) {
        return TEMPLATES.get(handle);
    }

    static long register(TemplateModelStub template) {
        long handle = nextHandle();
        TEMPLATES.put(handle, template);
        return handle;
    }

    static void remove(long handle) {
        TEMPLATES.remove(handle);
    }

    static class Watermark {
        String path;
        int x, y;
        float scaleX, scaleY;
        int startFrame, endFrame;
    }

    final String folder;
    final int usage;
    int width;
    int height;
    int fps;
    int duration;
    boolean live;
    long camera;
    long cameraTemplate;
    long filter;
    float filterAlpha = 1f;
    String textCacheDir;
    boolean sourcePrepare;
    boolean committed;
    String error;
    final List<JSONObject> assets = new ArrayList<>();
    final List<JSONObject> slots = new ArrayList<>();
    JSONArray replaceJson;
    /** After commit: the file each slot shows (the user's file or the template's own asset). */
    final List<String> sources = new ArrayList<>();
    final List<Watermark> watermarks = new ArrayList<>();
    JSONArray editables;
    final Map<String, float[]> streamValues = new HashMap<>();

    /** Reads folder/config.json; a missing or broken config leaves a template of size 0 with error set. */
    TemplateModelStub(String folder, int usage) {
        this.folder = folder;
        this.usage = usage;
        try {
            File config = new File(folder, "config.json");
            JSONObject root = new JSONObject(new String(Files.readAllBytes(config.toPath()), StandardCharsets.UTF_8));
            width = root.optInt("width");
            height = root.optInt("height");
            fps = root.optInt("fps", 25);
            duration = root.optInt("duration");
            JSONArray array = root.optJSONArray("assets");
            for (int i = 0; array != null && i < array.length(); i++) {
                JSONObject asset = array.getJSONObject(i);
                assets.add(asset);
                if (asset.has("ui")) {
                    slots.add(asset);
                }
            }
            editables = root.optJSONArray("editables");
        } catch (Exception e) {
            error = "cannot read template " + folder + ": " + e;
        }
    }

    /** A camera template: no folder, the camera's picture at the given size, played live. */
    TemplateModelStub(int width, int height, int fps, long camera) {
        this.folder = null;
        this.usage = 0;
        this.width = width;
        this.height = height;
        this.fps = fps;
        this.camera = camera;
        this.live = true;
    }

    /** The replaceable slots (assets with "ui"), in config order. */
    public List<JSONObject> slots() {
        return new ArrayList<>(slots);
    }

    /** The replace JSON last set, or null. */
    public String replaceJson() {
        return replaceJson != null ? replaceJson.toString() : null;
    }

    /** After commit: per slot, the file (media) or text it shows. */
    public synchronized List<String> sources() {
        return new ArrayList<>(sources);
    }

    public boolean isCommitted() {
        return committed;
    }

    int slotType(JSONObject slot) {
        JSONObject ui = slot.optJSONObject("ui");
        return ui != null && ui.has("type") ? ui.optInt("type") : slot.optInt("type");
    }

    /** The template's own file for a slot. */
    String ownFile(JSONObject slot) {
        return folder + "/assets/" + slot.optString("name");
    }

    void setReplaceJson(String json) {
        try {
            replaceJson = new JSONArray(json);
        } catch (JSONException e) {
            replaceJson = null;
            error = "bad replace json: " + e.getMessage();
        }
        committed = false;
    }

    /**
     * Resolves every slot's source. Standard/camera JSON: entry k fills slot k. Dynamic JSON
     * (entries with "replaces"): files fill the media slots in turn, repeating from the first, and
     * each file's texts go to the text slots of its slots' groups.
     */
    synchronized void commit() {
        sources.clear();
        for (JSONObject slot : slots) {
            sources.add(slotType(slot) == 1 ? ownFile(slot) : slot.optJSONObject("ui").optString("default", ""));
        }
        if (replaceJson != null && replaceJson.length() > 0) {
            if (isDynamicJson()) {
                List<Integer> media = new ArrayList<>();
                for (int i = 0; i < slots.size(); i++) {
                    if (slotType(slots.get(i)) == 1) media.add(i);
                }
                int files = replaceJson.length();
                for (int m = 0; m < media.size(); m++) {
                    JSONObject entry = replaceJson.optJSONObject(m % files);
                    int slotIndex = media.get(m);
                    sources.set(slotIndex, fileOrOwn(entry.optString("main_file"), slots.get(slotIndex)));
                    JSONArray texts = entry.optJSONArray("replaces");
                    int group = slots.get(slotIndex).optJSONObject("ui").optInt("group");
                    int t = 0;
                    for (int i = 0; texts != null && i < slots.size() && t < texts.length(); i++) {
                        JSONObject ui = slots.get(i).optJSONObject("ui");
                        if (slotType(slots.get(i)) != 1 && ui.optInt("group") == group) {
                            JSONObject attr = texts.optJSONObject(t++).optJSONObject("attr");
                            if (attr != null) sources.set(i, attr.optString("text"));
                        }
                    }
                }
            } else {
                for (int i = 0; i < slots.size() && i < replaceJson.length(); i++) {
                    JSONObject entry = replaceJson.optJSONObject(i);
                    if (entry == null) continue;
                    if (entry.has("main_file")) {
                        sources.set(i, fileOrOwn(entry.optString("main_file"), slots.get(i)));
                    } else if (entry.optJSONObject("attr") != null && entry.optJSONObject("attr").has("text")) {
                        sources.set(i, entry.optJSONObject("attr").optString("text"));
                    }
                }
            }
        }
        committed = error == null || live;
    }

    /**
     * Dynamic JSON has "replaces" entries or, without texts, plain {"main_file"} entries; standard
     * and camera JSON give every media slot an "attr".
     */
    private boolean isDynamicJson() {
        boolean anyAttr = false;
        for (int i = 0; i < replaceJson.length(); i++) {
            JSONObject entry = replaceJson.optJSONObject(i);
            if (entry != null && entry.has("replaces")) return true;
            anyAttr |= entry != null && entry.has("attr");
        }
        if (anyAttr) return false;
        for (JSONObject slot : slots) {
            if (slotType(slot) == 1) return true;
        }
        return false;
    }

    private String fileOrOwn(String path, JSONObject slot) {
        return path != null && new File(path).isFile() ? path : ownFile(slot);
    }

    void addWatermark(String path, int x, int y, float scaleX, float scaleY, int startFrame, int endFrame) {
        Watermark w = new Watermark();
        w.path = path;
        w.x = x;
        w.y = y;
        w.scaleX = scaleX;
        w.scaleY = scaleY;
        w.startFrame = startFrame;
        w.endFrame = endFrame;
        synchronized (this) {
            watermarks.add(w);
        }
    }

    /**
     * A plain picture of the frame: the first image source of the template (or a grey, for the
     * camera a colour of the camera side), with the watermarks on top.
     */
    synchronized Bitmap drawFrame(int frame) {
        // Here the frame number only decides which watermarks show. The picture is the first
        // decodable source stretched to the output size, not the template's composed frame as the
        // engine renders it.
        Bitmap bitmap = Bitmap.createBitmap(Math.max(1, width), Math.max(1, height), Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        if (live) {
            // A camera template gets only a flat colour from ShadowSXCamera, not a camera picture
            // as in the engine.
            canvas.drawColor(ShadowSXCamera.frameColor(camera));
        } else {
            canvas.drawColor(Color.DKGRAY);
            for (String source : sources) {
                Bitmap image = source != null && new File(source).isFile() ? BitmapFactory.decodeFile(source) : null;
                if (image != null && image.getWidth() > 0 && image.getHeight() > 0) {
                    Matrix m = new Matrix();
                    m.setScale(width / (float) image.getWidth(), height / (float) image.getHeight());
                    canvas.drawBitmap(image, m, null);
                    break;
                }
            }
        }
        for (Watermark w : watermarks) {
            boolean shown = (w.startFrame == 0 && w.endFrame == 0) || (frame >= w.startFrame && frame <= w.endFrame);
            Bitmap mark = shown && w.path != null ? BitmapFactory.decodeFile(w.path) : null;
            if (mark != null) {
                Matrix m = new Matrix();
                m.setScale(w.scaleX, w.scaleY);
                m.postTranslate(w.x, w.y);
                canvas.drawBitmap(mark, m, null);
            }
        }
        return bitmap;
    }

    /** Builds the SXEditable tree from config.json "editables", with the values set so far. */
    List<SXEditable> editableProperties() {
        List<SXEditable> list = new ArrayList<>();
        for (int i = 0; editables != null && i < editables.length(); i++) {
            JSONObject item = editables.optJSONObject(i);
            if (item != null) list.add(toEditable(item));
        }
        return list;
    }

    synchronized boolean setStreamValue(String stream, float[] value) {
        if (stream == null || value == null || findStream(editables, stream) == null) {
            return false;
        }
        streamValues.put(stream, value.clone());
        return true;
    }

    private JSONObject findStream(JSONArray items, String stream) {
        for (int i = 0; items != null && i < items.length(); i++) {
            JSONObject item = items.optJSONObject(i);
            if (item == null) continue;
            if (item.has("editables")) {
                JSONObject found = findStream(item.optJSONArray("editables"), stream);
                if (found != null) return found;
            } else if (stream.equals(item.optString("stream"))) {
                return item;
            }
        }
        return null;
    }

    private SXEditable toEditable(JSONObject item) {
        try {
            if (item.has("editables")) {
                SXEditableGroup group = newInstance(SXEditableGroup.class);
                set(group, SXEditable.class, "mId", item.optString("id"));
                set(group, SXEditable.class, "mName", item.optString("name"));
                set(group, SXEditableGroup.class, "mStartTime", (float) item.optDouble("start", 0));
                set(group, SXEditableGroup.class, "mEndTime", (float) item.optDouble("end", duration / (double) Math.max(1, fps)));
                JSONArray children = item.optJSONArray("editables");
                for (int i = 0; i < children.length(); i++) {
                    group.getEditables().add(toEditable(children.getJSONObject(i)));
                }
                return group;
            }
            SXEditableProperty<float[]> property = newInstance(SXEditableProperty.class);
            set(property, SXEditable.class, "mId", item.optString("id"));
            set(property, SXEditable.class, "mName", item.optString("name"));
            String stream = item.optString("stream");
            set(property, SXEditableProperty.class, "mStreamPath", stream);
            set(property, SXEditableProperty.class, "mControlType", item.optInt("control"));
            set(property, SXEditableProperty.class, "m2D", item.optBoolean("2d"));
            set(property, SXEditableProperty.class, "mDataType", dataType(item.optInt("data_type")));
            float[] value = streamValues.get(stream);
            set(property, SXEditableProperty.class, "mDefaultValue", value != null ? value.clone() : floats(item.optJSONArray("default")));
            set(property, SXEditableProperty.class, "mMinValue", floats(item.optJSONArray("min")));
            set(property, SXEditableProperty.class, "mMaxValue", floats(item.optJSONArray("max")));
            JSONObject menus = item.optJSONObject("menus");
            if (menus != null) {
                JSONArray names = menus.names();
                Map<String, String> map = new LinkedHashMap<>();
                for (int i = 0; names != null && i < names.length(); i++) {
                    map.put(names.getString(i), menus.getString(names.getString(i)));
                }
                property.getMenus().putAll(map);
            }
            return property;
        } catch (Exception e) {
            throw new IllegalStateException("bad editable entry " + item, e);
        }
    }

    private static float[] floats(JSONArray array) {
        if (array == null) return null;
        float[] values = new float[array.length()];
        for (int i = 0; i < values.length; i++) {
            values[i] = (float) array.optDouble(i);
        }
        return values;
    }

    private static SXStreamData.DataType dataType(int code) throws Exception {
        Method get = SXStreamData.DataType.class.getDeclaredMethod("get", int.class);
        get.setAccessible(true);
        return (SXStreamData.DataType) get.invoke(null, code);
    }

    private static <T> T newInstance(Class<?> type) throws Exception {
        Constructor<?> constructor = type.getDeclaredConstructor();
        constructor.setAccessible(true);
        @SuppressWarnings("unchecked")
        T t = (T) constructor.newInstance();
        return t;
    }

    private static void set(Object target, Class<?> owner, String name, Object value) throws Exception {
        Field field = owner.getDeclaredField(name);
        field.setAccessible(true);
        field.set(target, value);
    }
}
