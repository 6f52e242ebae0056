/*
 * Native challenge screen for an out-of-band challenge. It passes the info text, the additional
 * info and, for 2.1.0 messages, the label to an OutOfBandChallengeFragment. Its submit button
 * tells the challenge controller to continue without challenge data.
 */
package ru.lorvimex.tds.sdk.ui.activity;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import androidx.fragment.app.Fragment;

import ru.lorvimex.tds.sdk.R;
import ru.lorvimex.tds.sdk.model.MessageVersion;
import ru.lorvimex.tds.sdk.model.ResendChallengeIndicator;

import unnamed.NativeChallengeActivity;
import unnamed.OutOfBandChallengeFragment;

public class OutOfBandChallengeActivity extends NativeChallengeActivity {

	private void onSubmitClicked(View view) {

		disableUi();

		// Sends null data and true as the fourth argument, where the other native challenge
		// screens send their entered data and false. No whitelisting answer is passed.
		challengeController.submit(this, null,	ResendChallengeIndicator.NO, true, null);
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		final Intent intent = getIntent();

		final String messageVersion = intent.getStringExtra("messageVersion");

		CharSequence challengeInfoText;
		CharSequence challengeAddInfo;
		CharSequence challengeInfoLabel;
		//  Get label customization to replace default labels
		if (uiCustomization != null) {
			challengeInfoText = applyLabelCustomization(intent.getStringExtra("challengeInfoText"), uiCustomization.getLabelCustomization());
			challengeAddInfo = applyLabelCustomization(intent.getStringExtra("challengeAddInfo"), uiCustomization.getLabelCustomization());
			challengeInfoLabel = applyLabelCustomization(intent.getStringExtra("challengeInfoLabel"), uiCustomization.getLabelCustomization());
		} else {
			challengeInfoText = intent.getStringExtra("challengeInfoText");
			challengeAddInfo = intent.getStringExtra("challengeAddInfo");
			challengeInfoLabel = intent.getStringExtra("challengeInfoLabel");
		}
		
		final Fragment fragment;

		fragment = new OutOfBandChallengeFragment();
		final Bundle arguments = new Bundle();
		arguments.putCharSequence("challengeInfoText", challengeInfoText);
		arguments.putCharSequence("challengeAddInfo", challengeAddInfo);
		//  The label is passed only for 2.1.0 messages
		if (MessageVersion.V2_1_0.toString().equals(messageVersion)) {
			arguments.putCharSequence("challengeInfoLabel", challengeInfoLabel);
		}
		fragment.setArguments(arguments);

		getSupportFragmentManager()
				.beginTransaction()
				.replace(R.id.challengeFragmentContainer, fragment)
				.commit();

		submitButton.setOnClickListener(this::onSubmitClicked);
	}
}
