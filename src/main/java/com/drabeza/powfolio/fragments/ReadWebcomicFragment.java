/*
 * Shows one webcomic page as a zoomable, tiled image, with a blurred thumbnail shown first and
 * faded out once the full image is ready. newInstance packs the URL, decryption settings, page
 * position and maximum texture size into the fragment arguments, and onCreate unpacks them.
 * onCreate also attaches an OkHttp client with a 64 MB disk cache, built on first use and shared
 * by every instance. onCreateView finds the views, then loadViews sets up zoom and gestures and
 * calls loadImage, which starts the Picasso thumbnail request and the full-image decode through
 * the custom decoders. Zoom changes and single taps go to the engine's view pager callbacks, and a
 * failed load shows a layout whose click calls loadImage again.
 */
package com.drabeza.powfolio.fragments;

import android.animation.ObjectAnimator;
import android.content.res.Configuration;
import android.graphics.PointF;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.view.GestureDetector;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ProgressBar;

import androidx.fragment.app.Fragment;

import com.drabeza.powfolio.R;
import com.drabeza.powfolio.platform.Engine;
import com.drabeza.powfolio.utils.CustomImageDecoder;
import com.drabeza.powfolio.utils.CustomImageRegionDecoder;
import com.drabeza.powfolio.utils.StringUtil;
import com.drabeza.powfolio.utils.Utils;
import com.davemorrissey.labs.subscaleview.ImageSource;
import com.davemorrissey.labs.subscaleview.SubsamplingScaleImageView;
import com.squareup.picasso.Callback;
import com.squareup.picasso.Picasso;

import java.util.Objects;

import jp.wasabeef.picasso.transformations.BlurTransformation;

import okhttp3.Cache;
import okhttp3.OkHttpClient;

public class ReadWebcomicFragment extends Fragment {
    private static final String TAG = "ReadPageFragment";

    /**
     * Bundle keys used by newInstance to write the arguments and by onCreate to read them back;
     * both sides must use the same keys.
     */
    private static final String PAGE_POSITION = "param1";
    private static final String MAX_TEXTURE = "param2";
    private static final String PAGE_URL = "pageUrl";
    private static final String ENC_PASS = "encPass";
    private static final String IS_ENC = "isEnc";

    /**
     * Page position used when the arguments carry none.
     */
    private static final int NOT_VALID = -1;

    private String mEncPass;
    private int mPagePosition;
    private String pageUrl;
    private boolean isEncrypted;
    private int mMaxTextureSize;
    private SubsamplingScaleImageView mSubsamplingScaleImageView;
    private ImageView mPlaceHolderImageView;
    private ImageView mThumbImageView;
    private OkHttpClient mOkHttpClient;
    /**
     * Static, so every page fragment in the process shares one client and one disk cache.
     */
    private static OkHttpClient sOkHttpClient;
    private GestureDetector mGestureDetector;

    private ProgressBar mImageLoadingProgressBar;

    /**
     * Zero means no zoom event has been handled yet; the zoom listener tests for that to catch the
     * first event.
     */
    private float mOldZoom = 0;

    private View mFailedToLoadLayout;

    private Picasso sPicasso;

    public static ReadWebcomicFragment newInstance(String url, String encPass, Boolean isEncrypted, int position, int maxTextureSize) {
        ReadWebcomicFragment fragment = new ReadWebcomicFragment();
        Bundle args = new Bundle();
        args.putString(PAGE_URL, url);
        args.putString(ENC_PASS, encPass);
        args.putBoolean(IS_ENC, isEncrypted);
        args.putInt(PAGE_POSITION, position);
        args.putInt(MAX_TEXTURE, maxTextureSize);
        fragment.setArguments(args);
        return fragment;
    }

    public ReadWebcomicFragment() {
        // Required empty public constructor
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        Log.d(TAG, "onCreate() called with: savedInstanceState = [" + savedInstanceState + "]");
        super.onCreate(savedInstanceState);
        if (getArguments() != null) {
            mPagePosition = getArguments().getInt(PAGE_POSITION, NOT_VALID);
            // Defaults to 2048 when absent; the value later caps decoded width and height through
            // setMaxDimensions.
            mMaxTextureSize = getArguments().getInt(MAX_TEXTURE, 2048);
            pageUrl = getArguments().getString(PAGE_URL);
            mEncPass = getArguments().getString(ENC_PASS);
            isEncrypted = getArguments().getBoolean(IS_ENC);
        }
        // Built only on the first onCreate in the process, and getContext() must be non-null at
        // that point for the cache directory.
        if (sOkHttpClient == null) {
            OkHttpClient.Builder builder = new OkHttpClient.Builder();

            // Install one shared HTTP cache in the application cache directory.
            Cache cache = new Cache(getContext().getCacheDir(), 64 * 1024 * 1024);
            builder.cache(cache);
            sOkHttpClient = builder.build();
        }
        mOkHttpClient = sOkHttpClient;

        sPicasso = Picasso.with(getContext());
    }


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View root = inflater.inflate(R.layout.fragment_read_page, container, false);
        findViews(root);

        loadViews();

        return root;
    }

    private void findViews(View root) {
        mSubsamplingScaleImageView = (SubsamplingScaleImageView) root.findViewById(R.id.pageImageViews);
        mImageLoadingProgressBar = (ProgressBar) root.findViewById(R.id.imageLoadingProgressBar);
        mFailedToLoadLayout = root.findViewById(R.id.failedToLoadLayout);
        mPlaceHolderImageView = (ImageView) root.findViewById(R.id.imageView3);
        mThumbImageView = (ImageView) root.findViewById(R.id.thumbImageView);
    }

    private void loadViews() {
        mGestureDetector = new GestureDetector(getContext(),
                new GestureDetector.SimpleOnGestureListener() {
                    @Override
                    public boolean onSingleTapConfirmed(MotionEvent e) {
                        // only allow toggling if the image is at normal zoom - otherwise you cant pan the image since taps will
                        // fire even if they were started as part of a pan
                        if(mSubsamplingScaleImageView.getScale() <= mSubsamplingScaleImageView.getMinScale()) {
                            // The callbacks may be unset, so taps are dropped rather than
                            // forwarded.
                            if (null != Engine.getInstance().viewPagerControlCallbacks) {
                                Engine.getInstance().viewPagerControlCallbacks.toggle();
                            }
                        }
                        // The gesture detector's result is returned from the touch listener below;
                        // when it is true, the view's own onTouchEvent is skipped for that event.
                        return true;
                    }
                });

        mSubsamplingScaleImageView.setOnTouchListener((view, event) -> {
            return mGestureDetector.onTouchEvent(event);
        });
        // Zoom is limited to 1x–4x, and a double tap first zooms to 2x, centred on the tapped
        // point.
        mSubsamplingScaleImageView.setMinScale(1);
        mSubsamplingScaleImageView.setMaxScale(4);
        mSubsamplingScaleImageView.setDoubleTapZoomScale(2);
        mSubsamplingScaleImageView.setDoubleTapZoomStyle(SubsamplingScaleImageView.ZOOM_FOCUS_CENTER);
        mSubsamplingScaleImageView.setQuickScaleEnabled(true);
        mSubsamplingScaleImageView.setMaxDimensions(mMaxTextureSize, mMaxTextureSize);
        // On the first zoom event, double-tap zoom becomes twice the initial scale; for example,
        // an initial fit of 0.6 gives a double-tap target of 1.2.
        mSubsamplingScaleImageView.setOnZoomChangedListener(zoom -> {
            if (mOldZoom == 0) {
                mSubsamplingScaleImageView.setDoubleTapZoomScale(zoom * 2);
            }

            // Rounds to three decimals, e.g. 1.23456 → 1234.56 → 1235 → 1.235, so tiny changes
            // with the same rounded value are not re-sent.
            float displayZoom = Math.round(1000 * zoom) / 1000f;
            if (null != Engine.getInstance().viewPagerControlCallbacks) {
                if (displayZoom != mOldZoom) {
                    // Sends the rounded zoom, the minimum scale rounded the same way, and this
                    // page's position.
                    Engine.getInstance().viewPagerControlCallbacks.updateViewPagerState(displayZoom, Math.round(1000 * mSubsamplingScaleImageView.getMinScale()) / 1000f, mPagePosition);
                    mOldZoom = displayZoom;
                }
            }
        });

        loadImage();

        mFailedToLoadLayout.setOnClickListener(view -> {
            mFailedToLoadLayout.setVisibility(View.GONE);
            mImageLoadingProgressBar.setVisibility(View.VISIBLE);
            // Before the retry, the app asks the runtime for a garbage collection.
            System.gc();
            loadImage();
        });
    }

    /**
     * Resets the views to the loading state: placeholder and spinner visible, error layout hidden.
     * This runs both on first load and on each retry.
     */
    private void loadImage() {
        mPlaceHolderImageView.setVisibility(View.VISIBLE);
        mImageLoadingProgressBar.setVisibility(View.VISIBLE);
        mFailedToLoadLayout.setVisibility(View.GONE);
        String url = getImageUrl();
        String thumbUrl = getThumbImageUrl();

        // The blurred thumbnail loads independently of the full image; once it succeeds, the
        // placeholder is hidden. requireNonNull throws if the fragment has no context.
        sPicasso.load(thumbUrl)
                .transform(new BlurTransformation(Objects.requireNonNull(getContext())))
                .into(mThumbImageView, new Callback() {
                    @Override
                    public void onSuccess() {

                        mPlaceHolderImageView.setVisibility(View.GONE);
                    }

                    @Override
                    public void onError() {

                    }
                });
        // Both decoders use the shared cached client and the decryption settings. The region
        // decoder always reads the compatible URL, not the URL given to setImage.
        mSubsamplingScaleImageView.setBitmapDecoderFactory(() -> new CustomImageDecoder(mOkHttpClient, isEncrypted, mEncPass));
        mSubsamplingScaleImageView.setRegionDecoderFactory(() -> new CustomImageRegionDecoder(mOkHttpClient, Uri.parse(getCompatibleImageUrl()), isEncrypted, mEncPass));
        // The full image is requested by the page URL and decoded by the bitmap decoder factory
        // set above.
        mSubsamplingScaleImageView.setImage(ImageSource.uri(url));

        mSubsamplingScaleImageView.setOnImageEventListener(new SubsamplingScaleImageView.OnImageEventListener() {
            @Override
            public void onReady() {
                // Alpha is reset first so the 500 ms fade starts from fully visible, even if an
                // earlier load already faded the thumbnail.
                mThumbImageView.setAlpha(1.0f);
                ObjectAnimator fadeOut = ObjectAnimator.ofFloat(mThumbImageView, "alpha",  0f);
                fadeOut.setDuration(500);
                fadeOut.start();
                // The callback can arrive after the fragment has lost its context, so landscape
                // handling is skipped in that case.
                if(ReadWebcomicFragment.this.getContext() != null) {
                    if (ReadWebcomicFragment.this.getContext().getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE && mSubsamplingScaleImageView != null) {
                        // The landscape minimum scale fits 85% of the view width. For example, a
                        // 1920 px view and a 1000 px wide source give 1.92 × 0.85 = 1.632,
                        // animated with centre (0, 0).
                        float mCustomLandMinScale = (mSubsamplingScaleImageView.getWidth() / (float) mSubsamplingScaleImageView.getSWidth()) * .85f;
                        mSubsamplingScaleImageView.setLandMinScale(mCustomLandMinScale);
                        mSubsamplingScaleImageView.animateScaleAndCenter(mCustomLandMinScale, new PointF(0, 0)).start();
                    }
                }
            }

            @Override
            public void onImageLoaded() {
                // Once the full image has loaded, the spinner and placeholder are hidden.
                mImageLoadingProgressBar.setVisibility(View.GONE);
                mPlaceHolderImageView.setVisibility(View.GONE);
            }

            @Override
            public void onPreviewLoadError(Exception e) {
                // If the preview fails, only the placeholder is shown again.
                mPlaceHolderImageView.setVisibility(View.VISIBLE);
            }

            @Override
            public void onImageLoadError(Exception e) {
                // If the full image fails, the retry layout appears and the placeholder comes
                // back.
                mFailedToLoadLayout.setVisibility(View.VISIBLE);
                mImageLoadingProgressBar.setVisibility(View.GONE);
                mPlaceHolderImageView.setVisibility(View.VISIBLE);
            }

            @Override
            public void onTileLoadError(Exception e) {
                // If a tile fails, the retry layout appears but the placeholder's visibility is
                // left as it is.
                mFailedToLoadLayout.setVisibility(View.VISIBLE);
                mImageLoadingProgressBar.setVisibility(View.GONE);
            }
        });
    }

    /**
     * Returns null for a null or empty page URL.
     */
    private String getImageUrl() {
        return !StringUtil.isNullOrEmpty(pageUrl) ? pageUrl : null;
    }

    /**
     * Returns the page URL converted by Utils.getCompatibleImageUrl, or null when the page URL is
     * null or empty. The region decoder reads this URL.
     */
    private String getCompatibleImageUrl() {
        return !StringUtil.isNullOrEmpty(pageUrl) ? Utils.getCompatibleImageUrl(pageUrl) : null;
    }

    private String getThumbImageUrl(){
        String compatiblePageUrl = !StringUtil.isNullOrEmpty(pageUrl) ? Utils.getCompatibleImageUrl(pageUrl) : null;
        // Every ".jpg" in the compatible URL becomes "_thumb.jpg", e.g. ".../p1.jpg" →
        // ".../p1_thumb.jpg".
        return compatiblePageUrl.replace(".jpg", "_thumb.jpg");
    }

    @Override
    public void onStop() {
        super.onStop();
        // Cancels Picasso requests tagged with the page URL, then asks the runtime for a garbage
        // collection.
        sPicasso.cancelTag(getImageUrl());
        System.gc();
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        SubsamplingScaleImageView.AnimationBuilder mAnimationBuilder = null;
        if(newConfig.orientation == Configuration.ORIENTATION_LANDSCAPE){
            // On rotation to landscape, the new minimum is 85% of view height over source width.
            // For example, a 1080 px tall view and a 1000 px source give 1.08 × 0.85 = 0.918.
            float mCustomLandMinScale = (mSubsamplingScaleImageView.getHeight()/(float) mSubsamplingScaleImageView.getSWidth()) * .85f;
            mSubsamplingScaleImageView.setLandMinScale(mCustomLandMinScale);
            mAnimationBuilder = mSubsamplingScaleImageView.animateScaleAndCenter(mCustomLandMinScale, new PointF(0, 0));
        }else{
            // In portrait, the image animates back to the current minimum scale.
            mAnimationBuilder = mSubsamplingScaleImageView.animateScale(mSubsamplingScaleImageView.getMinScale());
        }
        if(mAnimationBuilder != null && mSubsamplingScaleImageView != null){
            mAnimationBuilder.start();
        }
    }
}
