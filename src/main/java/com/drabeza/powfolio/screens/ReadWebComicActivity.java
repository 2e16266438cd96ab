/*
 * Hosts a swipeable reader for a webcomic issue and the issues after it, starting from the issue
 * held by the Engine singleton. init asks PowFolioHelper for the following issues; onInitResult
 * flattens every issue's pages, plus one final card per issue, into a single list for the pager
 * adapter, and then loadViews attaches the adapter and, for non-subscribers, starts the MoPub SDK
 * for banner and interstitial ads. Each page selection goes through pageChanged, which switches
 * mIssue when the page belongs to another issue, records page views, may show an interstitial and
 * saves reading progress locally and on the server. The top controls are hidden on timers that
 * share one Handler.
 */
package com.drabeza.powfolio.screens;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.View;
import android.widget.ImageButton;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.content.ContextCompat;
import androidx.viewpager.widget.ViewPager;

import com.drabeza.powfolio.R;
import com.drabeza.powfolio.adapters.ReadWebcomicPagerFragmentAdapter;
import com.drabeza.powfolio.adapters.ReaderPagerAdapter;
import com.drabeza.powfolio.models.WebcomicPage;
import com.drabeza.powfolio.models.parse.Issue;
import com.drabeza.powfolio.models.parse.OpenIssue;
import com.drabeza.powfolio.models.parse.Page;
import com.drabeza.powfolio.models.parse.Title;
import com.drabeza.powfolio.models.parse.User;
import com.drabeza.powfolio.platform.Engine;
import com.drabeza.powfolio.platform.PowFolio;
import com.drabeza.powfolio.utils.Constants;
import com.drabeza.powfolio.utils.OpenIssuesHelper;
import com.drabeza.powfolio.utils.PowFolioHelper;
import com.drabeza.powfolio.utils.SubscriptionHelper;
import com.drabeza.powfolio.widget.DisableScrollViewPager;
import com.drabeza.powfolio.widget.PowFolioToolbar;
import com.crashlytics.android.Crashlytics;
import com.mopub.common.MoPub;
import com.mopub.common.SdkConfiguration;
import com.mopub.common.SdkInitializationListener;
import com.mopub.common.logging.MoPubLog;
import com.mopub.mobileads.GooglePlayServicesAdapterConfiguration;
import com.mopub.mobileads.MoPubErrorCode;
import com.mopub.mobileads.MoPubInterstitial;
import com.mopub.mobileads.MoPubView;
import com.parse.ParseException;
import com.parse.ParseObject;
import com.parse.ParseUser;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/**
 * Registers itself as Engine's viewPagerControlCallbacks in loadViews, so pager fragments can
 * reach toggle, closeReader and updateViewPagerState through the Engine.
 */
public class ReadWebComicActivity extends BaseActivity
		implements
		ReaderPagerAdapter.ViewPagerControlCallbacks {

	public static final String TAG = "ReadWebComicActivity";

    /**
     * Holds every page in reader order, and the same list is handed to the adapter, so a pager
     * position indexes both. Each issue adds its pages, numbered from 1, followed by one final
     * card that has no page.
     */
    private List<WebcomicPage> webcomicPageList;

    private TextView mToTitleTextView;

    private ImageButton mCloseIssueImageButton;

    private DisableScrollViewPager mReadViewPager;
    private ReadWebcomicPagerFragmentAdapter mReaderAdapter;


    private TextView mTitleTextView;
    private TextView mIssueTextView;


    /**
     * Starts as Engine's currentIssue and is replaced in changedIssue when the reader swipes into
     * a later issue's pages.
     */
    private Issue mIssue;

	// *********************************************************************
	// Full Screen/User Interface related variables
	// *********************************************************************
	private static final int AUTO_HIDE_DELAY_MILLIS = 3000;
	/**
	 * Maps an issue objectId to a page number; pageChanged drops the entry once the reader reaches
	 * that page.
	 */
	private SharedPreferences mOpenIssuesSharedPreferences;

	/**
	 * Delay before the top controls are hidden again after being shown.
	 */
	private static final int UI_ANIMATION_DELAY_PART_1 = 2500;
	/**
	 * A Handler built with no Looper argument binds to the looper of the thread that builds the
	 * activity. Both hide runnables share it, and delayedHide and show each remove their own
	 * runnable before reposting it, so at most one of each is pending.
	 */
	private final Handler mHideHandler = new Handler();
	private final Runnable mHideRunnable = new Runnable() {
		@Override
		public void run() {
			hide();
		}
	};

	/**
	 * Posted by show, so the controls disappear 2500 ms after they are shown.
	 */
	private final Runnable mHidePart1Runnable = new Runnable() {
		@Override
		public void run() {
			mTopControlsLayout.setVisibility(View.GONE);
		}
	};

	private View mTopControlsLayout;

	// *********************************************************************
	// Mopub
	// *********************************************************************
	private MoPubInterstitial mInterstitial;
	private MoPubView mMoPubBannerAdView;


    /**
     * findViews must run before initListeners, which attaches listeners to those views. init runs
     * last because it may finish the activity and starts the fetch whose callback fills the
     * adapter.
     */
    @Override
	protected void onCreate(final Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
        webcomicPageList = new ArrayList<>();
		setContentView(R.layout.activity_read_webcomic);

		setToolbar();

		// Window.setNavigationBarColor exists only from API 21.
		if (Build.VERSION.SDK_INT >= 21) {
			getWindow().setNavigationBarColor(ContextCompat.getColor(this,R.color.reader_dark));
		}

		findViews();
		initListeners();
		init();
	}

	@Override
	protected void onPostCreate(final Bundle savedInstanceState) {
		super.onPostCreate(savedInstanceState);

		// Schedules the first hide of the top controls 3000 ms after creation.
		delayedHide(AUTO_HIDE_DELAY_MILLIS);
	}

	@Override
	protected void onDestroy() {
		// mInterstitial is only created once the SDK has finished initialising, so it is still
		// null for subscribers or when init never completed.
		if (mInterstitial != null) {
			mInterstitial.destroy();
			mInterstitial = null;
		}
		if (mMoPubBannerAdView != null) {
			mMoPubBannerAdView.destroy();
		}
		super.onDestroy();
	}


	private void init() {

		mReaderAdapter = new ReadWebcomicPagerFragmentAdapter(getSupportFragmentManager());

		mOpenIssuesSharedPreferences = getSharedPreferences(Constants.getSharedPreferences("GraphiteOpenIssues"), Context.MODE_PRIVATE);

		mIssue = Engine.getInstance().currentIssue;
		// Without a current issue there are no pages to build, so the activity shows an error and
		// finishes before any fetch starts.
		if (mIssue == null) {
			Toast.makeText(this, R.string.error_loading_comic, Toast.LENGTH_SHORT).show();
			finish();
			return;
		} else {
			// Checks for additional issues after this one
            PowFolioHelper.fetchNextIssuesFor(mIssue,
					0, new ReadWebComicActivityFindCallback(this));

		}
	}

	/**
	 * Builds the reader pages from this issue and the ones after it, then loads the views and
	 * records the open and the view.
	 */
	public void onInitResult(List<Issue> webToonList, ParseException e) {
		// On a fetch error only the current issue is shown; loadViews still runs and the open
		// and view counts are still recorded.
		if (e != null) {
			webToonList = new ArrayList<>();
		}
		if (webToonList != null) {
			int pageCount;

			// The current issue goes in at index 0, so its pages come first and position 0 is its
			// page 1.
			webToonList.add(0, mIssue);
			for (Issue is: webToonList) {
				// Numbering restarts for each issue. For example, issues of 3 and 2 pages give
				// positions 0–2 as pages 1–3, 3 as a final card, 4–5 as pages 1–2 and 6 as a final
				// card.
				pageCount = 1;
				for (Page page : is.getPages()) {
					WebcomicPage webPage = new WebcomicPage();
					webPage.setPage(page);
					webPage.setIssue(is);
					webPage.setFinal(false);
					webPage.setPageNumber(pageCount);
					webcomicPageList.add(webPage);
					pageCount++;
				}

				// add cliffhanger card
				WebcomicPage webPage = new WebcomicPage();
				// A final card carries only its issue, with no page or page number, so code that
				// reads a WebcomicPage checks isFinal before using getPage or getPageNumber.
				webPage.setIssue(is);
				webPage.setFinal(true);
				webcomicPageList.add(webPage);

			}
			mReaderAdapter.setPages(webcomicPageList);
		}

		loadViews();
        // Records the open and view of the starting issue only; later issues are recorded in
        // changedIssue as the reader swipes into them.
        PowFolioHelper.setIssueWasOpened(mIssue, mIssue.getTitle(), SubscriptionHelper.checkCachedSubscriptionStatus(PowFolio.getAppContext()));
        PowFolioHelper.incrementUserIssuesViews();
	}

	private void findViews() {
		mReadViewPager = (DisableScrollViewPager) findViewById(R.id.readerViewPager);
		mMoPubBannerAdView = (MoPubView) findViewById(R.id.moPubBannedAdView);
		mTopControlsLayout = findViewById(R.id.fullscreen_content_controls);
		mToTitleTextView  = (TextView) findViewById(R.id.toTitleTextView);
		mCloseIssueImageButton = (ImageButton) findViewById(R.id.closeImageButton);
		mTitleTextView = (TextView) findViewById(com.graphite.graphitecomics.R.id.titleTextView);
		mIssueTextView = (TextView) findViewById(com.graphite.graphitecomics.R.id.issueNameTextView);

	}

	private void loadViews() {

		if (mIssue == null) {
			Toast.makeText(this, R.string.error_loading_comic, Toast.LENGTH_SHORT).show();
			finish();
			return;
		}

		// Lets pager fragments call toggle and closeReader on this activity through the Engine.
		Engine.getInstance().viewPagerControlCallbacks = this;

		mReadViewPager.setAdapter(mReaderAdapter);

		// check if user is subscribed and don't ad pro users
		if (!SubscriptionHelper.checkCachedSubscriptionStatus(this)) {
			// Only the cached subscription status is read here, so no network call decides whether
			// ads load.
			List<String> networksToInit = new ArrayList<>();
			networksToInit.add("com.mopub.mobileads.VungleRewardedVideo");
			HashMap<String, String> mediatedNetworkConfiguration = new HashMap<>();
			mediatedNetworkConfiguration.put("npa", "1");

			SdkConfiguration sdkConfiguration = new SdkConfiguration.Builder("YOUR_MOPUB_BANNER_AD_UNIT_ID")
							.withLogLevel(MoPubLog.LogLevel.DEBUG)
							.withMediatedNetworkConfiguration(GooglePlayServicesAdapterConfiguration.class.getName(),
											mediatedNetworkConfiguration)
							.withLegitimateInterestAllowed(false)
							.build();

			// The listener from initSdkListener loads the banner and interstitial only after the
			// SDK reports that it is ready.
			MoPub.initializeSdk(this, sdkConfiguration, initSdkListener());
		} else {
			// Subscribers get no banner, and since the SDK is not initialised mInterstitial stays
			// null.
			mMoPubBannerAdView.setVisibility(View.GONE);
		}
        // The title name is filled in later by onViewsLoaded, while the issue label is set at once
        // in the form "number. name", for example "3. Pilot".
        Engine.getInstance().currentIssue.getTitle().fetchIfNeededInBackground(new ReadWebComicActivityGetCallback(this));
		mIssueTextView.setText(mIssue.getNumberToString() + ". " + mIssue.getIssueName());

    }

    /**
     * Shows the name of the fetched title.
     */
    public void onViewsLoaded(ParseObject parseObject, ParseException e) {
        // On a fetch error or a null result the title text keeps whatever it had.
        if (e != null || parseObject == null) {
            return;
        }
        Title t = (Title) parseObject;
        mTitleTextView.setText(t.getTitleName());
    }
	

	private void initListeners() {

		// main reader toolbar main menu
		mCloseIssueImageButton.setOnClickListener((View v) ->{
			// Passing false closes without scheduling the next issue.
			closeReader(false);
		});


		// The link back to the title appears only when no next-issue callback is registered in the
		// Engine; otherwise it is INVISIBLE and still takes up its layout space.
		if (Engine.getInstance().nextIssueCallbacks == null) {
			mToTitleTextView.setVisibility(View.VISIBLE);
			mToTitleTextView.setOnClickListener(
					new View.OnClickListener() {
						@Override
						public void onClick(View v) {

							Intent i = new Intent(ReadWebComicActivity.this, TitleDetailsActivity.class);
							startActivity(i);
							// Progress is saved before finish, because updateOpenIssue reads the
							// pager's current item.
							updateOpenIssue();
							finish();
						}
					});

		} else {
			mToTitleTextView.setVisibility(View.INVISIBLE);
		}

		mReadViewPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
			@Override
			public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
			}

			@Override
			public void onPageSelected(int position) {
				// The pager position indexes the flat page list, and all per-page work happens in
				// pageChanged.
				pageChanged(mReaderAdapter.getPage(position));
			}

			@Override
			public void onPageScrollStateChanged(int state) {
			}
		});
	}

    /**
     * Called from pageChanged when the selected page belongs to another issue, and records the
     * open and the view just as onInitResult does for the first issue.
     */
    public void changedIssue(Issue issue) {
	    mIssue = issue;
	    mIssueTextView.setText(issue.getNumberToString() + ". " + issue.getIssueName());
        PowFolioHelper.setIssueWasOpened(mIssue, mIssue.getTitle(), SubscriptionHelper.checkCachedSubscriptionStatus(PowFolio.getAppContext()));
        PowFolioHelper.incrementUserIssuesViews();
    }

	private SdkInitializationListener initSdkListener() {
		return new SdkInitializationListener() {
			@Override
			public void onInitializationFinished() {
				mMoPubBannerAdView.setVisibility(View.VISIBLE);
				// Tablet screens get a separate banner unit.
				if (checkIsTablet()) {
					mMoPubBannerAdView.setAdUnitId("YOUR_MOPUB_TABLET_BANNER_AD_UNIT_ID");
				} else {
					mMoPubBannerAdView.setAdUnitId("YOUR_MOPUB_BANNER_AD_UNIT_ID");
				}
				mMoPubBannerAdView.loadAd();

				// check orientation
				int orientation = getResources().getConfiguration().orientation;

				String adUnitId = "";; // Put here your adunitid fo interstitials
				// The interstitial unit is picked from the orientation at the moment the SDK
				// finishes, and it is not picked again after rotation.
				switch (orientation) {
					case Configuration.ORIENTATION_PORTRAIT:
						adUnitId = "YOUR_MOPUB_PORTRAIT_INTERSTITIAL_AD_UNIT_ID"; // Portrait Ad;
						break;
					case Configuration.ORIENTATION_LANDSCAPE:
						adUnitId = "YOUR_MOPUB_LANDSCAPE_INTERSTITIAL_AD_UNIT_ID"; // Landscape Ad;
						break;

				}
				mInterstitial = new MoPubInterstitial(ReadWebComicActivity.this, adUnitId);
				mInterstitial.setInterstitialAdListener(new MoPubInterstitial.InterstitialAdListener() {
					@Override
					public void onInterstitialLoaded(MoPubInterstitial interstitial) {
						if(interstitial.isReady()) {
							// An interstitial is shown as soon as it loads only if
							// shouldShowFullScreenAd agrees, here given the pager position;
							// pageChanged passes the user's pages-viewed count instead.
							if (PowFolioHelper.shouldShowFullScreenAd(mReadViewPager.getCurrentItem(), getApplicationContext())) {
								mInterstitial.show();
							}
						}
					}

					@Override
					public void onInterstitialFailed(MoPubInterstitial interstitial, MoPubErrorCode errorCode) {
						// After a failure the load is retried at once, with no delay or limit.
						mInterstitial.load();
					}

					@Override
					public void onInterstitialShown(MoPubInterstitial interstitial) {
					}

					@Override
					public void onInterstitialClicked(MoPubInterstitial interstitial) {
					}

					@Override
					public void onInterstitialDismissed(MoPubInterstitial interstitial) {
						// Reloading after a dismissal means an ad may already be ready when
						// pageChanged checks isReady.
						mInterstitial.load();
					}


				});
				mInterstitial.load();
			}
		};
	}

	private boolean checkIsTablet() {
		// The size bits are masked out of screenLayout, so both large and xlarge screens count as
		// tablets.
		return (getResources().getConfiguration().screenLayout
				& Configuration.SCREENLAYOUT_SIZE_MASK)
				>= Configuration.SCREENLAYOUT_SIZE_LARGE;
	}

	@Override
	public void setToolbar() {
		// toolbar is a field inherited from BaseActivity; the title is hidden, and the toolbar
		// looks up its own child views.
		toolbar = (PowFolioToolbar) findViewById(R.id.toolbar);
		if (toolbar != null) {
			setSupportActionBar(toolbar);
			if (getSupportActionBar() != null) {
				getSupportActionBar().setDisplayShowTitleEnabled(false);
			}
			toolbar.findViews();
		}
	}


	private void delayedHide(final int delayMillis) {
		// Removing the runnable first replaces any earlier pending hide, so the new delay counts
		// from now.
		mHideHandler.removeCallbacks(mHideRunnable);
		mHideHandler.postDelayed(mHideRunnable, delayMillis);
	}

	private void hide() {
		mTopControlsLayout.setVisibility(View.GONE);
	}
	private void show() {
		// Show the controls and schedule hiding them again
		mHideHandler.removeCallbacks(mHidePart1Runnable);
		mHideHandler.postDelayed(mHidePart1Runnable,
				UI_ANIMATION_DELAY_PART_1);
		mTopControlsLayout.setVisibility(View.VISIBLE);
	}

	/**
	 * The result is set before finish so the caller receives RESULT_OK.
	 */
	@Override
	public void closeReader(boolean nextIssue) {

		closeActivityForResult();

		if (nextIssue && Engine.getInstance().nextIssueCallbacks != null) {
			// The runnable runs 2000 ms later on the calling thread's looper, after this activity
			// has finished, and reads the Engine's callbacks as they stand then.
			new Handler().postDelayed(new Runnable() {
				@Override
				public void run() {
					Engine.getInstance().nextIssueCallbacks.openNextIssue();
				}
			}, 2000);
		}
		finish();

	}

	private void closeActivityForResult() {
		// When this activity is embedded in a parent activity, the result is set on the parent
		// instead.
		if (getParent() == null) {
			setResult(Activity.RESULT_OK);
		} else {
			getParent().setResult(Activity.RESULT_OK);
		}
	}

	/**
	 * Scroll offsets reported by the fragments are ignored here.
	 */
	@Override
	public void updateViewPagerState(final float positionOffset, final float positionOffsetPixels, final int position) {}

	@Override
	public void toggle() {
		if (mTopControlsLayout.getVisibility() == View.VISIBLE) {
			hide();
		} else {
			show();
		}
	}

	/**
	 * Updates "Open issues" with latest page information
	 */
	private void updateOpenIssue() {
	    // On a final card the previous item's number is used, which is the issue's last real page.
	    // For example, a 3-page issue has its final card at position 3, and position 2 holds page
	    // 3.
	    int pageNumber;
	    // check if it's the final comic page
        if (mReaderAdapter.getPage(mReadViewPager.getCurrentItem()).isFinal()) {
            // compensate for end-of-issue page
            pageNumber = mReaderAdapter.getPage(mReadViewPager.getCurrentItem() - 1).getPageNumber();
        } else {
            pageNumber = mReaderAdapter.getPage(mReadViewPager.getCurrentItem()).getPageNumber();
        }

        // The local cache is written before the server call, and that call's current and highest
        // page arguments are read back from the same cache.
        OpenIssuesHelper.updateLocalCacheForIssue(mIssue, pageNumber, this);

        // update open issue server object
        OpenIssuesHelper.updateOpenIssue(mIssue,
						mIssue.getTitle(),
						OpenIssuesHelper.getOpenIssuePageNumber(mIssue.getObjectId(), this),
						OpenIssuesHelper.getOpenIssueHighestPageNumber(mIssue.getObjectId(), this),
				new ReadWebComicActivityFunctionCallback(this));
	}

	/**
	 * Brings the local cache in line with the open issue the server sends back.
	 */
	public void onOpenIssueUpdated(OpenIssue openIssue, ParseException e) {
		// On success the server's page number overwrites the local cache; on error the local value
		// stays.
		if (e == null) {
            OpenIssuesHelper.updateLocalCacheForIssue(mIssue, openIssue.getPageNumber(), this);
		}
	}

	private void pageChanged(WebcomicPage page) {

        // check if we opened a new issue
        if (!mIssue.getObjectId().equals(page.getIssue().getObjectId())) {
            // Issues are compared by objectId, so swiping past a final card into the next issue's
            // pages triggers changedIssue.
            changedIssue(page.getIssue());
        }

        // check for ads
		if (!SubscriptionHelper.checkCachedSubscriptionStatus(this)) {
			// mInterstitial is null until the SDK finishes initialising, and here the threshold
			// check is given the user's total pages viewed.
			if (mInterstitial != null && mInterstitial.isReady()) {
				if (PowFolioHelper.shouldShowFullScreenAd(((User) ParseUser.getCurrentUser()).getPagesViewed(), getApplicationContext())) {
					mInterstitial.show();
				}
			}
		}

		// Final cards are not counted as page views.
		if (!page.isFinal()) {
			pageViewed(page.getPage(), page.getPageNumber());
			PowFolioHelper.incrementUserPageViews();
			// check if we swiped to the last read page in this continued issue
			if (page.getPageNumber() == mOpenIssuesSharedPreferences.getInt(mIssue.getObjectId(), 0)) {
				// The stored page number for a continued issue is cleared once the reader swipes
				// back to it. The default 0 never matches, because page numbers start at 1.
				mOpenIssuesSharedPreferences.edit().remove(mIssue.getObjectId()).apply();
			}
		}

		// update open issue
		updateOpenIssue();

	}

	private void pageViewed(Page page, int position) {
		// An IndexOutOfBoundsException thrown by the view recording or by the log line is sent to
		// Crashlytics with the issue id and page number, and the reader keeps running.
		try {

            PowFolioHelper.pageWasViewedWebtoon(mIssue,mIssue.getTitle(), page, SubscriptionHelper.checkCachedSubscriptionStatus(ReadWebComicActivity.this));
			Log.d("PageViewed", "pageViewed() called with: position = [" + position + "] for url: " + page.getUrl().replace("jpf", "jpg"));

		} catch (IndexOutOfBoundsException e) {
			Crashlytics.setString("IssueId", mIssue.getObjectId());
			Crashlytics.setInt("PageNumber", position);
			Crashlytics.logException(e);
		}

	}

	public void swipeNextIssue() {
		// Moves one item forward with animation; from a final card that is the first page of the
		// next issue.
		mReadViewPager.setCurrentItem(mReadViewPager.getCurrentItem() + 1, true);
	}

	public Issue getIssue() {
		return mIssue;
	}

	public Issue getNextIssue() {
	    // we check for index out of bounds
	    if (mReadViewPager.getCurrentItem() + 2 < webcomicPageList.size()) {
            return webcomicPageList.get(mReadViewPager.getCurrentItem() + 2).getIssue();
        }
		return null;
	}

}
