/*
 * Builds the single-select challenge body from the fragment's arguments: the label text stored
 * under challengeInfoLabel, and one radio button per ChallengeSelectInfoItem stored under
 * challengeSelectInfo, all added to a single RadioGroup.
 */
package unnamed;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import java.util.ArrayList;

import ru.lorvimex.tds.sdk.R;
import ru.lorvimex.tds.sdk.model.ChallengeSelectInfoItem;

/** The single-select challenge's body: one radio button per option, tagged with the option's key. */
public class SingleSelectChallengeFragment extends Fragment {
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_single_select_challenge, container, false);
        ((TextView) view.findViewById(R.id.tvChallengeInfoLabel)).setText(requireArguments().getCharSequence("challengeInfoLabel"));
        RadioGroup group = view.findViewById(R.id.radioGroupChallengeSelectInfo);
        // requireArguments throws if the fragment has no arguments, and the challengeSelectInfo
        // list must be present because the loop uses it without a null check.
        ArrayList<ChallengeSelectInfoItem> items = requireArguments().getParcelableArrayList("challengeSelectInfo");
        for (ChallengeSelectInfoItem item : items) {
            RadioButton button = new RadioButton(requireContext());
            // RadioGroup tracks the checked button by view id, so each new button needs a unique
            // generated id.
            button.setId(View.generateViewId());
            button.setText(item.value);
            // The user sees the value, while the key is kept as the tag, so the checked option's
            // key can be looked up later with findViewWithTag.
            button.setTag(item.key);
            group.addView(button);
        }
        return view;
    }
}
