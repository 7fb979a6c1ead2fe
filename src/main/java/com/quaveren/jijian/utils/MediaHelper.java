package com.quaveren.jijian.utils;

import android.app.Activity;

import com.quaveren.jijian.R;
import com.zhihu.matisse.Matisse;
import com.zhihu.matisse.MimeType;

import java.util.EnumSet;
import java.util.Set;

/**
 * Opens the gallery picker (Matisse). The chosen paths come back to the activity's
 * onActivityResult under the given request code and are read with Matisse.obtainPathResult.
 */
public class MediaHelper {

    private static Set<MimeType> images() {
        return EnumSet.of(MimeType.JPEG, MimeType.PNG, MimeType.GIF, MimeType.WEBP);
    }

    private static Set<MimeType> videos() {
        return EnumSet.of(MimeType.MP4, MimeType.MPEG, MimeType.QUICKTIME, MimeType.THREEGPP,
                MimeType.THREEGPP2, MimeType.MKV, MimeType.WEBM, MimeType.TS, MimeType.AVI);
    }

    private static Set<MimeType> videosAndImages() {
        Set<MimeType> all = images();
        all.addAll(videos());
        return all;
    }

    private static void choose(Activity activity, Set<MimeType> types, boolean singleType, int max, int requestCode) {
        Matisse.from(activity)
                .choose(types)
                .maxSelectable(max)
                .showSingleMediaType(singleType)
                .countable(max > 1)
                .theme(R.style.Matisse_Dracula)
                .forResult(requestCode);
    }

    public static void chooseMultiVideoAndPicture(Activity activity, int max, int requestCode) {
        choose(activity, videosAndImages(), false, max, requestCode);
    }

    // The picker has no minimum count, so both dynamic-template requests are the plain multi pick.
    public static void chooseMultiVideoAndPictureForDynamicTemplate(Activity activity, int max, int requestCode) {
        choose(activity, videosAndImages(), false, max, requestCode);
    }

    public static void chooseMultiVideoAndPictureForDynamicTemplateNoMin(Activity activity, int max, int requestCode) {
        choose(activity, videosAndImages(), false, max, requestCode);
    }

    public static void chooseOnePicture(Activity activity, int requestCode) {
        choose(activity, images(), true, 1, requestCode);
    }

    public static void chooseOneVideo(Activity activity, int requestCode) {
        choose(activity, videos(), true, 1, requestCode);
    }

    public static void chooseOneVideoOrPicture(Activity activity, int requestCode) {
        choose(activity, videosAndImages(), false, 1, requestCode);
    }
}
