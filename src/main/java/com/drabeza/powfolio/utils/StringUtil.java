package com.drabeza.powfolio.utils;

import android.text.SpannableString;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.TextPaint;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.view.View;
import android.view.ViewTreeObserver;
import android.widget.TextView;

/**
 * String helpers.
 */
public class StringUtil {

    public static boolean isNullOrEmpty(String value) {
        return null == value || value.isEmpty();
    }

    /**
     * Cuts the text view's current text to maxLines, ending with a clickable expandText that shows
     * the whole text; a tap on the whole text then collapses it again. With viewMore false the
     * whole text is shown. Text that fits in maxLines is left as it is.
     */
    public static void makeTextViewResizable(final TextView textView, final int maxLines,
                                             final String expandText, final boolean viewMore) {
        // The full text is kept in the tag, so the toggles can restore it.
        textView.setTag(textView.getText());
        resize(textView, maxLines, expandText, viewMore);
    }

    private static void resize(final TextView textView, final int maxLines,
                               final String expandText, final boolean viewMore) {
        textView.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                textView.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                CharSequence fullText = (CharSequence) textView.getTag();

                if (!viewMore) {
                    SpannableString expanded = new SpannableString(fullText);
                    expanded.setSpan(new ClickableSpan() {
                        @Override
                        public void onClick(View widget) {
                            resize(textView, maxLines, expandText, true);
                        }

                        @Override
                        public void updateDrawState(TextPaint ds) {
                            // The expanded text keeps its normal look.
                        }
                    }, 0, expanded.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                    textView.setText(expanded, TextView.BufferType.SPANNABLE);
                    return;
                }

                if (null == textView.getLayout() || textView.getLineCount() <= maxLines) {
                    return;
                }

                // Leaves room on the last line for a space and the expand text.
                int lineEnd = textView.getLayout().getLineEnd(maxLines - 1);
                int cutEnd = Math.max(0, Math.min(fullText.length(), lineEnd) - expandText.length() - 1);
                SpannableStringBuilder collapsed = new SpannableStringBuilder(fullText.subSequence(0, cutEnd));
                collapsed.append(" ");
                int start = collapsed.length();
                collapsed.append(expandText);
                collapsed.setSpan(new ClickableSpan() {
                    @Override
                    public void onClick(View widget) {
                        resize(textView, maxLines, expandText, false);
                    }
                }, start, collapsed.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                textView.setText(collapsed, TextView.BufferType.SPANNABLE);
                textView.setMovementMethod(LinkMovementMethod.getInstance());
            }
        });
        // Makes sure a layout pass follows, also when the text itself did not change.
        textView.requestLayout();
    }
}
