/*
 * Inflates the text challenge layout and fills its info label from the fragment's arguments.
 */
package unnamed;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import ru.lorvimex.tds.sdk.R;

/** The text challenge's body: the info label and the entry field. */
public class ChallengeInfoFragment extends Fragment {
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_challenge_info, container, false);
        ((TextView) view.findViewById(R.id.tvChallengeInfoLabel)).setText(requireArguments().getCharSequence("challengeInfoLabel"));
        return view;
    }
}
