/*
 * Text track on the shared render-track base, covering content, font, stroke, fill, alignment,
 * direction, bubble, text style and text animation settings. Every native call is addressed by the
 * same three values: the manager handle, the owner type's value code and the track id. Setters
 * skip the call when the manager handle is zero or the argument fails a check, so rejected input
 * is dropped silently rather than reported. Style, direction and alignment enums cross as
 * ordinals. Resource handles come back in non-owning SXResource wrappers, and effect handles come
 * back in new SXTextAnimationEffect objects.
 */
package com.quaveren.sxedit;

import com.quaveren.sxedit.delegate.SXTextAnimationDelegate;
import com.quaveren.sxedit.types.SXTextAlignmentType;
import com.quaveren.sxedit.types.SXTextDirectionType;
import com.quaveren.sxedit.types.SXTextStrokeStyle;
import com.quaveren.sxedit.util.TextUtils;

import java.util.ArrayList;
import java.util.List;

public class SXTextTrack extends SXRenderTrack implements SXTextAnimationDelegate {

    public SXTextTrack(long nativeEditContext, String trackId, SXTrack.SXTrackOwnerType ownType)
    {
        super(nativeEditContext, trackId, ownType);
        // native track type code for text tracks
        mTrackType = 2;
    }

    public String getContent()
    {
        return nContent(mNativeManager, mOwnType.value, mTrackID);
    }

    public void setContent(String content)
    {
        // Null content is sent as the empty string, so setContent(null) sets empty text instead of
        // being ignored.
        if (null == content)
            content = "";
        if (mNativeManager != 0)
        {
            nSetContent(mNativeManager, mOwnType.value, mTrackID, content);
        }
    }

    public float getStrokeWidth()
    {
        return nStrokeWidth(mNativeManager, mOwnType.value, mTrackID);
    }

    public void setStrokeWidth(float strokeWidth)
    {
        // Zero is accepted. Negative widths are ignored without any error.
        if (mNativeManager != 0 && strokeWidth >= 0)
        {
            nSetStrokeWidth(mNativeManager, mOwnType.value, mTrackID, strokeWidth);
        }
    }

    public float getFontSize()
    {
        return nFontSize(mNativeManager, mOwnType.value, mTrackID);
    }

    public void setFontSize(float fontSize)
    {
        // Unlike stroke width and tracking, zero is rejected here: only sizes above zero reach
        // native code.
        if (mNativeManager != 0 && fontSize > 0)
        {
            nSetFontSize(mNativeManager, mOwnType.value, mTrackID, fontSize);
        }
    }

    public int getTracking()
    {
        return nTracking(mNativeManager, mOwnType.value, mTrackID);
    }

    public void setTracking(int textPadding)
    {
        // Negative values are dropped and zero is kept, the same rule as stroke width.
        if (mNativeManager != 0 && textPadding >= 0)
        {
            nSetTracking(mNativeManager, mOwnType.value, mTrackID, textPadding);
        }
    }

    public String getFontFile()
    {
        return (mNativeManager != 0) ? nFontFile(mNativeManager, mOwnType.value, mTrackID) : null;
    }

    public void setFontFile(String fontFile)
    {
        // Paths for which TextUtils.isEmpty is true are ignored, so the current font file stays
        // unchanged.
        if (mNativeManager != 0 && !TextUtils.isEmpty(fontFile))
        {
            nSetFontFile(mNativeManager, mOwnType.value, mTrackID, fontFile);
        }
    }

    public SXTextStrokeStyle getStrokeStyle()
    {
        int type = nStrokeStyle(mNativeManager, mOwnType.value, mTrackID);
        // Searches by ordinal instead of indexing values(), so an unknown native code falls back
        // to FillOverStroke instead of throwing.
        for(SXTextStrokeStyle style : SXTextStrokeStyle.values()) {
            if(style.ordinal() == type){
                return style;
            }
        }
        return SXTextStrokeStyle.FillOverStroke;
    }

    public void setStrokeStyle(SXTextStrokeStyle style)
    {
        if (mNativeManager != 0 && style != null)
        {
            // Sends the ordinal, which getStrokeStyle maps back with the same ordinal search.
            nSetStrokeStyle(mNativeManager, mOwnType.value, mTrackID, style.ordinal());
        }
    }

    public SXTextDirectionType getDirection()
    {
        int type = nTextDirection(mNativeManager, mOwnType.value, mTrackID);
        // Uses the same ordinal search as getStrokeStyle. Unknown codes map to HORIZONTAL.
        for(SXTextDirectionType style : SXTextDirectionType.values()) {
            if(style.ordinal() == type){
                return style;
            }
        }
        return SXTextDirectionType.HORIZONTAL;
    }

    public void setDirection(SXTextDirectionType direction)
    {
        if (mNativeManager != 0 && direction != null)
        {
            // Sends the direction's ordinal, which getDirection's ordinal search reads back.
            nSetTextDirection(mNativeManager, mOwnType.value, mTrackID, direction.ordinal());
        }
    }

    public SXTextAlignmentType getAlignment()
    {
        if (mNativeManager != 0)
        {
            int align = nAlignment(mNativeManager, mOwnType.value, mTrackID);
            // Indexes values() directly, so a native code outside the enum throws
            // ArrayIndexOutOfBoundsException, unlike the searching getters above. A zero handle
            // gives LEFT.
            return SXTextAlignmentType.values()[align];
        }
        return SXTextAlignmentType.LEFT;
    }

    public void setAlignment(SXTextAlignmentType alignment)
    {
        if (mNativeManager != 0 && alignment != null)
        {
            nSetAlignment(mNativeManager, mOwnType.value, mTrackID, alignment.ordinal());
        }
    }


    public void setFillColor(int normTrackColor)
    {
        if (mNativeManager != 0)
        {
            // Unpacks 0xRRGGBB into floats from 0 to 1 and discards bits 24 to 31. Masking with
            // 0xFF also removes the sign bits that the arithmetic shift copies in when the int is
            // negative. Example: 0xFF8040 gives r = 255/255 = 1.0, g = 128/255 ≈ 0.502 and b =
            // 64/255 ≈ 0.251.
            float r = ((normTrackColor >> 16) & 0xFF) / 255.0f;
            float g = ((normTrackColor >> 8) & 0xFF) / 255.0f;
            float b = ((normTrackColor ) & 0xFF) / 255.0f;
            nSetFillColor(mNativeManager, mOwnType.value, mTrackID, r, g, b);
        }
    }

    public void setFillColor(float r, float g, float b)
    {
        if (mNativeManager != 0)
        {
            // Components go to native code unchanged, with no range check here.
            nSetFillColor(mNativeManager, mOwnType.value, mTrackID, r, g, b);
        }
    }

    public void setFillColor(String hexColor)
    {
        if (mNativeManager != 0)
        {
            // The hex string is passed through unparsed, and null is passed through as well.
            nSetFillColorByHexString(mNativeManager, mOwnType.value, mTrackID, hexColor);
        }
    }

    public void setStrokeColor(float r, float g, float b)
    {
        if (mNativeManager != 0)
        {
            nSetStrokeColor(mNativeManager, mOwnType.value, mTrackID, r, g, b);
        }
    }

    public void setStrokeColor(int normTrackColor)
    {
        if (mNativeManager != 0)
        {
            // Same unpacking as setFillColor(int): 0x00FF00 gives r = 0, g = 1.0 and b = 0.
            float r = ((normTrackColor >> 16) & 0xFF) / 255.0f;
            float g = ((normTrackColor >> 8) & 0xFF) / 255.0f;
            float b = ((normTrackColor ) & 0xFF) / 255.0f;
            nSetStrokeColor(mNativeManager, mOwnType.value, mTrackID, r, g, b);
        }
    }

    public void setStrokeColor(String hexColor)
    {
        if (mNativeManager != 0)
        {
            nSetStrokeColorByHexString(mNativeManager, mOwnType.value, mTrackID, hexColor);
        }
    }


    public boolean setBubble(String bubbleId)
    {
        if (mNativeManager != 0 && !TextUtils.isEmpty(bubbleId))
        {
            // nSetBubble returns nothing, so true only means the call was made with a nonempty id
            // and a nonzero handle.
            nSetBubble(mNativeManager, mOwnType.value, mTrackID, bubbleId);
            return true;
        }
        return false;
    }

    public void removeBubble()
    {
        if (mNativeManager != 0)
        {
            nRemoveBubble(mNativeManager, mOwnType.value, mTrackID);
        }
    }


    public SXResource getBubbleResource()
    {
        if (mNativeManager != 0)
        {
            long bubble = nBubbleResource(mNativeManager, mOwnType.value, mTrackID);
            // SXResource(long) leaves mIsCreateByUser false, so destroying this wrapper does not
            // free the native bubble resource.
            return bubble != 0 ? new SXResource(bubble) : null;
        }
        return null;
    }

    public boolean setTextStyle(String textStyle)
    {
        if (mNativeManager != 0 && !TextUtils.isEmpty(textStyle))
        {
            // Unlike setBubble, this result is the native call's own boolean.
            return nSetTextStyle(mNativeManager, mOwnType.value, mTrackID, textStyle);
        }
        return false;
    }

    public void resetTextStyle()
    {
        if (mNativeManager != 0)
        {
            nResetTextStyle(mNativeManager, mOwnType.value, mTrackID);
        }
    }


    public SXResource getStyleResource()
    {
        if (mNativeManager != 0)
        {
            long resource = nStyleResource(mNativeManager, mOwnType.value, mTrackID);
            // Uses the same non-owning wrapper as getBubbleResource. A zero handle gives null.
            return resource != 0 ? new SXResource(resource) : null;
        }
        return null;
    }

    @Override
    public SXTextAnimationEffect addTextAnimation(String animation, int index)
    {
        if (mNativeManager != 0 && !TextUtils.isEmpty(animation))
        {
            // The index is passed through unchecked. The new effect wrapper targets this track's
            // manager and id, and a zero handle gives null.
            long effect = nAddTextAnimation(mNativeManager, mOwnType.value, mTrackID, animation, index);
            return effect != 0 ? new SXTextAnimationEffect(effect, mNativeManager, mTrackID) : null;
        }
        return null;
    }

    @Override
    public SXTextAnimationEffect addTextAnimationByCopy(SXTextAnimationEffect animation, int index)
    {
        if (mNativeManager != 0 && null != animation)
        {
            // Only the source's native handle is passed. The returned wrapper is built around the
            // handle that the native copy returns.
            long effect = nAddTextAnimationByCopy(mNativeManager, mOwnType.value, mTrackID, animation.getNativeEffect(), index);
            return effect != 0 ? new SXTextAnimationEffect(effect, mNativeManager, mTrackID) : null;
        }
        return null;
    }

    @Override
    public boolean removeTextAnimation(String textAnimation)
    {
        // The && short-circuits, so nRemoveTextAnimation runs only with a nonzero handle and a
        // nonempty name; otherwise the result is false.
        return (mNativeManager != 0 && !TextUtils.isEmpty(textAnimation))
                && nRemoveTextAnimation(mNativeManager, mOwnType.value, mTrackID, textAnimation);
    }


    @Override
    public SXTextAnimationEffect getTextAnimation(String animation)
    {
        if (mNativeManager != 0 && !TextUtils.isEmpty(animation))
        {
            // Looks the animation up by name. Each call builds a new wrapper, so two lookups of
            // one animation give distinct Java objects.
            long textAnimation = nGetTextAnimation(mNativeManager, mOwnType.value, mTrackID, animation);
            return textAnimation != 0 ? new SXTextAnimationEffect(textAnimation, mNativeManager, mTrackID) : null;
        }
        return null;
    }

    @Override
    public int getNumTextAnimations()
    {
        // A zero handle reports no animations.
        return (mNativeManager != 0) ? nNumTextAnimations(mNativeManager, mOwnType.value, mTrackID) : 0;
    }

    @Override
    public List<SXTextAnimationEffect> getTextAnimations()
    {
        long[] textAnimations = nGetTextAnimations(mNativeManager, mOwnType.value, mTrackID);
        // Stays null when native returns null or an empty array, so callers get null rather than
        // an empty list.
        List<SXTextAnimationEffect> effects = null;
        if (textAnimations != null && textAnimations.length > 0) {
            effects = new ArrayList<>(textAnimations.length);
            for (long e : textAnimations) {
                // Creates one new wrapper per handle, all sharing this track's manager and id.
                SXTextAnimationEffect effect = new SXTextAnimationEffect(e, mNativeManager, mTrackID);
                effects.add(effect);
            }
        }
        return effects;
    }



    public void setFontFamily(String family) {
        if(mNativeManager != 0){
            // The family string, including null, goes to native unchecked, unlike setFontFile.
            nSetFontFamily(mNativeManager, mOwnType.value, mTrackID, family);
        }
    }
    public void setFontStyle(String style) {
        if(mNativeManager != 0){
            nSetFontStyle(mNativeManager, mOwnType.value, mTrackID, style);
        }
    }
    /**
     * Each native method takes the manager handle, owner type value and track id first. Style,
     * direction and alignment parameters carry enum ordinals.
     */
    private static native void nSetFontFamily(long nativeEditContext, int ownerType, String trackId, String family);
    private static native void nSetFontStyle(long nativeEditContext, int ownerType, String trackId, String style);
    private static native String nContent(long nativeEditContext, int ownerType, String trackId);
    private static native void nSetContent(long nativeEditContext, int ownerType, String trackId, String content);
    private static native float nStrokeWidth(long nativeEditContext, int ownerType, String trackId);
    private static native void nSetStrokeWidth(long nativeEditContext, int ownerType, String trackId, float strokeWidth);
    private static native float nFontSize(long nativeEditContext, int ownerType, String trackId);
    private static native void nSetFontSize(long nativeEditContext, int ownerType, String trackId, float fontSize);
    private static native int nTracking(long nativeEditContext, int ownerType, String trackId);
    private static native void nSetTracking(long nativeEditContext, int ownerType, String trackId, int tracking);
    private static native String nFontFile(long nativeEditContext, int ownerType, String trackId);
    private static native void nSetFontFile(long nativeEditContext, int ownerType, String trackId, String fontFile);
    private static native int nStrokeStyle(long nativeEditContext, int ownerType, String trackId);
    private static native void nSetStrokeStyle(long nativeEditContext, int ownerType, String trackId, int style);
    private static native int nTextDirection(long nativeEditContext, int ownerType, String trackId);
    private static native void nSetTextDirection(long nativeEditContext, int ownerType, String trackId, int direction);
    private static native int nAlignment(long nativeEditContext, int ownerType, String trackId);
    private static native void nSetAlignment(long nativeEditContext, int ownerType, String trackId, int alignment);
    private static native void nSetFillColor(long nativeEditContext, int ownerType, String trackId, float r, float g, float b);
    private static native void nSetFillColorByHexString(long nativeEditContext, int ownerType, String trackId, String hexColor);
    private static native void nSetStrokeColor(long nativeEditContext, int ownerType, String trackId, float r, float g, float b);
    private static native void nSetStrokeColorByHexString(long nativeEditContext, int ownerType, String trackId, String hexColor);
    private static native void nSetBubble(long nativeEditContext, int ownerType, String trackId, String bubbleId);
    private static native void nRemoveBubble(long nativeEditContext, int ownerType, String trackId);
    private static native long nBubbleResource(long nativeEditContext, int ownerType, String trackId);
    private static native boolean nSetTextStyle(long nativeEditContext, int ownerType, String trackId, String textStyle);
    private static native void nResetTextStyle(long nativeEditContext, int ownerType, String trackId);
    private static native long nStyleResource(long nativeEditContext, int ownerType, String trackId);
    private static native long nAddTextAnimation(long nativeEditContext, int ownerType, String trackId, String animation, int index);
    private static native long nAddTextAnimationByCopy(long nativeEditContext, int ownerType, String trackId, long nativeEffect, int index);
    private static native boolean nRemoveTextAnimation(long nativeEditContext, int ownerType, String trackId, String animation);
    private static native long nGetTextAnimation(long nativeEditContext, int ownerType, String trackId, String animation);
    private static native int nNumTextAnimations(long nativeEditContext, int ownerType, String trackId);
    private static native long[] nGetTextAnimations(long nativeEditContext, int ownerType, String trackId);

}
