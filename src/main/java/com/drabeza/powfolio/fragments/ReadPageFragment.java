/*
 * Displays one zoomable page of an issue that the hosting reader activity supplies, picked by the
 * page position passed in the arguments. While a SubsamplingScaleImageView decodes the full page
 * through custom decoders, Picasso loads a blurred thumbnail behind it. The decoders share one
 * OkHttp client that has a disk cache. Image events switch the placeholder, the progress bar and a
 * tap-to-retry layout, and a single tap toggles the activity. Rounded zoom changes are reported to
 * Engine's viewPagerControlCallbacks, and landscape orientation lowers the minimum scale so that
 * the page fits.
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
import com.drabeza.powfolio.models.parse.Issue;
import com.drabeza.powfolio.platform.Engine;
import com.drabeza.powfolio.screens.ReadIssueActivity;
import com.drabeza.powfolio.screens.ReadMangaIssueActivity;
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

public class ReadPageFragment extends Fragment {

    private static final String TAG = "ReadPageFragment";
    /**
     * Argument keys for the page index and the maximum texture size that newInstance stores.
     */
    private static final String PAGE_POSITION = "param1";
    private static final String MAX_TEXTURE = "param2";
    /**
     * Default page index when the arguments carry no position.
     */
    private static final int NOT_VALID = -1;

    private Issue mCurrentIssue;
    private ImageView mPlaceHolderImageView;
    private ProgressBar mImageLoadingProgressBar;
    private SubsamplingScaleImageView mSubsamplingScaleImageView;
    private int mPagePosition;
    private int mMaxTextureSize;
    private View mFailedToLoadLayout;
    private GestureDetector mGestureDetector;
    /**
     * Last zoom reported to the pager, rounded to three decimals; 0 means no zoom change has been
     * reported yet.
     */
    private float mOldZoom = 0;
    private ImageView mThumbImageView;
    private OkHttpClient mOkHttpClient;
    /**
     * Static, so every page fragment in the process reuses the one client and its disk cache.
     */
    private static OkHttpClient sSharedOkHttpClient;
    /**
     * Loads the blurred thumbnail; onStop also uses it to cancel requests.
     */
    private Picasso sPicasso;

    public ReadPageFragment() {
        // Required empty public constructor
    }

    /**
     * Putting the values in the arguments bundle lets onCreate read them back after the system
     * recreates the fragment.
     */
    public static ReadPageFragment newInstance(int position, int maxTextureSize) {
        ReadPageFragment fragment = new ReadPageFragment();
        Bundle args = new Bundle();
        args.putInt(PAGE_POSITION, position);
        args.putInt(MAX_TEXTURE, maxTextureSize);

        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        Log.d(TAG, "onCreate() called with: savedInstanceState = [" + savedInstanceState + "]");
        super.onCreate(savedInstanceState);
        // The issue comes from whichever of the two reader activities hosts this fragment; under
        // any other host it stays null and the URL getters return "".
        if (getActivity() instanceof ReadIssueActivity) {
            mCurrentIssue = ((ReadIssueActivity) getActivity()).getIssue();
        }

        if (getActivity() instanceof ReadMangaIssueActivity) {
            mCurrentIssue = ((ReadMangaIssueActivity) getActivity()).getIssue();
        }

        if (getArguments() != null) {
            mPagePosition = getArguments().getInt(PAGE_POSITION, NOT_VALID);
            // Falls back to 2048 when no texture size was passed; loadViews uses it to cap the
            // decoded bitmap on both axes.
            mMaxTextureSize = getArguments().getInt(MAX_TEXTURE, 2048);

        }

        // Only the first page fragment builds the client; later ones skip this block and share it.
        if (sSharedOkHttpClient == null) {
            OkHttpClient.Builder builder = new OkHttpClient.Builder();
            // Disk cache for page downloads, 64 * 1024 * 1024 = 67,108,864 bytes in the app cache
            // directory, shared by all page fragments.
            builder.cache(new Cache(Objects.requireNonNull(getContext()).getCacheDir(), 64 * 1024 * 1024)); // 64Mb mCache
            sSharedOkHttpClient = builder.build();
        }
        mOkHttpClient = sSharedOkHttpClient;
        sPicasso = Picasso.with(getContext());
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View view = inflater.inflate(R.layout.fragment_read_page, container, false);

        // findViews must run first because loadViews and loadImage use the fields it sets.
        findViews(view);

        loadViews();

        return view;
    }

    private void findViews(View view) {
        mSubsamplingScaleImageView = view.findViewById(R.id.pageImageViews);
        mImageLoadingProgressBar = view.findViewById(R.id.imageLoadingProgressBar);
        mFailedToLoadLayout = view.findViewById(R.id.failedToLoadLayout);
        mPlaceHolderImageView = view.findViewById(R.id.imageView3);
        mThumbImageView = view.findViewById(R.id.thumbImageView);
    }

    private void loadViews() {
        mGestureDetector = new GestureDetector(getContext(), new GestureDetector.SimpleOnGestureListener() {
            @Override
            public boolean onSingleTapConfirmed(MotionEvent e) {
                if (getActivity() instanceof ReadIssueActivity) {
                    ((ReadIssueActivity) getActivity()).toggle();
                }
                if (getActivity() instanceof ReadMangaIssueActivity) {
                    ((ReadMangaIssueActivity) getActivity()).toggle();
                }
                return true;
            }
        });

        mSubsamplingScaleImageView.setOnTouchListener((v, event) -> mGestureDetector.onTouchEvent(event));

        // Zoom runs from 1x to 4x, and a double tap zooms to 2x around the tapped point until the
        // first zoom change replaces that value.
        mSubsamplingScaleImageView.setMinScale(1F);
        mSubsamplingScaleImageView.setMaxScale(4F);
        mSubsamplingScaleImageView.setDoubleTapZoomScale(2F);
        mSubsamplingScaleImageView.setDoubleTapZoomStyle(SubsamplingScaleImageView.ZOOM_FOCUS_CENTER);
        mSubsamplingScaleImageView.setQuickScaleEnabled(true);
        mSubsamplingScaleImageView.setMaxDimensions(mMaxTextureSize, mMaxTextureSize);

        mSubsamplingScaleImageView.setOnZoomChangedListener((newZoom) -> {
            // On the first change, the double-tap target becomes twice the current zoom; for
            // example, a first zoom of 0.6 gives a double-tap scale of 1.2.
            if (mOldZoom == 0){
                mSubsamplingScaleImageView.setDoubleTapZoomScale(newZoom * 2);
            }

            // Rounds to three decimals, so 1.23456 becomes 1235 / 1000 = 1.235, which keeps tiny
            // scale jitter from counting as a new zoom.
            newZoom = (float) Math.round(newZoom * 1000) / 1000;

            // Notifies only when callbacks are registered and the rounded zoom differs from the
            // last value sent, passing the rounded min scale and this page's index along with it.
            if (Engine.getInstance().viewPagerControlCallbacks != null &&
                    newZoom != mOldZoom){
                Engine.getInstance().viewPagerControlCallbacks.updateViewPagerState(
                        newZoom,
                        (float) Math.round(mSubsamplingScaleImageView.getMinScale() * 1000) / 1000,
                        mPagePosition
                );

                mOldZoom = newZoom;
            }
        });

        loadImage();

        // Retry: hides the failure layout, shows progress, requests a GC and runs the whole load
        // again.
        mFailedToLoadLayout.setOnClickListener(v -> {
            mFailedToLoadLayout.setVisibility(View.GONE);
            mImageLoadingProgressBar.setVisibility(View.VISIBLE);
            System.gc();
            loadImage();
        });
    }

    private void loadImage() {
        // Resets the view state for each attempt, both the first load and every retry.
        mPlaceHolderImageView.setVisibility(View.VISIBLE);
        mImageLoadingProgressBar.setVisibility(View.VISIBLE);
        mFailedToLoadLayout.setVisibility(View.GONE);


        String url = getImageUrl();
        String thumbUrl = getThumbImageUrl();
        // The thumbnail URL is empty when the page has no URL, and then no thumbnail is requested.
        if (!StringUtil.isNullOrEmpty(thumbUrl)) {
            sPicasso.load(thumbUrl)
                    .transform(new BlurTransformation(Objects.requireNonNull(getContext())))
                    .into(mThumbImageView, new Callback() {
                        @Override
                        public void onSuccess() {
                            // A loaded thumbnail replaces the placeholder; on error the
                            // placeholder simply stays visible.
                            mPlaceHolderImageView.setVisibility(View.GONE);
                        }

                        @Override
                        public void onError() {

                        }
                    });
        }

        // The view calls these factories when it decodes; each decoder gets the shared client and
        // the current page's encryption flag and password.
        mSubsamplingScaleImageView.setBitmapDecoderFactory(() -> new CustomImageDecoder(
                mOkHttpClient,
                mCurrentIssue.getPages().get(mPagePosition).isEncrypted(),
                mCurrentIssue.getPages().get(mPagePosition).
                        getEncPass()
        ));

        // The tiling decoder is given the compatible form of the URL directly, while the
        // full-image decoder reads the raw URL passed to setImage below.
        mSubsamplingScaleImageView.setRegionDecoderFactory(() -> new CustomImageRegionDecoder(
                mOkHttpClient, Uri.parse(getCompatibleImageUrl()),
                mCurrentIssue.getPages().get(mPagePosition).isEncrypted(),
                mCurrentIssue.getPages().get(mPagePosition).
                        getEncPass()
        ));

        mSubsamplingScaleImageView.setImage(ImageSource.uri(url));
        mSubsamplingScaleImageView.setOnImageEventListener(new SubsamplingScaleImageView.OnImageEventListener() {
            @Override
            public void onReady() {
                // The thumbnail is made opaque and then faded out over 500 ms to reveal the
                // decoded page.
                mThumbImageView.setAlpha(1F);

                ObjectAnimator objectAnimator = ObjectAnimator.ofFloat(mThumbImageView, "alpha", 0F);
                objectAnimator.setDuration(500);
                objectAnimator.start();

                if (getContext() != null &&
                        getContext().getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
                    if (mSubsamplingScaleImageView != null) {
                        // In landscape the page is fitted to 85% of the view width; for example, a
                        // 2000 px wide view showing a 1000 px wide source gives 2.0 × 0.85 = 1.7,
                        // animated with the focus at (0, 0).
                        float minScale = (mSubsamplingScaleImageView.getWidth() / (float) mSubsamplingScaleImageView.getSWidth()) * 0.85f;
                        mSubsamplingScaleImageView.setLandMinScale(minScale);
                        mSubsamplingScaleImageView.animateScaleAndCenter(minScale, new PointF(0, 0)).start();
                    }
                }
            }

            @Override
            public void onImageLoaded() {
                mImageLoadingProgressBar.setVisibility(View.GONE);
                mPlaceHolderImageView.setVisibility(View.GONE);
            }

            @Override
            public void onPreviewLoadError(Exception e) {
                // A failed preview falls back to the placeholder.
                mPlaceHolderImageView.setVisibility(View.VISIBLE);
            }

            @Override
            public void onImageLoadError(Exception e) {
                // A failed full image shows the retry layout and brings back the placeholder.
                mFailedToLoadLayout.setVisibility(View.VISIBLE);
                mImageLoadingProgressBar.setVisibility(View.GONE);
                mPlaceHolderImageView.setVisibility(View.VISIBLE);
            }

            @Override
            public void onTileLoadError(Exception e) {
                // A failed tile shows the retry layout but leaves the placeholder as it is.
                mFailedToLoadLayout.setVisibility(View.VISIBLE);
                mImageLoadingProgressBar.setVisibility(View.GONE);
            }
        });
    }

    private String getImageUrl() {
        // Each of the URL getters indexes getPages() with mPagePosition, so the position must be a
        // valid index in the page list.
        return mCurrentIssue != null && mCurrentIssue.getPages() != null &&
                !StringUtil.isNullOrEmpty(mCurrentIssue.getPages().get(mPagePosition).getUrl()) ?
                mCurrentIssue.getPages().get(mPagePosition).getUrl() : "";
    }

    private String getCompatibleImageUrl() {
        // Passes the page URL through Utils.getCompatibleImageUrl; the region decoder and the
        // thumbnail both use this form.
        return mCurrentIssue != null && mCurrentIssue.getPages() != null &&
                !StringUtil.isNullOrEmpty(mCurrentIssue.getPages().get(mPagePosition).getUrl()) ?
                Utils.getCompatibleImageUrl(mCurrentIssue.getPages().get(mPagePosition).getUrl()) : "";
    }

    private String getThumbImageUrl() {
        String url = mCurrentIssue != null && mCurrentIssue.getPages() != null &&
                !StringUtil.isNullOrEmpty(mCurrentIssue.getPages().get(mPagePosition).getUrl()) ?
                Utils.getCompatibleImageUrl(mCurrentIssue.getPages().get(mPagePosition).getUrl()) :
                "";
        // Derives the thumbnail name from the compatible URL, so ".../p1.jpg" becomes
        // ".../p1_thumb.jpg"; a URL with no ".jpg" comes back unchanged.
        return url.replace(".jpg", "_thumb.jpg");
    }

    @Override
    public void onStop() {
        super.onStop();

        // Cancels Picasso requests tagged with this page's URL, then requests a GC.
        sPicasso.cancelTag(getImageUrl());

        System.gc();
    }

    @Override
    public void onConfigurationChanged(Configuration configuration) {
        super.onConfigurationChanged(configuration);

        SubsamplingScaleImageView.AnimationBuilder animationBuilder = null;
        if (configuration.orientation == Configuration.ORIENTATION_LANDSCAPE) {
            // After rotating to landscape, the scale uses the view height over the source width;
            // for example, a height of 1000 and a source width of 1250 give 0.8 × 0.85 = 0.68.
            float minScale = (mSubsamplingScaleImageView.getHeight() / (float) mSubsamplingScaleImageView.getSWidth()) * 0.85f;
            mSubsamplingScaleImageView.setLandMinScale(minScale);

            animationBuilder = mSubsamplingScaleImageView.animateScaleAndCenter(minScale, new PointF(0, 0));
        } else {
            // In portrait the page animates back to the view's current min scale.
            animationBuilder = mSubsamplingScaleImageView.animateScale(mSubsamplingScaleImageView.getMinScale());
        }

        if (animationBuilder != null && mSubsamplingScaleImageView != null) {
            animationBuilder.start();
        }
    }
}
