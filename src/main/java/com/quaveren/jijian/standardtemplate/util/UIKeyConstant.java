/*
 * Shared string constants: keys that name original and processed image variants, endpoint URLs for
 * face and image processing requests, cartoon style values, and the names of the face fusion
 * template ids. The class holds only static final fields, so values are referenced directly and
 * never instantiated.
 */
package com.quaveren.jijian.standardtemplate.util;

public class UIKeyConstant {
    public static final String origin = "origin";
    /**
     * Unlike most keys, this one contains a space, so any code matching it must use the exact
     * string.
     */
    public static final String background_fill = "background fill";
    public static final String keying = "keying";
    public static final String keying_origin = "keying_origin";
    public static final String keying_cartoon = "keying_cartoon";
    public static final String boy_young_origin = "boy_young_origin";
    public static final String boy_young_new = "boy_young_new";
    public static final String girl_young_origin = "girl_young_origin";
    public static final String girl_young_new = "girl_young_new";
    public static final String face_origin = "face_origin";
    public static final String face_detect = "face_detect";
    public static final String face_fusion1 = "face_fusion1";
    public static final String face_fusion2 = "face_fusion2";
    public static final String face_fusion3 = "face_fusion3";
    /**
     * Both cartoon keys end in "hand drawn" with a space, while the style value
     * cartoon_type_hand_drawn below has none; the two are not interchangeable.
     */
    public static final String cartoon_origin = "cartoon_origin_hand drawn";
    public static final String cartoon_new = "cartoon_new_hand drawn";
    /**
     * Full endpoint URLs for detection, face merging, age change, cartoon conversion, image fixing
     * and segmentation; a different host must be changed in each one.
     */
    public static final String face_detect_url = "https://api.editor.example/ai/images/defect-face";
    public static final String merge_face_url = "https://api.editor.example/ai/images/merge-face-image";
    public static final String face_change_age_url = "https://api.editor.example/ai/images/face-change-age";
    public static final String cartoon_url = "https://api.editor.example/ai/images/face-change-cartoon";
    /**
     * Style values that select the cartoon look, kept separate from the cartoon_origin and
     * cartoon_new keys above.
     */
    public static final String cartoon_type_hand_drawn = "handdrawn";
    public static final String cartoon_type_anime = "anime";
    public static final String image_fix_url = "https://api.editor.example/ai/images/image-fix";
    public static final String segment_url = "https://api.editor.example/render/charge/image/segment";
    /**
     * One template id name for each of the three fusion variants, matching face_fusion1 to
     * face_fusion3 above.
     */
    public static final String face_fusion1_template_id="FACE_FUSION1_TEMPLATE_ID";
    public static final String face_fusion2_template_id="FACE_FUSION2_TEMPLATE_ID";
    public static final String face_fusion3_template_id="FACE_FUSION3_TEMPLATE_ID";
}
