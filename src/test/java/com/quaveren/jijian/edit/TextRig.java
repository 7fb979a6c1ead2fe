package com.quaveren.jijian.edit;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import org.json.JSONArray;
import org.json.JSONObject;

import com.quaveren.jijian.R;
import com.quaveren.jijian.StandIn;
import com.quaveren.jijian.edit.manager.ActionManager;
import com.quaveren.jijian.edit.manager.TrackActionManager;
import com.quaveren.jijian.edit.widget.AspectRatioFrameLayout;
import com.quaveren.sxedit.SXRenderTrack;
import com.quaveren.sxedit.SXTrack;
import com.quaveren.sxedit.SXTrackGroup;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.function.BooleanSupplier;
import java.util.concurrent.TimeUnit;
import java.lang.reflect.Field;

import stubs.engine.MediaFacts;

/** Shared steps of the editor tests of texts, stickers, gestures, effects, audio, cover and background. */
final class TextRig {
    private TextRig() {
    }

    static File dir() {
        File d = new File(RuntimeEnvironment.getApplication().getCacheDir(), "media");
        d.mkdirs();
        return d;
    }

    static String png(String name, int w, int h) throws Exception {
        File f = new File(dir(), name);
        Bitmap b = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
        try (FileOutputStream out = new FileOutputStream(f)) {
            b.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        return f.getPath();
    }

    /** A 720x1280 video of the given seconds. */
    static String mp4(String name, double seconds) throws Exception {
        String path = new File(dir(), name).getPath();
        MediaFacts.writeMp4(path, seconds, 720, 1280);
        return path;
    }

    private static ActivityController<EditActivity> controller;

    /** Closes the editor of the last test; the menus and managers are singletons bound to it. */
    static void finish() {
        if (controller != null) {
            controller.pause().stop().destroy();
            controller = null;
        }
    }

    /** The editor started on the given files, as the camera and the home screen start it. */
    static EditActivity start(String... files) {
        Application app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.RECORD_AUDIO);
        Intent intent = new Intent(app, EditActivity.class).putStringArrayListExtra("resources", new ArrayList<>(Arrays.asList(files)));
        controller = Robolectric.buildActivity(EditActivity.class, intent).setup();
        EditActivity a = controller.get();
        // the editor copies its assets on the single disk thread: wait for a task queued after the copy
        java.util.concurrent.CountDownLatch copied = new java.util.concurrent.CountDownLatch(1);
        com.quaveren.jijian.utils.AppExecutors.getInstance().diskIO().execute(copied::countDown);
        until(() -> copied.getCount() == 0);
        until(() -> new File(com.quaveren.jijian.edit.utils.Constants.resourcePath).exists());
        return a;
    }

    /** Runs the main looper until the condition holds while worker threads go on; fails after about 10 s of real time. */
    static void until(BooleanSupplier condition) {
        for (int i = 0; i < 400; i++) {
            ShadowLooper.idleMainLooper();
            if (condition.getAsBoolean()) {
                return;
            }
            try {
                Thread.sleep(25);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
        throw new AssertionError("timed out waiting");
    }

    /** Clicks the entry of the submenu (or else of the bottom menu) that shows this label. */
    static void menu(EditActivity a, String label) {
        until(() -> find(a.findViewById(R.id.rv_submenu), label) != null
                || find(a.findViewById(R.id.bottom_menu), label) != null);
        View v = find(a.findViewById(R.id.rv_submenu), label);
        (v != null ? v : find(a.findViewById(R.id.bottom_menu), label)).performClick();
        until(() -> true);
    }

    /** The child of the list (laid out first) that holds a TextView with the label. */
    static View find(View list, String label) {
        list.measure(View.MeasureSpec.makeMeasureSpec(3000, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(1000, View.MeasureSpec.AT_MOST));
        list.layout(0, 0, 3000, list.getMeasuredHeight());
        ViewGroup g = (ViewGroup) list;
        for (int i = 0; i < g.getChildCount(); i++) {
            if (text(g.getChildAt(i)).contains("|" + label + "|")) {
                return g.getChildAt(i);
            }
        }
        return null;
    }

    /** The tracks of this type (1 sticker, 2 text) in the text and sticker groups. */
    static List<SXTrack> tracks(int type) {
        List<SXTrack> out = new ArrayList<>();
        for (SXTrackGroup g : ActionManager.getInstance().getListener().getTextStickerGroups()) {
            for (SXTrack t : g.getTracks()) {
                if (t.getType() == type) {
                    out.add(t);
                }
            }
        }
        return out;
    }

    static SXTrack selected() {
        return TrackActionManager.getInstance().getCurrentSelectTrack();
    }

    /** Moves the playhead, as a scroll of the timeline does. */
    static void seek(EditActivity a, double time) {
        a.getEditManager().seek(time);
        until(() -> Math.abs(ActionManager.getInstance().getListener().getCurrentTime() - time) < 1e-6);
    }

    /** A point of the composition as the overlay's view sees it (through the preview's matrix). */
    static float[] onScreen(EditActivity a, float x, float y) {
        try {
            Field f = AspectRatioFrameLayout.class.getDeclaredField("mMatrix");
            f.setAccessible(true);
            float[] p = {x, y};
            ((Matrix) f.get(a.findViewById(R.id.aspectRatioLayout))).mapPoints(p);
            return p;
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }

    /** One finger taps the preview at a point of the composition. */
    static void tap(EditActivity a, float x, float y) {
        View overlay = a.getOverlay();
        overlay.draw(new Canvas(Bitmap.createBitmap(10, 10, Bitmap.Config.ARGB_8888)));
        float[] p = onScreen(a, x, y);
        long t = SystemClock.uptimeMillis();
        overlay.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, p[0], p[1], 0));
        overlay.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, p[0], p[1], 0));
        ShadowLooper.idleMainLooper(400, TimeUnit.MILLISECONDS);
        until(() -> true);
    }

    /** Moves the playhead by scrolling the timeline, as the user does. */
    static void scrollTo(EditActivity a, double time) {
        a.findViewById(R.id.hsView).scrollTo(com.quaveren.jijian.edit.utils.TrackUtil.getInstance().getDurationWidth(time), 0);
        until(() -> Math.abs(ActionManager.getInstance().getListener().getCurrentTime() - time) < 0.05);
    }

    /** One finger drags on the preview between two points of the composition. */
    static void drag(EditActivity a, float x0, float y0, float x1, float y1) {
        View overlay = a.getOverlay();
        long t = SystemClock.uptimeMillis();
        float[] p = onScreen(a, x0, y0);
        overlay.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, p[0], p[1], 0));
        for (int i = 1; i <= 5; i++) {
            p = onScreen(a, x0 + (x1 - x0) * i / 5, y0 + (y1 - y0) * i / 5);
            overlay.dispatchTouchEvent(MotionEvent.obtain(t, t + 20 * i, MotionEvent.ACTION_MOVE, p[0], p[1], 0));
        }
        overlay.dispatchTouchEvent(MotionEvent.obtain(t, t + 120, MotionEvent.ACTION_UP, p[0], p[1], 0));
        until(() -> true);
    }

    /** Two fingers around a point of the composition turn by a quarter and spread from 100 to 200 apart. */
    static void pinchAndTurn(EditActivity a, float cx, float cy) {
        View overlay = a.getOverlay();
        long t = SystemClock.uptimeMillis();
        MotionEvent.PointerProperties[] props = {new MotionEvent.PointerProperties(), new MotionEvent.PointerProperties()};
        props[0].id = 0;
        props[1].id = 1;
        float[] p0 = onScreen(a, cx - 50, cy);
        overlay.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, p0[0], p0[1], 0));
        for (int i = 0; i <= 10; i++) {
            double angle = Math.PI / 2 * i / 10;
            float r = 50 + 5 * i;
            float[] a0 = onScreen(a, cx - r * (float) Math.cos(angle), cy - r * (float) Math.sin(angle));
            float[] a1 = onScreen(a, cx + r * (float) Math.cos(angle), cy + r * (float) Math.sin(angle));
            MotionEvent.PointerCoords c0 = new MotionEvent.PointerCoords(), c1 = new MotionEvent.PointerCoords();
            c0.x = a0[0];
            c0.y = a0[1];
            c1.x = a1[0];
            c1.y = a1[1];
            int action = i == 0 ? MotionEvent.ACTION_POINTER_DOWN | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT) : MotionEvent.ACTION_MOVE;
            overlay.dispatchTouchEvent(MotionEvent.obtain(t, t + 20 * i, action, 2, props, new MotionEvent.PointerCoords[]{c0, c1}, 0, 0, 1, 1, 0, 0, 0, 0));
            if (i == 10) {
                overlay.dispatchTouchEvent(MotionEvent.obtain(t, t + 220, MotionEvent.ACTION_POINTER_UP | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT), 2, props, new MotionEvent.PointerCoords[]{c0, c1}, 0, 0, 1, 1, 0, 0, 0, 0));
                overlay.dispatchTouchEvent(MotionEvent.obtain(t, t + 240, MotionEvent.ACTION_UP, a0[0], a0[1], 0));
            }
        }
        until(() -> true);
    }

    /** A corner of the track's box on the composition: 0 top-left, 1 top-right, 2 bottom-right, 3 bottom-left. */
    static float[] corner(SXRenderTrack t, int index) {
        Matrix m = new Matrix();
        m.setValues(t.getTransform());
        float w = t.getTrackSize().getWidth() / 2f, h = t.getTrackSize().getHeight() / 2f;
        float[] p = {index == 0 || index == 3 ? -w : w, index < 2 ? -h : h};
        m.mapPoints(p);
        return p;
    }

    /** Clicks the item at this adapter position of a list (a RecyclerView). */
    static void item(View list, int position) {
        RecyclerView rv = (RecyclerView) list;
        until(() -> rv.getAdapter() != null && rv.getAdapter().getItemCount() > position);
        rv.scrollToPosition(position);
        find(rv, "\u0000");
        rv.findViewHolderForAdapterPosition(position).itemView.performClick();
        until(() -> true);
    }

    /** The view of the panel opened inside the open panel (style, animation of a text). */
    static View inner(EditActivity a) {
        androidx.fragment.app.FragmentManager fm = a.getSupportFragmentManager().findFragmentById(R.id.menu_container).getChildFragmentManager();
        until(() -> !fm.getFragments().isEmpty());
        List<androidx.fragment.app.Fragment> list = fm.getFragments();
        return list.get(list.size() - 1).getView();
    }

    /** Moves a seek bar as the user's finger does. */
    static void slide(SeekBar bar, int progress) {
        bar.setProgress(progress);
        shadowOf(bar).getOnSeekBarChangeListener().onProgressChanged(bar, progress, true);
        until(() -> true);
    }

    /** The track's entry in the project JSON the engine saves (base, media, x). */
    static JSONObject json(EditActivity a, String trackId) throws Exception {
        return find(new JSONObject(a.getEditManager().toJson()), trackId);
    }

    private static JSONObject find(Object node, String trackId) throws Exception {
        if (node instanceof JSONObject) {
            JSONObject o = (JSONObject) node;
            JSONObject base = o.optJSONObject("base");
            if (base != null && trackId.equals(base.optString("id"))) {
                return o;
            }
            for (java.util.Iterator<String> it = o.keys(); it.hasNext(); ) {
                JSONObject hit = find(o.get(it.next()), trackId);
                if (hit != null) {
                    return hit;
                }
            }
        } else if (node instanceof JSONArray) {
            for (int i = 0; i < ((JSONArray) node).length(); i++) {
                JSONObject hit = find(((JSONArray) node).get(i), trackId);
                if (hit != null) {
                    return hit;
                }
            }
        }
        return null;
    }

    static String text(View v) {
        if (v instanceof TextView) {
            return "|" + ((TextView) v).getText() + "|";
        }
        StringBuilder sb = new StringBuilder();
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                sb.append(text(((ViewGroup) v).getChildAt(i)));
            }
        }
        return sb.toString();
    }
}
