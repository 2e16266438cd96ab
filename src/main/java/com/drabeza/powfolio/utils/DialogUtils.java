/*
 * Builds one-button AlertDialogs and uses them to show a fixed message that content is restricted
 * in the user's region.
 */
package com.drabeza.powfolio.utils;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.view.WindowManager;

import androidx.appcompat.app.AlertDialog;

abstract public class DialogUtils {
    public static Dialog createAlertDialog(final Context context, final String title,
                                           final String message, final String buttonTitle, final DialogInterface.OnClickListener onClickListener) {
        final AlertDialog.Builder builder = new AlertDialog.Builder(context);
        builder.setTitle(title);
        builder.setMessage(message);
        // Without a listener the button just dismisses the dialog.
        if(onClickListener!=null) {
            builder.setPositiveButton(buttonTitle, onClickListener);
        } else {
            builder.setPositiveButton(buttonTitle, (dialog, which) -> dialog.dismiss());
        }
        return builder.create();
    }

    public static void showRegionErrorDialog(Context context, DialogInterface.OnClickListener onClickListener) {
        try {
            createAlertDialog(context, "Content unavailable in your region!",
                    "We're sorry.  This content is restricted in your area.",
                    context.getString(android.R.string.ok), onClickListener).show();
        }
        catch (WindowManager.BadTokenException wmbte) {            }
    }
}
