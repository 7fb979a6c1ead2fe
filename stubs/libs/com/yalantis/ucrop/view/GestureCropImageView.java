// Stand-in for uCrop's GestureCropImageView (com.yalantis.ucrop.view): shows an image under a crop frame, moved and zoomed by touch, and writes the framed part.
package com.yalantis.ucrop.view;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;
import android.media.ExifInterface;
import android.net.Uri;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.widget.ImageView;

import com.yalantis.ucrop.callback.BitmapCropCallback;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * The crop frame has the target aspect ratio (0: the image's own) and is as large as fits in the
 * view. The part of the image inside it is kept as a rectangle in image pixels: it starts as the
 * largest centred one, dragging moves it and pinching shrinks or grows it, always inside the image.
 */
public class GestureCropImageView extends ImageView {

    /** Pictures larger than this on their longer side are decoded at a power-of-two reduction. */
    private static final int MAX_DECODE_SIZE = 4096;

    private float mTargetAspectRatio;
    private Bitmap mBitmap;
    private int mSampleSize = 1;
    private Uri mOutputUri;
    /** The framed part of the image, in the decoded bitmap's pixels. */
    private final RectF mCropRect = new RectF();
    /** The crop frame, in view pixels. */
    private final RectF mFrame = new RectF();
    private float mScale = 1f;

    private final Paint mDim = new Paint();
    private final Paint mFramePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final ScaleGestureDetector mScaleDetector;
    private final GestureDetector mGestureDetector;

    public GestureCropImageView(Context context) {
        this(context, null);
    }

    public GestureCropImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setScaleType(ScaleType.MATRIX);
        mDim.setColor(0x99000000);
        mFramePaint.setStyle(Paint.Style.STROKE);
        mFramePaint.setColor(0xFFFFFFFF);
        mFramePaint.setStrokeWidth(getResources().getDisplayMetrics().density);
        mScaleDetector = new ScaleGestureDetector(context, new ScaleGestureDetector.SimpleOnScaleGestureListener() {
            @Override
            public boolean onScale(ScaleGestureDetector detector) {
                zoom(detector.getScaleFactor(), detector.getFocusX(), detector.getFocusY());
                return true;
            }
        });
        mGestureDetector = new GestureDetector(context, new GestureDetector.SimpleOnGestureListener() {
            @Override
            public boolean onDown(MotionEvent e) {
                return true;
            }

            @Override
            public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
                // the image follows the finger, so the framed part moves the other way
                mCropRect.offset(distanceX / mScale, distanceY / mScale);
                keepInside();
                updateMatrix();
                return true;
            }
        });
    }

    /** width / height of the crop; 0 keeps the image's own ratio. */
    public void setTargetAspectRatio(float targetAspectRatio) {
        mTargetAspectRatio = targetAspectRatio;
        if (mBitmap != null) {
            resetCropRect();
            updateMatrix();
        }
    }

    /** Loads the image to crop; the cropped result will be written to outputUri. */
    public void setImageUri(Uri inputUri, Uri outputUri) throws IOException {
        mOutputUri = outputUri;
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        decode(inputUri, options);
        int sample = 1;
        while (Math.max(options.outWidth, options.outHeight) / sample > MAX_DECODE_SIZE) {
            sample *= 2;
        }
        options = new BitmapFactory.Options();
        options.inSampleSize = sample;
        Bitmap bitmap = decode(inputUri, options);
        if (bitmap == null) {
            throw new IOException("cannot decode " + inputUri);
        }
        int rotation = exifRotation(inputUri);
        if (rotation != 0) {
            Matrix m = new Matrix();
            m.postRotate(rotation);
            bitmap = Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), m, true);
        }
        mBitmap = bitmap;
        mSampleSize = sample;
        setImageBitmap(bitmap);
        resetCropRect();
        updateMatrix();
    }

    private Bitmap decode(Uri uri, BitmapFactory.Options options) throws IOException {
        if (uri.getScheme() == null || "file".equals(uri.getScheme())) {
            if (!new File(uri.getPath()).isFile()) {
                throw new IOException("no file " + uri.getPath());
            }
            return BitmapFactory.decodeFile(uri.getPath(), options);
        }
        try (InputStream in = getContext().getContentResolver().openInputStream(uri)) {
            return BitmapFactory.decodeStream(in, null, options);
        }
    }

    private static int exifRotation(Uri uri) {
        if (uri.getScheme() != null && !"file".equals(uri.getScheme())) {
            return 0;
        }
        try {
            int orientation = new ExifInterface(uri.getPath())
                    .getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_NORMAL);
            switch (orientation) {
                case ExifInterface.ORIENTATION_ROTATE_90:
                    return 90;
                case ExifInterface.ORIENTATION_ROTATE_180:
                    return 180;
                case ExifInterface.ORIENTATION_ROTATE_270:
                    return 270;
                default:
                    return 0;
            }
        } catch (IOException | RuntimeException e) {
            return 0;
        }
    }

    /**
     * Writes the framed part of the image to the output given to setImageUri, then tells the
     * callback. The third argument is passed as true by the project's only caller; what it
     * selects in the project's uCrop fork is not shown, and the crop here does not depend on it.
     */
    public void cropAndSaveImage(Bitmap.CompressFormat format, int quality, boolean unused, BitmapCropCallback callback) {
        try {
            if (mBitmap == null || mOutputUri == null) {
                throw new IllegalStateException("no image to crop");
            }
            Rect r = new Rect(Math.round(mCropRect.left), Math.round(mCropRect.top),
                    Math.round(mCropRect.right), Math.round(mCropRect.bottom));
            if (!r.intersect(0, 0, mBitmap.getWidth(), mBitmap.getHeight()) || r.isEmpty()) {
                throw new IllegalStateException("empty crop");
            }
            Bitmap cropped = Bitmap.createBitmap(mBitmap, r.left, r.top, r.width(), r.height());
            try (OutputStream out = openOutput(mOutputUri)) {
                if (!cropped.compress(format, quality, out)) {
                    throw new IOException("cannot encode the cropped image");
                }
            }
            callback.onBitmapCropped(mOutputUri, r.left * mSampleSize, r.top * mSampleSize,
                    cropped.getWidth(), cropped.getHeight());
        } catch (Exception e) {
            callback.onCropFailure(e);
        }
    }

    private OutputStream openOutput(Uri uri) throws IOException {
        if (uri.getScheme() == null || "file".equals(uri.getScheme())) {
            File file = new File(uri.getPath());
            File parent = file.getParentFile();
            if (parent != null && !parent.isDirectory() && !parent.mkdirs()) {
                throw new IOException("cannot create " + parent);
            }
            return new FileOutputStream(file);
        }
        OutputStream out = getContext().getContentResolver().openOutputStream(uri);
        if (out == null) {
            throw new IOException("cannot write " + uri);
        }
        return out;
    }

    private float ratio() {
        return mTargetAspectRatio > 0 ? mTargetAspectRatio : (float) mBitmap.getWidth() / mBitmap.getHeight();
    }

    /** The largest rectangle of the ratio, centred in the image. */
    private void resetCropRect() {
        float w = mBitmap.getWidth();
        float h = mBitmap.getHeight();
        float ratio = ratio();
        float cw = w;
        float ch = w / ratio;
        if (ch > h) {
            ch = h;
            cw = h * ratio;
        }
        mCropRect.set((w - cw) / 2f, (h - ch) / 2f, (w + cw) / 2f, (h + ch) / 2f);
    }

    private void zoom(float factor, float focusX, float focusY) {
        if (mBitmap == null || mCropRect.isEmpty() || factor <= 0f) {
            return;
        }
        float ratio = ratio();
        float maxWidth = Math.min(mBitmap.getWidth(), mBitmap.getHeight() * ratio);
        float minWidth = Math.max(1f, maxWidth / 10f);
        float width = Math.max(minWidth, Math.min(maxWidth, mCropRect.width() / factor));
        float change = width / mCropRect.width();
        // the image point under the fingers stays where it is
        float fx = mCropRect.left + (focusX - mFrame.left) / mScale;
        float fy = mCropRect.top + (focusY - mFrame.top) / mScale;
        float left = fx - (fx - mCropRect.left) * change;
        float top = fy - (fy - mCropRect.top) * change;
        mCropRect.set(left, top, left + width, top + width / ratio);
        keepInside();
        updateMatrix();
    }

    private void keepInside() {
        if (mBitmap == null) {
            return;
        }
        float dx = 0;
        float dy = 0;
        if (mCropRect.left < 0) {
            dx = -mCropRect.left;
        } else if (mCropRect.right > mBitmap.getWidth()) {
            dx = mBitmap.getWidth() - mCropRect.right;
        }
        if (mCropRect.top < 0) {
            dy = -mCropRect.top;
        } else if (mCropRect.bottom > mBitmap.getHeight()) {
            dy = mBitmap.getHeight() - mCropRect.bottom;
        }
        mCropRect.offset(dx, dy);
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        updateMatrix();
    }

    /** Places the frame in the view and maps the framed part of the image onto it. */
    private void updateMatrix() {
        if (mBitmap == null || mCropRect.isEmpty() || getWidth() == 0 || getHeight() == 0) {
            return;
        }
        float padding = 16 * getResources().getDisplayMetrics().density;
        float availW = Math.max(1f, getWidth() - 2 * padding);
        float availH = Math.max(1f, getHeight() - 2 * padding);
        float ratio = mCropRect.width() / mCropRect.height();
        float fw = availW;
        float fh = availW / ratio;
        if (fh > availH) {
            fh = availH;
            fw = availH * ratio;
        }
        mFrame.set((getWidth() - fw) / 2f, (getHeight() - fh) / 2f, (getWidth() + fw) / 2f, (getHeight() + fh) / 2f);
        mScale = fw / mCropRect.width();
        Matrix matrix = new Matrix();
        matrix.setTranslate(-mCropRect.left, -mCropRect.top);
        matrix.postScale(mScale, mScale);
        matrix.postTranslate(mFrame.left, mFrame.top);
        setImageMatrix(matrix);
        invalidate();
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (mBitmap == null) {
            return super.onTouchEvent(event);
        }
        mScaleDetector.onTouchEvent(event);
        if (!mScaleDetector.isInProgress()) {
            mGestureDetector.onTouchEvent(event);
        }
        return true;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        if (mBitmap == null || mFrame.isEmpty()) {
            return;
        }
        int w = getWidth();
        int h = getHeight();
        canvas.drawRect(0, 0, w, mFrame.top, mDim);
        canvas.drawRect(0, mFrame.bottom, w, h, mDim);
        canvas.drawRect(0, mFrame.top, mFrame.left, mFrame.bottom, mDim);
        canvas.drawRect(mFrame.right, mFrame.top, w, mFrame.bottom, mDim);
        canvas.drawRect(mFrame, mFramePaint);
    }
}
