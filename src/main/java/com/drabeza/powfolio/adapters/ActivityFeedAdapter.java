/*
 * Shows a feed of Activity records in a RecyclerView with two row kinds: a full-width banner image
 * row for entries whose type is "banner_ad", and a story row for everything else. When a story row
 * is bound, its text is filled in first. Then the story, left and right images are chosen from
 * string fields on the activity that name a source (issue, title, publisher, playlist, page, user
 * or an image URL), falling back on the activity type when a field is null. Playlists without a
 * cover are fetched in the background, and the result handlers check that the recycled holder
 * still shows the same activity before drawing. A tap looks up the activity at the holder's
 * current position and, by type or active-object field, either stores the chosen object on the
 * shared Engine instance and starts a screen, opens the issue reader, shows replies, or views a
 * URL.
 */
package com.drabeza.powfolio.adapters;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.net.Uri;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.recyclerview.widget.RecyclerView;

import com.drabeza.powfolio.R;
import com.drabeza.powfolio.models.parse.Activity;
import com.drabeza.powfolio.models.parse.Page;
import com.drabeza.powfolio.models.parse.Playlist;
import com.drabeza.powfolio.models.parse.PlaylistItem;
import com.drabeza.powfolio.platform.Engine;
import com.drabeza.powfolio.screens.CommentsActivity;
import com.drabeza.powfolio.screens.PlaylistDetailActivity;
import com.drabeza.powfolio.screens.PublisherDetailsActivity;
import com.drabeza.powfolio.screens.RepliesActivity;
import com.drabeza.powfolio.screens.TitleDetailsActivity;
import com.drabeza.powfolio.utils.IssueReaderHelper;
import com.drabeza.powfolio.utils.OpenIssuesHelper;
import com.drabeza.powfolio.utils.StringUtil;
import com.drabeza.powfolio.utils.Utils;
import com.drabeza.powfolio.widget.RoundedParseImageView;
import com.parse.ParseException;
import com.parse.ParseObject;
import com.parse.ui.widget.ParseImageView;
import com.squareup.picasso.Picasso;

import java.util.List;
import java.util.Locale;
import java.util.concurrent.atomic.AtomicInteger;

import org.ocpsoft.prettytime.PrettyTime;

/**
 * Uses the base ViewHolder type so one adapter can hand out both StoryViewHolder and
 * BannerAdViewHolder. getItemViewType, onCreateViewHolder and onBindViewHolder all depend on the
 * same "banner_ad" split, so they must change together.
 */
public class ActivityFeedAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    /**
     * Used for resources, dialogs, toasts and every startActivity call, so it is held for as long
     * as the adapter lives.
     */
    private Context mContext;

    private LayoutInflater mLayoutInflater;
    /**
     * One Picasso instance is shared by all rows for URL-based loads. ParseFile images go through
     * the image views' own setParseFile and loadInBackground instead.
     */
    private Picasso mPicasso;

    /**
     * The caller's list object itself, not a copy. setNewData appends to it, and both binding and
     * click handling index into it by adapter position, so its order must match what the
     * RecyclerView was notified of.
     */
    private List<Activity> mActivityList;

    /**
     * Turns each activity's createdAt into relative text such as "3 minutes ago", worded for the
     * device locale.
     */
    private PrettyTime mPrettyTime;

    /**
     * setNewData, getItemViewType and binding call methods on the list directly, so the list
     * passed here must be non-null. Only getItemCount treats null as empty.
     */
    public ActivityFeedAdapter(Context context, List<Activity> activityList) {
        this.mLayoutInflater = LayoutInflater.from(context);
        this.mPicasso = Picasso.with(context);
        this.mContext = context;
        this.mActivityList = activityList;
        // The locale is read once here, so a later change of device locale is not picked up by
        // this adapter instance.
        mPrettyTime = new PrettyTime(Locale.getDefault());
    }


    /**
     * Appends rather than replaces. Example: with 10 rows shown and 5 new activities, the range
     * inserted is (10, 5), covering rows 10 to 14. An empty argument reports an insertion of zero
     * items.
     */
    public void setNewData(List<Activity> activities) {
        // The size must be read before addAll, because it becomes the start index of the inserted
        // range.
        int prevSize = mActivityList.size();
        mActivityList.addAll(activities);
        notifyItemRangeInserted(prevSize, activities.size());
    }


    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup viewGroup, int type) {
        // Any type other than 1 gets the story layout, which matches the 0 that getItemViewType
        // returns for non-banner rows.
        if (type != 1) {
            View itemView = mLayoutInflater.inflate(R.layout.story_list_item, viewGroup, false);
            return StoryViewHolder.create(itemView);
        } else {
            View bannerAdView = mLayoutInflater.inflate(R.layout.banner_ad_list_item, viewGroup, false);
            return BannerAdViewHolder.create(bannerAdView);
        }
    }

    @Override
    public int getItemViewType(int position) {
        // Only an exact "banner_ad" type gives 1. A null type fails the equals call and is treated
        // as a story row.
        Activity activity = mActivityList.get(position);
        if ("banner_ad".equals(activity.getActivityType())) {
            return 1;
        }
        return 0;
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder viewHolder, int i) {
        final Activity activity = mActivityList.get(i);

        // This check repeats the one in getItemViewType instead of reading the holder's type. The
        // two must agree, or the cast below meets the wrong holder class.
        if ("banner_ad".equals(activity.getActivityType())) {
            final BannerAdViewHolder bannerAdViewHolder = (BannerAdViewHolder) viewHolder;
            RecyclerView.LayoutParams params = (RecyclerView.LayoutParams) bannerAdViewHolder.rootView.getLayoutParams();
            // Multiplying before dividing keeps integer precision. Example: a 1080 px wide screen
            // gives 1080 * 90 / 728 = 97200 / 728, which truncates to 133 px.
            int screenWidth = mContext.getResources().getDisplayMetrics().widthPixels;
            // banner keeps the 728x90 ad aspect ratio
            params.height = (screenWidth * 90) / 728;

            if (activity.getActivityLeftImage() != null) {
                // For banners, the left-image field carries the image address behind a "url:"
                // marker, so a value "url:X" loads X. replace removes every occurrence of the
                // marker, not just a leading one.
                String imageUrl = activity.getActivityLeftImage().replace("url:", "");
                mPicasso.load(imageUrl).into(bannerAdViewHolder.bannerAdImageView);
            }

            // The activity is looked up by getAdapterPosition when the tap happens, not by the
            // bound index i. Rows inserted above after binding therefore do not send the tap to
            // the wrong entry.
            bannerAdViewHolder.rootView.setOnClickListener(view -> {
                Activity innerActivity = mActivityList.get(bannerAdViewHolder.getAdapterPosition());
                if ("banner_ad".equals(innerActivity.getActivityType())) {
                    handleBannerTypeActivity(innerActivity);
                }
            });
        } else {
            final StoryViewHolder storyViewHolder = (StoryViewHolder) viewHolder;
            // Clears images left over from the row's previous use. It must run before the loaders
            // below, or it would wipe images they have just set.
            reset(storyViewHolder);

            RecyclerView.LayoutParams layoutParams = (RecyclerView.LayoutParams) storyViewHolder.rootView.getLayoutParams();
            // Reapplies the row's existing params. setLayoutParams also requests a new layout
            // pass.
            storyViewHolder.rootView.setLayoutParams(layoutParams);
            storyViewHolder.storyContentTextView.setText(activity.getActivityNotes());
            // The relative time is computed at bind time and stays fixed until the row is bound
            // again.
            storyViewHolder.timeStampTextView.setText(String.format(Locale.getDefault(), "%s", mPrettyTime.format(activity.getCreatedAt())));

            // Order matters here. The right-image handler runs last, and its playlist case changes
            // leftImageView and the left01 to left04 tiles. Its visibility settings therefore
            // override anything the left handler set for those views.
            handleStoryImageLoading(storyViewHolder, activity);

            handleLeftImageLoadingForStory(storyViewHolder, activity);
            handleRightImageLoadingForStory(storyViewHolder, activity);

            storyViewHolder.sourceTextView.setText(activity.getSource());

            // This reads the raw "source" field. Any non-null value, including an empty one,
            // switches both texts to these colours.
            if (activity.getString("source") != null) {
                storyViewHolder.sourceTextView.setTextColor(mContext.getResources().getColor(R.color.secondaryTextColor));
                storyViewHolder.storyContentTextView.setTextColor(Color.BLACK);
            }

            // The type label is shown by default. It is hidden with INVISIBLE, which keeps its
            // space, only when a header exists and is either non-empty or belongs to a
            // "new_comment_reply" row. Example: header "" on a new_comment_reply row hides the
            // label; a null header on the same row leaves it shown.
            storyViewHolder.typeTextView.setVisibility(View.VISIBLE);
            if (activity.getActivityHeader() != null) {
                storyViewHolder.headerTextView.setText(activity.getActivityHeader());

                if (activity.getActivityHeader().length() > 0 || activity.getActivityType().equals("new_comment_reply")) {
                    storyViewHolder.typeTextView.setVisibility(View.INVISIBLE);
                }
            }

            // "story" rows show their name as stored. Other types resolve name placeholders and
            // show the type with underscores turned into spaces, so "new_issue" becomes "new
            // issue".
            if (activity.getActivityType().equals("story")) {
                storyViewHolder.nameTextView.setText(activity.getActivityName());
            } else {
                handleActivityName(storyViewHolder, activity);
                storyViewHolder.typeTextView.setText(activity.getActivityType().replace("_", " "));
            }

            // setHeight fixes both the minimum and maximum height, which collapses an empty name
            // to zero. The else branch lifts both limits again, because a recycled row may still
            // carry the zero height from an earlier bind.
            if (activity.getActivityName() == null || activity.getActivityName().length() == 0) {
                storyViewHolder.nameTextView.setHeight(0);
            } else {
                storyViewHolder.nameTextView.setMinHeight(0);
                storyViewHolder.nameTextView.setMaxHeight(Integer.MAX_VALUE);
            }

            // Routes by the type of the activity at tap time. "story" and "text_ad" rows take the
            // same path as banner rows. Types without a case, such as "banner_ad" reaching a story
            // holder, do nothing.
            storyViewHolder.rootView.setOnClickListener(view -> {
                Activity innerActivity = mActivityList.get(storyViewHolder.getAdapterPosition());

                switch (innerActivity.getActivityType()) {
                    case "story":
                    case "text_ad":
                        handleBannerTypeActivity(innerActivity);
                        break;
                    case "new_title":
                        handleNewTitleActivity(innerActivity);
                        break;
                    case "playlist_updated":
                        handlePlaylistUpdatedActivity(innerActivity);
                        break;
                    case "new_page":
                        handleNewPageActivity(innerActivity);
                        break;
                    case "new_issue":
                        handleNewIssueActivity(innerActivity);
                        break;
                    case "new_comment_reply":
                        handleCommentTypeActivity(innerActivity);
                        break;
                    case "new_issue_comment":
                        handleNewIssueCommentActivity(innerActivity);
                }

            });
        }

    }

    /**
     * "[issue]" and "[title]" are placeholders replaced by the name of the linked issue or title.
     * Any other value is shown as stored. A null name sets no text here.
     */
    private void handleActivityName(StoryViewHolder storyViewHolder, Activity activity) {
        if (activity.getActivityName() != null) {
            switch (activity.getActivityName()) {
                case "[issue]":
                    storyViewHolder.nameTextView.setText(activity.getActivityIssue().getIssueName());
                    break;
                case "[title]":
                    storyViewHolder.nameTextView.setText(activity.getActivityTitle().getTitleName());
                    break;
                default:
                    storyViewHolder.nameTextView.setText(activity.getActivityName());
            }
        }
    }

    /**
     * The story-image field names where the picture comes from. storyImageView is made VISIBLE
     * only when a usable source is found. A null field or an unknown name hides it with GONE, and
     * a known name with no image leaves its visibility unchanged.
     */
    private void handleStoryImageLoading(StoryViewHolder storyViewHolder, Activity activity) {
        if (activity.getActivityStoryImage() != null) {
            switch (activity.getActivityStoryImage()) {
                case "issue":
                    if (activity.getActivityIssue() != null &&
                            !StringUtil.isNullOrEmpty(Utils.getCompatibleImageUrl(activity.getActivityIssue().getCoverImage()))) {
                        storyViewHolder.storyImageView.setVisibility(View.VISIBLE);
                        mPicasso.load(Utils.getCompatibleImageUrl(activity.getActivityIssue().getCoverImage())).into(storyViewHolder.storyImageView);
                    }
                    break;
                case "title":
                    if (activity.getActivityTitle() != null &&
                            !StringUtil.isNullOrEmpty(Utils.getCompatibleImageUrl(activity.getActivityTitle().getFeaturedBanner().getUrl()))) {
                        storyViewHolder.storyImageView.setVisibility(View.VISIBLE);
                        mPicasso.load(Utils.getCompatibleImageUrl(activity.getActivityTitle().getFeaturedBanner().getUrl())).into(storyViewHolder.storyImageView);
                    }
                    break;
                case "publisher":
                    if (activity.getActivityPublisher() != null &&
                            !StringUtil.isNullOrEmpty(Utils.getCompatibleImageUrl(activity.getActivityPublisher().getLogo().getUrl()))) {
                        storyViewHolder.storyImageView.setVisibility(View.VISIBLE);
                        mPicasso.load(Utils.getCompatibleImageUrl(activity.getActivityPublisher().getLogo().getUrl())).into(storyViewHolder.storyImageView);
                    }
                    break;
                // All six tiles are shown first. A playlist cover then replaces them with the
                // single story image. Without a cover, the tiles stay visible while the playlist
                // items are fetched; the callback gets this adapter, the activity and the holder.
                case "playlist":
                    storyViewHolder.play01imageView.setVisibility(View.VISIBLE);
                    storyViewHolder.play02imageView.setVisibility(View.VISIBLE);
                    storyViewHolder.play03imageView.setVisibility(View.VISIBLE);
                    storyViewHolder.play04imageView.setVisibility(View.VISIBLE);
                    storyViewHolder.play05imageView.setVisibility(View.VISIBLE);
                    storyViewHolder.play06imageView.setVisibility(View.VISIBLE);
                    if (activity.getActivityPlaylist().getPlaylistImage() != null) {
                        storyViewHolder.storyImageView.setVisibility(View.VISIBLE);
                        storyViewHolder.play01imageView.setVisibility(View.GONE);
                        storyViewHolder.play02imageView.setVisibility(View.GONE);
                        storyViewHolder.play03imageView.setVisibility(View.GONE);
                        storyViewHolder.play04imageView.setVisibility(View.GONE);
                        storyViewHolder.play05imageView.setVisibility(View.GONE);
                        storyViewHolder.play06imageView.setVisibility(View.GONE);
                        mPicasso.load(Utils.getCompatibleImageUrl(activity.getActivityPlaylist().getPlaylistImage().getUrl()))
                                .into(storyViewHolder.storyImageView);
                    } else {
                        Playlist.fetchAllIfNeededInBackground(activity.getActivityPlaylist().getPlaylistItems(), new ActivityFeedStoryImageCallback(this, activity, storyViewHolder));
                    }
                    break;
                // Unlike the other sources, this URL is loaded as stored, without passing through
                // getCompatibleImageUrl.
                case "imageUrl":
                    if (!StringUtil.isNullOrEmpty(activity.getActivityImageUrl())) {
                        storyViewHolder.storyImageView.setVisibility(View.VISIBLE);
                        mPicasso.load(activity.getActivityImageUrl()).into(storyViewHolder.storyImageView);
                    }
                    break;
                case "page":
                    if (activity.getActivityPage() != null &&
                            !StringUtil.isNullOrEmpty(Utils.getCompatibleImageUrl(activity.getActivityPage().getUrl()))) {
                        storyViewHolder.storyImageView.setVisibility(View.VISIBLE);
                        mPicasso.load(Utils.getCompatibleImageUrl(activity.getActivityPage().getUrl())).into(storyViewHolder.storyImageView);
                    }
                    break;
                default:
                    storyViewHolder.storyImageView.setVisibility(View.GONE);
            }
        } else {
            storyViewHolder.storyImageView.setVisibility(View.GONE);
        }
    }

    /**
     * Whether the holder still shows this activity, so a late playlist callback may fill it.
     */
    private boolean stillShows(StoryViewHolder storyViewHolder, Activity activity) {
        // RecyclerView returns NO_POSITION when the holder's item has been removed or a data
        // change has not been laid out yet; both cases skip the late update.
        int position = storyViewHolder.getAdapterPosition();
        // The comparison is by identity, so an equal but distinct Activity object counts as a
        // different row and is not drawn.
        return position != RecyclerView.NO_POSITION && mActivityList.get(position) == activity;
    }

    /**
     * Fills the story image, or the six-tile grid, from the fetched playlist items.
     */
    public void onStoryImageLoaded(Activity activity, StoryViewHolder storyViewHolder, List<PlaylistItem> playlistItems, ParseException e) {
        // Takes the same activity and holder that handleStoryImageLoading gives its fetch
        // callback. The check stops a finished fetch from drawing into a row now showing another
        // entry.
        if (!stillShows(storyViewHolder, activity)) {
            return;
        }
        // The threshold counts the playlist's own item list, while the tiles read the first six
        // entries of playlistItems. Example: 8 items fill tiles 1 to 6 from items 0 to 5 and make
        // the main image INVISIBLE, so it keeps its space. 3 items show only the main image,
        // loaded from item 0.
        if (activity.getActivityPlaylist().getPlaylistItems().size() >= 6) {
            storyViewHolder.storyImageView.setVisibility(View.INVISIBLE);
            storyViewHolder.play01imageView.setVisibility(View.VISIBLE);
            storyViewHolder.play02imageView.setVisibility(View.VISIBLE);
            storyViewHolder.play03imageView.setVisibility(View.VISIBLE);
            storyViewHolder.play04imageView.setVisibility(View.VISIBLE);
            storyViewHolder.play05imageView.setVisibility(View.VISIBLE);
            storyViewHolder.play06imageView.setVisibility(View.VISIBLE);
            mPicasso.load(Utils.getCompatibleImageUrl(playlistItems.get(0).getPlaylistItemImage().getUrl())).into(storyViewHolder.play01imageView);
            mPicasso.load(Utils.getCompatibleImageUrl(playlistItems.get(1).getPlaylistItemImage().getUrl())).into(storyViewHolder.play02imageView);
            mPicasso.load(Utils.getCompatibleImageUrl(playlistItems.get(2).getPlaylistItemImage().getUrl())).into(storyViewHolder.play03imageView);
            mPicasso.load(Utils.getCompatibleImageUrl(playlistItems.get(3).getPlaylistItemImage().getUrl())).into(storyViewHolder.play04imageView);
            mPicasso.load(Utils.getCompatibleImageUrl(playlistItems.get(4).getPlaylistItemImage().getUrl())).into(storyViewHolder.play05imageView);
            mPicasso.load(Utils.getCompatibleImageUrl(playlistItems.get(5).getPlaylistItemImage().getUrl())).into(storyViewHolder.play06imageView);
        } else {
            storyViewHolder.storyImageView.setVisibility(View.VISIBLE);
            storyViewHolder.play01imageView.setVisibility(View.GONE);
            storyViewHolder.play02imageView.setVisibility(View.GONE);
            storyViewHolder.play03imageView.setVisibility(View.GONE);
            storyViewHolder.play04imageView.setVisibility(View.GONE);
            storyViewHolder.play05imageView.setVisibility(View.GONE);
            storyViewHolder.play06imageView.setVisibility(View.GONE);
            // An empty result leaves the main image visible but blank, since reset cleared it
            // earlier in the bind.
            if (!playlistItems.isEmpty()) {
                mPicasso.load(Utils.getCompatibleImageUrl(playlistItems.get(0).getPlaylistItemImage().getUrl())).into(storyViewHolder.storyImageView);
            }
        }
    }

    /**
     * Works in two modes. With no right-image field, the image is chosen by activity type. With
     * the field set, its value names the source. Cases that find nothing leave the view's
     * visibility as it was.
     */
    private void handleRightImageLoadingForStory(StoryViewHolder storyViewHolder, Activity activity) {

        String rightImage = activity.getActivityRightImage();
        if (rightImage == null) {
            switch (activity.getActivityType()) {
                case "new_title":
                    if (activity.getActivityTitle() != null) {
                        // Title logos are Parse files, so they load through the view's own
                        // setParseFile and loadInBackground rather than through Picasso.
                        storyViewHolder.rightImageView.setParseFile(activity.getActivityTitle().getLogo());
                        storyViewHolder.rightImageView.loadInBackground();
                    }
                    break;
                case "new_issue":
                    if (activity.getActivityIssue() != null &&
                            !StringUtil.isNullOrEmpty(Utils.getCompatibleImageUrl(activity.getActivityIssue().getCoverImage()))) {
                        mPicasso.load(Utils.getCompatibleImageUrl(activity.getActivityIssue().getCoverImage())).into(storyViewHolder.rightImageView);
                    }
                    break;
                case "new_page":
                    if (activity.getActivityPage() != null &&
                            !StringUtil.isNullOrEmpty(Utils.getCompatibleImageUrl(activity.getActivityPage().getUrl()))) {
                        mPicasso.load(Utils.getCompatibleImageUrl(activity.getActivityPage().getUrl())).into(storyViewHolder.rightImageView);
                    }
                    break;
                default:
                    storyViewHolder.rightImageView.setVisibility(View.GONE);

            }
        } else {

            switch (activity.getActivityRightImage()) {
                case "activityUser":
                    storyViewHolder.rightImageView.setVisibility(View.VISIBLE);
                    if (activity.getActivityUser().getProfileImage() != null) {
                        storyViewHolder.rightImageView.setParseFile(activity.getActivityUser().getProfileImage());
                        storyViewHolder.rightImageView.loadInBackground();
                    } else {
                        storyViewHolder.rightImageView.setImageResource(R.drawable.user_image_default);
                    }
                    break;
                // This case drives leftImageView and the left01 to left04 tiles, while the
                // playlist cover itself is drawn into rightImageView. Without a cover, the tiles
                // stay visible during the background fetch of the playlist items.
                case "playlist":
                    storyViewHolder.left01ImageView.setVisibility(View.VISIBLE);
                    storyViewHolder.left02ImageView.setVisibility(View.VISIBLE);
                    storyViewHolder.left03ImageView.setVisibility(View.VISIBLE);
                    storyViewHolder.left04ImageView.setVisibility(View.VISIBLE);
                    if (activity.getActivityPlaylist().getPlaylistImage() != null) {
                        storyViewHolder.leftImageView.setVisibility(View.VISIBLE);
                        storyViewHolder.left01ImageView.setVisibility(View.GONE);
                        storyViewHolder.left02ImageView.setVisibility(View.GONE);
                        storyViewHolder.left03ImageView.setVisibility(View.GONE);
                        storyViewHolder.left04ImageView.setVisibility(View.GONE);
                        mPicasso.load(Utils.getCompatibleImageUrl(activity.getActivityPlaylist().getPlaylistImage().getUrl())).into(storyViewHolder.rightImageView);
                    } else {
                        Playlist.fetchAllIfNeededInBackground(activity.getActivityPlaylist().getPlaylistItems(), new ActivityFeedRightImageCallback(this, activity, storyViewHolder));
                    }
                    break;
                // Both the issue and its thumb file must exist before the view is shown.
                case "issue":
                    if (activity.getActivityIssue() != null &&
                            activity.getActivityIssue().getThumbFile() != null) {
                        storyViewHolder.rightImageView.setVisibility(View.VISIBLE);
                        storyViewHolder.rightImageView.setParseFile(activity.getActivityIssue().getThumbFile());
                        storyViewHolder.rightImageView.loadInBackground();
                    }
                    break;
                case "title":
                    storyViewHolder.rightImageView.setVisibility(View.VISIBLE);
                    storyViewHolder.rightImageView.setParseFile(activity.getActivityTitle().getLogo());
                    storyViewHolder.rightImageView.loadInBackground();
                    break;
                case "publisher":
                    storyViewHolder.rightImageView.setVisibility(View.VISIBLE);
                    storyViewHolder.rightImageView.setParseFile(activity.getActivityPublisher().getLogo());
                    storyViewHolder.rightImageView.loadInBackground();
                    break;
                case "page":
                    if (activity.getActivityPage() != null &&
                            !StringUtil.isNullOrEmpty(Utils.getCompatibleImageUrl(activity.getActivityPage().getUrl()))) {
                        storyViewHolder.rightImageView.setVisibility(View.VISIBLE);
                        mPicasso.load(Utils.getCompatibleImageUrl(activity.getActivityPage().getUrl())).into(storyViewHolder.rightImageView);
                    }
                    break;
                default:
                    storyViewHolder.rightImageView.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Fills the right image, or the 2x2 grid, from the fetched playlist items.
     */
    public void onRightImageStoryLoaded(Activity activity, StoryViewHolder storyViewHolder, List<PlaylistItem> playlistItems, ParseException e) {
        // The holder check works as in onStoryImageLoaded, so a recycled row is never filled with
        // another activity's playlist.
        if (!stillShows(storyViewHolder, activity)) {
            return;
        }
        // Six or more items are required, yet only the first four fill the 2x2 tiles. Example: 7
        // items make rightImageView INVISIBLE and load items 0 to 3 into the tiles. 5 items show
        // rightImageView loaded from item 0.
        if (activity.getActivityPlaylist().getPlaylistItems().size() >= 6) {
            storyViewHolder.rightImageView.setVisibility(View.INVISIBLE);
            storyViewHolder.left01ImageView.setVisibility(View.VISIBLE);
            storyViewHolder.left02ImageView.setVisibility(View.VISIBLE);
            storyViewHolder.left03ImageView.setVisibility(View.VISIBLE);
            storyViewHolder.left04ImageView.setVisibility(View.VISIBLE);
            mPicasso.load(Utils.getCompatibleImageUrl(playlistItems.get(0).getPlaylistItemImage().getUrl())).into(storyViewHolder.left01ImageView);
            mPicasso.load(Utils.getCompatibleImageUrl(playlistItems.get(1).getPlaylistItemImage().getUrl())).into(storyViewHolder.left02ImageView);
            mPicasso.load(Utils.getCompatibleImageUrl(playlistItems.get(2).getPlaylistItemImage().getUrl())).into(storyViewHolder.left03ImageView);
            mPicasso.load(Utils.getCompatibleImageUrl(playlistItems.get(3).getPlaylistItemImage().getUrl())).into(storyViewHolder.left04ImageView);
        } else {
            storyViewHolder.rightImageView.setVisibility(View.VISIBLE);
            storyViewHolder.left01ImageView.setVisibility(View.GONE);
            storyViewHolder.left02ImageView.setVisibility(View.GONE);
            storyViewHolder.left03ImageView.setVisibility(View.GONE);
            storyViewHolder.left04ImageView.setVisibility(View.GONE);
            if (!playlistItems.isEmpty()) {
                mPicasso.load(Utils.getCompatibleImageUrl(playlistItems.get(0).getPlaylistItemImage().getUrl())).into(storyViewHolder.rightImageView);
            }

        }
    }

    /**
     * Like the right-image handler, this uses the activity type when the left-image field is null
     * and otherwise follows the field's value. A value with no case, such as a banner's "url:"
     * string, leaves the view untouched.
     */
    private void handleLeftImageLoadingForStory(StoryViewHolder storyViewHolder, Activity activity) {
        String leftImage = activity.getActivityLeftImage();

        if (leftImage == null) {
            switch (activity.getActivityType()) {
                case "new_title":
                    // The activity's own publisher is preferred. Otherwise the logo comes from the
                    // publisher of the linked title.
                    if (activity.getActivityPublisher() != null) {
                        storyViewHolder.leftImageView.setParseFile(activity.getActivityPublisher().getLogo());
                        storyViewHolder.leftImageView.loadInBackground();
                    } else if (activity.getActivityTitle() != null) {
                        storyViewHolder.leftImageView.setParseFile(activity.getActivityTitle().getPublisher().getLogo());
                        storyViewHolder.leftImageView.loadInBackground();
                    }
                    break;
                case "new_issue":
                    if (activity.getActivityIssue() != null &&
                            activity.getActivityIssue().getTitle() != null) {
                        storyViewHolder.leftImageView.setParseFile(activity.getActivityIssue().getTitle().getLogo());
                        storyViewHolder.leftImageView.loadInBackground();
                    }
                    break;
                case "new_page":
                    // A new-page row shows the cover of the issue the page belongs to.
                    if (activity.getActivityIssue() != null) {
                        mPicasso.load(Utils.getCompatibleImageUrl(activity.getActivityIssue().getCoverImage())).into(storyViewHolder.leftImageView);
                    }
                    break;
                case "new_comment_reply":
                    if (activity.getActivityComment() != null) {
                        storyViewHolder.leftImageView.setParseFile(activity.getActivityComment().getCommentUser().getProfileImage());
                        storyViewHolder.leftImageView.loadInBackground();
                    }
                    break;
                default:
                    storyViewHolder.leftImageView.setVisibility(View.GONE);
            }

        } else {

            switch (activity.getActivityLeftImage()) {
                case "user":
                    storyViewHolder.leftImageView.setVisibility(View.VISIBLE);
                    if (activity.getUserActivity() != null) {
                        // fetchIfNeededInBackground fetches the user only if its data is not
                        // loaded yet. The callback receives the holder and activity so the profile
                        // image can be set afterwards.
                        activity.getUserActivity().fetchIfNeededInBackground(new ActivityFeedLeftImageHolderCallback(storyViewHolder, activity));
                    } else {
                        storyViewHolder.leftImageView.setImageResource(R.drawable.user_image_default);
                    }
                    break;
                case "activityUser":
                    storyViewHolder.leftImageView.setVisibility(View.VISIBLE);
                    if (activity.getActivityUser() != null) {
                        activity.getActivityUser().fetchIfNeededInBackground(new ActivityFeedLeftImageActivityCallback(activity, storyViewHolder));
                    } else {
                        storyViewHolder.leftImageView.setImageResource(R.drawable.user_image_default);
                    }
                    break;
                case "publisher":
                    storyViewHolder.leftImageView.setVisibility(View.VISIBLE);
                    storyViewHolder.leftImageView.setParseFile(activity.getActivityPublisher().getLogo());
                    storyViewHolder.leftImageView.loadInBackground();
                    break;
                case "issue":
                    storyViewHolder.leftImageView.setVisibility(View.VISIBLE);
                    // Any ".jp2" in the cover path becomes ".jpg" before conversion, so
                    // "cover.jp2" is requested as "cover.jpg".
                    mPicasso.load(Utils.getCompatibleImageUrl(activity.getActivityIssue().getCoverImage().replace(".jp2", ".jpg")))
                            .into(storyViewHolder.leftImageView);
                    break;
                case "title":
                    storyViewHolder.leftImageView.setVisibility(View.VISIBLE);
                    // The activity's own title is used when present; otherwise the title of its
                    // issue supplies the logo.
                    mPicasso.load(Utils.getCompatibleImageUrl((activity.getActivityTitle() != null ? activity.getActivityTitle() : activity.getActivityIssue().getTitle()).getLogo().getUrl())).into(storyViewHolder.leftImageView);
                    break;
                default:
                    break;
            }
        }

    }

    /**
     * Shows the fetched user's profile image, centre-cropped, as the left image.
     */
    public static void bindLeftImageStoryByHolder(StoryViewHolder storyViewHolder, Activity activity, ParseObject object, ParseException e) {
        // Ignores the object and e arguments and reads the image through
        // activity.getUserActivity(). The crop scale type is set after the load starts and stays
        // until reset restores FIT_CENTER.
        storyViewHolder.leftImageView.setParseFile(activity.getUserActivity().getProfileImage());
        storyViewHolder.leftImageView.loadInBackground();
        storyViewHolder.leftImageView.setScaleType(ImageView.ScaleType.CENTER_CROP);
    }

    /**
     * Shows the fetched activity user's profile image, or the default avatar, as the left image.
     */
    public static void bindLeftImageStoryByActivity(Activity activity, StoryViewHolder storyViewHolder, ParseObject object, ParseException e) {
        // Reads through activity.getActivityUser() rather than the object argument. A user without
        // a profile image gets the bundled default avatar.
        if (activity.getActivityUser().getProfileImage() != null) {
            storyViewHolder.leftImageView.setParseFile(activity.getActivityUser().getProfileImage());
            storyViewHolder.leftImageView.loadInBackground();
            storyViewHolder.leftImageView.setScaleType(ImageView.ScaleType.CENTER_CROP);
        } else {
            storyViewHolder.leftImageView.setImageResource(R.drawable.user_image_default);
        }
    }

    /**
     * Only image content, the left image's radius and its scale type are restored. The FIT_CENTER
     * set here undoes the CENTER_CROP that the two user-image binders apply.
     */
    private void reset(StoryViewHolder storyViewHolder) {
        storyViewHolder.leftImageView.setImageBitmap(null);
        storyViewHolder.leftImageView.setRadius(0);
        storyViewHolder.leftImageView.setScaleType(ImageView.ScaleType.FIT_CENTER);
        storyViewHolder.rightImageView.setImageBitmap(null);
        storyViewHolder.storyImageView.setImageBitmap(null);
        storyViewHolder.play01imageView.setImageBitmap(null);
        storyViewHolder.play02imageView.setImageBitmap(null);
        storyViewHolder.play03imageView.setImageBitmap(null);
        storyViewHolder.play04imageView.setImageBitmap(null);
        storyViewHolder.play05imageView.setImageBitmap(null);
        storyViewHolder.play06imageView.setImageBitmap(null);
        storyViewHolder.left01ImageView.setImageBitmap(null);
        storyViewHolder.left02ImageView.setImageBitmap(null);
        storyViewHolder.left03ImageView.setImageBitmap(null);
        storyViewHolder.left04ImageView.setImageBitmap(null);
    }

    /**
     * With no active object, handlers are tried in turn and && stops at the first one that returns
     * true. Example: no URL but a publisher set opens the publisher screen, and title is never
     * tried. Reaching the issue step with no issue shows the error toast, and then the playlist
     * handler still runs.
     */
    private void handleBannerTypeActivity(Activity activity) {

        if (activity.getActivityActiveObject() == null || activity.getActivityActiveObject().isEmpty()) {
            if (!handleActivityUrl(activity) &&
                    !handleNewPublisherActivity(activity) &&
                    !handleNewTitleActivity(activity) &&
                    !handleNewPageActivity(activity) &&
                    !handleNewPageActivity(activity) &&
                    !handleNewIssueActivity(activity)) {
                handlePlaylistUpdatedActivity(activity);
            }
        } else {
            // With an explicit active object, only the named handler runs and its result is
            // ignored. An unknown value does nothing.
            switch (activity.getActivityActiveObject()) {
                case "url":
                    handleActivityUrl(activity);
                    break;
                case "publisher":
                    handleNewPublisherActivity(activity);
                    break;
                case "title":
                    handleNewTitleActivity(activity);
                    break;
                case "issue":
                    handleNewIssueActivity(activity);
                    break;
                case "page":
                    handleNewPageActivity(activity);
                    break;
                case "playlist":
                    handlePlaylistUpdatedActivity(activity);
                    break;
            }

        }
    }

    /**
     * The title is handed over by storing it on the Engine instance before the screen starts; the
     * intent carries no extras. Returns false, opening nothing, when the activity has no title.
     */
    private boolean handleNewTitleActivity(Activity activity) {
        if (activity.getActivityTitle() != null) {
            Engine.getInstance().currentTitle = activity.getActivityTitle();
            Intent intent = new Intent(mContext, TitleDetailsActivity.class);
            mContext.startActivity(intent);
            return true;
        }
        return false;
    }

    /**
     * Needs both a page and its issue. If every page is already loaded, the issue opens at once at
     * the matching page. Otherwise the pages are fetched first behind a progress dialog. In both
     * paths it returns true immediately, before any fetch finishes.
     */
    private boolean handleNewPageActivity(Activity activity) {
        if (activity.getActivityPage() != null && activity.getActivityIssue() != null) {
            // The AtomicInteger serves as a mutable page holder that is shared with the fetch
            // callback.
            AtomicInteger page = new AtomicInteger();
            if (activity.getActivityIssue().allPagesAreAvailable()) {
                page.set(findIndexForPage(activity));
                OpenIssuesHelper.updateLocalCacheForIssue(activity.getActivityIssue(), page.get(), mContext);
                IssueReaderHelper.openIssue(activity.getActivityIssue(), mContext);
            } else {
                // The dialog is indeterminate and not cancelable, so the user cannot close it. It
                // stays up until code dismisses it, which onNewPageActivityLoaded does first.
                ProgressDialog progressDialog = ProgressDialog.show(mContext, mContext.getString(R.string.loading_issue), "", true, false);
                ParseObject.fetchAllIfNeededInBackground(activity.getActivityIssue().getPagesRawList(), new ActivityFeedNewPageCallback(this, progressDialog, page, activity));
            }
            return true;
        }
        return false;
    }

    /**
     * Closes the dialog and opens the issue at the activity's page once the pages are fetched, or
     * shows an error toast.
     */
    public void onNewPageActivityLoaded(ProgressDialog progressDialog, AtomicInteger page, Activity activity, List<Page> parseObjects, ParseException e) {
        // Dismissing before checking the result clears the dialog on both the success and the
        // error path.
        progressDialog.dismiss();
        if (e == null) {
            // These are the same three steps as the direct path in handleNewPageActivity, now run
            // with the pages fetched.
            page.set(findIndexForPage(activity));
            OpenIssuesHelper.updateLocalCacheForIssue(activity.getActivityIssue(), page.get(), mContext);
            IssueReaderHelper.openIssue(activity.getActivityIssue(), mContext);
        } else {
            Toast.makeText(mContext, R.string.error_loading_comic, Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * A linear search by objectId. Example: if the activity's page matches the third page, the
     * result is 2. No match returns 0, so the issue opens at its first page.
     */
    private int findIndexForPage(Activity activity) {
        for (Page p : activity.getActivityIssue().getPages()) {
            if (activity.getActivityPage().getObjectId().equals(p.getObjectId())) {
                return activity.getActivityIssue().getPages().indexOf(p);
            }
        }
        return 0;
    }

    /**
     * Both the issue and its title are stored on the Engine instance before the reader opens. A
     * missing issue shows a long error toast and returns false, which lets the banner fallback
     * chain go on.
     */
    private boolean handleNewIssueActivity(Activity activity) {
        if (activity.getActivityIssue() != null) {
            Engine.getInstance().currentIssue = activity.getActivityIssue();
            Engine.getInstance().currentTitle = Engine.getInstance().currentIssue.getTitle();
            IssueReaderHelper.openIssue(Engine.getInstance().currentIssue, mContext);
            return true;
        } else {
            Toast.makeText(mContext, R.string.error_loading_comic, Toast.LENGTH_LONG).show();
            return false;
        }
    }

    /**
     * The intent asks for the issue's comments, starting at page number 0. The issue and title are
     * stored on the Engine instance as for opening the issue.
     */
    private void handleNewIssueCommentActivity(Activity activity) {
        if (activity.getActivityIssue() != null) {
            Engine.getInstance().currentIssue = activity.getActivityIssue();
            Engine.getInstance().currentTitle = Engine.getInstance().currentIssue.getTitle();
            Intent intent = new Intent(mContext, CommentsActivity.class);
            intent.putExtra("commentsFor", CommentsActivity.COMMENTS_ISSUE);
            intent.putExtra("commentsPageNo", 0);
            mContext.startActivity(intent);
        } else {
            Toast.makeText(mContext, R.string.error_loading_comic, Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Stores the publisher on the Engine instance and opens its details screen. Returns false,
     * with no message, when there is no publisher.
     */
    private boolean handleNewPublisherActivity(Activity activity) {
        if (activity.getActivityPublisher() != null) {
            Engine.getInstance().currentPublisher = activity.getActivityPublisher();
            Intent intent = new Intent(mContext, PublisherDetailsActivity.class);
            mContext.startActivity(intent);
            return true;
        }
        return false;
    }

    /**
     * A null playlist does nothing and shows no message, even when this is the last step of the
     * banner fallback chain.
     */
    private void handlePlaylistUpdatedActivity(Activity activity) {
        if (activity.getActivityPlaylist() != null) {
            Engine.getInstance().currentPlaylist = activity.getActivityPlaylist();
            Intent intent = new Intent(mContext, PlaylistDetailActivity.class);
            mContext.startActivity(intent);
        }
    }

    /**
     * A null or empty URL returns false. Otherwise the URL is parsed into a Uri and handed to
     * whatever app handles ACTION_VIEW.
     */
    private boolean handleActivityUrl(Activity activity) {
        if (activity.getActivityUrl() != null && !activity.getActivityUrl().isEmpty()) {
            Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(activity.getActivityUrl()));
            mContext.startActivity(intent);
            return true;
        }
        return false;
    }

    private void handleCommentTypeActivity(Activity activity) {

        if (activity.getActivityComment() != null) {
            Intent intent = new Intent(mContext, RepliesActivity.class);
            // The id passed is the parent's, so the replies screen opens on the thread that the
            // reply belongs to, not on the reply itself.
            intent.putExtra("commentId",
                    activity.getActivityComment().getParentComment().getObjectId());
            mContext.startActivity(intent);
        }
    }

    @Override
    public int getItemCount() {
        // A null list counts as empty. This is the only method here that allows null.
        return mActivityList != null ? mActivityList.size() : 0;
    }

    /**
     * The constructor is private, so create is the only way to build one. Every view is looked up
     * once there and kept in public final fields, which the adapter and the static binders read
     * directly.
     */
    public static class StoryViewHolder extends RecyclerView.ViewHolder {
        public final View rootView;
        /**
         * A rounded Parse image view that takes a radius and ParseFile loads. Picasso also loads
         * into it for issue, title and page sources.
         */
        public final RoundedParseImageView leftImageView;
        public final TextView storyContentTextView;
        /**
         * Filled either from ParseFiles or by Picasso, depending on the source that was chosen.
         */
        public final ParseImageView rightImageView;
        public final TextView timeStampTextView;
        public final TextView nameTextView;
        public final TextView sourceTextView;
        public final TextView typeTextView;
        public final TextView headerTextView;
        /**
         * The single main image. The loaders toggle it against the six play tiles, which make up
         * the grid shown for playlists without a cover.
         */
        public final ImageView storyImageView;
        public final ImageView play01imageView;
        public final ImageView play02imageView;
        public final ImageView play03imageView;
        public final ImageView play04imageView;
        public final ImageView play05imageView;
        public final ImageView play06imageView;
        /**
         * The left01 to left04 tiles form the 2x2 grid that onRightImageStoryLoaded shows in place
         * of rightImageView.
         */
        public final ImageView left01ImageView;
        public final ImageView left02ImageView;
        public final ImageView left03ImageView;
        public final ImageView left04ImageView;

        private StoryViewHolder(View rootView, RoundedParseImageView leftImageView, TextView storyContentTextView,
                                ParseImageView rightImageView, TextView timeStampTextView, TextView nameTextView,
                                TextView sourceTextView, TextView typeTextView, TextView headerTextView,
                                ImageView storyImageView, ImageView play01imageView, ImageView play02imageView,
                                ImageView play03imageView, ImageView play04imageView, ImageView play05imageView,
                                ImageView play06imageView, ImageView left01ImageView, ImageView left02ImageView,
                                ImageView left03ImageView, ImageView left04ImageView) {
            super(rootView);
            this.rootView = rootView;
            this.leftImageView = leftImageView;
            this.storyContentTextView = storyContentTextView;
            this.rightImageView = rightImageView;
            this.timeStampTextView = timeStampTextView;
            this.nameTextView = nameTextView;
            this.sourceTextView = sourceTextView;
            this.typeTextView = typeTextView;
            this.headerTextView = headerTextView;
            this.storyImageView = storyImageView;
            this.play01imageView = play01imageView;
            this.play02imageView = play02imageView;
            this.play03imageView = play03imageView;
            this.play04imageView = play04imageView;
            this.play05imageView = play05imageView;
            this.play06imageView = play06imageView;
            this.left01ImageView = left01ImageView;
            this.left02ImageView = left02ImageView;
            this.left03ImageView = left03ImageView;
            this.left04ImageView = left04ImageView;
        }

        /**
         * Each cast must match the view class declared in story_list_item, or it throws
         * ClassCastException. The ids follow the layout's own spelling, which differs between the
         * play and left tiles.
         */
        public static StoryViewHolder create(View rootView) {
            RoundedParseImageView leftImageView = (RoundedParseImageView) rootView
                    .findViewById(R.id.leftImageView);
            TextView storyContentTextView = (TextView) rootView
                    .findViewById(R.id.storyContentTextView);
            ParseImageView rightImageView = (ParseImageView) rootView
                    .findViewById(R.id.rightImageView);
            TextView timeStampTextView = (TextView) rootView
                    .findViewById(R.id.timeStampTextView);
            TextView nameTextView = (TextView) rootView
                    .findViewById(R.id.nameTextView);
            TextView sourceTextView = (TextView) rootView
                    .findViewById(R.id.sourceTextView);
            TextView typeTextView = (TextView) rootView
                    .findViewById(R.id.typeTextView);
            TextView headerTextView = (TextView) rootView
                    .findViewById(R.id.headerTextView);
            ImageView storyImageView = (ImageView) rootView
                    .findViewById(R.id.storyImageView);
            ImageView play01imageView = (ImageView) rootView
                    .findViewById(R.id.playList01ImageView);
            ImageView play02imageView = (ImageView) rootView
                    .findViewById(R.id.playList02ImageView);
            ImageView play03imageView = (ImageView) rootView
                    .findViewById(R.id.playList03ImageView);
            ImageView play04imageView = (ImageView) rootView
                    .findViewById(R.id.playList04ImageView);
            ImageView play05imageView = (ImageView) rootView
                    .findViewById(R.id.playList05ImageView);
            ImageView play06imageView = (ImageView) rootView
                    .findViewById(R.id.playList06ImageView);
            ImageView left01ImageView = (ImageView) rootView
                    .findViewById(R.id.left01imageView);
            ImageView left02ImageView = (ImageView) rootView
                    .findViewById(R.id.left02imageView);
            ImageView left03ImageView = (ImageView) rootView
                    .findViewById(R.id.left03imageView);
            ImageView left04ImageView = (ImageView) rootView
                    .findViewById(R.id.left04imageView);
            return new StoryViewHolder(rootView, leftImageView,
                    storyContentTextView, rightImageView, timeStampTextView,
                    nameTextView, sourceTextView, typeTextView, headerTextView,
                    storyImageView, play01imageView, play02imageView, play03imageView,
                    play04imageView, play05imageView, play06imageView, left01ImageView,
                    left02ImageView, left03ImageView, left04ImageView);
        }
    }

    /**
     * A banner row needs only its root view, for sizing and taps, and one image view, so the
     * holder keeps just those two.
     */
    public static class BannerAdViewHolder extends RecyclerView.ViewHolder {
        public final View rootView;
        public final ImageView bannerAdImageView;

        private BannerAdViewHolder(View rootView, ImageView imageView) {
            super(rootView);
            this.rootView = rootView;
            this.bannerAdImageView = imageView;
        }

        /**
         * The image is looked up once from the inflated banner_ad_list_item layout and reused on
         * every bind.
         */
        public static BannerAdViewHolder create(View rootView) {
            ImageView bannerAdImageView = (ImageView) rootView
                    .findViewById(R.id.bannerAdImageView);

            return new BannerAdViewHolder(rootView, bannerAdImageView);
        }
    }


}
