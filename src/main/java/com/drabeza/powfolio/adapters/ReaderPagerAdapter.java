/*
 * Supplies the reader's pages to a ViewPager: one zoomable image page for each page of the
 * engine's current issue, plus one closing page at the end. Image pages keep their view holders in
 * a sparse array keyed by position. instantiateItem fills that array, destroyItem empties it, and
 * setPrimaryItem records which position is showing so the shared tap, retry and zoom handlers act
 * on that page. Whole bitmaps load through Picasso and tiles through an OkHttp client with a disk
 * cache. The closing page lets the user rate the issue, starting from a rating fetched in the
 * background at construction, and offers close, next-issue or share actions through the control
 * callbacks.
 */
package com.drabeza.powfolio.adapters;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Handler;
import android.util.Log;
import android.util.SparseArray;
import android.view.GestureDetector;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ProgressBar;
import android.widget.RatingBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.viewpager.widget.PagerAdapter;

import com.drabeza.powfolio.R;
import com.drabeza.powfolio.models.IssueListModel;
import com.drabeza.powfolio.models.parse.IssueRating;
import com.drabeza.powfolio.platform.Engine;
import com.drabeza.powfolio.utils.Constants;
import com.drabeza.powfolio.utils.PicassoDecoder;
import com.drabeza.powfolio.utils.PicassoRegionDecoder;
import com.drabeza.powfolio.utils.StringUtil;
import com.drabeza.powfolio.utils.Utils;
import com.davemorrissey.labs.subscaleview.ImageSource;
import com.davemorrissey.labs.subscaleview.SubsamplingScaleImageView;
import com.davemorrissey.labs.subscaleview.decoder.DecoderFactory;
import com.davemorrissey.labs.subscaleview.decoder.ImageDecoder;
import com.davemorrissey.labs.subscaleview.decoder.ImageRegionDecoder;
import com.parse.FindCallback;
import com.parse.ParseException;
import com.parse.ParseQuery;
import com.parse.ParseUser;
import com.parse.SaveCallback;
import com.parse.ui.widget.ParseImageView;
import com.squareup.picasso.Picasso;

import java.util.List;
import java.util.Locale;

import okhttp3.Cache;
import okhttp3.OkHttpClient;

public class ReaderPagerAdapter extends PagerAdapter {

    private Context mContext;
    /**
     * Every page's full-image decoder uses this instance, and destroyItem uses it to cancel
     * requests by the page URL as tag.
     */
    private final Picasso mPicasso;
    /**
     * Built once in init with a disk cache and handed to every page's region decoder, so tiles of
     * all pages share one cache.
     */
    private OkHttpClient mOkHttpClient;
    private static final String TAG = "ReaderPagerAdapter";

    private LayoutInflater mLayoutInflater;
    /**
     * Editor for the private ratings preferences; after each successful rating save it stores the
     * bar's progress under the issue's object id.
     */
    SharedPreferences.Editor mRatingsSharedPreferences;

    private ViewPagerControlCallbacks mViewPagerControlCallbacks;
    private GestureDetector mSimpleGestureDetector;
    /**
     * Holds image pages only, keyed by pager position; instantiateItem never stores the final
     * page's holder here.
     */
    private SparseArray<ViewHolder> mViewHolderSparseArray;

    /**
     * Set from setPrimaryItem, so taps, retries and zoom reports act on the page now showing.
     */
    private int mCurrentPagerPosition = 0;

    /**
     * The current user's rating of the current issue. It is null until the background query finds
     * one or the user rates, and the rating bar listener creates it when absent.
     */
    IssueRating mCurrentIssueRating;

    /**
     * Picasso is assigned here because the field is final; the rest of the setup lives in init.
     */
    public ReaderPagerAdapter(Context context, ViewPagerControlCallbacks viewPagerControlCallbacks) {
        mPicasso = Picasso.with(context);
        init(context, viewPagerControlCallbacks);
    }

    private void init(Context context, final ViewPagerControlCallbacks viewPagerControlCallbacks) {
        mContext = context;
        mLayoutInflater = LayoutInflater.from(context);
        mViewPagerControlCallbacks = viewPagerControlCallbacks;

        OkHttpClient.Builder builder = new OkHttpClient.Builder();
        // 64*1024*1024 = 67,108,864 bytes of HTTP cache, kept under the app's cache directory.
        builder.cache(new Cache(mContext.getCacheDir(), 64*1024*1024));
        mOkHttpClient = builder.build();

        // Looks up an existing rating for this user and issue without blocking. The callback runs
        // later, so a final page built before it returns starts with an empty bar.
        ParseQuery<IssueRating> query = ParseQuery.getQuery(IssueRating.class);
        query.whereEqualTo("user", ParseUser.getCurrentUser());
        query.whereEqualTo("issue", Engine.getInstance()
                .currentIssue);
        query.findInBackground(new FindCallback<IssueRating>() {
            @Override
            public void done(List<IssueRating> objects, ParseException e) {
                // On an error or an empty result the field is left as it was, so the user counts
                // as not having rated yet.
                if(e == null)
                {
                    if (objects.size() > 0) {
                        // If several ratings match, only the first is used.
                        mCurrentIssueRating = objects.get(0);
                    }
                }
            }
        });


        mRatingsSharedPreferences = mContext.getSharedPreferences(Constants
                .getSharedPreferences("GraphiteRatings"), Context.MODE_PRIVATE).edit();

        mViewHolderSparseArray = new SparseArray<>();
        // One detector serves all image pages. Each page's touch listener feeds it events, and it
        // always consults the holder at mCurrentPagerPosition, not the page that was touched.
        mSimpleGestureDetector = new GestureDetector(context, new GestureDetector.SimpleOnGestureListener() {
            @Override
            public boolean onSingleTapConfirmed(MotionEvent e) {
                // This fires only after the detector rules out a double tap, so a double-tap zoom
                // does not also toggle the controls.
                ViewHolder currentPageHolder = mViewHolderSparseArray
                        .get(mCurrentPagerPosition);
                if (currentPageHolder != null) {
                    // Toggles only when the page is not zoomed in, at a scale of 1.0 or below.
                    // When the page is zoomed, has no stored holder or has no callbacks, it
                    // returns false and leaves the tap unconsumed.
                    if (currentPageHolder.pageImageViews.getScale() <= 1.0f) {
                        if (mViewPagerControlCallbacks != null) {
                            mViewPagerControlCallbacks.toggle();
                            return true;
                        }
                    }
                }
                return false;
            }
        });
    }

    @Override
    public int getCount() {
        // One slot per issue page plus the final page. For example, 20 pages give 21 items:
        // positions 0–19 are images and 20 is the final page. With no page list the pager is
        // empty.
        if (Engine.getInstance().currentIssue.getPages() != null) {
            return Engine.getInstance().currentIssue.getPages().size() + 1;
        }
        return 0;
    }

    @Override
    public boolean isViewFromObject(View view, Object o) {
        return view == o;
    }

    @Override
    public void setPrimaryItem(ViewGroup container, int position, Object object) {
        super.setPrimaryItem(container, position, object);
        mCurrentPagerPosition = position;
    }

    @Override
    public Object instantiateItem(ViewGroup container, int position) {
        Log.d(TAG, "instantiateItem() called with:" + " container = [" + container + "], position = ["
                + position + "]");

        // a regular comic page
        if (position < Engine.getInstance().currentIssue.getPages().size()) {
            // A holder still cached for this position is reused; otherwise a new page layout is
            // inflated and cached.
            final ViewHolder viewHolder;

            if (mViewHolderSparseArray.get(position) == null) {
                // With no parent passed, the attach flag has no effect, and the view is added to
                // the container further down.
                final View rootView = mLayoutInflater.inflate(R.layout.fragment_read_page,
                        null, true);
                viewHolder = ViewHolder.create((RelativeLayout) rootView);
                mViewHolderSparseArray.put(position, viewHolder);
            } else {
                viewHolder = mViewHolderSparseArray.get(position);
            }

            // reset the layout to its initial state

            viewHolder.failedToLoadLayout.setVisibility(View.GONE);
            // Cleared first so a reused holder drops its old retry listener before the new one is
            // set.
            viewHolder.failedToLoadLayout.setOnClickListener(null);

            // show progress for loading
            viewHolder.imageLoadingProgressBar.setIndeterminate(true);
            // The zoom limit and the double-tap target are both 4x, so a double tap jumps straight
            // to full zoom.
            viewHolder.pageImageViews.setMaxScale(4.f);
            viewHolder.pageImageViews.setDoubleTapZoomScale(4.f);
            viewHolder.imageLoadingProgressBar.setVisibility(View.VISIBLE);

            // On position 0 this may be the issue cover rather than the first page's URL.
            String imageUrl = getUrlForPosition(position);

            // The image view calls these factories when it decodes. The full bitmap comes from
            // Picasso by URL, while tiles come from the region decoder built on the shared OkHttp
            // client.
            viewHolder.pageImageViews.setBitmapDecoderFactory(new DecoderFactory<ImageDecoder>() {
                @Override
                public ImageDecoder make() {
                    return new PicassoDecoder(imageUrl, mPicasso);
                }
            });
            viewHolder.pageImageViews.setRegionDecoderFactory(new DecoderFactory<ImageRegionDecoder>() {
                @Override
                public ImageRegionDecoder make() {
                    return new PicassoRegionDecoder(mOkHttpClient);
                }
            });
            // Set after both factories because the image view uses the factories in place when
            // loading starts.
            viewHolder.pageImageViews.setImage(ImageSource.uri(imageUrl));

            viewHolder.failedToLoadLayout.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    System.gc();
                    // Acts on the holder at the current pager position rather than the holder this
                    // listener was set on. It does nothing unless that page's error layout is
                    // visible, and then it hides the layout and reloads the same URL.
                    ViewHolder currentHolder = mViewHolderSparseArray.get(mCurrentPagerPosition);
                    if (currentHolder.failedToLoadLayout.getVisibility() ==
                            View.VISIBLE) {
                        currentHolder.failedToLoadLayout.setVisibility(View.GONE);
                        String imageUrl = getUrlForPosition(mCurrentPagerPosition);
                        currentHolder.pageImageViews.setImage(ImageSource.uri(imageUrl));
                    }
                }
            });

            viewHolder.pageImageViews.setOnTouchListener(new View.OnTouchListener() {
                @Override
                public boolean onTouch(View v, MotionEvent event) {
                    // Every touch on the page image goes to the shared detector first; when the
                    // detector reports the event as handled, the image view's own touch handling
                    // is skipped for it.
                    return mSimpleGestureDetector.onTouchEvent(event);
                }
            });

            viewHolder.pageImageViews.setOnZoomChangedListener(zoom -> {
                // Each zoom change is reported with a swipe direction of 0 and the position that
                // is showing.
                mViewPagerControlCallbacks.updateViewPagerState(zoom, 0, mCurrentPagerPosition);
            } );

            container.addView(viewHolder.rootView);

            // The root view is both added and returned, so isViewFromObject's identity check
            // matches it.
            return viewHolder.rootView;
        }
        // if it's a final page
        Log.d(TAG, "final page: " + position);
        // The final page is inflated afresh on every call and never cached.
        final FinalPageViewHolder finalPageViewHolder = FinalPageViewHolder
                .create((FrameLayout) mLayoutInflater.
                        inflate(R.layout.fragment_final_page_issue, null, false));
        finalPageViewHolder.currentIssueImageView.setParseFile(Engine.getInstance().currentIssue.getThumbFile());
        finalPageViewHolder.currentIssueImageView.loadInBackground();
        // Passes false, unlike the next-issue button, which passes true.
        finalPageViewHolder.closeIssueTextView.setOnClickListener(view -> {
            if (mViewPagerControlCallbacks != null) {
                mViewPagerControlCallbacks.closeReader(false);
            }
        });
        finalPageViewHolder.rateIssueBar.setOnRatingBarChangeListener((ratingBar, rating, fromUser) -> {
            // Only user changes are handled, so the programmatic setRating for a stored rating
            // further down does not start a save.
            if (fromUser) {
                // The bar stays disabled until the save callback runs, on success or failure, so a
                // second rating cannot start a parallel save.
                ratingBar.setEnabled(false);
                if (mCurrentIssueRating == null) {
                    mCurrentIssueRating = new IssueRating();
                }
                mCurrentIssueRating.setUser(ParseUser.getCurrentUser());
                // The float rating is truncated, so 3.5 stars is saved as 3.
                mCurrentIssueRating.setRating((int) rating);
                mCurrentIssueRating.setIssue(Engine.getInstance().currentIssue);
                mCurrentIssueRating.saveInBackground(new SaveCallback() {
                    @Override
                    public void done(ParseException e) {
                        ratingBar.setEnabled(true);
                        if (e != null) {
                            // On a failed save the issue's counters and the preferences are left
                            // untouched.
                            return;
                        }
                        // A previous rating of 0 counts as a first rating, so the issue's rating
                        // count grows by one.
                        if (mCurrentIssueRating.getPreviousRating() == 0) {
                            Engine.getInstance().currentIssue
                                    .setRatingCount(Engine.getInstance().currentIssue.getRatingCount() + 1);
                        }
                        // Both branches add the new rating minus the previous one to rating_total.
                        // A change from 4 to 2 adds -2, and a first rating of 3 over a previous 0
                        // adds 3.
                        if (mCurrentIssueRating.getPreviousRating() > mCurrentIssueRating.getRating()) {
                            Engine.getInstance().currentIssue
                                    .increment("rating_total",
                                            - (mCurrentIssueRating.getPreviousRating() - mCurrentIssueRating
                                                    .getRating()));
                        } else {
                            Engine.getInstance().currentIssue
                                    .increment("rating_total",
                                            (mCurrentIssueRating.getRating() - mCurrentIssueRating.getPreviousRating()));
                        }
                        // Stores the bar's progress, not the saved int rating. apply writes the
                        // change without blocking.
                        mRatingsSharedPreferences.putInt(Engine.getInstance().currentIssue.getObjectId(),
                                ratingBar.getProgress());
                        mRatingsSharedPreferences.apply();
                    }
                });
            }
        });
        // Shows a rating only if the background query or an earlier save has already filled the
        // field.
        if (mCurrentIssueRating != null) {
            finalPageViewHolder.rateIssueBar.setRating(mCurrentIssueRating.getRating());
        }
        // When a next issue exists, its thumbnail becomes the action button, and tapping it closes
        // the reader with true.
        if (Engine.getInstance().nextIssueCallbacks != null
                && Engine.getInstance().nextIssueCallbacks.hasNextIssue()) {
            finalPageViewHolder.finalActionImageButton.setParseFile(Engine.getInstance()
                    .nextIssueCallbacks.getNextIssue().getIssue().getThumbFile());
            finalPageViewHolder.finalActionImageButton.loadInBackground();
            finalPageViewHolder.finalActionImageButton.setVisibility(View.VISIBLE);
            finalPageViewHolder.readNextTextView.setVisibility(View.VISIBLE);
            finalPageViewHolder.finalActionImageButton
                    .setBackgroundResource(R.drawable.read_button_next_issue);
            finalPageViewHolder.finalActionImageButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    if (mViewPagerControlCallbacks != null) {
                        mViewPagerControlCallbacks.closeReader(true);
                    }
                }
            });
        } else {
            // With no next issue, the action button is hidden but still gets the back-to-title
            // background and a close listener. The share button gets its listener only in this
            // branch.
            finalPageViewHolder.readNextTextView.setVisibility(View.GONE);
            finalPageViewHolder.finalActionImageButton.setVisibility(View.GONE);
            finalPageViewHolder.finalActionImageButton
                    .setBackgroundResource(R.drawable.read_button_back_to_title);
            finalPageViewHolder.shareIssueButton.setOnClickListener(new View
                    .OnClickListener() {
                @Override
                public void onClick(View view) {
                    Intent intent = new Intent(Intent.ACTION_SEND);
                    // The share body joins the base share address, "i/" and the issue's object id.
                    // The subject names the title, the issue and the publisher.
                    String shareBody = String.format(Locale.getDefault(), "%s%s%s",
                            "https://share.example/", "i/", Engine.getInstance()
                            .currentIssue.getObjectId());
                    intent.setType("text/plain");
                    intent.putExtra(Intent.EXTRA_SUBJECT, String.format(Locale.getDefault(),
                            "Check out (%s) Issue (%s) by %s in Graphite.",
                            Engine.getInstance().currentTitle.getTitleName(),
                            Engine.getInstance().currentIssue.getIssueName(),
                            Engine.getInstance().currentTitle.getPublisher().getPublisherName()));
                    intent.putExtra(Intent.EXTRA_TEXT, shareBody);
                    mContext.startActivity(Intent.createChooser(intent, mContext.getString(R.string
                            .share_this_issue)));
                }
            });
            finalPageViewHolder.finalActionImageButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (mViewPagerControlCallbacks != null) {
                        mViewPagerControlCallbacks.closeReader(false);
                    }
                }
            });
        }

        container.addView(finalPageViewHolder.rootView);

        return finalPageViewHolder.rootView;
    }

    @Override
    public void destroyItem(ViewGroup collection, int position, Object object) {
        // Drops the cached holder along with the view, so a page that comes back later is inflated
        // again.
        collection.removeView((View) object);
        mViewHolderSparseArray.remove(position);
        // the final page has no image to cancel
        if (position < Engine.getInstance().currentIssue.getPages().size()) {
            // Only image pages have a request to cancel, and their URL serves as the Picasso tag.
            String imageUrl = getUrlForPosition(position);
            mPicasso.cancelTag(imageUrl);
        }
        System.gc();
    }

    private String getUrlForPosition(int position) {

        // Page 0 shows the issue's cover when one is set. A null or empty cover falls back to the
        // URL of the first entry in the page list.
        if (position == 0 && !StringUtil.isNullOrEmpty(Engine.getInstance().currentIssue.getCoverImage())) {
            return Utils.getCompatibleImageUrl(Engine.getInstance().currentIssue.getCoverImage());
        }

        // getPages() already holds the cover as its first page, so position n reads page n.
        return Utils.getCompatibleImageUrl(Engine.getInstance().currentIssue.getPages().get(position)
                .getUrl());
    }

    /**
     * Reached through the engine's nextIssueCallbacks; this adapter calls only hasNextIssue and
     * getNextIssue.
     */
    public interface NextIssueCallbacks {
        public boolean hasNextIssue();
        public boolean hasPrevIssue();
        public IssueListModel getNextIssue();
        public void openPrevIssue();
        public void openNextIssue();
    }

    /**
     * updateViewPagerState receives zoom reports and toggle receives unzoomed single taps.
     * closeReader gets true from the next-issue button and false from the close and back-to-title
     * actions.
     */
    public interface  ViewPagerControlCallbacks {
        public void updateViewPagerState(float scale, float swipeDirection, int pageNumber);
        public void toggle();
        public void closeReader(boolean gotoNextPage);
    }

    /**
     * Views of one image page, looked up once from the inflated page layout and cached per
     * position.
     */
    public static class ViewHolder {
        private View rootView;
        public final SubsamplingScaleImageView pageImageViews;
        public final ProgressBar imageLoadingProgressBar;
        public final View failedToLoadLayout;
        public Handler handler;

        private ViewHolder(View rootView, SubsamplingScaleImageView pageImageViews, ProgressBar spinner,
                           View failedToLoadLayout) {
            this.rootView = rootView;
            this.pageImageViews = pageImageViews;
            this.imageLoadingProgressBar = spinner;
            this.failedToLoadLayout = failedToLoadLayout;
        }

        /**
         * Expects the inflated page root to be a RelativeLayout that holds the image, spinner and
         * error views.
         */
        public static ViewHolder create(RelativeLayout rootView) {
            SubsamplingScaleImageView pageImageViews = (SubsamplingScaleImageView) rootView
                    .findViewById(R.id.pageImageViews);
            ProgressBar spinner = (ProgressBar) rootView.findViewById(R.id.imageLoadingProgressBar);
            View failedToLoadLayout = rootView.findViewById(R.id.failedToLoadLayout);
            return new ViewHolder(rootView, pageImageViews, spinner, failedToLoadLayout);
        }
    }

    /**
     * Views of the closing page. The action image button is the nextIssueImageView view, which
     * serves as either the next-issue or the back-to-title button.
     */
    private static class FinalPageViewHolder {
        public final FrameLayout rootView;
        public final RatingBar rateIssueBar;
        public final TextView closeIssueTextView;
        public final ImageButton shareIssueButton;
        public final ParseImageView finalActionImageButton;
        public final TextView readNextTextView;
        public final ParseImageView currentIssueImageView;

        private FinalPageViewHolder(FrameLayout rootView, RatingBar rateIssueBar,
                                    TextView closeIssueTextView, ImageButton shareIssueButton,
                                    ParseImageView finalActionImageButton,
                                    ParseImageView currentIssueImageView,
                                    TextView readNextTextView) {
            this.rootView = rootView;
            this.rateIssueBar = rateIssueBar;
            this.closeIssueTextView = closeIssueTextView;
            this.shareIssueButton = shareIssueButton;
            this.finalActionImageButton = finalActionImageButton;
            this.readNextTextView = readNextTextView;
            this.currentIssueImageView = currentIssueImageView;
        }

        public static FinalPageViewHolder create(FrameLayout rootView) {
            RatingBar ratingBar = (RatingBar) rootView.findViewById(R.id.rateIssueBar);
            TextView closeIssueTextView = (TextView) rootView.findViewById(R.id.closeIssueTextView);
            ImageButton shareIssueButton = (ImageButton) rootView.findViewById(R.id.shareIssueButton);
            ParseImageView finalActionButton = (ParseImageView) rootView.findViewById(R.id
                    .nextIssueImageView);
            ParseImageView currentIssueImageView = (ParseImageView) rootView.findViewById(R.id
                    .issuePreviewImageView);
            TextView readNextIssueTextView = (TextView) rootView.findViewById(R.id.readNextTextView);
            return new FinalPageViewHolder(rootView, ratingBar, closeIssueTextView,
                    shareIssueButton, finalActionButton, currentIssueImageView, readNextIssueTextView);
        }
    }
}
