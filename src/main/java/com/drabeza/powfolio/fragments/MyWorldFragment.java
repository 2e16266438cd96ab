/*
 * Shows the signed-in user's personal area: a profile header with account and subscription
 * actions, and a tabbed list of open issues, subscribed titles, read lists and liked issues. Each
 * tab runs a background Parse query, and its result comes back through a MyWorld…Callback that is
 * handed this fragment; the public overloads taking a result list and a ParseException then fill
 * the shared RecyclerView. reloadForSelectedTab first puts the screen into a loading state, and
 * then hideLoading or loadBlank ends that state. Engine's shared currentTitle and currentIssue are
 * set here before other screens open.
 */
package com.drabeza.powfolio.fragments;

import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.drabeza.powfolio.R;
import com.drabeza.powfolio.adapters.IssuesRecyclerViewAdapter;
import com.drabeza.powfolio.adapters.ReadListAdapterMyWorld;
import com.drabeza.powfolio.adapters.TitlesListAdapter;
import com.drabeza.powfolio.models.IssueListModel;
import com.drabeza.powfolio.models.parse.Issue;
import com.drabeza.powfolio.models.parse.IssueLike;
import com.drabeza.powfolio.models.parse.Language;
import com.drabeza.powfolio.models.parse.OpenIssue;
import com.drabeza.powfolio.models.parse.Playlist;
import com.drabeza.powfolio.models.parse.Title;
import com.drabeza.powfolio.models.parse.TitleFavorite;
import com.drabeza.powfolio.models.parse.User;
import com.drabeza.powfolio.platform.Engine;
import com.drabeza.powfolio.screens.LoginActivity;
import com.drabeza.powfolio.screens.PurchasesActivity;
import com.drabeza.powfolio.screens.SettingsActivity;
import com.drabeza.powfolio.screens.SignUpActivity;
import com.drabeza.powfolio.screens.TitleDetailsActivity;
import com.drabeza.powfolio.screens.WelcomeActivity;
import com.drabeza.powfolio.utils.IssueReaderHelper;
import com.drabeza.powfolio.utils.PowFolioHelper;
import com.drabeza.powfolio.utils.ProfileImageUtil;
import com.drabeza.powfolio.utils.SubscriptionHelper;
import com.drabeza.powfolio.utils.SwipeHelper;
import com.google.android.material.tabs.TabLayout;
import com.parse.ParseAnonymousUtils;
import com.parse.ParseException;
import com.parse.ParseQuery;
import com.parse.ParseUser;
import com.squareup.picasso.Picasso;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

/**
 * The header, tabs and list views come from findViews, so they stay null until onCreateView has
 * run; every loader and handler below uses them.
 */
public class MyWorldFragment extends Fragment {

    private ImageView mSettingIconImageView;
    private ImageView mUserProfileImageView;
    private Button mCreatePremiumButton;
    private Button mLoginButton;
    private Button mSignupButton;
    private TextView mUserNameTextView;
    private TextView mPagesReadTextView;
    private TextView mGetAccountTextView;
    private TabLayout mTabLayout;
    private RecyclerView mMyWorldRecyclerView;
    private ProgressBar mProgressBarIndicator;
    private TextView mNoResultsTextView;
    /**
     * This field is public and is set only when the profile image is tapped;
     * onRequestPermissionsResult uses it later to go on with the image pick.
     */
    public ProfileImageUtil mProfileImageUtil;
    private View mSubcribeCTA;

    /**
     * Holds the filtered open issues that the adapter was last given; it stays null until an
     * open-issues query returns at least one row.
     */
    private List<OpenIssue> mOpenIssues;

    public static MyWorldFragment newInstance() {
        MyWorldFragment fragment = new MyWorldFragment();
        return fragment;
    }

    public MyWorldFragment() {
        // Required empty public constructor
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Without this flag, the fragment would never receive onCreateOptionsMenu or
        // onOptionsItemSelected.
        setHasOptionsMenu(true);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        // Inflate the layout for this fragment
        View view = inflater.inflate(R.layout.fragment_my_world, container, false);
        // findViews must run first, because loadViews and the loaders use the view fields it
        // assigns.
        findViews(view);
        loadViews();

        // This runs the open-issues query straight away, so the first tab has data without waiting
        // for a tab selection.
        loadOpenIssues();

        return view;
    }

    @Override
    public void onResume() {
        super.onResume();
        // The header is rebuilt on every resume, so a login, sign-up or subscription change made
        // in another screen shows up on return.
        loadViews();
        reloadForSelectedTab();
        // After a 3000 ms delay, the profile image is loaded again from the current user's stored
        // image URL and cropped to 150×150. If the user has no profile image, the header keeps
        // whatever loadViews set.
        new Handler().postDelayed(() -> {
            if (((User) ParseUser.getCurrentUser()).getProfileImage() != null)
                Picasso.with(getActivity())
                        .load(((User) ParseUser.getCurrentUser()).getProfileImage().getUrl())
                        .placeholder(R.drawable.user_image_default)
                        .resize(150, 150)
                        .centerCrop()
                        .into(mUserProfileImageView);
        }, 3000);
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        // Only the superclass is called here; this fragment inflates no menu of its own.
        super.onCreateOptionsMenu(menu, inflater);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The item with id search_menu opens SettingsActivity for a result, using
        // MainFeedFragment's request code. Any other item goes to the default handling.
        if (item.getItemId() == R.id.search_menu){
            Intent intent = new Intent(this.getActivity(), SettingsActivity.class);
            this.startActivityForResult(intent,MainFeedFragment.SETTINGS_REQUEST_CODE);
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    private void findViews(View view) {
        mUserProfileImageView = view.findViewById(com.graphite.graphitecomics.R.id.userProfileImageView);
        mSettingIconImageView = view.findViewById(R.id.settingIconImageView);
        mCreatePremiumButton = view.findViewById(R.id.createPremiumButton);
        mLoginButton = view.findViewById(com.graphite.graphitecomics.R.id.loginButton);
        mSignupButton = view.findViewById(com.graphite.graphitecomics.R.id.signupButton);
        mUserNameTextView = view.findViewById(com.graphite.graphitecomics.R.id.userNameTextView);
        mPagesReadTextView = view.findViewById(R.id.pagesReadTextView);
        mSubcribeCTA = view.findViewById(R.id.subscribeCtaView);
        mGetAccountTextView = view.findViewById(R.id.getAccountTextView);
        mTabLayout = view.findViewById(com.graphite.graphitecomics.R.id.tabLayout);
        mMyWorldRecyclerView = view.findViewById(R.id.myWorldRecyclerView);
        mProgressBarIndicator = view.findViewById(com.graphite.graphitecomics.R.id.progressBarIndicator);
        mNoResultsTextView = view.findViewById(com.graphite.graphitecomics.R.id.noResultsTextView);

        // Only a real change of tab triggers a reload; selecting the current tab again does
        // nothing.
        mTabLayout.addOnTabSelectedListener(new TabLayout.OnTabSelectedListener() {
            @Override
            public void onTabSelected(TabLayout.Tab tab) {
                reloadForSelectedTab();
            }

            @Override
            public void onTabUnselected(TabLayout.Tab tab) {

            }

            @Override
            public void onTabReselected(TabLayout.Tab tab) {

            }
        });
    }

    public void reloadForSelectedTab() {
        // The spinner is shown and the list and empty text are hidden before any query starts;
        // hideLoading or loadBlank reverses this when the result arrives.
        mProgressBarIndicator.setVisibility(View.VISIBLE);
        mMyWorldRecyclerView.setVisibility(View.GONE);
        mNoResultsTextView.setVisibility(View.GONE);
        // Positions 0–4 map to open issues, subscribed titles, read lists, liked issues and a
        // blank page. Any other position, such as -1 when no tab is selected, starts no load, so
        // the spinner stays visible.
        switch (mTabLayout.getSelectedTabPosition()){
            case 0:
                loadOpenIssues();
                break;
            case 1:
                loadSubscribed();
                break;
            case 2:
                loadReadLists();
                break;
            case 3:
                loadLikedIssues();
                break;
            case 4:
                loadBlank();
                break;
        }
    }

    private void loadViews(){

        // The two branches decide everything in the header. An anonymous user gets login and
        // sign-up buttons, and the subscribe banner leads to WelcomeActivity. A linked user gets a
        // name, a pages-read count and subscription actions.
        if (ParseAnonymousUtils.isLinked(ParseUser.getCurrentUser())) {
            //anonymous account
            mCreatePremiumButton.setVisibility(View.GONE);
            mLoginButton.setVisibility(View.VISIBLE);
            mSignupButton.setVisibility(View.VISIBLE);
            mUserNameTextView.setVisibility(View.GONE);
            mPagesReadTextView.setVisibility(View.GONE);
            mUserProfileImageView.setImageResource(R.drawable.user_image_default);
            // The text is set even though the button was just hidden, so it only matters if some
            // other code shows the button again.
            mCreatePremiumButton.setText(getString(R.string.create_account));
            mGetAccountTextView.setVisibility(View.VISIBLE);

            mCreatePremiumButton.setOnClickListener(view -> {
                startActivity(new Intent(getActivity(), WelcomeActivity.class));
            });
            mSubcribeCTA.setOnClickListener(view -> {
                startActivity(new Intent(getActivity(), WelcomeActivity.class));
            });
            mLoginButton.setOnClickListener(view -> {
                startActivity(new Intent(getActivity(), LoginActivity.class));
            });
            mSignupButton.setOnClickListener(view -> {
                startActivity(new Intent(getActivity(), SignUpActivity.class));
            });
        }
        else{
            //linked account
            mLoginButton.setVisibility(View.GONE);
            mSignupButton.setVisibility(View.GONE);
            User user = (User) ParseUser.getCurrentUser();
            mCreatePremiumButton.setVisibility(View.VISIBLE);
            mUserNameTextView.setVisibility(View.VISIBLE);
            mPagesReadTextView.setVisibility(View.VISIBLE);
            mGetAccountTextView.setVisibility(View.GONE);

            // This is the same Picasso load that onResume repeats after its delay. A null profile
            // image leaves the current drawable in place.
            if (((User) ParseUser.getCurrentUser()).getProfileImage() != null)
                Picasso.with(getActivity())
                        .load(((User) ParseUser.getCurrentUser()).getProfileImage().getUrl())
                        .placeholder(R.drawable.user_image_default)
                        .resize(150, 150)
                        .centerCrop()
                        .into(mUserProfileImageView);
            mUserProfileImageView.setOnClickListener(view -> {
                // A new helper is built on each tap and kept in the field, so a later permission
                // result can reach the same instance.
                mProfileImageUtil = new ProfileImageUtil(Objects.requireNonNull(getActivity()), mUserProfileImageView);
                mProfileImageUtil.choosePicture();
            });

            mUserNameTextView.setText(user.getUsername());
            mPagesReadTextView.setText(getString(R.string.pages_read_x, user.getPagesViewed()));

            //manage or get premium
            if (SubscriptionHelper.checkCachedSubscriptionStatus(getContext())){
                mCreatePremiumButton.setText(getString(R.string.manage_subscription));
                mSubcribeCTA.setVisibility(View.GONE);
            }
            else{
                mCreatePremiumButton.setText(getString(R.string.get_premium));
                mSubcribeCTA.setOnClickListener(view->goToSubscription());
            }
            mCreatePremiumButton.setOnClickListener(view->goToSubscription());
        }

        mSettingIconImageView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(getActivity(),
                        SettingsActivity.class);
                startActivity(intent);
            }
        });

        // requireNonNull throws if the fragment is detached when this runs; loadViews is only
        // called from onCreateView and onResume.
        Objects.requireNonNull(getActivity()).setTitle(R.string.my_world);
    }

    public void loadOpenIssues(){
        // The query asks for the current user's OpenIssue rows with pageNumber ≥ 0. Including
        // title and issue makes those pointers arrive as fetched objects, so the adapter can read
        // them without more round trips.
        ParseQuery<OpenIssue> query = ParseQuery.getQuery(OpenIssue.class);
        query.whereEqualTo("user", ParseUser.getCurrentUser())
                .whereGreaterThanOrEqualTo("pageNumber",0);
        query.include("title");
        query.include("issue");

        ParseQuery<Title> titleQuery = ParseQuery.getQuery(Title.class);
        titleQuery.whereContainedIn("age_rating",User.getMaxAgeRatingsForCurrentUser());
        titleQuery.whereContainedIn("reviewStatus",User.getAllowedReviewStatus());

        // The result is delivered asynchronously through the callback, which holds this fragment.
        query.findInBackground(new MyWorldOpenIssuesCallback(this));
    }

    /**
     * Lists the filtered open issues, or the empty state on an error or no result.
     */
    public void loadOpenIssues(List<OpenIssue> openIssues, ParseException e) {
        // If the fragment is detached by the time the result arrives, it returns without touching
        // any view.
        if (getActivity() == null)
            return;
        if (e == null && openIssues != null && openIssues.size() > 0){
            // The adapter receives the filtered list, not the raw query result. If filtering
            // leaves nothing, the adapter is still set and hideLoading still runs.
            mOpenIssues = OpenIssue.filterOpenIssues(openIssues);
            IssuesRecyclerViewAdapter issuesAdapter = new IssuesRecyclerViewAdapter(getActivity(),mOpenIssues,
                    IssuesRecyclerViewAdapter.STATE_OPEN_ISSUES);
            // Open issues use a single-column linear list, while the other tabs use a grid whose
            // column count comes from a resource.
            LinearLayoutManager linearLayoutManager = new LinearLayoutManager(getActivity());
            mMyWorldRecyclerView.setLayoutManager(linearLayoutManager);
            mMyWorldRecyclerView.setAdapter(issuesAdapter);
            hideLoading();
        }
        else{
            loadBlank();
        }
    }

    private void loadSubscribed(){
        // Favorites are fetched through PowFolioHelper. The two-argument overload below takes the
        // list of favorites and a possible error.
        PowFolioHelper.getFavorites(new MyWorldSubscribedCallback(this));
    }

    /**
     * Lists the subscribed titles the user's age ratings allow, or the empty state.
     */
    public void loadSubscribed(List<TitleFavorite> followed, ParseException e) {
        if (e == null && followed != null && followed.size() > 0){
            List<Title> subscribedTitles = new ArrayList<>();
            // A favorite's title is kept when its age rating equals one of the current user's
            // allowed rating strings. For example, with allowed ["G","PG"], a "PG" title is added
            // once and an "R" title is skipped. A title is added once for each matching entry.
            for (TitleFavorite titleFavorite : followed){
                for (String y: User.getMaxAgeRatingsForCurrentUser()){
                    if (y.equals(titleFavorite.getTitle().getAgeRating()))
                        subscribedTitles.add(titleFavorite.getTitle());
                }
            }
            // The four lambdas handle, in order, opening the title details screen, a publisher tap
            // that does nothing, reading the title's issues, and the overflow dialog. The open and
            // overflow handlers store the title in Engine.currentTitle before starting the next
            // screen or dialog, and each returns null.
            TitlesListAdapter titlesListAdapter = new TitlesListAdapter(title -> {
                Intent intentTitle = new Intent(getActivity(),TitleDetailsActivity.class);
                Engine.getInstance().currentTitle = title;
                startActivity(intentTitle);
                return null;
            }, publisher -> null,  title -> {
                // The read action fetches the title's issues, passing 1 to
                // PowFolioHelper.loadIssues. handleTitleResult receives the outcome through
                // MyWorldTitleResultCallback together with the same title.
                PowFolioHelper.loadIssues(title,1,new MyWorldTitleResultCallback(this, title));
                return null;
            }, title -> {
                Engine.getInstance().currentTitle = title;
                new TitleOverflowDialogFragment().show(Objects.requireNonNull(getActivity()).getSupportFragmentManager(), null);
                return null;
            });

            // The adapter is built either way, but it is only attached while an activity exists,
            // since the grid needs getResources.
            if (getActivity() != null) {
                GridLayoutManager layoutManager = new GridLayoutManager(getActivity(),
                        getResources().getInteger(R.integer.genre_recycler_view_columns), RecyclerView.VERTICAL, false);
                mMyWorldRecyclerView.setLayoutManager(layoutManager);
                mMyWorldRecyclerView.setAdapter(titlesListAdapter);
                if (mMyWorldRecyclerView.getAdapter() != null) {
                    ((TitlesListAdapter) mMyWorldRecyclerView.getAdapter()).setData(subscribedTitles, true, false);
                    hideLoading();
                }
            }
        }
        else{
            loadBlank();
        }
    }

    /**
     * Opens the title's first issue in the reader, or shows an error toast.
     */
    public void handleTitleResult(Title title, List<Issue> issue, ParseException e1) {
        // On success, the first returned issue and its title become Engine's current issue and
        // title before the reader opens. An error, a null list or an empty list shows the error
        // toast instead.
        if (e1 == null && issue != null && issue.size() > 0) {
            Engine.getInstance().currentIssue = issue.get(0);
            Engine.getInstance().currentTitle = title;
            IssueReaderHelper.openIssue(issue.get(0), getActivity());
        }
        else
            Toast.makeText(getActivity(), R.string.error_loading_comic, Toast.LENGTH_LONG).show();
    }

    private void loadReadLists(){
        ParseQuery<Playlist> query = ParseQuery.getQuery(Playlist.class);
        // The query fetches playlists owned by the current user whose type is "user", filtered to
        // the allowed age ratings. The include paths pull in the playlist items and their
        // publisher, title, issue and page chains, including nested genres, publisher and creator,
        // in the same response.
        query.whereEqualTo("user", ParseUser.getCurrentUser());
        query.whereEqualTo("type","user");

        query.include("playlistItems");
        query.include("playlistItems.publisher");
        query.include("playlistItems.title");
        query.include("playlistItems.title.genres");
        query.include("playlistItems.title.publisher");
        query.include("playlistItems.title.creator");
        query.include("playlistItems.issue");
        query.include("playlistItems.issue.title");
        query.include("playlistItems.issue.title.genres");
        query.include("playlistItems.issue.title.publisher");
        query.include("playlistItems.issue.title.creator");
        query.include("playlistItems.page");

        query.whereContainedIn("age_rating",User.getMaxAgeRatingsForCurrentUser());

        query.findInBackground(new MyWorldReadListsCallback(this));
    }

    /**
     * Lists the user's read lists with swipe-to-delete, or the empty state.
     */
    public void loadReadLists(List<Playlist> list, ParseException e) {
        // The exception is not checked here: a null or empty list shows the blank state, and a
        // non-empty list is shown even if an error was reported.
        if (list == null || list.size() == 0){
            loadBlank();
            return;
        }
        if (getActivity() != null) {
            ReadListAdapterMyWorld adapter = new ReadListAdapterMyWorld(list,getActivity());
            GridLayoutManager layoutManager = new GridLayoutManager(getActivity(),
                    getResources().getInteger(R.integer.genre_recycler_view_columns), RecyclerView.VERTICAL, false);
            mMyWorldRecyclerView.setLayoutManager(layoutManager);
            mMyWorldRecyclerView.setAdapter(adapter);
            hideLoading();

            // A swipe on a read list reveals a Delete button, and the delete itself only happens
            // after the user confirms in an AlertDialog.
            new SwipeHelper(getContext(), mMyWorldRecyclerView) {
                @Override
                public void instantiateUnderlayButton(RecyclerView.ViewHolder viewHolder, List<UnderlayButton> underlayButtons, int position) {
                    underlayButtons.add(new SwipeHelper.UnderlayButton(
                            Objects.requireNonNull(MyWorldFragment.this.getContext()).getResources().getString(R.string.delete),
                            0,
                            Color.parseColor("#FF3C30"),
                            pos -> {
                                AlertDialog.Builder dialog = new AlertDialog.Builder(Objects.requireNonNull(MyWorldFragment.this.getActivity()));
                                dialog.setPositiveButton(android.R.string.ok,
                                        (dialog1, which) -> {
                                            // The playlist is deleted on the server in the
                                            // background. It is removed from the local list and
                                            // the adapter is notified right away, without waiting
                                            // for that delete to finish. The index used is the
                                            // position captured when the button was built.
                                            list.get(position).deleteInBackground();
                                            list.remove(position);
                                            adapter.notifyItemRemoved(position);
                                            dialog1.dismiss();
                                        });
                                dialog.setNegativeButton(R.string.cancel_label,
                                        (dialog12, which) -> dialog12.dismiss());
                                dialog.setTitle(MyWorldFragment.this.getContext().getResources().getString(R.string.delete_read_list));
                                dialog.setMessage(MyWorldFragment.this.getContext().getResources().getString(R.string.are_you_sure_you_want_to_delete_this_read_list));
                                dialog.show();
                            }
                    ));
                }
            }.attachSwipe();
        }
    }

    private void loadLikedIssues(){
        ParseQuery<IssueLike> query = ParseQuery.getQuery(IssueLike.class);
        // The query fetches the current user's IssueLike rows. The includes bring along each issue
        // with its title chain, credits with their people, and region locks, which the filtering
        // below reads.
        query.whereEqualTo("user", ParseUser.getCurrentUser());
        query.include("issue");
        query.include("issue.title");
        query.include("issue.title.genres");
        query.include("issue.title.publisher");
        query.include("issue.title.creator");
        query.include("issue.credits");
        query.include("issue.credits.person");
        query.include("issue.regionLocks");

        query.findInBackground(new MyWorldLikedIssuesCallback(this));
    }

    /**
     * Lists the liked issues the user's region, languages and age ratings allow, or the empty
     * state.
     */
    public void loadLikedIssues(List<IssueLike> list, ParseException e) {
        // As with read lists, a null or empty result shows the blank state and the exception is
        // not checked.
        if (list == null || list.size() == 0){
            loadBlank();
            return;
        }
        List<Language> userLanguages = User.getLanguagesForCurrentUser();
        List<IssueListModel> issueList = new ArrayList<>();
        // A liked issue is kept only if its region check passes, it is in one of the user's
        // languages, and its title's age rating matches an allowed rating. For example, an allowed
        // "PG" issue in an unlisted language is dropped before the rating check is reached.
        for (IssueLike issueLike : list){
            if (issueLike.getIssue().userRegionIsAllowedToReadIssue() && issueLike.getIssue().issueContainedInLanguages(userLanguages)){
                // A fresh IssueListModel is made for each like; it is added once for each allowed
                // rating string that matches.
                IssueListModel issueListModel = new IssueListModel(IssueListModel.ISSUE_CONTENT);
                for (String y: User.getMaxAgeRatingsForCurrentUser()){
                    if (y.equals(issueLike.getIssue().getTitle().getAgeRating())){
                        issueListModel.setIssue(issueLike.getIssue());
                        issueList.add(issueListModel);
                    }
                }
            }
        }

        if (getActivity() != null) {
            // If every like is filtered out, an empty adapter is set and hideLoading runs, so the
            // empty-result text stays hidden.
            IssuesRecyclerViewAdapter issuesAdapter = new IssuesRecyclerViewAdapter(getActivity(),issueList);
            GridLayoutManager layoutManager = new GridLayoutManager(getActivity(),
                    getResources().getInteger(R.integer.genre_recycler_view_columns), RecyclerView.VERTICAL, false);
            mMyWorldRecyclerView.setLayoutManager(layoutManager);
            mMyWorldRecyclerView.setAdapter(issuesAdapter);
            hideLoading();
        }
    }

    private void loadBlank(){
        // Removing the adapter clears any rows from a previous tab. The list view's visibility is
        // left as reloadForSelectedTab set it.
        mMyWorldRecyclerView.setAdapter(null);
        mNoResultsTextView.setVisibility(View.VISIBLE);
        mProgressBarIndicator.setVisibility(View.GONE);
    }

    private void hideLoading(){
        // The three calls end the loading state; every successful loader calls this once its
        // adapter is attached.
        mMyWorldRecyclerView.setVisibility(View.VISIBLE);
        mProgressBarIndicator.setVisibility(View.GONE);
        mNoResultsTextView.setVisibility(View.GONE);
    }

    private void goToSubscription(){
        startActivity(new Intent(getContext(),PurchasesActivity.class));
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        switch (requestCode) {
            case ProfileImageUtil.PERMISSION_REQUEST_CODE:
                // An empty grant array, as with a cancelled request, is ignored. Otherwise the
                // first result decides whether the stored ProfileImageUtil resumes its permission
                // check or a "Permission denied!" toast appears. Other request codes only reach
                // the superclass.
                if (grantResults.length > 0) {
                    if (grantResults[0] == PackageManager.PERMISSION_GRANTED)
                        mProfileImageUtil.checkPermission();
                    else
                        Toast.makeText(getActivity(), "Permission denied!", Toast.LENGTH_LONG).show();
                }
        }
    }
}
