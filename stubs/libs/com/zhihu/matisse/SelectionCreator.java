// Stand-in for Matisse's SelectionCreator (com.zhihu.matisse): collects the picker options and opens the picker.
package com.zhihu.matisse;

import android.content.Intent;

import com.zhihu.matisse.engine.impl.GlideEngine;
import com.zhihu.matisse.ui.MatisseActivity;

import java.util.ArrayList;
import java.util.Set;

public final class SelectionCreator {

    private final Matisse mMatisse;
    private final Intent mIntent;

    SelectionCreator(Matisse matisse, Set<MimeType> mimeTypes, boolean mediaTypeExclusive) {
        mMatisse = matisse;
        mIntent = new Intent(matisse.mActivity, MatisseActivity.class);
        ArrayList<String> names = new ArrayList<>();
        for (MimeType type : mimeTypes) {
            names.add(type.name());
        }
        mIntent.putStringArrayListExtra(MatisseActivity.EXTRA_MIME_TYPES, names);
        mIntent.putExtra(MatisseActivity.EXTRA_MEDIA_TYPE_EXCLUSIVE, mediaTypeExclusive);
    }

    public SelectionCreator maxSelectable(int maxSelectable) {
        if (maxSelectable < 1) {
            throw new IllegalArgumentException("maxSelectable must be greater than or equal to one");
        }
        mIntent.putExtra(MatisseActivity.EXTRA_MAX_SELECTABLE, maxSelectable);
        return this;
    }

    /** Ticks show the order of choice (1, 2, ...) instead of a check mark. */
    public SelectionCreator countable(boolean countable) {
        mIntent.putExtra(MatisseActivity.EXTRA_COUNTABLE, countable);
        return this;
    }

    /**
     * Upstream: list only images or only videos when the chosen types are all of one kind. The
     * grid here lists only the chosen types anyway, so nothing more is needed.
     */
    public SelectionCreator showSingleMediaType(boolean showSingleMediaType) {
        return this;
    }

    /** Tapping a thumbnail shows it large (ticking is on the check); otherwise the tap ticks it. */
    public SelectionCreator picDetail(boolean picDetail) {
        mIntent.putExtra(MatisseActivity.EXTRA_PIC_DETAIL, picDetail);
        return this;
    }

    /** Shows the chosen items in a strip at the bottom, where they can be removed and reordered. */
    public SelectionCreator showBottom(boolean showBottom) {
        mIntent.putExtra(MatisseActivity.EXTRA_SHOW_BOTTOM, showBottom);
        return this;
    }

    public SelectionCreator spanCount(int spanCount) {
        if (spanCount < 1) {
            throw new IllegalArgumentException("spanCount cannot be less than 1");
        }
        mIntent.putExtra(MatisseActivity.EXTRA_SPAN_COUNT, spanCount);
        return this;
    }

    /** Option of the project's Matisse fork whose meaning the callers do not show; no effect here. */
    public SelectionCreator selectMode(int selectMode) {
        return this;
    }

    /** Option of the project's Matisse fork whose meaning the callers do not show; no effect here. */
    public SelectionCreator ifAllFirst(boolean ifAllFirst) {
        return this;
    }

    /** The picker's theme, applied before its views are made. */
    public SelectionCreator theme(int themeId) {
        mIntent.putExtra(MatisseActivity.EXTRA_THEME, themeId);
        return this;
    }

    /** Glide is the only engine, and the picker always loads its pictures with it. */
    public SelectionCreator imageEngine(GlideEngine imageEngine) {
        return this;
    }

    public void forResult(int requestCode) {
        if (mMatisse.mFragment != null) {
            mMatisse.mFragment.startActivityForResult(mIntent, requestCode);
        } else {
            mMatisse.mActivity.startActivityForResult(mIntent, requestCode);
        }
    }
}
