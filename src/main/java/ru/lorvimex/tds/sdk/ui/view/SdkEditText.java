/*
 * An AppCompatEditText whose cursor colour can be set in code. setCursorColor builds a solid
 * GradientDrawable that is two density-independent pixels wide and one text size high, and
 * installs it as the cursor drawable.
 */
package ru.lorvimex.tds.sdk.ui.view;

import android.content.Context;
import android.graphics.drawable.GradientDrawable;
import android.os.Build;
import android.util.AttributeSet;

import androidx.annotation.RequiresApi;
import androidx.appcompat.widget.AppCompatEditText;

/** The text challenge's entry field, whose cursor colour the UI customization sets. */
public class SdkEditText extends AppCompatEditText {
    public SdkEditText(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * setTextCursorDrawable exists only from API 29, so callers must check the version before
     * calling this.
     */
    @RequiresApi(Build.VERSION_CODES.Q)
    public void setCursorColor(int color) {
        GradientDrawable cursor = new GradientDrawable();
        cursor.setColor(color);
        cursor.setSize((int) (2 * getResources().getDisplayMetrics().density), (int) getTextSize());
        setTextCursorDrawable(cursor);
    }
}
