/*
 * An indeterminate progress dialog for the given activity and theme that the user cannot cancel.
 * It records when it was built and sets a volatile flag when dismissed, so code on other threads
 * can tell whether it is still meant to be showing.
 */
package unnamed;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.res.ColorStateList;
import android.graphics.Color;
import android.os.Bundle;
import android.widget.ProgressBar;

/** The progress view shown while the SDK talks to the ACS; remembers when it was made and whether it was dismissed. */
public final class SdkProgressDialog extends ProgressDialog {
    public final long createdAt = System.currentTimeMillis();
    public volatile boolean dismissed;
    private final String color;

    public SdkProgressDialog(Activity activity, int theme, String color) {
        super(activity, theme);
        this.color = color;
        setIndeterminate(true);
        setCancelable(false);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        ProgressBar bar = findViewById(android.R.id.progress);
        // The tint needs the inflated progress bar, so it is applied here rather than in the
        // constructor; Color.parseColor throws on a malformed colour string.
        if (color != null && bar != null) {
            bar.setIndeterminateTintList(ColorStateList.valueOf(Color.parseColor(color)));
        }
    }

    @Override
    public void dismiss() {
        // The flag is set before super.dismiss, so it is already true while the dialog is being
        // torn down.
        dismissed = true;
        super.dismiss();
    }
}
