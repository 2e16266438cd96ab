/*
 * Sets up the app's libraries each time the process starts, before any activity runs. These are
 * crash reporting, the Parse model subclasses and client, an automatic Parse user with push and
 * installation links, the Firebase client, Picasso with a disk cache, and Amplitude event
 * tracking. It also clears stored preference files, one of them only on the first launch that
 * finds its flag unset. The application context is kept in a static field so code without a
 * Context can reach it through getAppContext.
 */
package com.drabeza.powfolio.platform;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;

import androidx.multidex.MultiDexApplication;

import com.amplitude.api.Amplitude;
import com.drabeza.powfolio.R;
import com.drabeza.powfolio.models.parse.Activity;
import com.drabeza.powfolio.models.parse.Category;
import com.drabeza.powfolio.models.parse.Comment;
import com.drabeza.powfolio.models.parse.Credit;
import com.drabeza.powfolio.models.parse.ExternalLink;
import com.drabeza.powfolio.models.parse.Genre;
import com.drabeza.powfolio.models.parse.Issue;
import com.drabeza.powfolio.models.parse.IssueLike;
import com.drabeza.powfolio.models.parse.IssueRating;
import com.drabeza.powfolio.models.parse.Language;
import com.drabeza.powfolio.models.parse.OpenIssue;
import com.drabeza.powfolio.models.parse.Page;
import com.drabeza.powfolio.models.parse.Person;
import com.drabeza.powfolio.models.parse.Playlist;
import com.drabeza.powfolio.models.parse.PlaylistFollow;
import com.drabeza.powfolio.models.parse.PlaylistItem;
import com.drabeza.powfolio.models.parse.Publisher;
import com.drabeza.powfolio.models.parse.PublisherLike;
import com.drabeza.powfolio.models.parse.Region;
import com.drabeza.powfolio.models.parse.ShortLink;
import com.drabeza.powfolio.models.parse.Subscription;
import com.drabeza.powfolio.models.parse.Title;
import com.drabeza.powfolio.models.parse.TitleFavorite;
import com.drabeza.powfolio.models.parse.TitleRating;
import com.drabeza.powfolio.models.parse.User;
import com.drabeza.powfolio.models.parse.UserFeedback;
import com.drabeza.powfolio.utils.Constants;
import com.drabeza.powfolio.utils.PowFolioHelper;
import com.crashlytics.android.Crashlytics;
import com.firebase.client.Firebase;
import com.jakewharton.picasso.OkHttp3Downloader;
import com.parse.Parse;
import com.parse.ParseException;
import com.parse.ParseInstallation;
import com.parse.ParseObject;
import com.parse.ParsePush;
import com.parse.ParseUser;
import com.parse.SaveCallback;
import com.squareup.picasso.Picasso;

import io.fabric.sdk.android.Fabric;

import okhttp3.Cache;
import okhttp3.OkHttpClient;

public class PowFolio extends MultiDexApplication {
    /**
     * Application context, which lives as long as the process; null until onCreate runs.
     */
    private static Context context;

    @Override
    public void onCreate() {
        super.onCreate();
        context = getApplicationContext();
        Fabric.with(this, new Crashlytics());

        // Parse requires each ParseObject subclass to be registered before Parse.initialize, so
        // these calls must stay above it; a model left out comes back from queries as a plain
        // ParseObject, and casts to the subclass fail.
        ParseObject.registerSubclass(Category.class);
        ParseObject.registerSubclass(Genre.class);
        ParseObject.registerSubclass(OpenIssue.class);
        ParseObject.registerSubclass(Page.class);
        ParseObject.registerSubclass(Person.class);
        ParseObject.registerSubclass(Publisher.class);
        ParseObject.registerSubclass(Title.class);
        ParseObject.registerSubclass(TitleFavorite.class);
        ParseObject.registerSubclass(TitleRating.class);
        ParseObject.registerSubclass(Issue.class);
        ParseObject.registerSubclass(IssueLike.class);
        ParseObject.registerSubclass(User.class);
        ParseObject.registerSubclass(IssueRating.class);
        ParseObject.registerSubclass(ShortLink.class);
        ParseObject.registerSubclass(Activity.class);
        ParseObject.registerSubclass(Playlist.class);
        ParseObject.registerSubclass(PlaylistItem.class);
        ParseObject.registerSubclass(Subscription.class);
        ParseObject.registerSubclass(PlaylistFollow.class);
        ParseObject.registerSubclass(Credit.class);
        ParseObject.registerSubclass(Language.class);
        ParseObject.registerSubclass(Region.class);
        ParseObject.registerSubclass(PublisherLike.class);
        ParseObject.registerSubclass(Comment.class);
        ParseObject.registerSubclass(UserFeedback.class);
        ParseObject.registerSubclass(ExternalLink.class);

        Parse.initialize(new Parse.Configuration.Builder(this)
                .server(getString(R.string.parse_server_url))
                .clientKey(getString(R.string.parse_client_key))
                .applicationId(getString(R.string.parse_application_id))
                .build()
        );

        // Automatically create a new user for parse
        ParseUser.enableAutomaticUser();

        // Gives the Firebase client its Android context before any Firebase reference is used.
        Firebase.setAndroidContext(this);

        // Subscribes this installation to the "global" push channel in the background; the outcome
        // is only logged.
        ParsePush.subscribeInBackground("global", new SaveCallback() {
            @Override
            public void done(ParseException e) {
                if (e == null) {
                    Log.d("com.parse.push", "successfully subscribed to the broadcast channel.");
                } else {
                    Log.e("com.parse.push", "failed to subscribe for push", e);
                }
            }
        });

        User.setRegionToDeviceDefault(false);
        User.setDefaultLanguageForCurrentUserIfEmptyOrNull(false);

        // With automatic users enabled, getCurrentUser returns an anonymous user here rather than
        // null. Only after that user saves does the code request a Firebase token and refresh the
        // user from the server.
        ParseUser.getCurrentUser().saveInBackground(e -> {
            if (e == null) {
                PowFolioHelper.generateFirebaseToken(null);
                ParseUser.getCurrentUser().fetchInBackground();
            }
        });

        // Links this device's installation to the current user and saves it in the background,
        // alongside the user save above.
        ParseInstallation.getCurrentInstallation().put("user", ParseUser.getCurrentUser());
        ParseInstallation.getCurrentInstallation().saveInBackground();

        // Configure Picasso's disk cache
        Picasso.Builder builder = new Picasso.Builder(this);
        OkHttpClient.Builder client = new OkHttpClient.Builder();
        // 64 * 1024 * 1024 gives a 67,108,864-byte (64 MiB) HTTP cache in the app's cache
        // directory, which OkHttp uses for every image Picasso downloads.
        client.cache(new Cache(getCacheDir(), 64 * 1024 * 1024));
        builder.downloader(new OkHttp3Downloader(client.build()));
        Picasso built = builder.build();
        // setSingletonInstance may be called only once and before the default instance is first
        // used, otherwise it throws IllegalStateException; running it in Application.onCreate
        // keeps it ahead of every screen.
        Picasso.setSingletonInstance(built);

        // Checks if open issues cleared once and in case not - clears them
        SharedPreferences openIssuesPrefs = getSharedPreferences(Constants.getSharedPreferences(
                "GraphiteOpenIssues"), MODE_PRIVATE);
        // Editor.clear() is applied before the puts of the same edit, whatever the call order, so
        // the flag written next survives and the file is wiped only on the first launch that finds
        // no flag.
        if (!openIssuesPrefs.getBoolean("GraphiteOpenIssuesCleared", false)) {
            SharedPreferences.Editor editor = openIssuesPrefs.edit();
            editor.clear();
            editor.putBoolean("GraphiteOpenIssuesCleared", true);
            editor.apply();
        }

        // Clears legacy shared preferences
        getSharedPreferences("nullGraphiteSubscriptions", MODE_PRIVATE)
                .edit().clear().apply();
        getSharedPreferences("nullGraphiteGeneralStuff", MODE_PRIVATE)
                .edit().clear().apply();
        getSharedPreferences("nullGraphiteLibraryIssues", MODE_PRIVATE)
                .edit().clear().apply();
        getSharedPreferences("nullGraphiteOfflineIssues", MODE_PRIVATE)
                .edit().clear().apply();
        getSharedPreferences("nullGraphiteOpenIssuesCleared", MODE_PRIVATE)
                .edit().clear().apply();
        getSharedPreferences("nullGraphiteRatings", MODE_PRIVATE)
                .edit().clear().apply();

        // Amplitude
        Amplitude.getInstance().initialize(this, "YOUR_AMPLITUDE_API_KEY").enableForegroundTracking(this);
        // Two events are logged on every launch.
        Amplitude.getInstance().logEvent("launched");
        Amplitude.getInstance().logEvent("launched_android");
    }

    public static Context getAppContext() {
        return context;
    }
}
