/*
 * Wraps one native media resource handle and reads or edits it through static native calls keyed
 * by that handle. A resource is created natively from a path and resource type, or from a
 * composite id inside an edit manager; otherwise an existing handle is wrapped without taking
 * ownership. Most getters check for a zero handle first and then return null, zero or a default
 * instead of calling native code. destroy frees only owned handles and then zeroes the handle, so
 * later getters return those defaults.
 */
package com.quaveren.sxedit;

import com.quaveren.sxedit.types.SXFileType;
import com.quaveren.sxedit.types.SXResourceType;
import com.quaveren.sxedit.util.Size;

import java.util.HashMap;
import java.util.Map;

public class SXResource implements SXBase
{
    /**
     * Native handle. Zero means there is no native object, either because creation returned zero
     * or because destroy already freed it.
     */
    private long mNativeResource;
    /**
     * destroy frees the native object only while this is true. The constructors that create the
     * native object set it; a wrapped handle stays owned by whoever gave it.
     */
    private boolean mIsCreateByUser = false;

    public SXResource(SXResourceType type, String path)
    {
        mNativeResource = nCreate(path, type.value);
        mIsCreateByUser = true;
    }

    public SXResource(SXComposite composite)
    {
        // The composite is addressed by the edit manager handle and composite id it exposes. If
        // native creation returns zero, the handle stays zero and isValid reports false.
        mNativeResource = nCreateWithComposite(composite.getNativeEditManager(), composite.getCompositeId());
        mIsCreateByUser = true;
    }

    public SXResource(long res)
    {
        // Wrapping leaves mIsCreateByUser false, so destroy leaves this handle for its owner to
        // free.
        mNativeResource = res;
    }


    public void destroy()
    {
        // A second call does nothing because the handle is now zero. For a wrapped handle the
        // handle stays nonzero and nothing is freed.
        if (mNativeResource != 0 && mIsCreateByUser)
        {
            nDelete(mNativeResource);
            mNativeResource = 0;
        }
    }


    public boolean isValid()
    {
        // Short-circuits, so nIsValid is never called with a zero handle.
        return mNativeResource != 0 && nIsValid(mNativeResource);
    }

    public String getResourcePath()
    {
        return (mNativeResource != 0) ? nResourcePath(mNativeResource) : null;
    }

    public String getPackageId()
    {
        return (mNativeResource != 0) ? nPackageId(mNativeResource) : null;
    }

    public String getDescription()
    {
        return (mNativeResource != 0) ? nDescription(mNativeResource) : null;
    }

    public SXResourceType getType()
    {
        if (mNativeResource == 0)
            return null;
        // Maps the native code by index into values(), so code 0 is the first constant. A code
        // outside the array throws ArrayIndexOutOfBoundsException.
        return SXResourceType.values()[nResourceType(mNativeResource)];
    }

    public Size getSize()
    {
        if (mNativeResource == 0)
            return null;
        // The first two elements of the native array go to Size in that order. A null array gives
        // null.
        int[] sz = nSize(mNativeResource);
        if (sz != null)
        {
            return new Size(sz[0], sz[1]);
        }
        return null;
    }


    public double getDuration()
    {
        return (mNativeResource != 0) ? nDuration(mNativeResource) : 0;
    }

    public SXFileType getFileType()
    {
        // Uses the same index mapping as getType, but gives UnknownFile instead of null for a zero
        // handle.
        return (mNativeResource != 0) ? SXFileType.values()[nFileType(mNativeResource)] : SXFileType.UnknownFile;
    }

    public double getSampleRate()
    {
        return (mNativeResource != 0) ? nSampleRate(mNativeResource) : 0.0;
    }

    public int getChannels()
    {
        return (mNativeResource != 0) ? nChannels(mNativeResource) : 0;
    }


    public long getTextureId()
    {
        return (mNativeResource != 0) ? nTextureId(mNativeResource) : 0;
    }

    public String getCompositeId()
    {
        return (mNativeResource != 0) ? nCompositeId(mNativeResource) : null;
    }

    public void setApplyResourceSettings(boolean enable)
    {
        nSetApplyResourceSettings(mNativeResource, enable);
    }

    public boolean isApplyResourceSettings()
    {
        return (mNativeResource != 0) && nIsApplyResourceSettings(mNativeResource);
    }

    public void setInterpolatorEnable(boolean enable)
    {
        nSetInterpolatorEnable(mNativeResource, enable);
    }

    public boolean isInterpolatorEnabled()
    {
        return (mNativeResource != 0) && nIsInterpolatorEnable(mNativeResource);
    }

    public long getNativeResource()
    {
        return mNativeResource;
    }


    @Override
    public void setField(String key, String value)
    {
        nSetField(mNativeResource, key, value);
    }
    @Override
    public String getField(String key)
    {
        return nGetField(mNativeResource, key);
    }
    @Override
    public void removeField(String key)
    {
        nRemoveField(mNativeResource, key);
    }
    @Override
    public void clearField()
    {
        nClearFields(mNativeResource);
    }
    @Override
    public Map<String, String> getFields()
    {
        if (mNativeResource != 0)
        {
            HashMap<String, String> properties = new HashMap<>();
            // Each call gets a new map filled by nGetFields. A zero handle gives null rather than
            // an empty map.
            nGetFields(mNativeResource, properties);
            return properties;
        }
        return null;
    }

    @Override
    protected void finalize()
    {
    }

    static native long nCreate(String path, int type);
    static native long nCreateWithComposite(long composite, String CompositeId);

    static native void nDelete(long resource);

    static native boolean nIsValid(long resource);

    static native String nResourcePath(long sxResource);

    static native String nPackageId(long sxResource);

    static native String nCompositeId(long sxResource);

    static native String nDescription(long sxResource);

    static native int nResourceType(long sxResource);

    static native int[] nSize(long sxResource);

    static native double nDuration(long sxResource);

    static native int nFileType(long sxResource);

    static native double nSampleRate(long sxResource);

    static native int nChannels(long sxResource);

    static native long nTextureId(long sxResource);

    static native void nSetApplyResourceSettings(long sxResource, boolean enable);

    static native boolean nIsApplyResourceSettings(long sxResource);

    private static native boolean nIsInterpolatorEnable(long sxResource);

    private static native void nSetInterpolatorEnable(long sxResource, boolean enable);

    private static native void nGetFields(long resource, HashMap<String, String> properties);

    private static native String nGetField(long resource, String key);

    private static native void nSetField(long resource, String key, String value);

    private static native void nRemoveField(long resource, String key);

    private static native void nClearFields(long resource);

}
