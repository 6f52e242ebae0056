/*
 * Native challenge screen for picking several options. onCreate hands the label and option list to
 * a MultiSelectChallengeFragment. The submit button gathers the tags of all checked boxes and
 * sends them to the challenge controller with the whitelisting answer.
 */
package ru.lorvimex.tds.sdk.ui.activity;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.CheckBox;
import android.widget.LinearLayout;

import androidx.fragment.app.Fragment;

import java.util.ArrayList;
import java.util.List;

import ru.lorvimex.tds.sdk.R;
import ru.lorvimex.tds.sdk.model.ResendChallengeIndicator;

import unnamed.MultiSelectChallengeFragment;
import unnamed.NativeChallengeActivity;
import unnamed.SdkUtils;

public class MultiSelectChallengeActivity extends NativeChallengeActivity {

	private void onSubmitClicked(View view) {

		final LinearLayout group = findViewById(R.id.layChallengeSelectInfoGroup);
		// If the option group is missing from the layout, the challenge is aborted instead of
		// submitted.
		if (group != null) {

			final List<String> selectedTags = new ArrayList<>();
			// Each child of the group is cast to CheckBox, so the group must hold only check
			// boxes. The tag of each checked box is collected in child order.
			for (int i = 0; i < group.getChildCount(); i++) {
				final CheckBox checkBox = (CheckBox) group.getChildAt(i);
				if (checkBox.isChecked()) {
					selectedTags.add((String) checkBox.getTag());
				}
			}

			disableUi();
			// SdkUtils.listToString turns the selected tags into the challenge data string; with
			// nothing checked, the list it receives is empty.
			String challengeData = SdkUtils.listToString(selectedTags);

			String whitelistingStatus;
			whitelistingCheckBox = findViewById(R.id.whitelistingInfoText);

			// A visible whitelisting box sends Y or N by its state, and a hidden one sends null.
			if (whitelistingCheckBox.getVisibility() == View.VISIBLE)
				whitelistingStatus = whitelistingCheckBox.isChecked() ? "Y" : "N";
			else
				whitelistingStatus = null;

			challengeController.submit(this, challengeData, ResendChallengeIndicator.NO, false, whitelistingStatus);

		} else challengeController.abort();
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		final Intent intent = getIntent();

		CharSequence challengeInfoLabel;
		if(uiCustomization != null) {

			//  Get label customization to replace default labels
			challengeInfoLabel = applyLabelCustomization(intent.getStringExtra("challengeInfoLabel"), uiCustomization.getLabelCustomization());
		}
		else {
			challengeInfoLabel = intent.getStringExtra("challengeInfoLabel");
		}

		final Bundle arguments = new Bundle();
		arguments.putCharSequence("challengeInfoLabel", challengeInfoLabel);
		arguments.putParcelableArrayList("challengeSelectInfo", intent.getParcelableArrayListExtra("challengeSelectInfo"));

		final Fragment fragment;

		fragment = new MultiSelectChallengeFragment();
		
		fragment.setArguments(arguments);

		getSupportFragmentManager()
				.beginTransaction()
				.replace(R.id.challengeFragmentContainer, fragment)
				.commit();

		submitButton.setOnClickListener(this::onSubmitClicked);
	}
}
