package unnamed;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;

import ru.lorvimex.tds.sdk.R;

/** A native (non-HTML) challenge screen: toolbar, header, the screen's fragment, whitelisting box and submit button. */
public abstract class NativeChallengeActivity extends BaseChallengeActivity {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.challenge_native_activity);
        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        setupToolbar();

        Intent intent = getIntent();
        ((TextView) findViewById(R.id.tvChallengeInfoHeader)).setText(intent.getStringExtra("challengeInfoHeader"));
        submitButton = findViewById(R.id.btnSubmit);
        submitButton.setText(intent.getStringExtra("submitAuthenticationLabel"));
        whitelistingCheckBox = findViewById(R.id.whitelistingInfoText);
        String whitelistingInfoText = intent.getStringExtra("whitelistingInfoText");
        whitelistingCheckBox.setText(whitelistingInfoText);
        whitelistingCheckBox.setVisibility(whitelistingInfoText != null ? View.VISIBLE : View.GONE);
    }
}
