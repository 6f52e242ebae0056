/*
 * Inflates the multi-select layout and sets its info label from the arguments. It then adds one
 * CheckBox per ChallengeSelectInfoItem to the group, in list order.
 */
package unnamed;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import java.util.ArrayList;

import ru.lorvimex.tds.sdk.R;
import ru.lorvimex.tds.sdk.model.ChallengeSelectInfoItem;

/** The multi-select challenge's body: one check box per option, tagged with the option's key. */
public class MultiSelectChallengeFragment extends Fragment {
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_multi_select_challenge, container, false);
        ((TextView) view.findViewById(R.id.tvChallengeInfoLabel)).setText(requireArguments().getCharSequence("challengeInfoLabel"));
        LinearLayout group = view.findViewById(R.id.layChallengeSelectInfoGroup);
        // An empty list leaves the group with no boxes.
        ArrayList<ChallengeSelectInfoItem> items = requireArguments().getParcelableArrayList("challengeSelectInfo");
        for (ChallengeSelectInfoItem item : items) {
            // Boxes are built in code against the fragment's context, not inflated from the
            // layout.
            CheckBox box = new CheckBox(requireContext());
            box.setText(item.value);
            // The tag keeps the option's key while the text shows its value, so a checked box
            // yields its key without matching on the label.
            box.setTag(item.key);
            group.addView(box);
        }
        return view;
    }
}
