// Local stand-in for com.davemorrissey.labs.subscaleview.SubsamplingScaleImageView: the app was
// written against a variant of subsampling-scale-image-view that the registry does not serve
// (3.10.0 lacks setLandMinScale, setMaxDimensions and setOnZoomChangedListener). This one decodes
// the whole image through the bitmap decoder and draws it; it has no tiling and no gestures of its
// own (the callers handle taps through their touch listeners).
package com.davemorrissey.labs.subscaleview;

import android.content.Context;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.PointF;
import android.os.Handler;
import android.os.Looper;
import android.util.AttributeSet;
import android.view.View;

import com.davemorrissey.labs.subscaleview.decoder.DecoderFactory;
import com.davemorrissey.labs.subscaleview.decoder.ImageDecoder;
import com.davemorrissey.labs.subscaleview.decoder.ImageRegionDecoder;

/**
 * Shows one image, decoded in the background, at a scale that starts with the whole image fitting
 * the view (centre inside). The scale is in view pixels per image pixel.
 */
public class SubsamplingScaleImageView extends View {

    /**
     * Double-tap zoom style that zooms in on the tapped point and moves it to the centre.
     */
    public static final int ZOOM_FOCUS_CENTER = 2;

    private final Handler mHandler = new Handler(Looper.getMainLooper());
    private final Paint mPaint = new Paint(Paint.FILTER_BITMAP_FLAG);
    private final Matrix mMatrix = new Matrix();

    private DecoderFactory<? extends ImageDecoder> mBitmapDecoderFactory;
    private OnImageEventListener mOnImageEventListener;
    private OnZoomChangedListener mOnZoomChangedListener;

    private ImageSource mImageSource;
    private Bitmap mBitmap;
    private int mSWidth;
    private int mSHeight;
    private boolean mReady;

    private float mScale;
    private PointF mSCenter;
    private float mMinScale;
    private float mMaxScale = 2F;
    private float mLandMinScale;
    private int mMaxWidth;
    private int mMaxHeight;

    /**
     * Creates the view from code.
     */
    public SubsamplingScaleImageView(Context context) {
        super(context);
    }

    /**
     * Creates the view when a layout inflates it.
     */
    public SubsamplingScaleImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * Sets the factory of the decoder that turns an image uri into a bitmap; set it before
     * {@link #setImage(ImageSource)}.
     */
    public void setBitmapDecoderFactory(DecoderFactory<? extends ImageDecoder> bitmapDecoderFactory) {
        mBitmapDecoderFactory = bitmapDecoderFactory;
    }

    /**
     * Sets the factory of the tile decoder. This view does not tile (it shows the whole image from
     * the bitmap decoder), so the factory is not used.
     */
    public void setRegionDecoderFactory(DecoderFactory<? extends ImageRegionDecoder> regionDecoderFactory) {
    }

    /**
     * Caps the size of the decoded bitmap: a larger image is scaled down to fit within it after
     * decoding. 0 means no cap.
     */
    public void setMaxDimensions(int maxWidth, int maxHeight) {
        mMaxWidth = maxWidth;
        mMaxHeight = maxHeight;
    }

    /**
     * Sets the listener for the loading events.
     */
    public void setOnImageEventListener(OnImageEventListener onImageEventListener) {
        mOnImageEventListener = onImageEventListener;
    }

    /**
     * Sets the listener that hears each new scale, the first one being the fitted scale.
     */
    public void setOnZoomChangedListener(OnZoomChangedListener onZoomChangedListener) {
        mOnZoomChangedListener = onZoomChangedListener;
    }

    /**
     * Sets the minimum scale reported until an image is ready; from then on the minimum is the
     * scale at which the whole image fits, or in landscape the one given to
     * {@link #setLandMinScale(float)}.
     */
    public void setMinScale(float minScale) {
        mMinScale = minScale;
    }

    /**
     * Sets the minimum scale used in landscape orientation.
     */
    public void setLandMinScale(float landMinScale) {
        mLandMinScale = landMinScale;
    }

    /**
     * Sets the largest scale.
     */
    public void setMaxScale(float maxScale) {
        mMaxScale = maxScale;
    }

    /**
     * Sets the scale of a double-tap zoom. This view has no double-tap zoom, so it is not used.
     */
    public void setDoubleTapZoomScale(float doubleTapZoomScale) {
    }

    /**
     * Sets the style of a double-tap zoom. This view has no double-tap zoom, so it is not used.
     */
    public void setDoubleTapZoomStyle(int doubleTapZoomStyle) {
    }

    /**
     * Turns the double-tap-and-drag zoom on or off. This view has no such gesture, so it is not
     * used.
     */
    public void setQuickScaleEnabled(boolean quickScaleEnabled) {
    }

    /**
     * Shows the image from the source: the bitmap decoder decodes it on a background thread, then
     * the listener hears onReady and onImageLoaded, or onImageLoadError if decoding failed.
     */
    public void setImage(final ImageSource imageSource) {
        mImageSource = imageSource;
        mBitmap = null;
        mReady = false;
        invalidate();

        final DecoderFactory<? extends ImageDecoder> bitmapDecoderFactory = mBitmapDecoderFactory;
        final Context context = getContext();
        final int maxWidth = mMaxWidth;
        final int maxHeight = mMaxHeight;
        new Thread(() -> {
            try {
                Bitmap bitmap = bitmapDecoderFactory.make().decode(context, imageSource.getUri());
                final int sWidth = bitmap.getWidth();
                final int sHeight = bitmap.getHeight();
                final Bitmap shownBitmap = capSize(bitmap, maxWidth, maxHeight);
                mHandler.post(() -> onImageDecoded(imageSource, shownBitmap, sWidth, sHeight));
            } catch (Exception e) {
                mHandler.post(() -> onImageDecodeFailed(imageSource, e));
            } catch (OutOfMemoryError e) {
                mHandler.post(() -> onImageDecodeFailed(imageSource, new RuntimeException(e)));
            }
        }, "SubsamplingScaleImageView").start();
    }

    /**
     * Returns the current scale.
     */
    public float getScale() {
        return mScale;
    }

    /**
     * Returns the smallest scale: the one at which the whole image fits (centre inside), or in
     * landscape the one given to {@link #setLandMinScale(float)}; before an image is ready, the one
     * given to {@link #setMinScale(float)}.
     */
    public float getMinScale() {
        if (!mReady) {
            return mMinScale;
        }
        if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE
                && mLandMinScale > 0) {
            return mLandMinScale;
        }
        return Math.min(getWidth() / (float) mSWidth, getHeight() / (float) mSHeight);
    }

    /**
     * Returns the width of the image in its own pixels, 0 until it is decoded.
     */
    public int getSWidth() {
        return mSWidth;
    }

    /**
     * Returns a change to the scale, keeping the current centre; it takes effect on start().
     */
    public AnimationBuilder animateScale(float scale) {
        return new AnimationBuilder(scale, null);
    }

    /**
     * Returns a change to the scale and to the image point shown at the centre (as near as the
     * image edges allow); it takes effect on start().
     */
    public AnimationBuilder animateScaleAndCenter(float scale, PointF sCenter) {
        return new AnimationBuilder(scale, sCenter);
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        checkReady();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        if (!mReady) {
            return;
        }
        float drawnWidth = mSWidth * mScale;
        float drawnHeight = mSHeight * mScale;
        mMatrix.setScale(drawnWidth / mBitmap.getWidth(), drawnHeight / mBitmap.getHeight());
        mMatrix.postTranslate(getOffset(getWidth(), drawnWidth, mSCenter.x * mScale),
                getOffset(getHeight(), drawnHeight, mSCenter.y * mScale));
        canvas.drawBitmap(mBitmap, mMatrix, mPaint);
    }

    /**
     * Returns where the drawn image starts along one side of the view: centred when it is smaller
     * than the view, otherwise with the given point at the centre but no gap at either edge.
     */
    private static float getOffset(int viewSize, float drawnSize, float center) {
        if (drawnSize <= viewSize) {
            return (viewSize - drawnSize) / 2;
        }
        return Math.max(viewSize - drawnSize, Math.min(0, viewSize / 2F - center));
    }

    /**
     * Scales the bitmap down to fit within the maximum size, if there is one and it exceeds it.
     */
    private static Bitmap capSize(Bitmap bitmap, int maxWidth, int maxHeight) {
        if (maxWidth <= 0 || maxHeight <= 0
                || (bitmap.getWidth() <= maxWidth && bitmap.getHeight() <= maxHeight)) {
            return bitmap;
        }
        float factor = Math.min(maxWidth / (float) bitmap.getWidth(), maxHeight / (float) bitmap.getHeight());
        return Bitmap.createScaledBitmap(bitmap, Math.round(bitmap.getWidth() * factor),
                Math.round(bitmap.getHeight() * factor), true);
    }

    /**
     * Keeps the decoded bitmap, unless another image was set meanwhile.
     */
    private void onImageDecoded(ImageSource imageSource, Bitmap bitmap, int sWidth, int sHeight) {
        if (imageSource != mImageSource) {
            return;
        }
        mBitmap = bitmap;
        mSWidth = sWidth;
        mSHeight = sHeight;
        checkReady();
    }

    /**
     * Tells the listener that decoding failed, unless another image was set meanwhile.
     */
    private void onImageDecodeFailed(ImageSource imageSource, Exception e) {
        if (imageSource == mImageSource && null != mOnImageEventListener) {
            mOnImageEventListener.onImageLoadError(e);
        }
    }

    /**
     * Once both the bitmap and the view's size are there, fits the image and tells the listeners.
     */
    private void checkReady() {
        if (mReady || null == mBitmap || getWidth() == 0 || getHeight() == 0) {
            return;
        }
        mReady = true;
        mSCenter = new PointF(mSWidth / 2F, mSHeight / 2F);
        setScale(Math.min(getWidth() / (float) mSWidth, getHeight() / (float) mSHeight));
        if (null != mOnImageEventListener) {
            mOnImageEventListener.onReady();
            mOnImageEventListener.onImageLoaded();
        }
    }

    /**
     * Sets the scale, redraws and tells the zoom listener when it changed.
     */
    private void setScale(float scale) {
        boolean changed = scale != mScale;
        mScale = scale;
        invalidate();
        if (changed && null != mOnZoomChangedListener) {
            mOnZoomChangedListener.onZoomChanged(scale);
        }
    }

    /**
     * A change to the scale and centre, made at once on {@link #start()}.
     */
    public final class AnimationBuilder {

        private final float mTargetScale;
        private final PointF mTargetSCenter;

        private AnimationBuilder(float scale, PointF sCenter) {
            mTargetScale = scale;
            mTargetSCenter = sCenter;
        }

        /**
         * Applies the change, keeping the scale between the minimum and maximum; does nothing
         * until an image is ready.
         */
        public void start() {
            if (!mReady) {
                return;
            }
            if (null != mTargetSCenter) {
                mSCenter = new PointF(mTargetSCenter.x, mTargetSCenter.y);
            }
            setScale(Math.min(mMaxScale, Math.max(getMinScale(), mTargetScale)));
        }
    }

    /**
     * Hears the loading events of the image.
     */
    public interface OnImageEventListener {

        /**
         * Called when the image's size is known and the view can show it.
         */
        void onReady();

        /**
         * Called when the image has been decoded and is shown.
         */
        void onImageLoaded();

        /**
         * Called when a preview image failed to load.
         */
        void onPreviewLoadError(Exception e);

        /**
         * Called when the image failed to load.
         */
        void onImageLoadError(Exception e);

        /**
         * Called when a tile of the image failed to load.
         */
        void onTileLoadError(Exception e);
    }

    /**
     * Hears changes of the scale.
     */
    public interface OnZoomChangedListener {

        /**
         * Called with the new scale.
         */
        void onZoomChanged(float zoom);
    }
}
