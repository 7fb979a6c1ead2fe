/*
 * Tests the editor's audio paths: adding device music at the playhead, bundled music, sound
 * extracted from a video, voice recording, and edits of a selected clip. Media answers every
 * media-store query with one DATA row holding its static path, and NoRows answers with none, which
 * stands for a missing item. pick answers the next started activity with RESULT_OK. audio()
 * flattens the tracks of all audio groups, so each test counts clips after an action.
 */
package com.quaveren.jijian.edit;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.SystemClock;
import android.provider.MediaStore;
import android.view.MotionEvent;
import android.view.View;
import android.widget.CheckBox;
import android.widget.SeekBar;

import com.quaveren.jijian.R;
import com.quaveren.jijian.edit.data.TrackBean;
import com.quaveren.jijian.edit.manager.ActionManager;
import com.quaveren.jijian.edit.manager.TrackActionManager;
import com.quaveren.jijian.edit.utils.TrackConfig;
import com.quaveren.jijian.edit.utils.TrackUtil;
import com.quaveren.sxedit.SXAudioTrack;
import com.quaveren.sxedit.SXTrack;
import com.quaveren.sxedit.SXTrackGroup;
import com.zhihu.matisse.Matisse;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
public class AudioTest extends TextRigFixture {
    /** The device's media store, as far as the editor asks it: the file of a picked audio. */
    public static class Media extends ContentProvider {
        /**
         * Static, so that a test can set it before registering the provider; every query returns
         * this one row whatever the uri, projection or selection.
         */
        static String path;

        @Override
        public boolean onCreate() {
            return true;
        }

        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
            MatrixCursor c = new MatrixCursor(new String[]{MediaStore.Audio.Media.DATA});
            c.addRow(new Object[]{path});
            return c;
        }

        @Override
        public String getType(Uri uri) {
            return null;
        }

        @Override
        public Uri insert(Uri uri, ContentValues values) {
            return null;
        }

        @Override
        public int delete(Uri uri, String selection, String[] args) {
            return 0;
        }

        @Override
        public int update(Uri uri, ContentValues values, String selection, String[] args) {
            return 0;
        }
    }

    /** A media store that has no row for the picked item. */
    public static class NoRows extends Media {
        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
            // Same column as Media but no rows, so a lookup finds no file.
            return new MatrixCursor(new String[]{MediaStore.Audio.Media.DATA});
        }
    }

    /** Extracts the sound of a new video of the given length through 音频 > 提取音乐; the new clip. */
    static SXAudioTrack extract(EditActivity a, String name, int seconds) throws Exception {
        TextRig.menu(a, "音频");
        TextRig.menu(a, "提取音乐");
        pick(a, paths(TextRig.mp4(name, seconds)));
        // Taking get(0) assumes the extracted clip is the first track overall, so no audio was
        // added before it.
        return audio().get(0);
    }

    static List<SXAudioTrack> audio() {
        List<SXAudioTrack> out = new ArrayList<>();
        // Tracks come group by group in the listener's order. The cast assumes that every track in
        // an audio group is an SXAudioTrack.
        for (SXTrackGroup g : ActionManager.getInstance().getListener().getAudioGroups()) {
            for (SXTrack t : g.getTracks()) {
                out.add((SXAudioTrack) t);
            }
        }
        return out;
    }

    private static void pick(EditActivity a, Intent data) {
        // Reads the next started activity, which also removes it from the queue, and answers it
        // with the given data.
        Intent started = shadowOf(a).getNextStartedActivity();
        shadowOf(a).receiveResult(started, Activity.RESULT_OK, data);
        TextRig.until(() -> true);
    }

    private static Intent paths(String path) {
        return new Intent().putStringArrayListExtra(Matisse.EXTRA_RESULT_SELECTION_PATH, new ArrayList<>(Collections.singletonList(path)));
    }

    @Test
    public void musicFromTheDeviceAtThePlayhead() throws Exception {
        // The path is set before the provider is registered under the media authority, so the
        // content uri below resolves to this 5 s file.
        Media.path = TextRig.mp4("song.m4a", 5);
        Robolectric.setupContentProvider(Media.class, "media");
        EditActivity a = TextRig.start(TextRig.mp4("v.mp4", 8));
        // With the playhead at 1.0 s, the added music must start there and keep its 5 s length.
        TextRig.scrollTo(a, 1.0);
        TextRig.menu(a, "音频");
        TextRig.menu(a, "添加音乐");
        Intent started = shadowOf(a).peekNextStartedActivity();
        assertEquals(Intent.ACTION_PICK, started.getAction());
        assertEquals(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, started.getData());
        pick(a, new Intent().setData(Uri.parse("content://media/external/audio/media/7")));
        assertEquals(1, audio().size());
        assertEquals(1.0, audio().get(0).getDisplayTime(), 0.05);
        assertEquals(5.0, audio().get(0).getDuration(), 0.05);
    }

    @Test
    public void aPickedSoundTheMediaStoreHasNoRowForAddsNothing() throws Exception {
        // Registered under its own authority, so the picked uri below hits the empty provider and
        // no track may appear.
        Robolectric.setupContentProvider(NoRows.class, "media-none");
        EditActivity a = TextRig.start(TextRig.mp4("v.mp4", 8));
        TextRig.menu(a, "音频");
        TextRig.menu(a, "添加音乐");
        pick(a, new Intent().setData(Uri.parse("content://media-none/external/audio/media/7")));
        assertEquals(0, audio().size());
    }

    @Test
    public void defaultMusicThenExtractedSoundOfAVideo() throws Exception {
        EditActivity a = TextRig.start(TextRig.mp4("v.mp4", 8));
        a.findViewById(R.id.tv_add_music).performClick();
        assertEquals(1, audio().size());
        // JSON may escape slashes as \/, so they are unescaped before the bundled music path is
        // searched for.
        assertTrue(a.getEditManager().toJson().replace("\\/", "/").contains("/assets/audio/music.mp3"));

        TextRig.menu(a, "音频");
        TextRig.menu(a, "提取音乐");
        pick(a, paths(TextRig.mp4("clip.mp4", 4)));
        // The extracted sound adds a second clip next to the default music.
        assertEquals(2, audio().size());
    }

    @Test
    public void recordsAVoiceOverWhileTheButtonIsHeld() throws Exception {
        EditActivity a = TextRig.start(TextRig.mp4("v.mp4", 8));
        TextRig.menu(a, "音频");
        TextRig.menu(a, "录音");
        View button = a.findViewById(R.id.ib_record);
        long t = SystemClock.uptimeMillis();
        // Presses at time t, idles 2.5 s of virtual time, then releases. The result must be one
        // clip of about 2.0 s, with the menu container gone.
        button.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 10, 10, 0));
        ShadowLooper.idleMainLooper(2500, TimeUnit.MILLISECONDS);
        button.dispatchTouchEvent(MotionEvent.obtain(t, SystemClock.uptimeMillis(), MotionEvent.ACTION_UP, 10, 10, 0));
        TextRig.until(() -> true);
        assertEquals(1, audio().size());
        assertEquals(2.0, audio().get(0).getDuration(), 0.1);
        assertEquals(View.GONE, a.findViewById(R.id.menu_container).getVisibility());
    }

    @Test
    public void editsTheSelectedClipVolumeFadesSpeedCopySplitDelete() throws Exception {
        EditActivity a = TextRig.start(TextRig.mp4("v.mp4", 8));
        SXAudioTrack clip = extract(a, "clip.mp4", 4);
        TrackActionManager.getInstance().onAudioSelect(clip, false);

        TextRig.menu(a, "音量");
        // Trace: volume progress 150 gives 1.5, fade-in 50 gives 1.5 s, and fade-out 100 gives 3.0
        // s on this 4 s clip.
        TextRig.slide(a.findViewById(R.id.seekBar), 150);
        assertEquals(1.5f, clip.getVolume(), 1e-4);
        a.onBackPressed();
        TextRig.menu(a, "淡化");
        TextRig.slide(a.findViewById(R.id.seekBarIn), 50);
        TextRig.slide(a.findViewById(R.id.seekBarOut), 100);
        assertEquals(1.5, clip.getFadeInDuration(), 1e-4);
        assertEquals(3.0, clip.getFadeOutDuration(), 1e-4);
        a.onBackPressed();
        TextRig.menu(a, "变速");
        ((SeekBar) a.findViewById(R.id.seekBar)).setProgress(40);
        ((CheckBox) a.findViewById(R.id.checkbox)).setChecked(true);
        a.findViewById(R.id.iv_submit).performClick();
        assertEquals(2.0, clip.getSpeed(), 1e-4);
        assertEquals(2.0f, clip.getPitch(), 1e-4);

        // Copy makes 2 clips, splitting at 1.0 s makes 3, and delete brings the count back to 2
        // and clears the selection.
        TextRig.menu(a, "复制");
        assertEquals(2, audio().size());
        TextRig.seek(a, 1.0);
        TextRig.menu(a, "分割");
        assertEquals(3, audio().size());
        TextRig.menu(a, "删除");
        assertEquals(2, audio().size());
        assertEquals(null, TrackActionManager.getInstance().getCurrentSelectAudio());
    }

    @Test
    public void speedConfirmedUntouchedKeepsTheSpeed() throws Exception {
        EditActivity a = TextRig.start(TextRig.mp4("v.mp4", 8));
        SXAudioTrack clip = extract(a, "clip.mp4", 4);
        TrackActionManager.getInstance().onAudioSelect(clip, false);
        TextRig.menu(a, "变速");
        // Confirming without touching the bar must leave the speed at 1.0.
        a.findViewById(R.id.iv_submit).performClick();
        assertEquals(1.0, clip.getSpeed(), 1e-4);
    }

    @Test
    public void fadesKeepWithinTheClipAndSixAudioGroupsAtMost() throws Exception {
        EditActivity a = TextRig.start(TextRig.mp4("v.mp4", 8));
        SXAudioTrack clip = extract(a, "short.mp4", 1);
        TrackActionManager.getInstance().onAudioSelect(clip, false);
        TextRig.menu(a, "淡化");
        // On a 1 s clip, a fade-in slid to 100 is held at 1.0 s, the clip length.
        TextRig.slide(a.findViewById(R.id.seekBarIn), 100);
        assertEquals(1.0, clip.getFadeInDuration(), 1e-4);
        a.onBackPressed();
        // The original plus six copies would make seven clips, yet both the clip count and the
        // group count stay at 6.
        for (int i = 0; i < 6; i++) {
            TextRig.menu(a, "复制");
        }
        assertEquals(6, audio().size());
        assertEquals(6, ActionManager.getInstance().getListener().getAudioGroups().size());
    }

    @Test
    public void trimmingTheHeadOfAClipKeepsItsEnd() throws Exception {
        EditActivity a = TextRig.start(TextRig.mp4("v.mp4", 8));
        SXAudioTrack clip = extract(a, "clip.mp4", 4);
        // the left edge dragged from 0 s to 1 s, as the music row hands it over
        TrackBean bean = new TrackBean();
        bean.audioItem = clip;
        bean.mStartX = TrackConfig.SCREEN_WIDTH_HALF + TrackUtil.getInstance().getDurationWidth(1.0);
        bean.mEndX = TrackConfig.SCREEN_WIDTH_HALF + TrackUtil.getInstance().getDurationWidth(4.0);
        TrackActionManager.getInstance().cutTrackOrEffect(bean, 1);
        assertEquals(1.0, clip.getDisplayTime(), 0.05);
        assertEquals(4.0, clip.getDisplayTime() + clip.getDuration(), 0.05);
    }
}
