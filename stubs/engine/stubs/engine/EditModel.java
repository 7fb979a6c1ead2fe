// Stand-in for the video SDK's native editing engine (libsx-edit): the in-memory model behind the com.quaveren.sxedit shadows.
package stubs.engine;

import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Matrix;
import android.os.Handler;
import android.os.Looper;

import com.quaveren.sxedit.SXEditManager;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicLong;

/**
 * Managers, composites, groups, tracks, effects and resources, found by handle (long) or id
 * (String).
 * <p>
 * Timing of a track, in seconds of its owner's timeline (the editor or a composite):
 * start = where the source's time 0 sits, offset = in-point, shown from display = start + offset
 * for duration. Speed s plays source time (t - start) * s at timeline time t; changing the speed
 * keeps the display time and the source part shown, so offset and duration scale by old/new speed.
 * A video or audio track cannot last past the end of its source (source duration / speed - offset).
 * New tracks last: video/audio = the file's duration, image/sticker = 3 s, composite = its duration,
 * text = as asked. A transition on a track overlaps its end with the next track of the group when
 * the group is arranged. The duration of the editor or a composite is the one set, or, until one
 * is set, the end of its last track.
 */
public final class EditModel {
    public static final double STILL_DURATION = 3.0;
    public static final long TICK_MS = 40;

    private static final AtomicLong HANDLES = new AtomicLong(1);
    static final Map<Long, Manager> MANAGERS = new ConcurrentHashMap<>();
    static final Map<Long, Resource> RESOURCES = new ConcurrentHashMap<>();
    static final Map<Long, Effect> EFFECTS = new ConcurrentHashMap<>();

    private EditModel() {
    }

    static long nextHandle() {
        return HANDLES.getAndIncrement();
    }

    static String newId() {
        return UUID.randomUUID().toString();
    }

    // ---------------------------------------------------------------- model classes

    public static class Resource {
        long handle;
        int type;              // SXResourceType value
        String path;
        long manager;          // composite resources: manager handle and composite id
        String compositeId;
        String packageId;
        String description;
        MediaFacts facts;
        boolean applySettings;
        boolean interpolator = true;
        final Map<String, String> fields = new LinkedHashMap<>();

        boolean isValid() {
            if (compositeId != null) {
                Manager m = MANAGERS.get(manager);
                return m != null && m.composites.containsKey(compositeId);
            }
            return path != null && new File(path).exists();
        }

        Composite composite() {
            Manager m = MANAGERS.get(manager);
            return m != null ? m.composites.get(compositeId) : null;
        }

        int fileType() {
            return facts != null ? facts.type : MediaFacts.UNKNOWN;
        }

        int[] size() {
            if (compositeId != null) {
                Composite c = composite();
                return c != null ? new int[]{c.width, c.height} : null;
            }
            if (facts != null && facts.width > 0) {
                return new int[]{facts.width, facts.height};
            }
            if (path != null && new File(path).isDirectory()) {
                // a package folder (sticker etc.): the size of its first picture
                String[] names = new File(path).list();
                if (names != null) {
                    Arrays.sort(names);
                    for (String n : names) {
                        MediaFacts f = MediaFacts.read(new File(path, n).getPath());
                        if (f.type == MediaFacts.IMAGE) {
                            return new int[]{f.width, f.height};
                        }
                    }
                }
            }
            return null;
        }

        double duration() {
            if (compositeId != null) {
                Composite c = composite();
                return c != null ? c.duration() : 0;
            }
            if ((type == 3 || type == 4) && path != null) {
                // an animation package (text or track animation): config.json's duration, in frames at its fps
                try {
                    JSONObject config = new JSONObject(new String(java.nio.file.Files.readAllBytes(new File(path, "config.json").toPath()), java.nio.charset.StandardCharsets.UTF_8));
                    if (config.optDouble("duration", 0) > 0 && config.optDouble("fps", 0) > 0) {
                        return config.getDouble("duration") / config.getDouble("fps");
                    }
                } catch (IOException | JSONException e) {
                    // no package config: fall back to the file's facts
                }
            }
            return facts != null ? facts.duration : 0;
        }
    }

    public static Resource newResource(String path, int type) {
        Resource r = new Resource();
        r.handle = nextHandle();
        r.type = type;
        r.path = path;
        r.facts = MediaFacts.read(path);
        r.packageId = path != null ? new File(path).getName() : null;
        RESOURCES.put(r.handle, r);
        return r;
    }

    public static Resource newCompositeResource(long manager, String compositeId) {
        Resource r = new Resource();
        r.handle = nextHandle();
        r.manager = manager;
        r.compositeId = compositeId;
        RESOURCES.put(r.handle, r);
        return r;
    }

    /** The handle a resource is known by, registering it again if its wrapper was destroyed. */
    static long handleOf(Resource r) {
        if (r == null) {
            return 0;
        }
        if (RESOURCES.get(r.handle) != r) {
            r.handle = nextHandle();
            RESOURCES.put(r.handle, r);
        }
        return r.handle;
    }

    public static class Effect {
        long handle;
        String id;
        int type;              // SXEffectType ordinal
        Track track;
        Resource resource;
        double start;
        double duration;
        double cycle;
        int follow;            // SXEffectTimeFollowType ordinal
        float alpha = 1;
        int genericType;
        final Map<String, Float> attributes = new LinkedHashMap<>();

        Effect copy(Track to) {
            Effect e = new Effect();
            e.handle = nextHandle();
            e.id = newId();
            e.type = type;
            e.track = to;
            e.resource = resource;
            e.start = start;
            e.duration = duration;
            e.cycle = cycle;
            e.follow = follow;
            e.alpha = alpha;
            e.genericType = genericType;
            e.attributes.putAll(attributes);
            EFFECTS.put(e.handle, e);
            return e;
        }
    }

    public static class Text {
        String content = "";
        String fontFile;
        String fontFamily;
        String fontStyle;
        float fontSize = 60;
        float strokeWidth;
        int tracking;
        int strokeStyle;
        int direction;
        int alignment;
        float[] fill = {1, 1, 1};
        float[] stroke = {0, 0, 0};
        Resource bubble;
        Resource style;

        Text copy() {
            Text t = new Text();
            t.content = content;
            t.fontFile = fontFile;
            t.fontFamily = fontFamily;
            t.fontStyle = fontStyle;
            t.fontSize = fontSize;
            t.strokeWidth = strokeWidth;
            t.tracking = tracking;
            t.strokeStyle = strokeStyle;
            t.direction = direction;
            t.alignment = alignment;
            t.fill = fill.clone();
            t.stroke = stroke.clone();
            t.bubble = bubble;
            t.style = style;
            return t;
        }
    }

    public static class Track {
        String id;
        int type;              // 0 media, 1 sticker, 2 text, 3 audio, 4 template
        Manager manager;
        Composite owner;       // null: the editor
        Group group;
        Resource resource;
        double start;
        double offset;
        double duration;
        double speed = 1;
        float volume = 1;
        float pitch = 1;
        double fadeIn;
        double fadeOut;
        float x;
        float y;
        float scaleX = 1;
        float scaleY = 1;
        float rotation;
        float opacity = 1;
        boolean hFlip;
        boolean vFlip;
        int blendMode;
        float[] mask;
        boolean inverseMask;
        int[] crop;            // width, height of the area shown; null: the whole source
        float[] cropMatrix;    // source pixels to the area's
        Resource transition;
        double transitionDuration;
        String templateJson;
        Text text;
        @SuppressWarnings("unchecked")
        final TreeMap<Long, float[]>[] keyframes = new TreeMap[]{new TreeMap<>(), new TreeMap<>(), new TreeMap<>(), new TreeMap<>()};
        final List<Effect> effects = new ArrayList<>();

        double display() {
            return start + offset;
        }

        double end() {
            return display() + duration;
        }

        void moveTo(double time) {
            start = time - offset;
        }

        boolean isClip() {
            int ft = resource != null && resource.compositeId == null ? resource.fileType() : MediaFacts.UNKNOWN;
            return (type == 0 || type == 3) && (ft == MediaFacts.VIDEO || ft == MediaFacts.AUDIO);
        }

        void setDuration(double d) {
            d = Math.max(0, d);
            if (isClip()) {
                double left = resource.duration() / speed - offset;
                if (left > 0 && d > left) {
                    d = left;
                }
            }
            duration = d;
        }

        void setSpeed(double s) {
            double ratio = speed / s;
            double display = display();
            offset *= ratio;
            duration *= ratio;
            start = display - offset;
            speed = s;
        }

        int[] contentSize() {
            if (type == 2 && text != null) {
                String[] lines = text.content.isEmpty() ? new String[]{" "} : text.content.split("\n", -1);
                int longest = 1;
                for (String l : lines) {
                    longest = Math.max(longest, l.length());
                }
                float along = longest * text.fontSize + (longest - 1) * text.tracking + 2 * text.strokeWidth;
                float across = lines.length * text.fontSize * 1.2f + 2 * text.strokeWidth;
                return text.direction == 1 ? new int[]{Math.round(across), Math.round(along)}
                        : new int[]{Math.round(along), Math.round(across)};
            }
            int[] s = crop != null ? crop.clone() : resource != null ? resource.size() : null;
            if (s == null && type == 1) {
                s = new int[]{200, 200};
            }
            return s != null ? s : new int[]{0, 0};
        }

        /** content (centred on 0,0) to the owner's canvas */
        Matrix matrix() {
            Matrix m = new Matrix();
            m.setScale(scaleX * (hFlip ? -1 : 1), scaleY * (vFlip ? -1 : 1));
            m.postRotate(rotation);
            m.postTranslate(x, y);
            return m;
        }

        Track copy(String newId) {
            Track t = new Track();
            t.id = newId;
            t.type = type;
            t.manager = manager;
            t.owner = owner;
            t.resource = resource;
            t.start = start;
            t.offset = offset;
            t.duration = duration;
            t.speed = speed;
            t.volume = volume;
            t.pitch = pitch;
            t.fadeIn = fadeIn;
            t.fadeOut = fadeOut;
            t.x = x;
            t.y = y;
            t.scaleX = scaleX;
            t.scaleY = scaleY;
            t.rotation = rotation;
            t.opacity = opacity;
            t.hFlip = hFlip;
            t.vFlip = vFlip;
            t.blendMode = blendMode;
            t.mask = mask != null ? mask.clone() : null;
            t.inverseMask = inverseMask;
            t.crop = crop != null ? crop.clone() : null;
            t.cropMatrix = cropMatrix != null ? cropMatrix.clone() : null;
            t.transition = transition;
            t.transitionDuration = transitionDuration;
            t.templateJson = templateJson;
            t.text = text != null ? text.copy() : null;
            for (int i = 0; i < keyframes.length; i++) {
                for (Map.Entry<Long, float[]> e : keyframes[i].entrySet()) {
                    t.keyframes[i].put(e.getKey(), e.getValue().clone());
                }
            }
            for (Effect e : effects) {
                t.effects.add(e.copy(t));
            }
            return t;
        }
    }

    public static class Group {
        String id;
        Composite owner;
        final List<Track> tracks = new ArrayList<>();

        /** the tracks in time order (stable: equal times keep the order they were added in) */
        List<Track> sorted() {
            List<Track> list = new ArrayList<>(tracks);
            list.sort(Comparator.comparingDouble(Track::display));
            return list;
        }

        void arrange(boolean closeGaps) {
            List<Track> list = sorted();
            tracks.clear();
            tracks.addAll(list);
            double pos = closeGaps || list.isEmpty() ? 0 : list.get(0).display();
            for (int i = 0; i < list.size(); i++) {
                Track t = list.get(i);
                if (closeGaps || t.display() < pos) {
                    t.moveTo(pos);
                }
                pos = t.end();
                if (t.transition != null && i + 1 < list.size()) {
                    pos -= Math.min(t.transitionDuration, t.duration);
                }
            }
        }
    }

    public static class Composite {
        String id;
        int width;
        int height;
        Double duration;
        final List<Group> groups = new ArrayList<>();

        double contentMaxTime(boolean includeAudio) {
            return maxEnd(groups, includeAudio);
        }

        double duration() {
            return duration != null ? duration : contentMaxTime(true);
        }
    }

    static double maxEnd(List<Group> groups, boolean includeAudio) {
        double max = 0;
        for (Group g : groups) {
            for (Track t : g.tracks) {
                if (includeAudio || t.type != 3) {
                    max = Math.max(max, t.end());
                }
            }
        }
        return max;
    }

    public static class Manager {
        long handle;
        String license;        // kept as given; never checked
        int width;
        int height;
        int fps;
        String fontFile;
        boolean sourceManager;
        float[] background = {0, 0, 0};
        Double duration;
        final List<Group> groups = new ArrayList<>();
        final Map<String, Composite> composites = new LinkedHashMap<>();
        final Map<String, Track> tracks = new LinkedHashMap<>();

        // player
        Handler handler;
        Object surface;
        double currentTime;
        boolean playing;
        SXEditManager.PlayerStateListener playListener;
        SXEditManager.RenderListener renderListener;
        Runnable tick;
        Runnable renderJob;

        double duration() {
            return duration != null ? duration : maxEnd(groups, false);
        }

        Group group(String id) {
            if (id == null) return null;
            for (Group g : groups) {
                if (id.equals(g.id)) return g;
            }
            for (Composite c : composites.values()) {
                for (Group g : c.groups) {
                    if (id.equals(g.id)) return g;
                }
            }
            return null;
        }

        Track track(String id) {
            return id != null ? tracks.get(id) : null;
        }

        void removeTrack(Track t) {
            if (t.group != null) {
                t.group.tracks.remove(t);
                t.group = null;
            }
            tracks.remove(t.id);
            for (Effect e : t.effects) {
                EFFECTS.remove(e.handle);
            }
        }
    }

    public static Manager manager(long handle) {
        return MANAGERS.get(handle);
    }

    public static Track track(long manager, String trackId) {
        Manager m = MANAGERS.get(manager);
        return m != null ? m.track(trackId) : null;
    }

    public static Effect effect(long handle) {
        return EFFECTS.get(handle);
    }

    // ---------------------------------------------------------------- creation

    public static long createManager(String license, int width, int height, int fps, String fontFile,
                                     boolean sourceManager, String json) {
        Manager m = new Manager();
        m.handle = nextHandle();
        m.license = license;
        m.width = width;
        m.height = height;
        m.fps = fps > 0 ? fps : 25;
        m.fontFile = fontFile;
        m.sourceManager = sourceManager;
        m.handler = new Handler(Looper.getMainLooper());
        MANAGERS.put(m.handle, m);
        if (json != null && !json.isEmpty()) {
            try {
                fromJson(m, new JSONObject(json));
            } catch (JSONException e) {
                throw new IllegalArgumentException("bad edit json", e);
            }
        }
        return m.handle;
    }

    public static void destroyManager(long handle) {
        Manager m = MANAGERS.remove(handle);
        if (m != null) {
            stopPlaying(m);
            if (m.renderJob != null) {
                m.handler.removeCallbacks(m.renderJob);
            }
            for (Track t : new ArrayList<>(m.tracks.values())) {
                m.removeTrack(t);
            }
        }
    }

    static Group newGroup(Composite owner) {
        Group g = new Group();
        g.id = newId();
        g.owner = owner;
        return g;
    }

    static Composite newComposite(Manager m, int width, int height, double duration) {
        Composite c = new Composite();
        c.id = newId();
        c.width = width;
        c.height = height;
        c.duration = duration;
        m.composites.put(c.id, c);
        return c;
    }

    static Track newTrack(Manager m, Composite owner, int type) {
        Track t = new Track();
        t.id = newId();
        t.type = type;
        t.manager = m;
        t.owner = owner;
        int w = owner != null ? owner.width : m.width;
        int h = owner != null ? owner.height : m.height;
        t.x = w / 2f;
        t.y = h / 2f;
        if (type == 2) {
            t.text = new Text();
            t.text.fontFile = m.fontFile;
        }
        m.tracks.put(t.id, t);
        return t;
    }

    /** A media track of a file or a resource; null when the resource cannot be shown. */
    static Track newMediaTrack(Manager m, Composite owner, String path, long resource) {
        Resource r = path != null ? newResource(path, 0) : RESOURCES.get(resource);
        if (r == null || !r.isValid()) {
            return null;
        }
        if (r.compositeId == null && r.fileType() != MediaFacts.IMAGE && r.fileType() != MediaFacts.VIDEO) {
            return null;
        }
        Track t = newTrack(m, owner, 0);
        t.resource = r;
        t.duration = r.compositeId != null || r.fileType() == MediaFacts.VIDEO ? r.duration() : STILL_DURATION;
        return t;
    }

    static Track newAudioTrack(Manager m, String path) {
        Resource r = newResource(path, 0);
        if (!r.isValid() || r.duration() <= 0) {
            return null;
        }
        Track t = newTrack(m, null, 3);
        t.resource = r;
        t.duration = r.duration();
        return t;
    }

    static Track newStickerTrack(Manager m, String path, long resource) {
        Resource r = path != null ? newResource(path, 2) : RESOURCES.get(resource);
        if (r == null || !r.isValid()) {
            return null;
        }
        Track t = newTrack(m, null, 1);
        t.resource = r;
        t.duration = r.duration() > 0 ? r.duration() : STILL_DURATION;
        return t;
    }

    static Track cloneTrack(Manager m, Track src) {
        Track t = src.copy(newId());
        m.tracks.put(t.id, t);
        return t;
    }

    // ---------------------------------------------------------------- groups

    static boolean addToGroup(Group g, Track t, double time) {
        if (g == null || t == null || t.group != null) {
            return false;
        }
        t.moveTo(time);
        t.group = g;
        g.tracks.add(t);
        return true;
    }

    /** Cuts t at the given time into it; the second part goes into the same group. */
    static Track split(Manager m, Track t, double at) {
        if (t == null || at <= 0 || at >= t.duration) {
            return null;
        }
        Track second = cloneTrack(m, t);
        second.offset = t.offset + at;
        second.duration = t.duration - at;
        t.duration = at;
        t.transition = null;
        t.transitionDuration = 0;
        if (t.group != null) {
            second.group = t.group;
            t.group.tracks.add(t.group.tracks.indexOf(t) + 1, second);
        }
        return second;
    }

    // ---------------------------------------------------------------- canvas

    static float[] transformValues(Track t) {
        float[] v = new float[9];
        t.matrix().getValues(v);
        return v;
    }

    /** Puts the track in the middle of its canvas, scaled to fit (or cover) it less the margin. */
    static void fit(Manager m, Track t, boolean fill, int marginPercent) {
        int[] size = t.contentSize();
        int w = t.owner != null ? t.owner.width : m.width;
        int h = t.owner != null ? t.owner.height : m.height;
        t.x = w / 2f;
        t.y = h / 2f;
        if (size[0] <= 0 || size[1] <= 0) {
            return;
        }
        float sx = (float) w / size[0];
        float sy = (float) h / size[1];
        float s = (fill ? Math.max(sx, sy) : Math.min(sx, sy)) * (100 - marginPercent) / 100f;
        t.scaleX = s;
        t.scaleY = s;
    }

    /** The topmost editor track showing at the current time whose bounds hold the point. */
    static String hitTest(Manager m, float px, float py, int mode) {
        for (int gi = m.groups.size() - 1; gi >= 0; gi--) {
            List<Track> list = m.groups.get(gi).tracks;
            for (int i = list.size() - 1; i >= 0; i--) {
                Track t = list.get(i);
                boolean wanted = mode == 0
                        ? t.type == 0 && (t.resource == null || t.resource.compositeId == null)
                        : t.type == 1 || t.type == 2 || t.type == 4;
                if (!wanted || m.currentTime < t.display() || m.currentTime > t.end()) {
                    continue;
                }
                int[] size = t.contentSize();
                Matrix inverse = new Matrix();
                if (!t.matrix().invert(inverse)) {
                    continue;
                }
                float[] p = {px, py};
                inverse.mapPoints(p);
                if (Math.abs(p[0]) <= size[0] / 2f && Math.abs(p[1]) <= size[1] / 2f) {
                    return t.id;
                }
            }
        }
        return null;
    }

    static Bitmap frame(Manager m) {
        Bitmap b = Bitmap.createBitmap(Math.max(1, m.width), Math.max(1, m.height), Bitmap.Config.ARGB_8888);
        b.eraseColor(Color.rgb(Math.round(m.background[0] * 255), Math.round(m.background[1] * 255), Math.round(m.background[2] * 255)));
        return b;
    }

    // ---------------------------------------------------------------- player and render

    static void start(Manager m) {
        if (m.playing) {
            return;
        }
        if (m.currentTime >= m.duration()) {
            m.currentTime = 0;
        }
        m.playing = true;
        m.tick = new Runnable() {
            @Override
            public void run() {
                if (!m.playing || m.tick != this) {
                    return;
                }
                double end = m.duration();
                m.currentTime = Math.min(end, m.currentTime + TICK_MS / 1000.0);
                if (m.playListener != null) {
                    m.playListener.onPlayFrame(frameIndex(m), m.currentTime);
                }
                if (m.currentTime >= end) {
                    m.playing = false;
                    m.tick = null;
                    if (m.playListener != null) {
                        m.playListener.onPlayFinished();
                    }
                } else {
                    m.handler.postDelayed(this, TICK_MS);
                }
            }
        };
        m.handler.postDelayed(m.tick, TICK_MS);
    }

    static void stopPlaying(Manager m) {
        m.playing = false;
        if (m.tick != null) {
            m.handler.removeCallbacks(m.tick);
            m.tick = null;
        }
    }

    static int frameIndex(Manager m) {
        return (int) Math.round(m.currentTime * m.fps);
    }

    static void seek(Manager m, double time) {
        m.currentTime = Math.max(0, Math.min(time, m.duration()));
        double at = m.currentTime;
        m.handler.post(() -> {
            if (m.playListener != null) {
                m.playListener.onPlayFrame((int) Math.round(at * m.fps), at);
            }
        });
    }

    /** Walks the edit in ten steps on the main looper, then writes the MP4 and reports it. */
    static void render(Manager m, String path) {
        if (m.renderJob != null) {
            m.handler.removeCallbacks(m.renderJob);
        }
        final double duration = m.duration();
        final int steps = 10;
        m.renderJob = new Runnable() {
            int step;

            @Override
            public void run() {
                if (m.renderJob != this) {
                    return;
                }
                step++;
                if (step < steps) {
                    if (m.renderListener != null) {
                        m.renderListener.renderProgress(step / (float) steps);
                    }
                    m.handler.postDelayed(this, TICK_MS);
                    return;
                }
                m.renderJob = null;
                String out = path;
                try {
                    MediaFacts.writeMp4(path, duration, m.width, m.height);
                } catch (IOException e) {
                    out = null;
                }
                if (m.renderListener != null) {
                    m.renderListener.renderProgress(1f);
                    m.renderListener.renderFinished(out);
                }
            }
        };
        m.handler.postDelayed(m.renderJob, TICK_MS);
    }

    static void cancelRender(Manager m) {
        if (m.renderJob != null) {
            m.handler.removeCallbacks(m.renderJob);
            m.renderJob = null;
        }
    }

    // ---------------------------------------------------------------- JSON

    /**
     * options, base (the editor: groups with their track ids, tracks), resources (type 0 file,
     * 1 composite; path, comp, w, h, link_id) and composite (name = id, groups, tracks). Each track
     * keeps the timing and flips under "base" (t_sta start, t_off offset, t_dur duration), speed and
     * sound under "media", everything else under "x".
     */
    static String toJson(Manager m) throws JSONException {
        Map<Resource, String> links = new LinkedHashMap<>();
        JSONObject root = new JSONObject();
        JSONObject options = new JSONObject();
        options.put("width", m.width);
        options.put("height", m.height);
        options.put("fps", m.fps);
        options.put("font", m.fontFile);
        options.put("cache", m.sourceManager);
        root.put("options", options);

        JSONObject base = timelineJson(m.groups, links, m.width, m.height, m.fps, m.duration, m.duration());
        base.put("name", "editor");
        base.put("bg", new JSONArray(new double[]{m.background[0], m.background[1], m.background[2]}));
        base.put("time", m.currentTime);
        root.put("base", base);

        JSONArray comps = new JSONArray();
        for (Composite c : m.composites.values()) {
            JSONObject cj = timelineJson(c.groups, links, c.width, c.height, m.fps, c.duration, c.duration());
            cj.put("name", c.id);
            comps.put(cj);
        }
        // tracks of the editor and of composites that are in no group
        JSONArray loose = new JSONArray();
        for (Track t : m.tracks.values()) {
            if (t.group == null) {
                JSONObject tj = trackJson(t, links);
                tj.put("comp", t.owner != null ? t.owner.id : JSONObject.NULL);
                loose.put(tj);
            }
        }
        root.put("loose", loose);
        root.put("composite", comps);

        JSONArray res = new JSONArray();
        for (Map.Entry<Resource, String> e : links.entrySet()) {
            Resource r = e.getKey();
            JSONObject rj = new JSONObject();
            rj.put("type", r.compositeId != null ? 1 : 0);
            rj.put("path", r.path != null ? r.path : "");
            rj.put("comp", r.compositeId != null ? r.compositeId : "");
            int[] size = r.size();
            rj.put("w", size != null ? size[0] : 0);
            rj.put("h", size != null ? size[1] : 0);
            rj.put("link_id", e.getValue());
            rj.put("rtype", r.type);
            rj.put("package", r.packageId);
            rj.put("desc", r.description);
            rj.put("apply", r.applySettings);
            rj.put("interp", r.interpolator);
            rj.put("fields", new JSONObject(r.fields));
            res.put(rj);
        }
        root.put("resources", res);
        return root.toString();
    }

    private static JSONObject timelineJson(List<Group> groups, Map<Resource, String> links, int width, int height,
                                           int fps, Double setDuration, double duration) throws JSONException {
        JSONObject o = new JSONObject();
        o.put("dur_f", (int) Math.round(duration * fps));
        o.put("width", width);
        o.put("height", height);
        o.put("fps", (double) fps);
        o.put("duration", setDuration != null ? setDuration : JSONObject.NULL);
        JSONArray gs = new JSONArray();
        JSONArray ts = new JSONArray();
        for (Group g : groups) {
            JSONObject gj = new JSONObject();
            gj.put("id", g.id);
            JSONArray ids = new JSONArray();
            for (Track t : g.tracks) {
                ids.put(t.id);
                ts.put(trackJson(t, links));
            }
            gj.put("tracks", ids);
            gs.put(gj);
        }
        o.put("groups", gs);
        o.put("tracks", ts);
        return o;
    }

    private static String link(Resource r, Map<Resource, String> links) {
        if (r == null) {
            return null;
        }
        String l = links.get(r);
        if (l == null) {
            l = "r" + (links.size() + 1);
            links.put(r, l);
        }
        return l;
    }

    private static JSONObject trackJson(Track t, Map<Resource, String> links) throws JSONException {
        JSONObject o = new JSONObject();
        o.put("type", t.type);
        JSONObject b = new JSONObject();
        b.put("id", t.id);
        b.put("v_flip", t.vFlip);
        b.put("h_flip", t.hFlip);
        b.put("t_sta", t.start);
        b.put("t_off", t.offset);
        b.put("t_dur", t.duration);
        b.put("enable", true);
        b.put("mat", new JSONArray(transformValues(t)));
        o.put("base", b);
        JSONObject media = new JSONObject();
        media.put("speed", t.speed);
        JSONObject audio = new JSONObject();
        audio.put("enable", t.volume > 0);
        audio.put("fade_in", t.fadeIn);
        audio.put("fade_out", t.fadeOut);
        audio.put("vol", (double) t.volume);
        audio.put("pitch", (double) t.pitch);
        media.put("audio", audio);
        o.put("media", media);

        JSONObject x = new JSONObject();
        x.put("res", link(t.resource, links));
        x.put("pos", new JSONArray(new float[]{t.x, t.y}));
        x.put("scale", new JSONArray(new float[]{t.scaleX, t.scaleY}));
        x.put("rot", (double) t.rotation);
        x.put("opacity", (double) t.opacity);
        x.put("blend", t.blendMode);
        x.put("mask", t.mask != null ? new JSONArray(t.mask) : JSONObject.NULL);
        x.put("inv_mask", t.inverseMask);
        x.put("crop", t.crop != null ? new JSONArray(t.crop) : JSONObject.NULL);
        x.put("crop_mat", t.cropMatrix != null ? new JSONArray(t.cropMatrix) : JSONObject.NULL);
        x.put("trans", link(t.transition, links));
        x.put("trans_dur", t.transitionDuration);
        x.put("template", t.templateJson);
        JSONArray kfs = new JSONArray();
        for (TreeMap<Long, float[]> k : t.keyframes) {
            JSONObject kj = new JSONObject();
            for (Map.Entry<Long, float[]> e : k.entrySet()) {
                kj.put(String.valueOf(e.getKey()), new JSONArray(e.getValue()));
            }
            kfs.put(kj);
        }
        x.put("keyframes", kfs);
        JSONArray effects = new JSONArray();
        for (Effect e : t.effects) {
            JSONObject ej = new JSONObject();
            ej.put("id", e.id);
            ej.put("type", e.type);
            ej.put("res", link(e.resource, links));
            ej.put("start", e.start);
            ej.put("dur", e.duration);
            ej.put("cycle", e.cycle);
            ej.put("follow", e.follow);
            ej.put("alpha", (double) e.alpha);
            ej.put("gtype", e.genericType);
            JSONObject attrs = new JSONObject();
            for (Map.Entry<String, Float> a : e.attributes.entrySet()) {
                attrs.put(a.getKey(), (double) a.getValue());
            }
            ej.put("attrs", attrs);
            effects.put(ej);
        }
        x.put("effects", effects);
        if (t.text != null) {
            Text s = t.text;
            JSONObject tx = new JSONObject();
            tx.put("content", s.content);
            tx.put("font", s.fontFile);
            tx.put("family", s.fontFamily);
            tx.put("style_name", s.fontStyle);
            tx.put("size", (double) s.fontSize);
            tx.put("stroke_w", (double) s.strokeWidth);
            tx.put("tracking", s.tracking);
            tx.put("stroke_style", s.strokeStyle);
            tx.put("direction", s.direction);
            tx.put("align", s.alignment);
            tx.put("fill", new JSONArray(s.fill));
            tx.put("stroke", new JSONArray(s.stroke));
            tx.put("bubble", link(s.bubble, links));
            tx.put("style", link(s.style, links));
            x.put("text", tx);
        }
        o.put("x", x);
        return o;
    }

    private static void fromJson(Manager m, JSONObject root) throws JSONException {
        Map<String, Resource> links = new HashMap<>();
        JSONArray res = root.optJSONArray("resources");
        // composites first, so composite resources can point at them
        JSONArray comps = root.optJSONArray("composite");
        List<JSONObject> compJson = new ArrayList<>();
        for (int i = 0; comps != null && i < comps.length(); i++) {
            JSONObject cj = comps.getJSONObject(i);
            Composite c = new Composite();
            c.id = cj.getString("name");
            c.width = cj.getInt("width");
            c.height = cj.getInt("height");
            c.duration = cj.isNull("duration") ? null : cj.getDouble("duration");
            m.composites.put(c.id, c);
            compJson.add(cj);
        }
        for (int i = 0; res != null && i < res.length(); i++) {
            JSONObject rj = res.getJSONObject(i);
            Resource r;
            if (rj.getInt("type") == 1) {
                r = newCompositeResource(m.handle, rj.getString("comp"));
            } else {
                String path = rj.optString("path", "");
                r = newResource(path.isEmpty() ? null : path, rj.optInt("rtype"));
            }
            r.type = rj.optInt("rtype");
            r.packageId = rj.isNull("package") ? null : rj.optString("package");
            r.description = rj.isNull("desc") ? null : rj.optString("desc");
            r.applySettings = rj.optBoolean("apply");
            r.interpolator = rj.optBoolean("interp", true);
            JSONObject fields = rj.optJSONObject("fields");
            if (fields != null) {
                for (Iterator<String> it = fields.keys(); it.hasNext(); ) {
                    String k = it.next();
                    r.fields.put(k, fields.getString(k));
                }
            }
            links.put(rj.getString("link_id"), r);
        }
        JSONObject base = root.getJSONObject("base");
        m.duration = base.isNull("duration") ? null : base.getDouble("duration");
        JSONArray bg = base.optJSONArray("bg");
        if (bg != null) {
            for (int i = 0; i < 3; i++) {
                m.background[i] = (float) bg.getDouble(i);
            }
        }
        readTimeline(m, null, base, m.groups, links);
        for (int i = 0; i < compJson.size(); i++) {
            Composite c = m.composites.get(compJson.get(i).getString("name"));
            readTimeline(m, c, compJson.get(i), c.groups, links);
        }
        JSONArray loose = root.optJSONArray("loose");
        for (int i = 0; loose != null && i < loose.length(); i++) {
            JSONObject tj = loose.getJSONObject(i);
            readTrack(m, tj.isNull("comp") ? null : m.composites.get(tj.getString("comp")), tj, links);
        }
    }

    private static void readTimeline(Manager m, Composite owner, JSONObject o, List<Group> groups,
                                     Map<String, Resource> links) throws JSONException {
        Map<String, Track> read = new HashMap<>();
        JSONArray ts = o.optJSONArray("tracks");
        for (int i = 0; ts != null && i < ts.length(); i++) {
            Track t = readTrack(m, owner, ts.getJSONObject(i), links);
            read.put(t.id, t);
        }
        JSONArray gs = o.optJSONArray("groups");
        for (int i = 0; gs != null && i < gs.length(); i++) {
            JSONObject gj = gs.getJSONObject(i);
            Group g = new Group();
            g.id = gj.getString("id");
            g.owner = owner;
            JSONArray ids = gj.getJSONArray("tracks");
            for (int k = 0; k < ids.length(); k++) {
                Track t = read.get(ids.getString(k));
                if (t != null) {
                    t.group = g;
                    g.tracks.add(t);
                }
            }
            groups.add(g);
        }
    }

    private static Track readTrack(Manager m, Composite owner, JSONObject o, Map<String, Resource> links)
            throws JSONException {
        Track t = new Track();
        JSONObject b = o.getJSONObject("base");
        t.id = b.getString("id");
        t.type = o.getInt("type");
        t.manager = m;
        t.owner = owner;
        t.vFlip = b.optBoolean("v_flip");
        t.hFlip = b.optBoolean("h_flip");
        t.start = b.getDouble("t_sta");
        t.offset = b.getDouble("t_off");
        t.duration = b.getDouble("t_dur");
        JSONObject media = o.optJSONObject("media");
        if (media != null) {
            t.speed = media.optDouble("speed", 1);
            JSONObject a = media.optJSONObject("audio");
            if (a != null) {
                t.fadeIn = a.optDouble("fade_in");
                t.fadeOut = a.optDouble("fade_out");
                t.volume = (float) a.optDouble("vol", 1);
                t.pitch = (float) a.optDouble("pitch", 1);
            }
        }
        JSONObject x = o.getJSONObject("x");
        t.resource = x.isNull("res") ? null : links.get(x.getString("res"));
        JSONArray pos = x.getJSONArray("pos");
        t.x = (float) pos.getDouble(0);
        t.y = (float) pos.getDouble(1);
        JSONArray scale = x.getJSONArray("scale");
        t.scaleX = (float) scale.getDouble(0);
        t.scaleY = (float) scale.getDouble(1);
        t.rotation = (float) x.getDouble("rot");
        t.opacity = (float) x.getDouble("opacity");
        t.blendMode = x.optInt("blend");
        t.mask = x.isNull("mask") ? null : floats(x.getJSONArray("mask"));
        t.inverseMask = x.optBoolean("inv_mask");
        if (!x.isNull("crop")) {
            JSONArray crop = x.getJSONArray("crop");
            t.crop = new int[]{crop.getInt(0), crop.getInt(1)};
            t.cropMatrix = floats(x.getJSONArray("crop_mat"));
        }
        t.transition = x.isNull("trans") ? null : links.get(x.getString("trans"));
        t.transitionDuration = x.optDouble("trans_dur", 0);
        t.templateJson = x.isNull("template") ? null : x.optString("template");
        JSONArray kfs = x.optJSONArray("keyframes");
        for (int i = 0; kfs != null && i < kfs.length() && i < t.keyframes.length; i++) {
            JSONObject kj = kfs.getJSONObject(i);
            for (Iterator<String> it = kj.keys(); it.hasNext(); ) {
                String k = it.next();
                t.keyframes[i].put(Long.parseLong(k), floats(kj.getJSONArray(k)));
            }
        }
        JSONArray effects = x.optJSONArray("effects");
        for (int i = 0; effects != null && i < effects.length(); i++) {
            JSONObject ej = effects.getJSONObject(i);
            Effect e = new Effect();
            e.handle = nextHandle();
            e.id = ej.getString("id");
            e.type = ej.getInt("type");
            e.track = t;
            e.resource = ej.isNull("res") ? null : links.get(ej.getString("res"));
            e.start = ej.getDouble("start");
            e.duration = ej.getDouble("dur");
            e.cycle = ej.optDouble("cycle", 0);
            e.follow = ej.optInt("follow");
            e.alpha = (float) ej.optDouble("alpha", 1);
            e.genericType = ej.optInt("gtype");
            JSONObject attrs = ej.optJSONObject("attrs");
            if (attrs != null) {
                for (Iterator<String> it = attrs.keys(); it.hasNext(); ) {
                    String k = it.next();
                    e.attributes.put(k, (float) attrs.getDouble(k));
                }
            }
            EFFECTS.put(e.handle, e);
            t.effects.add(e);
        }
        JSONObject tx = x.optJSONObject("text");
        if (tx != null) {
            Text s = new Text();
            s.content = tx.optString("content", "");
            s.fontFile = tx.isNull("font") ? null : tx.optString("font");
            s.fontFamily = tx.isNull("family") ? null : tx.optString("family");
            s.fontStyle = tx.isNull("style_name") ? null : tx.optString("style_name");
            s.fontSize = (float) tx.getDouble("size");
            s.strokeWidth = (float) tx.getDouble("stroke_w");
            s.tracking = tx.getInt("tracking");
            s.strokeStyle = tx.getInt("stroke_style");
            s.direction = tx.getInt("direction");
            s.alignment = tx.getInt("align");
            s.fill = floats(tx.getJSONArray("fill"));
            s.stroke = floats(tx.getJSONArray("stroke"));
            s.bubble = tx.isNull("bubble") ? null : links.get(tx.getString("bubble"));
            s.style = tx.isNull("style") ? null : links.get(tx.getString("style"));
            t.text = s;
        }
        m.tracks.put(t.id, t);
        return t;
    }

    private static float[] floats(JSONArray a) throws JSONException {
        float[] f = new float[a.length()];
        for (int i = 0; i < f.length; i++) {
            f[i] = (float) a.getDouble(i);
        }
        return f;
    }
}
