package com.drabeza.powfolio.utils;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.widget.Toast;

import com.amplitude.api.Amplitude;
import com.drabeza.powfolio.R;
import com.drabeza.powfolio.models.parse.Issue;
import com.drabeza.powfolio.platform.Engine;
import com.drabeza.powfolio.screens.ReadIssueActivity;
import com.drabeza.powfolio.screens.ReadMangaIssueActivity;
import com.drabeza.powfolio.screens.ReadStripComicActivity;
import com.drabeza.powfolio.screens.ReadSwipeableWebtoonActivity;
import com.parse.ParseException;
import com.parse.ParseObject;

import java.util.List;

/**
 * This class provides a static way of opening an issue on the format it needs to be opened,
 * so we don't have to do a lot of coding over every class that needs to open an issue.
 */

public abstract class IssueReaderHelper {

    //Attributes for the bundle to open
    private static android.os.Bundle sExtrasBundle;

    /**
     * @param issue The issue we need to open
     * @param context The context for startActivityForResult
     * @param requestCode The request code to use when showActivityForResult
     */
    public static void openIssueForResult(Issue issue, Activity context, int requestCode){
        // No extras are set here, so any bundle still held in sExtrasBundle from an earlier call
        // that never reached the reader is applied to this one.
        requirementsCheck(issue, context, requestCode);
    }

    /**
     * @param issue The issue we need to open
     * @param context The context for startActivityForResult
     * @param requestCode The request code to use when showActivityForResult
     * @param extras The extras bundle to add to the activity
     */
    public static void openIssueForResult(Issue issue, Activity context, int requestCode, Bundle extras){
        sExtrasBundle = extras;
        requirementsCheck(issue, context, requestCode);
    }

    /**
     * @param issue The issue we need to open
     * @param context The context to use when startActivity
     * @param extras The extras bundle to add to the activity
     */
    public static void openIssue(Issue issue, Context context, Bundle extras){
        sExtrasBundle = extras;
        // Request code 0 takes the plain startActivity path, so any Context works here.
        requirementsCheck(issue, context, 0);
    }

    /**
     * @param issue The issue we need to open
     * @param context The context to use when startActivity
     */
    public static void openIssue(Issue issue, Context context){
        // Request code 0 is the signal for a plain startActivity, so callers of the for-result
        // overloads must never pass 0.
        requirementsCheck(issue, context, 0);
    }

    //Method that checks whether the issue can be opened or not
    private static void requirementsCheck(Issue issue, Context context, final int requestCode){
        // Each failed check ends the call without opening anything; the context may be null, in
        // which case the check fails silently.
        if(issue == null){
            if(context != null){
                Toast.makeText(context, R.string.error_loading_comic, Toast.LENGTH_SHORT).show();
            }
            return;
        }

        //We check the user can view the issue by the rule.
        if(!PowFolioHelper.canOpenIssueWithRule(issue)){
            if(context != null){
                PowFolioHelper.displayBlockedIssueDueRule(issue, context);
            }

            return;
        }

        //At this point, we check the user is allowed to view the issue by its region
        if(!issue.userRegionIsAllowedToReadIssue()){
            if(context != null){
                DialogUtils.showRegionErrorDialog(context, null);
            }

            return;
        }

        // When pages are already loaded the reader opens synchronously; otherwise it opens from
        // the fetch callback.
        if (issue.allPagesAreAvailable()) {
            openReaderForIssue(issue, context, requestCode);
        }
        else {
            //At this point, we need to load the pages of the issue in case they're not available,
            //we need to show the progress dialog for this
            ProgressDialog progressDialog = null;

            try{
                // A non-Activity context throws ClassCastException here, which is caught below so
                // the pages still load without a dialog; a finishing Activity aborts the open
                // entirely.
                if(context == null || ((Activity) context).isFinishing()){
                    return;
                }
                progressDialog = ProgressDialog.show(context, context.getString(R.string.loading_issue), "", true, false);
            }
            //A non-activity context still loads the pages, just without a dialog
            catch(ClassCastException | IllegalArgumentException ex){}

            // The lambda needs an effectively final reference, and the dialog may be null when
            // none could be shown.
            final ProgressDialog theProgressDialog = progressDialog;

            // The callback runs after the fetch, so the Activity may be gone by then;
            // sExtrasBundle also stays set until the reader opens.
            ParseObject.fetchAllIfNeededInBackground(issue.getPagesRawList(), (list, e) -> {
                if (null != theProgressDialog) {
                    if (theProgressDialog.isShowing()) {
                        theProgressDialog.dismiss();
                    }
                }
                if (e != null) {
                    // On a failed fetch sExtrasBundle is not cleared, so it carries over to the
                    // next open call.
                    Toast.makeText(context, R.string.error_loading_comic, Toast.LENGTH_LONG).show();
                }
                else {
                    openReaderForIssue(issue, context, requestCode);
                }
            });
        }
    }

    //At this point, we open the reader that depends on the issue we are opening
    private static void openReaderForIssue(Issue currentIssue, Context context,
                                           int requestCode) {
        if(context == null){
            return;
        }

        Intent intent = null;

        // Every branch stores the issue in the Engine and fills currentTitle only if it is empty;
        // only the reader activity differs. Unknown reader types fall through to the comic reader.
        switch( currentIssue.getReaderType() ) {
            case "webtoon": {
                //Check the current oPenedIssue for the engine
                Engine.getInstance().currentIssue = currentIssue;
                if (Engine.getInstance().currentTitle == null) {
                    Engine.getInstance().currentTitle = currentIssue.getTitle();
                }

                intent = new Intent(context, ReadSwipeableWebtoonActivity.class);
                break;
            }
            case "jmanga":
                //Check the current oPenedIssue for the engine
                Engine.getInstance().currentIssue = currentIssue;
                if (Engine.getInstance().currentTitle == null) {
                    Engine.getInstance().currentTitle = currentIssue.getTitle();
                }
                intent = new Intent(context, ReadMangaIssueActivity.class);
                break;
            case "webcomic":
                //Check the current oPenedIssue for the engine
                Engine.getInstance().currentIssue = currentIssue;
                if (Engine.getInstance().currentTitle == null) {
                    Engine.getInstance().currentTitle = currentIssue.getTitle();
                }

                intent = new Intent(context, ReadStripComicActivity.class);
                break;
            case "comic":
            default:
                //Check the current oPenedIssue for the engine
                Engine.getInstance().currentIssue = currentIssue;
                if (Engine.getInstance().currentTitle == null) {
                    Engine.getInstance().currentTitle = currentIssue.getTitle();
                }

                intent = new Intent(context, ReadIssueActivity.class);
                break;
        }

        // Needed when starting from a non-Activity context; it is added for every reader type
        // on the plain start path only, since a new task would cancel a for-result start.
        if(requestCode == 0){
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        }

        if(sExtrasBundle != null){
            intent.putExtras(sExtrasBundle);
        }

        //If the requestCode is different from 0, we start the activity for result
        if(requestCode != 0){
            ((Activity) context).startActivityForResult(intent, requestCode);
        }
        else{
            context.startActivity(intent);
        }

        // Cleared after each successful open so the bundle is used only once.
        sExtrasBundle = null;

        //Now log the amplitude event
        Amplitude.getInstance().logEvent("issue_opened");
    }
}
