// Local stand-in for com.parse.ui.widget.ParseImageView (ParseUI widget), which the registry does
// not serve here. It hands everything on to the served com.parse.ParseImageView
// (parseui-widget-android 0.0.1) and adds only what the app's callers use beyond it.
package com.parse.ui.widget;

import android.content.Context;
import android.util.AttributeSet;

import com.parse.ParseFile;

/**
 * An image view that loads a {@link ParseFile}; the loading is done by the superclass.
 */
public class ParseImageView extends com.parse.ParseImageView {

    private ParseFile mParseFile;

    /**
     * Creates the view from code.
     */
    public ParseImageView(Context context) {
        super(context);
    }

    /**
     * Creates the view when a layout inflates it.
     */
    public ParseImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * Creates the view when a layout inflates it with a default style.
     */
    public ParseImageView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    /**
     * Sets the file to show on the next load, and remembers it for {@link #getParseFile()}.
     */
    @Override
    public void setParseFile(ParseFile file) {
        mParseFile = file;
        super.setParseFile(file);
    }

    /**
     * Returns the file last given to {@link #setParseFile(ParseFile)} (Kotlin callers use it as
     * the {@code parseFile} property).
     */
    public ParseFile getParseFile() {
        return mParseFile;
    }
}
