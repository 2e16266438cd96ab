/*
 * Feeds a RecyclerView that shows one issue as a vertical strip: adapter position 0 is an episode
 * header, then come the page images, and, once the story is complete, one closing item with likes,
 * comment previews, recommendations and next-issue controls. setIssue must run before any item
 * exists, because getItemCount returns 0 until an issue is set and every holder reads the issue
 * directly. When the issue's audio URL field holds a JSON array of branching data, setIssue loads
 * only the pages up to the first page listed in that data. Tapping a choice bubble in a page
 * holder appends the chosen path's pages and notifies the insertion. mPages and mStoryPages are
 * parallel lists shared by the adapter and its inner holders, so index i of one describes index i
 * of the other.
 */
package com.drabeza.powfolio.adapters;

import android.animation.ObjectAnimator;
import android.content.Context;
import android.content.Intent;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.drabeza.powfolio.R;
import com.drabeza.powfolio.models.InteractivePage;
import com.drabeza.powfolio.models.InteractivePaths;
import com.drabeza.powfolio.models.parse.Comment;
import com.drabeza.powfolio.models.parse.Issue;
import com.drabeza.powfolio.models.parse.OpenIssue;
import com.drabeza.powfolio.models.parse.Page;
import com.drabeza.powfolio.models.parse.Playlist;
import com.drabeza.powfolio.models.parse.PlaylistItem;
import com.drabeza.powfolio.models.parse.Title;
import com.drabeza.powfolio.models.parse.User;
import com.drabeza.powfolio.platform.PowFolio;
import com.drabeza.powfolio.screens.CommentsActivity;
import com.drabeza.powfolio.screens.ReadSwipeableWebtoonActivity;
import com.drabeza.powfolio.utils.CustomDownloader;
import com.drabeza.powfolio.utils.FileUtils;
import com.drabeza.powfolio.utils.OpenIssuesHelper;
import com.drabeza.powfolio.utils.PlaylistHelper;
import com.drabeza.powfolio.utils.PowFolioHelper;
import com.drabeza.powfolio.utils.StringUtil;
import com.drabeza.powfolio.utils.Utils;
import com.google.android.material.tabs.TabLayout;
import com.parse.ParseException;
import com.parse.ParseQuery;
import com.parse.ParseUser;
import com.squareup.picasso.Callback;
import com.squareup.picasso.MemoryPolicy;
import com.squareup.picasso.Picasso;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

import jp.wasabeef.picasso.transformations.BlurTransformation;

import okhttp3.Cache;
import okhttp3.OkHttpClient;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Apart from the base holder, the holder classes are inner, non-static classes, so they read the
 * adapter's context, current issue and page lists directly.
 */
public class InteractiveWebtoonsAdapter extends RecyclerView.Adapter<InteractiveWebtoonsAdapter.WebtoonsViewHolder> {
    private static final String TAG = "WebtoonsAdapter";
    /**
     * View-type codes returned by getItemViewType and switched on in onCreateViewHolder; any value
     * other than WEBTOON_PAGE and LAST_PAGE yields the header.
     */
    private static final int WEBTOON_PAGE = 1;
    private static final int FIRST_PAGE = 0;
    private static final int LAST_PAGE = 2;
    private Context mContext;
    private Issue mCurrentIssue;
    /**
     * Pages currently in the strip, in reading order. A plain issue shows the issue's whole page
     * list; an interactive issue uses a separate list that grows as choices are made.
     */
    private List<Page> mPages = new ArrayList<>();
    /**
     * True when the strip reaches the end of the issue, which adds the closing item in
     * getItemCount and getItemViewType. It starts true for plain issues; interactive issues set it
     * false until a path runs past the last page.
     */
    private boolean mFullStory = true;
    /**
     * Set only after the branching data parsed without throwing. It stops the "total pages + 1"
     * test from marking a closing item in the middle of a partial strip.
     */
    private boolean mInteractive = false;
    /**
     * 1-based page number where the loaded strip stops. After setIssue it is the first page with
     * branching data; after each tap it is the choice page reached. It is -1 when the data names
     * no page in range.
     */
    private int mNextInteractivePage;
    private List<Page> mThumbs;

    /**
     * Every entry parsed from the JSON, matched by its 1-based page number through linear search.
     */
    private List<InteractivePage> mInteractivePages = new ArrayList<>();
    /**
     * Parallel to mPages: entry i holds the branching data for mPages.get(i), or null when that
     * page has none.
     */
    private List<InteractivePage> mStoryPages = new ArrayList<>();

    public InteractiveWebtoonsAdapter(Context context, List<Page> thumbs) {
        mContext = context;
        mThumbs = thumbs;
    }

    public void setIssue(Issue issue) {
        mCurrentIssue = issue;

        if (!StringUtil.isNullOrEmpty(issue.getAudioUrl())) {
            try {
                String audioUrl = mCurrentIssue.getAudioUrl();
                // The audio URL field carries the branching data here: a JSON array of objects,
                // each with a "page" string and a "paths" array of goTo/text pairs. If parsing
                // fails here, the catch leaves mFullStory true and mInteractive false.
                JSONArray interactiveDataList = new JSONArray(audioUrl);
                populateInteractivePages(interactiveDataList);

                mNextInteractivePage = getNextInteractivePage();
                // Copies pages 1..n, where n is the first page number found in the data. For
                // example, entries for pages 3 and 5 add indices 0-2 and pair them with null, null
                // and page 3's entry. When n is -1 or 0, nothing is copied.
                for(int i = 0; i < mNextInteractivePage; i++) {
                    InteractivePage interactive = getInteractivePageForIndex(i + 1);
                    mPages.add(mCurrentIssue.getPages().get(i));
                    mStoryPages.add(interactive);
                }

                // The strip now ends at a page with branching data, so the closing item stays out
                // until a path reaches the end.
                mFullStory = false;
                mInteractive = true;
            } catch (Exception ex) {
                Log.e(TAG, ex.toString());
            }
        } else {
            // Plain issues show all of the issue's pages, and mStoryPages stays empty.
            mPages = issue.getPages();
        }

        notifyDataSetChanged();
    }

    /**
     * Builds one InteractivePage per array element. Each element is parsed in its own try block,
     * so a malformed element is logged and skipped while the rest still load. The page and goTo
     * values are strings parsed as integers.
     */
    private void populateInteractivePages(JSONArray interactiveDataList) {
        for (int i = 0; i < interactiveDataList.length(); i++) {
            try {
                JSONObject interactiveData = interactiveDataList.getJSONObject(i);
                String pageNumber = interactiveData.getString("page") ;
                JSONArray pathsArray = interactiveData.getJSONArray("paths");
                List<InteractivePaths> paths = new ArrayList<>();
                for(int j = 0; j < pathsArray.length(); j++) {
                    InteractivePaths path = new InteractivePaths();
                    path.setGoTo(Integer.parseInt(pathsArray.getJSONObject(j).getString("goTo")));
                    path.setText(pathsArray.getJSONObject(j).getString("text"));
                    paths.add(path);
                }
                InteractivePage interactivePage = new InteractivePage();
                interactivePage.setPageNumber(Integer.parseInt(pageNumber));
                interactivePage.setPaths(paths);
                mInteractivePages.add(interactivePage);
            } catch (Exception ex) {
                Log.e(TAG, ex.toString());
            }
        }
    }

    /**
     * Scans numbers from -1 upward and returns the first one any parsed entry uses, so it finds
     * the smallest entry number below the issue's page count. For example, entries for pages 5 and
     * 3 of a 10-page issue give 3. Entries numbered at or above the page count are never matched,
     * and -1 comes back when none fall in range.
     */
    private int getNextInteractivePage() {
        for(int i = -1; i < mCurrentIssue.getPages().size(); i++) {
            for (InteractivePage interactivePage : mInteractivePages) {
                if (interactivePage.getPageNumber() == i) {
                    return i;
                }
            }
        }

        return -1;
    }

    /**
     * Linear lookup by 1-based page number; returns the first matching entry, or null when the
     * page has no branching data.
     */
    private InteractivePage getInteractivePageForIndex(int index) {
        for (InteractivePage interactivePage : mInteractivePages) {
            if (interactivePage.getPageNumber() == index) {
                return interactivePage;
            }
        }

        return null;
    }

    @NonNull
    @Override
    public WebtoonsViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        // Only the view type picks the layout. The header and closing holders fill themselves in
        // their constructors, because onBindViewHolder never binds them.
        if (viewType == WEBTOON_PAGE) {
            View row = LayoutInflater.from(parent.getContext()).inflate(R.layout.card_webtoon, parent, false);
            return new WebtoonsPagesViewHolder(row);
        } else if (viewType == LAST_PAGE) { // The last
            View row = LayoutInflater.from(parent.getContext()).inflate(R.layout.card_webtoon_last, parent, false);
            return new WebtoonsLastViewHolder(row);
        } else {
            View row = LayoutInflater.from(parent.getContext()).inflate(R.layout.card_webtoon_first, parent, false);
            return new WebtoonsFirstViewHolder(row);
        }
    }

    @Override
    public int getItemViewType(int position) {
        // A plain issue with N pages puts its closing item at position N + 1, after the header at
        // 0 and pages at 1..N. For example, 10 pages give header 0, pages 1-10 and closing item
        // 11.
        if (position == mCurrentIssue.getPages().size() + 1 && !mInteractive) {
            return LAST_PAGE;
        } else if (position == mPages.size() + 1 && mFullStory) {
            return LAST_PAGE;
        } else if (position == 0) {
            return FIRST_PAGE;
        }
        return WEBTOON_PAGE;
    }

    @Override
    public void onBindViewHolder(@NonNull WebtoonsViewHolder holder, int position) {
        // Exact class check: header and closing holders are never rebound, so they keep whatever
        // they showed when created.
        if (holder.getClass() == WebtoonsPagesViewHolder.class) {
            ((WebtoonsPagesViewHolder) holder).bindViews(mContext, position);
        }
    }

    @Override
    public int getItemCount() {
        // Zero items until setIssue has run. The extra items are the header and, once the story is
        // complete, the closing item. For example, 4 loaded pages of an unfinished interactive
        // issue give 5.
        if ((mCurrentIssue != null) && (mPages != null)) {
            if (mFullStory) { // Last story
                return mPages.size() + 2;
            } else {
                return mPages.size() + 1;
            }
        } else {
            return 0;
        }
    }

    /**
     * Common base type so the adapter can hold its three holder kinds.
     */
    public static class WebtoonsViewHolder extends RecyclerView.ViewHolder {
        public WebtoonsViewHolder(@NonNull View itemView) {
            super(itemView);
        }
    }

    /**
     * Shows one page image, a blurred thumbnail while it loads and, on interactive issues, up to
     * two choice bubbles.
     */
    public class WebtoonsPagesViewHolder extends WebtoonsViewHolder {
        /**
         * Index into mPages and mStoryPages. It is one less than the adapter position because
         * position 0 is the header.
         */
        int mPosition;
        /**
         * Shadows the adapter's own field; it is set on each bind and read by the click listener.
         */
        Context mContext;
        private ProgressBar mImageLoadingProgressBar;
        private ImageView mPlaceHolderImageView;
        private ImageView mThumbImageView;
        private ImageView mWebtoonImageView;
        private OkHttpClient mOkHttpClient;
        private Picasso sPicasso;
        /**
         * Per-holder Picasso built around the page's downloader; each load replaces it and shuts
         * the old one down.
         */
        private Picasso mPagePicasso;
        /**
         * Set when the blurred thumbnail finishes loading, so the full image fades the thumbnail
         * out instead of hiding it at once.
         */
        private boolean thumbReady = false;
        private ImageView mOptionAImageView;
        private ImageView mOptionBImageView;
        private TextView mOptionATextView;
        private TextView mOptionBTextView;

        public WebtoonsPagesViewHolder(@NonNull View itemView) {
            super(itemView);
            // Taps call toggle on the hosting activity, so the holder's context must be a
            // ReadSwipeableWebtoonActivity; that field is only set by bindViews.
            itemView.setOnClickListener(v -> {
                ((ReadSwipeableWebtoonActivity) mContext).toggle();
            });
            findViews(itemView);
        }

        public void bindViews(Context context, int position) {
            mContext = context;
            mPosition = position - 1;

            // Create required dependencies
            OkHttpClient.Builder builder = new OkHttpClient.Builder();
            // 64 MiB (64 × 1024 × 1024 bytes) HTTP disk cache in the app's cache directory, given
            // to the per-page downloader; a new client is built on every bind.
            Cache cache = new Cache(mContext.getCacheDir(), 67108864L);
            builder.cache(cache);
            mOkHttpClient = builder.build();
            sPicasso = Picasso.with(mContext);

            // Image loading reads mPosition, so it must come after mPosition is set above.
            loadImage();

            // Set up interactive story on the fly
            if (!StringUtil.isNullOrEmpty(mCurrentIssue.getAudioUrl())) {
                // mStoryPages is filled only for interactive issues, where it runs parallel to
                // mPages. A null entry means the page has no branching data, and its bubbles are
                // hidden.
                if (mStoryPages.get(mPosition) != null) {
                    InteractivePage pageData = mStoryPages.get(mPosition);
                    // Two or more paths make a choice page, and only the first two are shown. An
                    // entry with fewer paths is shown like a plain page.
                    if (Objects.requireNonNull(pageData.getPaths()).size() > 1) {
                        mOptionAImageView.setVisibility(View.VISIBLE);
                        mOptionBImageView.setVisibility(View.VISIBLE);
                        mOptionATextView.setVisibility(View.VISIBLE);
                        mOptionBTextView.setVisibility(View.VISIBLE);

                        mOptionATextView.setText(pageData.getPaths().get(0).getText());
                        mOptionBTextView.setText(pageData.getPaths().get(1).getText());

                        int goToA = pageData.getPaths().get(0).getGoTo();
                        int goToB = pageData.getPaths().get(1).getGoTo();

                        // A choice stays open only while its page is the last one loaded; once
                        // chosen, the chosen path's first page follows it.
                        boolean open = mPosition == mPages.size() - 1;
                        // A finished choice counts as A when the page after it is the very object
                        // at A's target index. References are compared, not contents, so anything
                        // else counts as B.
                        boolean choseA = !open && mPages.get(mPosition + 1) == mCurrentIssue.getPages().get(goToA - 1);
                        mOptionAImageView.setEnabled(open);
                        mOptionBImageView.setEnabled(open);
                        // Open choices show both bubbles at full opacity. A finished choice dims
                        // the path not taken to 0.3 and swaps the chosen bubble to its active
                        // image.
                        mOptionAImageView.setAlpha(open || choseA ? 1f : .3f);
                        mOptionATextView.setAlpha(open || choseA ? 1f : .3f);
                        mOptionBImageView.setAlpha(open || !choseA ? 1f : .3f);
                        mOptionBTextView.setAlpha(open || !choseA ? 1f : .3f);
                        mOptionAImageView.setImageResource(!open && choseA ? R.drawable.choice_bubble1_active : R.drawable.choice_bubble1);
                        mOptionBImageView.setImageResource(!open && !choseA ? R.drawable.choice_bubble1_active : R.drawable.choice_bubble1);

                        // Appends the pages of path A after this page. It follows single-path
                        // entries until it reaches the next choice page or runs past the last
                        // page.
                        mOptionAImageView.setOnClickListener(v -> {
                            int interactivePageNo = goToA;

                            resetForwardPath();

                            int newPages = 0;
                            boolean loop = true;
                            // Each pass adds one 1-based page number n as mPages index n - 1. With
                            // no entry it moves to n + 1; with one path it jumps to that path's
                            // goTo; with any other path count it stops at this new page.
                            while (loop) {
                                InteractivePage nextInteractivePage = getInteractivePageForIndex(interactivePageNo);
                                if (nextInteractivePage == null) {
                                    mPages.add(mCurrentIssue.getPages().get(interactivePageNo - 1));
                                    mStoryPages.add(null);
                                    interactivePageNo++;
                                    newPages++;
                                } else if (Objects.requireNonNull(nextInteractivePage.getPaths()).size() == 1) {
                                    mPages.add(mCurrentIssue.getPages().get(interactivePageNo - 1));
                                    mStoryPages.add(nextInteractivePage);
                                    interactivePageNo = nextInteractivePage.getPaths().get(0).getGoTo();
                                    newPages++;
                                } else {
                                    mPages.add(mCurrentIssue.getPages().get(interactivePageNo - 1));
                                    mStoryPages.add(nextInteractivePage);
                                    newPages++;
                                    mNextInteractivePage = nextInteractivePage.getPageNumber();
                                    loop = false;
                                }

                                // Running past the end completes the story, and the extra count
                                // covers the closing item that getItemCount now adds. For example,
                                // in a 6-page issue a path to page 6 adds page 6, moves to 7, and
                                // inserts 2 items: page 6 and the closing item.
                                if (interactivePageNo > mCurrentIssue.getPages().size()) {
                                    mFullStory = true;
                                    newPages++;
                                    loop = false;
                                }
                            }

                            // The new items start right after this choice page's adapter position,
                            // which is the last loaded page.
                            notifyItemRangeInserted(position + 1, newPages);

                            // Sets this holder's bubbles straight to the chosen state, because the
                            // insert does not rebind the choice page itself.
                            mOptionAImageView.setEnabled(false);
                            mOptionAImageView.setAlpha(1f);
                            mOptionAImageView.setImageResource(R.drawable.choice_bubble1_active);

                            mOptionBImageView.setEnabled(false);
                            mOptionBImageView.setAlpha(.3f);
                            mOptionBTextView.setAlpha(.3f);
                            mOptionBImageView.setImageResource(R.drawable.choice_bubble1);
                        });

                        // Mirrors the A listener with path B's target; the chosen and dimmed
                        // bubbles are swapped.
                        mOptionBImageView.setOnClickListener(v -> {
                            int interactivePageNo = goToB;

                            resetForwardPath();

                            int newPages = 0;
                            boolean loop = true;
                            while (loop) {
                                InteractivePage nextInteractivePage = getInteractivePageForIndex(interactivePageNo);
                                if (nextInteractivePage == null) {
                                    mPages.add(mCurrentIssue.getPages().get(interactivePageNo - 1));
                                    mStoryPages.add(null);
                                    interactivePageNo++;
                                    newPages++;
                                } else if (Objects.requireNonNull(nextInteractivePage.getPaths()).size() == 1) { // Find the next one if we can
                                    mPages.add(mCurrentIssue.getPages().get(interactivePageNo - 1));
                                    mStoryPages.add(nextInteractivePage);
                                    interactivePageNo = nextInteractivePage.getPaths().get(0).getGoTo();
                                    newPages++;
                                } else {
                                    mPages.add(mCurrentIssue.getPages().get(interactivePageNo - 1));
                                    mStoryPages.add(nextInteractivePage);
                                    newPages++;
                                    mNextInteractivePage = nextInteractivePage.getPageNumber();
                                    loop = false;
                                }

                                if (interactivePageNo > mCurrentIssue.getPages().size()) {
                                    mFullStory = true;
                                    newPages++;
                                    loop = false;
                                }
                            }

                            notifyItemRangeInserted(position + 1, newPages);

                            mOptionBImageView.setEnabled(false);
                            mOptionBImageView.setAlpha(1f);
                            mOptionBImageView.setImageResource(R.drawable.choice_bubble1_active);

                            mOptionAImageView.setEnabled(false);
                            mOptionAImageView.setAlpha(.3f);
                            mOptionATextView.setAlpha(.3f);
                            mOptionAImageView.setImageResource(R.drawable.choice_bubble1);
                        });
                    } else {
                        // An entry with fewer than two paths shows no choice.
                        mOptionAImageView.setVisibility(View.GONE);
                        mOptionBImageView.setVisibility(View.GONE);
                        mOptionATextView.setVisibility(View.GONE);
                        mOptionBTextView.setVisibility(View.GONE);
                    }
                } else {
                    // A recycled holder may still show bubbles from an earlier choice page, so
                    // they are hidden here.
                    mOptionAImageView.setVisibility(View.GONE);
                    mOptionBImageView.setVisibility(View.GONE);
                    mOptionATextView.setVisibility(View.GONE);
                    mOptionBTextView.setVisibility(View.GONE);
                }
            }
        }

        private void resetForwardPath() {
        }

        /**
         * Called once from the constructor; later binds reuse these references.
         */
        private void findViews(View v) {
            mImageLoadingProgressBar = v.findViewById(R.id.imageLoadingProgressBar);
            mPlaceHolderImageView = v.findViewById(R.id.placeHolderImageView);
            mThumbImageView = v.findViewById(R.id.thumbImageView);
            mWebtoonImageView = v.findViewById(R.id.webtoonImageView);
            mOptionAImageView = v.findViewById(R.id.optionAImageView);
            mOptionBImageView = v.findViewById(R.id.optionBImageView);
            mOptionATextView = v.findViewById(R.id.optionATextView);
            mOptionBTextView = v.findViewById(R.id.optionBTextView);
        }

        private void loadImage() {
            // Resets views a recycled holder may have left changed: the thumbnail is made opaque,
            // the placeholder visible but transparent, and the spinner shown.
            mThumbImageView.setAlpha(1.0f);
            mPlaceHolderImageView.setVisibility(View.VISIBLE);
            mPlaceHolderImageView.setAlpha(0.0f);
            mImageLoadingProgressBar.setVisibility(View.VISIBLE);

            String imageUrl = getImageUrl();

            String thumbImageUrl = getThumbImageUrl();
            Log.d(TAG, thumbImageUrl);

            // The blurred thumbnail is fetched only for plain issues whose full image FileUtils
            // does not report as cached. Interactive issues go straight to the full image.
            if ((StringUtil.isNullOrEmpty(mCurrentIssue.getAudioUrl())) && (!FileUtils.isFileCached(mContext, imageUrl) || mCurrentIssue == null)) {
                sPicasso.load(thumbImageUrl).
                        transform(new BlurTransformation(mContext)).into(mThumbImageView, new Callback() {
                    @Override
                    public void onSuccess() {
                        if (mPlaceHolderImageView != null) {
                            mPlaceHolderImageView.setVisibility(View.GONE);
                        }
                        thumbReady = true;
                    }

                    @Override
                    public void onError() {
                    }
                });
            }

            if (mCurrentIssue != null) {
                // A recycled holder may still own the Picasso from its previous page, so that
                // instance is shut down first.
                if (mPagePicasso != null) {
                    mPagePicasso.shutdown();
                }
                // Each page gets its own Picasso, so the downloader can carry that page's
                // encryption flag and pass.
                Picasso picasso = new Picasso.Builder(mContext)
                        .downloader(new CustomDownloader(mOkHttpClient,
                                mPages.get(mPosition).isEncrypted(),
                                mPages.get(mPosition).getEncPass(), mContext))
                        .build();
                mPagePicasso = picasso;

                // Memory-cache reads and writes are both skipped, so each bind fetches through the
                // downloader again.
                picasso.load(imageUrl)
                        .memoryPolicy(MemoryPolicy.NO_CACHE, MemoryPolicy.NO_STORE)
                        .into(mWebtoonImageView, new Callback() {
                            @Override
                            public void onSuccess() {
                                if (mImageLoadingProgressBar != null) {
                                    mImageLoadingProgressBar.setVisibility(View.GONE);
                                }
                                if (mPlaceHolderImageView != null) {
                                    mPlaceHolderImageView.setVisibility(View.GONE);
                                }
                                // Fades the thumbnail out over 500 ms only if it was shown;
                                // otherwise hides it at once.
                                if(thumbReady) {
                                    ObjectAnimator a = ObjectAnimator.ofFloat(mThumbImageView, "alpha", 0);
                                    a.setDuration(500);
                                    a.start();
                                } else {
                                    mThumbImageView.setAlpha(0.0f);
                                }
                                // The per-page instance serves a single load, so it is shut down
                                // on both success and error.
                                picasso.shutdown();
                            }

                            @Override
                            public void onError() {
                                picasso.shutdown();
                            }
                        });
            }
        }

        /**
         * Returns null when mPages is null or the page has no URL. Otherwise it maps the JPEG 2000
         * extensions to .jpg, so "p1.jp2" becomes "p1.jpg".
         */
        private String getImageUrl() {
            String imageUrl = null;

            if (mPages != null && !StringUtil.isNullOrEmpty(mPages.get(mPosition).getUrl())) {
                imageUrl = mPages.get(mPosition).getUrl();
            }

            if (imageUrl != null) {
                imageUrl = imageUrl.replace(".jp2", ".jpg");
                imageUrl = imageUrl.replace(".jpf", ".jpg");
            }

            return imageUrl;
        }

        private String getThumbImageUrl() {
            // Thumb URL is derived from the full one, e.g. a/p1_max.jpg becomes a/p1_thumb.jpg;
            // taken from the displayed page, as the image and its encryption are.
            String thumbImageUrl = Utils.getCompatibleImageUrl(mPages.get(mPosition).getUrl());
            // replace changes every occurrence, and a URL without ".jpg" gets no thumb suffix.
            thumbImageUrl = thumbImageUrl.replace(".jpg", "_thumb.jpg");
            thumbImageUrl = thumbImageUrl.replace("_max", "");

            return thumbImageUrl;
        }
    }

    /**
     * Header item showing the episode label. It reads the adapter's context and issue when
     * created, so setIssue must come first.
     */
    public class WebtoonsFirstViewHolder extends WebtoonsViewHolder {

        public WebtoonsFirstViewHolder(@NonNull View itemView) {
            super(itemView);
            TextView episodeNumberFormatTextView = itemView.findViewById(R.id.firstPageEpisode);
            episodeNumberFormatTextView.setText(mContext.getResources().getString(R.string.episode_x, mCurrentIssue.getNumberToString()));
        }
    }

    /**
     * Closing item. Everything, including network calls, is wired in the constructor, because
     * onBindViewHolder never binds this holder.
     */
    public class WebtoonsLastViewHolder extends WebtoonsViewHolder {
        private TextView mUserNameTextView;
        private TextView mCommentTextView;
        private ImageView mProfileImageView;
        private TabLayout mCommentsTabLayout;
        private RecyclerView mComentsRV;
        private RecyclerView mMoreLikeThisRecyclerView;
        private TextView mLikesTextView;
        /**
         * Shown like count; stays 0 unless the server count exceeds MIN_LIKES_SHOW.
         */
        private int likeCount;
        private ImageButton mLikeButton;
        /**
         * Current like state, flipped locally by likeIssue.
         */
        private boolean liked;
        /**
         * Counts must be strictly greater than this, so 11 is the smallest count shown.
         */
        private int MIN_LIKES_SHOW = 10;

        public WebtoonsLastViewHolder(@NonNull View itemView) {
            super(itemView);
            TextView nextTextView = itemView.findViewById(R.id.lastNextTextView);
            ImageView nextImageView = itemView.findViewById(R.id.lastNextImageView);

            mCommentTextView = itemView.findViewById(com.graphite.graphitecomics.R.id.commentTextView);
            mUserNameTextView = itemView.findViewById(com.graphite.graphitecomics.R.id.userNameTextView);
            mProfileImageView = itemView.findViewById(com.graphite.graphitecomics.R.id.profileImageView);
            ConstraintLayout pinnedComment = itemView.findViewById(com.graphite.graphitecomics.R.id.pinnedComment);

            ImageView cureentUserImageView = itemView.findViewById(com.graphite.graphitecomics.R.id.userProfileImageView);
            ConstraintLayout replyCTALayout = itemView.findViewById(com.graphite.graphitecomics.R.id.replyCTA);
            TextView editTextET = itemView.findViewById(com.graphite.graphitecomics.R.id.leaveCommentEditText);

            mComentsRV = itemView.findViewById(com.graphite.graphitecomics.R.id.commentsRV);

            mCommentsTabLayout = itemView.findViewById(com.graphite.graphitecomics.R.id.commentsTabLayout);

            // The adapter's context must be a ReadSwipeableWebtoonActivity. The next-issue
            // controls become INVISIBLE rather than GONE, so they keep their space.
            if (((ReadSwipeableWebtoonActivity) mContext).hasNextIssue()) {
                nextTextView.setVisibility(View.VISIBLE);
                nextImageView.setVisibility(View.VISIBLE);
            } else {
                nextTextView.setVisibility(View.INVISIBLE);
                nextImageView.setVisibility(View.INVISIBLE);
            }
            nextImageView.setOnClickListener(v -> {
                ((ReadSwipeableWebtoonActivity) mContext).swipeNextIssue();
            });

            likeCount = 0;
            mLikesTextView = itemView.findViewById(com.graphite.graphitecomics.R.id.likesTextView);
            mLikesTextView.setVisibility(View.INVISIBLE);
            // The label stays hidden unless the fetch succeeds with more than MIN_LIKES_SHOW
            // likes.
            PowFolioHelper.getLikesForIssue(mCurrentIssue, (count, error) -> {
                if (error == null) {
                    if (count > MIN_LIKES_SHOW) {
                        likeCount = count;
                        mLikesTextView.setVisibility(View.VISIBLE);
                        mLikesTextView.setText(String.valueOf(count));
                    }
                }
            });

            mLikeButton = itemView.findViewById(R.id.lastLikeButton);
            // The button stays disabled until the like state is known, so a tap cannot flip an
            // unknown state.
            mLikeButton.setEnabled(false);
            liked = false;

            // A cached like state is used at once. Otherwise the server answer sets the button and
            // is written to the cache for next time.
            if (PowFolioHelper.checkIsCachedIssueLike(mContext)) {
                mLikeButton.setEnabled(true);
                if(PowFolioHelper.getCacheIsLikedIssue(mCurrentIssue, mContext)) {
                    liked = true;
                    mLikeButton.setImageResource(R.drawable.complete_comic_liked_icon_pink);
                } else {
                    liked = false;
                    mLikeButton.setImageResource(R.drawable.complete_comic_like_icon_pink);
                }
            } else {
                // A count above zero means the current user liked the issue.
                PowFolioHelper.getIsLikedForIssue(mCurrentIssue, (count, error) -> {
                    mLikeButton.setEnabled(true);

                    Log.d(TAG, "likes count: " + count);

                    if (count > 0) {
                        liked = true;
                        mLikeButton.setImageResource(R.drawable.complete_comic_liked_icon_pink);
                    } else {
                        liked = false;
                        mLikeButton.setImageResource(R.drawable.complete_comic_like_icon_pink);
                    }

                    PowFolioHelper.cacheIsLikedIssue(liked, mCurrentIssue, mContext);
                });
            }

            mLikeButton.setOnClickListener(v -> {
                likeIssue();
            });

            itemView.setOnClickListener(v -> {
                ((ReadSwipeableWebtoonActivity) mContext).toggle();
            });

            if (mCurrentIssue.getPinnedComment() != null) {
                // Fetch chain: the pinned comment loads, then its author, and each step lands in a
                // public callback method below.
                mCurrentIssue.getPinnedComment().fetchIfNeededInBackground(new InteractiveWebtoonsNewCommentCallback(this));
            } else {
                pinnedComment.setVisibility(View.GONE);
            }

            // The cast expects a logged-in user of the app's User subclass.
            User user = (User) ParseUser.getCurrentUser();
            if (user.getProfileImage() != null) {
                Picasso.with(PowFolio.getAppContext())
                        .load(user.getProfileImage().getUrl())
                        .placeholder(R.drawable.user_image_default)
                        .resize(150, 150)
                        .centerCrop()
                        .into(cureentUserImageView);
            } else {
                cureentUserImageView.setImageResource(R.drawable.user_image_default);
            }

            // Both the reply button and the comment box open the full comments screen instead of
            // taking input here.
            replyCTALayout.setOnClickListener(v -> loadCommentsForIssue());

            editTextET.setOnClickListener(v -> loadCommentsForIssue());

            // Tab 0 is the first selection; later tab changes re-run the query with the new tab's
            // position.
            loadComments(0);

            mCommentsTabLayout.addOnTabSelectedListener(new TabLayout.OnTabSelectedListener() {
                @Override
                public void onTabSelected(TabLayout.Tab tab) {
                    loadComments(tab.getPosition());
                }

                @Override
                public void onTabUnselected(TabLayout.Tab tab) {

                }

                @Override
                public void onTabReselected(TabLayout.Tab tab) {

                }
            });

            mMoreLikeThisRecyclerView = itemView.findViewById(R.id.moreLikeThisRV);
            getRecommendedTitles();

            updateOpenIssue();

            PowFolioHelper.showFeedbackForm(mContext);
        }

        /**
         * Shows the fetched pinned comment's text and fetches its author.
         */
        public void onNewCommentLoaded(Comment comment, ParseException e) {
            // Fetch errors or a missing comment leave the pinned comment area as laid out.
            if (e != null || comment == null) {
                return;
            }
            User commentUser = comment.getCommentUser();
            // The author is fetched separately, while the comment text is set at once without
            // waiting.
            commentUser.fetchIfNeededInBackground(new InteractiveWebtoonsLastViewUserCallback(this, commentUser));

            mCommentTextView.setText(comment.getComment());
        }

        /**
         * Shows the pinned comment author's name and picture, or the default image.
         */
        public void onUserLoaded(User commentUser, User object1, ParseException e1) {
            // The second user argument is not read; commentUser is the object given when the
            // callback was created.
            if (e1 != null) {
                return;
            }
            if (commentUser.getProfileImage() != null) {
                Picasso.with(PowFolio.getAppContext())
                        .load(commentUser.getProfileImage().getUrl())
                        .placeholder(R.drawable.user_image_default)
                        .resize(150, 150)
                        .centerCrop()
                        .into(mProfileImageView);
            } else {
                mProfileImageView.setImageResource(R.drawable.user_image_default);
            }

            mUserNameTextView.setText(commentUser.getUsername());
        }

        private void loadCommentsForIssue() {
            Intent intent = new Intent(mContext, CommentsActivity.class);
            // Opens the comments screen for the issue, starting at page 0.
            intent.putExtra("commentsFor", CommentsActivity.COMMENTS_ISSUE);
            intent.putExtra("commentsPageNo", 0);

            mContext.startActivity(intent);
        }


        private void loadComments(int selectedTab) {
            // Create query
            ParseQuery<Comment> query = ParseQuery.getQuery(Comment.class);

            if (mCurrentIssue != null) {
                // Limits the query to this issue's comments. The next step leaves out the pinned
                // comment so it is not shown twice.
                query.whereEqualTo("issue", mCurrentIssue);
            }

            if ((mCurrentIssue != null) && (mCurrentIssue.getPinnedComment() != null)) {
                query.whereNotEqualTo("objectId", mCurrentIssue.getPinnedComment().getObjectId());
            }

            query.include("user");

            // Tab 0 sorts newest first; any other tab sorts by vote total.
            if (selectedTab == 0) {
                query.orderByDescending("createdAt");
            } else {
                query.orderByDescending("voteTotal");
            }

            // Parse delivers a cached result first, then the network result, so the callback can
            // run twice. Cached results older than 24 hours (86,400,000 ms) are not used.
            query.setCachePolicy(ParseQuery.CachePolicy.CACHE_THEN_NETWORK);
            query.setMaxCacheAge(24 * 3600 * 1000);
            query.setLimit(3); // only load 3 at most

            query.findInBackground(new InteractiveWebtoonsCommentsFindCallback(this));

        }

        /**
         * Shows the previewed comments; the sort tabs are hidden when there are none.
         */
        public void onCommentsLoaded(List<Comment> comments, ParseException e) {
            // Each call builds a fresh adapter, so the network result replaces the cached one.
            if (e == null) {
                // On successful comment fetch
                CommentsAdapter myCommentsAdapter = new CommentsAdapter(mContext, comments);
                LinearLayoutManager mLinearLayoutManager = new LinearLayoutManager(mContext);
                mComentsRV.setLayoutManager(mLinearLayoutManager);
                mComentsRV.setAdapter(myCommentsAdapter);

                // Nothing here shows the tabs again, so they stay hidden once an empty result
                // arrives.
                if (comments.size() == 0) {
                    mCommentsTabLayout.setVisibility(View.GONE);
                }
            }
        }

        private void likeIssue() {
            // Flips the state first, then saves it through PowFolioHelper and updates the icon.
            liked = !liked;

            PowFolioHelper.setIsLikedIssue(mCurrentIssue, liked, mContext);

            if (liked) {
                // The count changes only when it is already shown. For example, 12 becomes 13 on
                // like, and 11 becomes 10 on unlike while staying visible.
                if (likeCount > MIN_LIKES_SHOW) {
                    likeCount++;
                    mLikesTextView.setText(String.valueOf(likeCount));
                }

                mLikeButton.setImageResource(R.drawable.complete_comic_liked_icon_pink);
            } else {
                if (likeCount > MIN_LIKES_SHOW) {
                    likeCount--;
                    mLikesTextView.setText(String.valueOf(likeCount));
                }

                mLikeButton.setImageResource(R.drawable.complete_comic_like_icon_pink);
            }
        }

        private void getRecommendedTitles() {

            // Results arrive in onRecommendedTitlesLoaded through the callback object.
            PowFolioHelper.fetchRecommendedTitlesFor(mCurrentIssue.getTitle(), new InteractiveWebtoonsRecommendedTitlesCallback(this));

        }

        /**
         * Lists the titles of the first recommended playlist that the user's region and age ratings
         * allow.
         */
        public void onRecommendedTitlesLoaded(List<Playlist> playlists, ParseException error) {
            if (error == null) {
                List<Title> recommendedTitles = new ArrayList<>();

                List<String> ageRatings = User.getMaxAgeRatingsForCurrentUser();

                // Only the first playlist is used, so the result must contain at least one.
                List<PlaylistItem> playlistItemList = playlists.get(0).getPlaylistItems();

                // A title is kept only if both the user's region and age ratings allow it.
                for (PlaylistItem item : playlistItemList) {
                    if (PlaylistHelper.userRegionIsAllowedToViewPlayListItem(item)) {
                        if (PlaylistHelper.playlistItemAgeRatingValidation(item, ageRatings)) {
                            recommendedTitles.add(item.getPlaylistItemTitle());
                        }
                    }
                }

                mMoreLikeThisRecyclerView.setAdapter(new MoreLikeThisAdapter(recommendedTitles, mContext));
                // Horizontal list for the "more like this" row.
                mMoreLikeThisRecyclerView.setLayoutManager(new LinearLayoutManager(mContext, LinearLayoutManager.HORIZONTAL, false));

            }
        }

        private void updateOpenIssue() {
            // Reaching the closing item records the issue in the local cache as read up to its
            // page count.
            int lastPage = mCurrentIssue.getPages().size();
            OpenIssuesHelper.updateLocalCacheForIssue(mCurrentIssue, lastPage, mContext);

            // The page-number arguments are evaluated after the local cache update above.
            OpenIssuesHelper.updateOpenIssue(mCurrentIssue, mCurrentIssue.getTitle(),
                    OpenIssuesHelper.getOpenIssuePageNumber(mCurrentIssue.getObjectId(), mContext),
                    OpenIssuesHelper.getOpenIssueHighestPageNumber(mCurrentIssue.getObjectId(), mContext),
                    new InteractiveWebtoonsOpenIssueCallback(this));
        }

        /**
         * Syncs the local cache to the page number the server stored.
         */
        public void onOpenIssueUpdated(OpenIssue updatedIssue, ParseException e) {
            if (e == null) {
                // Overwrites the local value with the server's page number so both agree.
                OpenIssuesHelper.updateLocalCacheForIssue(mCurrentIssue, updatedIssue.getPageNumber(), mContext);
            }
        }
    } // ./WebtoonsLastViewHolder
}
