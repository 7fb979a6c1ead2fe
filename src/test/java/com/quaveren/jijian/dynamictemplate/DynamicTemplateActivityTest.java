/*
 * Exercises the dynamic-template screen under Robolectric with engine shadows, from the first
 * multi-pick through template switching, material reorder, add, delete and edit, subtitle rename
 * and delete, music choice and the final render. started() grants storage, answers the first
 * picker request with generated PNGs and waits for the first template. Each later change is
 * checked by waiting in applied() for a new committed, playing template. The test then decodes
 * that template's recorded replace JSON back into PNG widths, so order and membership show up as a
 * string like "41,42,40". Private state is read by reflection through get(), and main-looper time
 * is advanced in 50 ms slices by frames().
 */
package com.quaveren.jijian.dynamictemplate;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Environment;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import androidx.recyclerview.widget.ItemTouchHelper;
import androidx.recyclerview.widget.RecyclerView;

import com.quaveren.jijian.R;
import com.quaveren.jijian.StandIn;
import com.quaveren.sxvideoengine.SXTemplate;
import com.quaveren.sxvideoengine.SXTemplatePlayer;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;

import java.io.File;
import java.io.FileOutputStream;
import java.lang.reflect.Field;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import stubs.engine.ShadowSXTemplate;
import stubs.engine.ShadowSXTemplatePlayer;
import stubs.engine.ShadowSXTemplateRender;

@RunWith(RobolectricTestRunner.class)
public class DynamicTemplateActivityTest {

    @BeforeClass
    public static void serve() {
        // Runs once for the whole class, before any activity in it is built.
        StandIn.serve();
    }

    /** PNGs of widths 40, 41, … so that each file can be told apart in the replace JSON. */
    static ArrayList<String> pngs(String prefix, int n) throws Exception {
        // Files go into the app cache and are named prefix plus index, so a call that repeats a
        // prefix writes over the same files. For example, pngs("pick", 3) gives pick0.png to
        // pick2.png with widths 40, 41 and 42.
        File dir = RuntimeEnvironment.getApplication().getCacheDir();
        ArrayList<String> paths = new ArrayList<>();
        for (int i = 0; i < n; i++) {
            File f = new File(dir, prefix + i + ".png");
            try (FileOutputStream out = new FileOutputStream(f)) {
                // Only the width differs between files, and the height is fixed at 30; PNG is
                // lossless, so the quality argument has no effect.
                Bitmap.createBitmap(40 + i, 30, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
            }
            paths.add(f.getPath());
        }
        return paths;
    }

    static Intent picked(List<String> paths) {
        // putStringArrayListExtra needs an ArrayList, so any List is copied into one under the
        // selection extra the screens read.
        return new Intent().putStringArrayListExtra("extra_result_selection_path", new ArrayList<>(paths));
    }

    /**
     * Reads a field that may be private, trying the given class and then each superclass in turn.
     * NoSuchFieldException is thrown only after the whole chain is searched. Passing a Class reads
     * a static field of that class. The cast is unchecked, so a wrong type shows up at the
     * caller's assignment.
     */
    @SuppressWarnings("unchecked")
    static <T> T get(Object o, String name) throws Exception {
        for (Class<?> c = o instanceof Class ? (Class<?>) o : o.getClass(); c != null; c = c.getSuperclass()) {
            try {
                Field f = c.getDeclaredField(name);
                f.setAccessible(true);
                // For a Class argument the receiver is null, which reads the static field;
                // otherwise the instance field of o is read.
                return (T) f.get(o instanceof Class ? null : o);
            } catch (NoSuchFieldException ignored) {
            }
        }
        throw new NoSuchFieldException(name);
    }

    static void frames() {
        // Advances the main looper by 50 ms of virtual time, so that posted and delayed UI work
        // such as layout runs.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
    }

    /** Waits until a new template (not `before`) is committed and playing. */
    static SXTemplate applied(DynamicTemplateActivity a, SXTemplate before) throws Exception {
        // All three must hold: a template object other than before, ifCommit false, and a player
        // present. With before null, the first template counts. Reflection errors are rethrown as
        // AssertionError because the lambda cannot throw checked exceptions.
        StandIn.idleUntil(() -> {
            try {
                return get(a, "mTemplate") != before && !(Boolean) get(a, "ifCommit") && get(a, "mPlayer") != null;
            } catch (Exception e) {
                throw new AssertionError(e);
            }
        });
        // One more slice after the condition lets work posted after the commit run before callers
        // assert on the UI.
        frames();
        return get(a, "mTemplate");
    }

    /** The picked widths, in the order the template's replace JSON gets them. */
    static String widths(SXTemplate t) throws Exception {
        // Each entry's main_file is decoded with inJustDecodeBounds, so only the header is read
        // for its width. Entry order is kept, giving for example "40,41,42" for the three pick
        // files.
        JSONArray json = new JSONArray(ShadowSXTemplate.model(t).replaceJson());
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < json.length(); i++) {
            BitmapFactory.Options o = new BitmapFactory.Options();
            o.inJustDecodeBounds = true;
            BitmapFactory.decodeFile(json.getJSONObject(i).getString("main_file"), o);
            // A comma goes only before entries after the first.
            sb.append(sb.length() > 0 ? "," : "").append(o.outWidth);
        }
        return sb.toString();
    }

    static DynamicTemplateActivity started(int files) throws Exception {
        // Storage is granted before setup, so the screen goes straight to the multi-pick request
        // instead of asking for the permission.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        DynamicTemplateActivity a = Robolectric.buildActivity(DynamicTemplateActivity.class).setup().get();
        ShadowActivity.IntentForResult pick = shadowOf(a).getNextStartedActivityForResult();
        // The first request must be the multi-pick; it is answered with the requested number of
        // PNGs.
        assertEquals(a.MEDIA_MULTI, pick.requestCode);
        shadowOf(a).receiveResult(pick.intent, Activity.RESULT_OK, picked(pngs("pick", files)));
        // A null before accepts the first template once it is committed and playing.
        applied(a, null);
        return a;
    }

    static RecyclerView.ViewHolder row(Activity a, int recycler, int position) {
        RecyclerView rv = a.findViewById(recycler);
        // A frame slice runs first so the RecyclerView has laid out its rows;
        // findViewHolderForAdapterPosition gives null for a position with no bound holder.
        frames();
        return rv.findViewHolderForAdapterPosition(position);
    }

    static String audio(DynamicTemplateActivity a) throws Exception {
        // Looks up the shadow's static PLAYERS map by the player's mNativePlayer handle. With no
        // player, or no entry for it, a null is dereferenced and an exception follows, which the
        // polling callers treat as not yet.
        SXTemplatePlayer player = get(a, "mPlayer");
        Map<Long, Object> players = get(ShadowSXTemplatePlayer.class, "PLAYERS");
        return get(players.get((Long) get(player, "mNativePlayer")), "audioPath");
    }

    @Test
    public void refusedStorageCloses() {
        // No permission is granted here, so setup has to request WRITE_EXTERNAL_STORAGE.
        DynamicTemplateActivity a = Robolectric.buildActivity(DynamicTemplateActivity.class).setup().get();
        assertEquals(Manifest.permission.WRITE_EXTERNAL_STORAGE, shadowOf(a).getLastRequestedPermission().requestedPermissions[0]);
        // Calls the callback directly with the screen's own request code, as the system would
        // after a refusal; a denial must finish the screen.
        a.onRequestPermissionsResult(a.PERMISSION_STORAGE, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                new int[]{PackageManager.PERMISSION_DENIED});
        assertTrue(a.isFinishing());
    }

    @Test
    public void picksApplyFirstTemplateThenSwitching() throws Exception {
        DynamicTemplateActivity a = started(3);
        TextView total = a.findViewById(R.id.tv_total);
        // Three picked files give a total of 00:06 on the first template, and its replace JSON
        // keeps the pick order.
        assertEquals("00:06", total.getText().toString());
        SXTemplate first = get(a, "mTemplate");
        assertEquals("40,41,42", widths(first));
        SXTemplatePlayer player = get(a, "mPlayer");
        assertTrue(player.isPlaying());

        // Tapping template row 1 switches templates: the files must end up under the external
        // resource/dynamicTemplate folder, the new template must be committed, and a new player
        // replaces the old one.
        row(a, R.id.template_recycler, 1).itemView.performClick();
        SXTemplate second = applied(a, first);
        File dir = new File(a.getExternalFilesDir("resource"), "dynamicTemplate");
        assertTrue(new File(dir, "光影/config.json").isFile());
        assertTrue(ShadowSXTemplate.model(second).isCommitted());
        assertNotSame(player, get(a, "mPlayer"));
    }

    @Test
    public void materialsReorderAddDeleteEdit() throws Exception {
        DynamicTemplateActivity a = started(3);
        a.findViewById(R.id.btn_resource).performClick();
        // drag item 0 onto item 2, then let go
        ItemTouchHelper helper = get(a, "mItemTouchHelper");
        // Drives the drag helper's callback directly instead of touch events. Two onMove calls
        // carry item 0 past positions 1 and 2, and clearView ends the drag.
        ItemTouchHelper.Callback cb = get(helper, "mCallback");
        RecyclerView rv = a.findViewById(R.id.resource_recycler);
        RecyclerView.ViewHolder dragged = row(a, R.id.resource_recycler, 0);
        cb.onMove(rv, dragged, row(a, R.id.resource_recycler, 1));
        cb.onMove(rv, dragged, row(a, R.id.resource_recycler, 2));
        // The template is read before clearView, so that applied waits for the template rebuilt on
        // release.
        SXTemplate before = get(a, "mTemplate");
        cb.clearView(rv, dragged);
        before = applied(a, before);
        // Trace: [40,41,42], moving 0 to 1 gives [41,40,42], and moving on to 2 gives [41,42,40].
        assertEquals("41,42,40", widths(before));

        // add more
        a.findViewById(R.id.iv_add_resource).performClick();
        ShadowActivity.IntentForResult add = shadowOf(a).getNextStartedActivityForResult();
        // Adding uses the request code without a minimum count; more0.png is also 40 wide and is
        // appended at the end.
        assertEquals(a.MEDIA_MULTI_NO_MIN, add.requestCode);
        shadowOf(a).receiveResult(add.intent, Activity.RESULT_OK, picked(pngs("more", 1)));
        before = applied(a, before);
        assertEquals("41,42,40,40", widths(before));

        // delete the second
        row(a, R.id.resource_recycler, 1).itemView.findViewById(R.id.action_delete).performClick();
        before = applied(a, before);
        // Deleting position 1, width 42, leaves 41,40,40.
        assertEquals("41,40,40", widths(before));

        // tap selects, a second tap opens the editor
        row(a, R.id.resource_recycler, 2).itemView.performClick();
        // The second tap on the already selected row starts the editor with the whole path list
        // and index 2.
        row(a, R.id.resource_recycler, 2).itemView.performClick();
        ShadowActivity.IntentForResult edit = shadowOf(a).getNextStartedActivityForResult();
        assertEquals(a.MEDIA_EDIT, edit.requestCode);
        assertEquals(2, edit.intent.getIntExtra("index", -1));
        ArrayList<String> edited = edit.intent.getStringArrayListExtra("path");
        // pngs("swap", 6).get(5) is 45 wide, so replacing entry 2 shows as 45 in the widths.
        edited.set(2, pngs("swap", 6).get(5));
        // The reply carries the edited list and the same index, matching the result the editor
        // screen sets on save.
        shadowOf(a).receiveResult(edit.intent, Activity.RESULT_OK, new Intent().putStringArrayListExtra("path", edited).putExtra("index", 2));
        before = applied(a, before);
        assertEquals("41,40,45", widths(before));
    }

    @Test
    public void musicDownloadsAndReplacesAudio() throws Exception {
        DynamicTemplateActivity a = started(2);
        a.findViewById(R.id.btn_music).performClick();
        RecyclerView rv = a.findViewById(R.id.music_recycler);
        frames();
        assertEquals(6, rv.getAdapter().getItemCount());
        // Tapping music row 2 must download Daredevil.mp3 into the external music folder and hand
        // it to the player; errors while polling count as not yet.
        row(a, R.id.music_recycler, 2).itemView.performClick();
        File mp3 = new File(a.getExternalFilesDir("resource"), "dynamicTemplate/music/Daredevil.mp3");
        StandIn.idleUntil(() -> {
            try {
                return mp3.getPath().equals(audio(a));
            } catch (Exception e) {
                return false;
            }
        });
        assertTrue(mp3.length() > 0);
    }

    @Test
    public void subtitlesRenameDeleteAndReapply() throws Exception {
        DynamicTemplateActivity a = started(3);
        a.findViewById(R.id.btn_resource).performClick();
        // The subtitle tab shows on the material panel, and its first row holds the template's
        // default text.
        assertEquals(View.VISIBLE, a.findViewById(R.id.tv_zimu).getVisibility());
        a.findViewById(R.id.tv_zimu).performClick();
        RecyclerView.ViewHolder sub = row(a, R.id.subtitle_recycler, 0);
        TextView text = sub.itemView.findViewById(R.id.action_text);
        assertEquals("一键大片", text.getText().toString());
        text.performClick();
        // Tapping a row's text opens the rename view; confirming updates that row at once, before
        // any re-apply.
        assertEquals(View.VISIBLE, a.findViewById(R.id.rename_view).getVisibility());
        ((EditText) a.findViewById(R.id.et_rename)).setText("夏日");
        a.findViewById(R.id.confirm).performClick();
        frames();
        assertEquals("夏日", ((TextView) row(a, R.id.subtitle_recycler, 0).itemView.findViewById(R.id.action_text)).getText().toString());
        SXTemplate before = get(a, "mTemplate");
        // Tapping subtitle_view closes the panel and re-applies the template; the new text lands
        // in the attr of the first replace of entry 0.
        a.findViewById(R.id.subtitle_view).performClick();
        SXTemplate now = applied(a, before);
        JSONArray json = new JSONArray(ShadowSXTemplate.model(now).replaceJson());
        assertEquals("夏日", json.getJSONObject(0).getJSONArray("replaces").getJSONObject(0).getJSONObject("attr").getString("text"));

        a.findViewById(R.id.tv_zimu).performClick();
        row(a, R.id.subtitle_recycler, 0).itemView.findViewById(R.id.action_delete).performClick();
        a.findViewById(R.id.subtitle_view).performClick();
        now = applied(a, now);
        // Deleting subtitle row 0 also removes its file, so 40 goes and 41,42 remain.
        assertEquals("41,42", widths(now));
    }

    /** Renames the first subtitle in the panel and closes it; returns the re-applied template. */
    static SXTemplate renameSubtitle(DynamicTemplateActivity a, String text) throws Exception {
        a.findViewById(R.id.tv_zimu).performClick();
        row(a, R.id.subtitle_recycler, 0).itemView.findViewById(R.id.action_text).performClick();
        ((EditText) a.findViewById(R.id.et_rename)).setText(text);
        a.findViewById(R.id.confirm).performClick();
        // The template is read after confirm, so that applied waits for the one rebuilt when the
        // panel closes.
        SXTemplate before = get(a, "mTemplate");
        a.findViewById(R.id.subtitle_view).performClick();
        return applied(a, before);
    }

    @Test
    public void subtitlesStayWithTheirFileAndEmptyTextIsLeftOut() throws Exception {
        DynamicTemplateActivity a = started(3);
        a.findViewById(R.id.btn_resource).performClick();
        SXTemplate t = renameSubtitle(a, "夏日");
        // deleting a later material keeps file 0's subtitle
        row(a, R.id.resource_recycler, 1).itemView.findViewById(R.id.action_delete).performClick();
        t = applied(a, t);
        JSONArray json = new JSONArray(ShadowSXTemplate.model(t).replaceJson());
        // Three files minus one leaves two entries. The subtitle stays with entry 0, with type 2,
        // and entry 1 has no replaces key at all.
        assertEquals(2, json.length());
        assertEquals("夏日", json.getJSONObject(0).getJSONArray("replaces").getJSONObject(0).getJSONObject("attr").getString("text"));
        assertEquals(2, json.getJSONObject(0).getJSONArray("replaces").getJSONObject(0).getInt("type"));
        assertTrue(!json.getJSONObject(1).has("replaces"));

        // An empty text is left out, so entry 0 also loses its replaces key.
        t = renameSubtitle(a, "");
        assertTrue(!new JSONArray(ShadowSXTemplate.model(t).replaceJson()).getJSONObject(0).has("replaces"));
    }

    @Test
    public void doneRendersWithMusicAndProgress() throws Exception {
        DynamicTemplateActivity a = started(2);
        a.findViewById(R.id.btn_music).performClick();
        row(a, R.id.music_recycler, 0).itemView.performClick();
        // Polls until the player has any audio path, which means music row 0 has been applied.
        StandIn.idleUntil(() -> {
            try {
                return audio(a) != null;
            } catch (Exception e) {
                return false;
            }
        });
        // Done must show the export view; the progress field of the square view is then polled,
        // with a frame slice each round, until it is above 0.
        a.findViewById(R.id.tv_done).performClick();
        View export = a.findViewById(R.id.export_view);
        assertEquals(View.VISIBLE, export.getVisibility());
        View progress = a.findViewById(R.id.squareProcessView);
        StandIn.idleUntil(() -> {
            try {
                frames();
                return (Float) get(progress, "progress") > 0;
            } catch (Exception e) {
                throw new AssertionError(e);
            }
        });
        // The render writes into DCIM/Camera on external storage and has finished once tv_saved is
        // visible.
        File camera = new File(Environment.getExternalStorageDirectory(), Environment.DIRECTORY_DCIM + "/Camera");
        StandIn.idleUntil(() -> {
            frames();
            return a.findViewById(R.id.tv_saved).getVisibility() == View.VISIBLE;
        });
        File[] out = camera.listFiles();
        assertEquals(1, out.length);
        // Exactly one output file is expected, named SXEditDemo followed by digits and .mp4.
        assertTrue(out[0].getName().matches("SXEditDemo\\d+\\.mp4"));
        Map<Long, Object> jobs = get(ShadowSXTemplateRender.class, "JOBS");
        // Finds the render job for that output in the shadow's JOBS map and checks that it used
        // the player's music; the test fails when no job matches.
        for (Object job : jobs.values()) {
            if (out[0].getPath().equals(get(job, "outputPath"))) {
                assertEquals(audio(a), get(job, "audioPath"));
                return;
            }
        }
        throw new AssertionError("no render of " + out[0]);
    }

    /** Rewrites the current template's config so that it has one text per given group ("字幕1", "字幕2", …). */
    static void texts(DynamicTemplateActivity a, int... groups) throws Exception {
        // The config is read from downloadPath/currentTemplateName/config.json of the current
        // template.
        File config = new File(get(a, "downloadPath") + "/" + get(a, "currentTemplateName"), "config.json");
        JSONObject root = new JSONObject(new String(Files.readAllBytes(config.toPath()), StandardCharsets.UTF_8));
        JSONArray assets = root.getJSONArray("assets");
        JSONArray kept = new JSONArray();
        JSONObject text = null;
        // Keeps every asset that is not of type 2, and the last type-2 asset becomes the model for
        // the copies. With no type-2 asset, text stays null and the copy below throws.
        for (int i = 0; i < assets.length(); i++) {
            if (assets.getJSONObject(i).getInt("type") == 2) text = assets.getJSONObject(i);
            else kept.put(assets.getJSONObject(i));
        }
        for (int k = 0; k < groups.length; k++) {
            // Copying through toString gives each text its own ui object. texts(a, 1, 3) adds 字幕1
            // in group 1 and 字幕2 in group 3.
            JSONObject t = new JSONObject(text.toString());
            t.getJSONObject("ui").put("group", groups[k]).put("default", "字幕" + (k + 1));
            kept.put(t);
        }
        // Writes the config back in place, so later rows and re-applies of this template read the
        // rewritten assets.
        Files.write(config.toPath(), root.put("assets", kept).toString().getBytes(StandardCharsets.UTF_8));
    }

    static String subtitle(DynamicTemplateActivity a, int position) {
        return ((TextView) row(a, R.id.subtitle_recycler, position).itemView.findViewById(R.id.action_text)).getText().toString();
    }

    @Test
    public void anEditKeepsToItsOwnRowWhenAFileHasTwoSubtitles() throws Exception {
        DynamicTemplateActivity a = started(3);
        // Both texts are in group 1, so rows 0 and 1 belong to the same file.
        texts(a, 1, 1);
        a.findViewById(R.id.btn_resource).performClick();
        a.findViewById(R.id.tv_zimu).performClick();
        row(a, R.id.subtitle_recycler, 1).itemView.findViewById(R.id.action_text).performClick();
        ((EditText) a.findViewById(R.id.et_rename)).setText("夏日");
        a.findViewById(R.id.confirm).performClick();
        SXTemplate before = get(a, "mTemplate");
        a.findViewById(R.id.subtitle_view).performClick();
        applied(a, before);
        a.findViewById(R.id.tv_zimu).performClick();
        // Only row 1 was renamed, so row 0 must keep its own default after the re-apply.
        assertEquals("字幕1", subtitle(a, 0));
        assertEquals("夏日", subtitle(a, 1));
    }

    @Test
    public void deletingASubtitleRowRemovesThatRowsFile() throws Exception {
        DynamicTemplateActivity a = started(3);
        // 字幕2 is in group 3, so its row belongs to the third file, width 42; deleting that row
        // must leave 40,41.
        texts(a, 1, 3);
        a.findViewById(R.id.btn_resource).performClick();
        a.findViewById(R.id.tv_zimu).performClick();
        assertEquals("字幕2", subtitle(a, 1));
        row(a, R.id.subtitle_recycler, 1).itemView.findViewById(R.id.action_delete).performClick();
        SXTemplate before = get(a, "mTemplate");
        a.findViewById(R.id.subtitle_view).performClick();
        assertEquals("40,41", widths(applied(a, before)));
    }

    @Test
    public void materialsCanBeAddedAndDeletedBeforeAnyTemplateIsReady() throws Exception {
        // Points the server at an unreachable local port, so no template can be fetched. The
        // finally restores the property for later tests.
        String server = System.getProperty("jijian.server");
        System.setProperty("jijian.server", "http://127.0.0.1:1");
        try {
            shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
            DynamicTemplateActivity a = Robolectric.buildActivity(DynamicTemplateActivity.class).setup().get();
            ShadowActivity.IntentForResult pick = shadowOf(a).getNextStartedActivityForResult();
            shadowOf(a).receiveResult(pick.intent, Activity.RESULT_OK, picked(pngs("offline", 3)));
            a.findViewById(R.id.btn_resource).performClick();
            a.findViewById(R.id.iv_add_resource).performClick();
            assertEquals(a.MEDIA_MULTI_NO_MIN, shadowOf(a).getNextStartedActivityForResult().requestCode);
            row(a, R.id.resource_recycler, 1).itemView.findViewById(R.id.action_delete).performClick();
            // Before any template is ready, the panel still opens the add picker, and a delete
            // shrinks pathList from three to two.
            assertEquals(2, ((List<?>) get(a, "pathList")).size());
        } finally {
            System.setProperty("jijian.server", server);
        }
    }

    @Test
    public void aLateMusicDownloadDoesNotOverrideTheNewerChoice() throws Exception {
        DynamicTemplateActivity a = started(2);
        a.findViewById(R.id.btn_music).performClick();
        File dir = new File(a.getExternalFilesDir("resource"), "dynamicTemplate/music");
        File first = new File(dir, "Study-and-Relax.mp3");
        row(a, R.id.music_recycler, 0).itemView.performClick();
        StandIn.idleUntil(() -> {
            try {
                return first.getPath().equals(audio(a));
            } catch (Exception e) {
                return false;
            }
        });
        // The second track is tapped (its rows bound at once, which starts its download), then the
        // first is tapped again before that download ends.
        row(a, R.id.music_recycler, 1).itemView.performClick();
        RecyclerView rv = a.findViewById(R.id.music_recycler);
        // row() is not used here because it idles the looper for 50 ms. A manual measure and
        // layout binds position 0 without advancing time, so the tap lands before the second
        // download ends.
        rv.measure(View.MeasureSpec.makeMeasureSpec(rv.getWidth(), View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(rv.getHeight(), View.MeasureSpec.EXACTLY));
        rv.layout(rv.getLeft(), rv.getTop(), rv.getRight(), rv.getBottom());
        rv.findViewHolderForAdapterPosition(0).itemView.performClick();
        assertEquals(first.getPath(), audio(a));
        File second = new File(dir, "AveryHappy-Christmas.mp3");
        // Waits until the second track's file reaches the size of the served music.mp3, meaning
        // the late download has finished.
        long size = new File("stubs/server/data/media/music.mp3").length();
        StandIn.idleUntil(() -> second.length() == size);
        int[] steps = {0};
        // Ten more idle rounds give any callback of the late download a chance to run. The counter
        // lives in an array so the lambda can change it.
        StandIn.idleUntil(() -> ++steps[0] > 10);
        assertEquals(first.getPath(), audio(a));
    }

    @Test
    public void aFailedTemplateDownloadFreesTheScreen() throws Exception {
        DynamicTemplateActivity a = started(3);
        String server = System.getProperty("jijian.server");
        System.setProperty("jijian.server", "http://127.0.0.1:1");
        try {
            // The server is switched off only after the first template has loaded, so the download
            // for row 1 fails and the downloading overlay must go back to GONE.
            row(a, R.id.template_recycler, 1).itemView.performClick();
            View downloading = a.findViewById(R.id.view_downloading);
            StandIn.idleUntil(() -> downloading.getVisibility() == View.GONE);
        } finally {
            System.setProperty("jijian.server", server);
        }
    }
}
