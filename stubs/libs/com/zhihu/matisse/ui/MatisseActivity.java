// Stand-in for Matisse's picker screen (com.zhihu.matisse.ui.MatisseActivity): lists the device's pictures and videos and returns the chosen paths.
package com.zhihu.matisse.ui;

import android.Manifest;
import android.app.Activity;
import android.content.ContentUris;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.ItemTouchHelper;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.zhihu.matisse.Matisse;
import com.zhihu.matisse.MimeType;
import com.zhihu.matisse.R;
import com.zhihu.matisse.engine.impl.GlideEngine;
import com.zhihu.matisse.internal.entity.Item;
import com.zhihu.matisse.internal.ui.adapter.SelectPicAdapter2;
import com.zhihu.matisse.internal.ui.widget.CheckView;
import com.zhihu.matisse.internal.ui.widget.MediaGridInset;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;

/**
 * The grid lists, newest first, the MediaStore pictures and videos of the chosen types; when
 * MediaStore has none (no provider, as on a bare test host) the files on external storage are
 * listed instead. Up to maxSelectable items are ticked; "确定" returns their paths in
 * Matisse.EXTRA_RESULT_SELECTION_PATH, in the order chosen (or as reordered in the bottom strip).
 */
public class MatisseActivity extends Activity {

    /**
     * Options arrive as Intent extras written by this stub's SelectionCreator; upstream Matisse
     * reads them from its shared SelectionSpec instead.
     */
    public static final String EXTRA_MIME_TYPES = "matisse_mime_types";
    public static final String EXTRA_MEDIA_TYPE_EXCLUSIVE = "matisse_media_type_exclusive";
    public static final String EXTRA_MAX_SELECTABLE = "matisse_max_selectable";
    public static final String EXTRA_COUNTABLE = "matisse_countable";
    public static final String EXTRA_PIC_DETAIL = "matisse_pic_detail";
    public static final String EXTRA_SHOW_BOTTOM = "matisse_show_bottom";
    public static final String EXTRA_SPAN_COUNT = "matisse_span_count";
    public static final String EXTRA_THEME = "matisse_theme";

    private static final int REQUEST_READ_STORAGE = 1;
    private static final int MAX_SCAN_DEPTH = 6;

    private final Set<MimeType> mMimeTypes = new HashSet<>();
    private boolean mExclusive;
    private int mMaxSelectable;
    private boolean mCountable;
    private boolean mPicDetail;
    private int mSpanCount;

    private final List<Item> mItems = new ArrayList<>();
    /** Chosen items in order; shared with the bottom strip's adapter when it is shown. */
    private final List<Item> mSelected = new ArrayList<>();
    private final GlideEngine mEngine = new GlideEngine();

    private TextView mTitle;
    private TextView mApply;
    private ImageView mPreview;
    private GridAdapter mGridAdapter;
    private SelectPicAdapter2 mBottomAdapter;

    /**
     * Nothing is kept in the saved instance state, so a recreated screen starts with no choice;
     * upstream Matisse restores its selected items.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        Intent intent = getIntent();
        int theme = intent.getIntExtra(EXTRA_THEME, 0);
        if (theme != 0) {
            setTheme(theme);
        }
        super.onCreate(savedInstanceState);
        ArrayList<String> names = intent.getStringArrayListExtra(EXTRA_MIME_TYPES);
        if (names != null) {
            for (String name : names) {
                mMimeTypes.add(MimeType.valueOf(name));
            }
        } else {
            mMimeTypes.addAll(MimeType.ofAll());
        }
        mExclusive = intent.getBooleanExtra(EXTRA_MEDIA_TYPE_EXCLUSIVE, true);
        mMaxSelectable = intent.getIntExtra(EXTRA_MAX_SELECTABLE, 1);
        mCountable = intent.getBooleanExtra(EXTRA_COUNTABLE, false);
        mPicDetail = intent.getBooleanExtra(EXTRA_PIC_DETAIL, false);
        mSpanCount = intent.getIntExtra(EXTRA_SPAN_COUNT, 3);

        setContentView(R.layout.matisse_activity);
        mTitle = findViewById(R.id.matisse_title);
        mApply = findViewById(R.id.matisse_apply);
        mPreview = findViewById(R.id.matisse_preview);
        findViewById(R.id.matisse_back).setOnClickListener(v -> {
            setResult(RESULT_CANCELED);
            finish();
        });
        mApply.setOnClickListener(v -> apply());
        mPreview.setOnClickListener(v -> mPreview.setVisibility(View.GONE));

        RecyclerView grid = findViewById(R.id.matisse_grid);
        grid.setLayoutManager(new GridLayoutManager(this, mSpanCount));
        grid.addItemDecoration(new MediaGridInset(mSpanCount, Math.round(2 * getResources().getDisplayMetrics().density), false));
        mGridAdapter = new GridAdapter();
        grid.setAdapter(mGridAdapter);

        if (intent.getBooleanExtra(EXTRA_SHOW_BOTTOM, false)) {
            RecyclerView bottom = findViewById(R.id.matisse_selected);
            bottom.setVisibility(View.VISIBLE);
            bottom.setLayoutManager(new LinearLayoutManager(this, LinearLayoutManager.HORIZONTAL, false));
            mBottomAdapter = new SelectPicAdapter2(this);
            mBottomAdapter.setSelectPicAdapterListener(new SelectPicAdapter2.SelectPicAdapterListener() {
                @Override
                public void move(List<Item> data) {
                    refresh();
                }

                @Override
                public void remove(Item item, boolean isFinish) {
                    // the adapter removes the item from the shared list right after; setTips follows
                }

                @Override
                public void setTips(List<Item> data) {
                    refresh();
                }
            });
            mBottomAdapter.setData(mSelected);
            bottom.setAdapter(mBottomAdapter);
            new ItemTouchHelper(new ItemTouchHelper.SimpleCallback(ItemTouchHelper.LEFT | ItemTouchHelper.RIGHT, 0) {
                @Override
                public boolean onMove(RecyclerView rv, RecyclerView.ViewHolder from, RecyclerView.ViewHolder to) {
                    mBottomAdapter.moveItem(from.getAdapterPosition(), to.getAdapterPosition());
                    return true;
                }

                @Override
                public void onSwiped(RecyclerView.ViewHolder viewHolder, int direction) {
                }
            }).attachToRecyclerView(bottom);
        }

        loadItems();
        if (Build.VERSION.SDK_INT >= 23 && Build.VERSION.SDK_INT < 33
                && checkSelfPermission(Manifest.permission.READ_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            requestPermissions(new String[]{Manifest.permission.READ_EXTERNAL_STORAGE}, REQUEST_READ_STORAGE);
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        if (requestCode == REQUEST_READ_STORAGE && grantResults.length > 0
                && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
            loadItems();
        }
    }

    @Override
    public void onBackPressed() {
        if (mPreview.getVisibility() == View.VISIBLE) {
            mPreview.setVisibility(View.GONE);
            return;
        }
        super.onBackPressed();
    }

    private void loadItems() {
        mItems.clear();
        Set<String> seen = new HashSet<>();
        // Upstream Matisse lists MediaStore only, split into albums picked from a spinner; this
        // stub shows one list and, when MediaStore gives nothing, walks external storage.
        queryMediaStore(seen);
        if (mItems.isEmpty()) {
            List<File> files = new ArrayList<>();
            scan(Environment.getExternalStorageDirectory(), 0, files);
            files.sort(Comparator.comparingLong(File::lastModified).reversed());
            for (File file : files) {
                MimeType type = typeOf(null, file.getPath());
                if (type != null && seen.add(file.getPath())) {
                    mItems.add(new Item(Uri.fromFile(file), file.getPath(), type.getMimeTypeName(), 0));
                }
            }
        }
        mSelected.retainAll(mItems);
        mGridAdapter.notifyDataSetChanged();
        refresh();
    }

    private void queryMediaStore(Set<String> seen) {
        String mediaType = MediaStore.Files.FileColumns.MEDIA_TYPE;
        try (Cursor cursor = getContentResolver().query(MediaStore.Files.getContentUri("external"),
                new String[]{MediaStore.Files.FileColumns._ID, MediaStore.Files.FileColumns.DATA,
                        MediaStore.Files.FileColumns.MIME_TYPE, mediaType, "duration"},
                mediaType + "=? OR " + mediaType + "=?",
                new String[]{String.valueOf(MediaStore.Files.FileColumns.MEDIA_TYPE_IMAGE),
                        String.valueOf(MediaStore.Files.FileColumns.MEDIA_TYPE_VIDEO)},
                MediaStore.Files.FileColumns.DATE_ADDED + " DESC")) {
            if (cursor == null) {
                return;
            }
            int idCol = cursor.getColumnIndex(MediaStore.Files.FileColumns._ID);
            int dataCol = cursor.getColumnIndex(MediaStore.Files.FileColumns.DATA);
            int mimeCol = cursor.getColumnIndex(MediaStore.Files.FileColumns.MIME_TYPE);
            int durationCol = cursor.getColumnIndex("duration");
            while (cursor.moveToNext()) {
                String path = dataCol < 0 ? null : cursor.getString(dataCol);
                String mime = mimeCol < 0 ? null : cursor.getString(mimeCol);
                MimeType type = typeOf(mime, path);
                if (path == null || type == null || !seen.add(path)) {
                    continue;
                }
                boolean video = MimeType.isVideo(type.getMimeTypeName());
                Uri uri = idCol < 0 ? Uri.fromFile(new File(path)) : ContentUris.withAppendedId(video
                        ? MediaStore.Video.Media.EXTERNAL_CONTENT_URI : MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
                        cursor.getLong(idCol));
                long duration = durationCol < 0 || !video ? 0 : cursor.getLong(durationCol);
                mItems.add(new Item(uri, path, mime != null ? mime : type.getMimeTypeName(), duration));
            }
        } catch (RuntimeException e) {
            // no media provider, or one without these columns: the files are listed instead
            mItems.clear();
            seen.clear();
        }
    }

    private static void scan(File dir, int depth, List<File> out) {
        File[] children = dir == null ? null : dir.listFiles();
        if (children == null) {
            return;
        }
        for (File child : children) {
            if (child.getName().startsWith(".")) {
                continue;
            }
            if (child.isDirectory()) {
                // other apps' private files are no gallery media
                if (depth < MAX_SCAN_DEPTH && !(depth == 0 && child.getName().equals("Android"))) {
                    scan(child, depth + 1, out);
                }
            } else {
                out.add(child);
            }
        }
    }

    /** The chosen type this file belongs to, or null. */
    private MimeType typeOf(String mime, String path) {
        for (MimeType type : mMimeTypes) {
            if (type.matches(mime, path)) {
                return type;
            }
        }
        return null;
    }

    private void toggle(Item item) {
        int index = mSelected.indexOf(item);
        if (index >= 0) {
            if (mBottomAdapter != null) {
                mBottomAdapter.removeItem(index);
            } else {
                mSelected.remove(index);
            }
            refresh();
            return;
        }
        if (mExclusive && !mSelected.isEmpty() && mSelected.get(0).isVideo() != item.isVideo()) {
            Toast.makeText(this, "不能同时选择图片和视频", Toast.LENGTH_SHORT).show();
            return;
        }
        if (mSelected.size() >= mMaxSelectable) {
            if (mMaxSelectable != 1) {
                Toast.makeText(this, String.format(Locale.getDefault(), "最多只能选择%d个", mMaxSelectable),
                        Toast.LENGTH_SHORT).show();
                return;
            }
            // single choice: the new item replaces the old one
            if (mBottomAdapter != null) {
                mBottomAdapter.removeItem(0);
            } else {
                mSelected.clear();
            }
        }
        if (mBottomAdapter != null) {
            mBottomAdapter.addData(item);
        } else {
            mSelected.add(item);
        }
        refresh();
    }

    private void refresh() {
        mTitle.setText(String.format(Locale.getDefault(), "已选 %d/%d", mSelected.size(), mMaxSelectable));
        mApply.setEnabled(!mSelected.isEmpty());
        mApply.setAlpha(mSelected.isEmpty() ? 0.4f : 1f);
        // ticks and their numbers; a change (unlike notifyDataSetChanged) keeps adapter positions valid
        mGridAdapter.notifyItemRangeChanged(0, mItems.size());
    }

    private void apply() {
        if (mSelected.isEmpty()) {
            return;
        }
        ArrayList<String> paths = new ArrayList<>();
        for (Item item : mSelected) {
            paths.add(item.path);
        }
        Intent result = new Intent();
        // Only paths are returned; upstream Matisse also returns the chosen content Uris under its
        // EXTRA_RESULT_SELECTION key.
        result.putStringArrayListExtra(Matisse.EXTRA_RESULT_SELECTION_PATH, paths);
        setResult(RESULT_OK, result);
        finish();
    }

    /**
     * A tap shows the picture in this screen's own ImageView; upstream Matisse opens a separate
     * preview activity.
     */
    private void preview(Item item) {
        mPreview.setVisibility(View.VISIBLE);
        mEngine.loadImage(mPreview, item.uri);
    }

    private class GridAdapter extends RecyclerView.Adapter<GridAdapter.Holder> {

        @Override
        public Holder onCreateViewHolder(ViewGroup parent, int viewType) {
            View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.matisse_grid_item, parent, false);
            int cell = parent.getWidth() / mSpanCount;
            if (cell > 0) {
                view.getLayoutParams().height = cell;
            }
            return new Holder(view);
        }

        @Override
        public void onBindViewHolder(Holder holder, int position) {
            Item item = mItems.get(position);
            int size = holder.itemView.getLayoutParams().height;
            mEngine.loadThumbnail(holder.thumb, size > 0 ? size : 240, item.uri);
            if (item.isVideo() && item.duration > 0) {
                long seconds = item.duration / 1000;
                holder.duration.setText(String.format(Locale.US, "%d:%02d", seconds / 60, seconds % 60));
                holder.duration.setVisibility(View.VISIBLE);
            } else {
                holder.duration.setVisibility(View.GONE);
            }
            int index = mSelected.indexOf(item);
            holder.check.setCountable(mCountable);
            if (mCountable) {
                holder.check.setCheckedNum(index >= 0 ? index + 1 : CheckView.UNCHECKED);
            } else {
                holder.check.setChecked(index >= 0);
            }
        }

        @Override
        public int getItemCount() {
            return mItems.size();
        }

        class Holder extends RecyclerView.ViewHolder {
            final ImageView thumb;
            final TextView duration;
            final CheckView check;

            Holder(View itemView) {
                super(itemView);
                thumb = itemView.findViewById(R.id.matisse_thumb);
                duration = itemView.findViewById(R.id.matisse_duration);
                check = itemView.findViewById(R.id.matisse_check);
                check.setOnClickListener(v -> {
                    int pos = getAdapterPosition();
                    if (pos != RecyclerView.NO_POSITION) {
                        toggle(mItems.get(pos));
                    }
                });
                thumb.setOnClickListener(v -> {
                    int pos = getAdapterPosition();
                    if (pos == RecyclerView.NO_POSITION) {
                        return;
                    }
                    if (mPicDetail) {
                        preview(mItems.get(pos));
                    } else {
                        toggle(mItems.get(pos));
                    }
                });
            }
        }
    }
}
