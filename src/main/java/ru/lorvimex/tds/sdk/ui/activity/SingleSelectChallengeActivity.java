/*
 * Native challenge screen for picking one option. onCreate hands the label and option list to a
 * SingleSelectChallengeFragment. The submit button sends the tag of the checked radio button and
 * the whitelisting answer to the challenge controller, or aborts when the radio group is missing
 * from the layout.
 */
package ru.lorvimex.tds.sdk.ui.activity;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.RadioButton;
import android.widget.RadioGroup;

import androidx.fragment.app.Fragment;

import ru.lorvimex.tds.sdk.R;
import ru.lorvimex.tds.sdk.model.ResendChallengeIndicator;

import unnamed.NativeChallengeActivity;
import unnamed.SingleSelectChallengeFragment;

public class SingleSelectChallengeActivity extends NativeChallengeActivity {

	private void onSubmitClicked(View view) {
		
		final RadioGroup group = findViewById(R.id.radioGroupChallengeSelectInfo);
		if (group != null) {

			final int checkedId = group.getCheckedRadioButtonId();
			String selectedTag = null;
			// RadioGroup reports -1 when nothing is checked, so submitting without a choice sends
			// null as the challenge data.
			if (checkedId >= 0) {
				final RadioButton radioButton = findViewById(checkedId);
				if (radioButton != null) {
					// The tag is cast to String, so each option button has to carry a string tag.
					selectedTag = (String) radioButton.getTag();
				}
			}

			disableUi();

			String whitelistingStatus;
			whitelistingCheckBox = findViewById(R.id.whitelistingInfoText);

			// A visible whitelisting box gives Y or N by its state, and a hidden one gives null.
			if (whitelistingCheckBox.getVisibility() == View.VISIBLE)
				whitelistingStatus = whitelistingCheckBox.isChecked() ? "Y" : "N";
			else
				whitelistingStatus = null;

			challengeController.submit(this, selectedTag,
					ResendChallengeIndicator.NO, false,
								whitelistingStatus);

		} else challengeController.abort();
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		final Intent intent = getIntent();

		CharSequence challengeInfoLabel;
		//  Get label customization to replace default labels
		if (uiCustomization != null)
			challengeInfoLabel = applyLabelCustomization(intent.getStringExtra("challengeInfoLabel"), uiCustomization.getLabelCustomization());
		else
			challengeInfoLabel = intent.getStringExtra("challengeInfoLabel");

		final Fragment fragment;

		fragment = new SingleSelectChallengeFragment();
		final Bundle arguments = new Bundle();
		arguments.putCharSequence("challengeInfoLabel", challengeInfoLabel);
		arguments.putParcelableArrayList("challengeSelectInfo", intent.getParcelableArrayListExtra("challengeSelectInfo"));
		fragment.setArguments(arguments);

		getSupportFragmentManager()
				.beginTransaction()
				.replace(R.id.challengeFragmentContainer, fragment)
				.commit();

		submitButton.setOnClickListener(this::onSubmitClicked);
	}
}
