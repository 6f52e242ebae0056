package unnamed;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import ru.lorvimex.tds.sdk.R;

/** The out-of-band challenge's body: the additional info and (2.1.0) the label; the info text goes under the header. */
public class OutOfBandChallengeFragment extends Fragment {
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_oob_challenge, container, false);
        Bundle arguments = requireArguments();
        // The info text shows in the screen's own place for it, under the header.
        ((TextView) requireActivity().findViewById(R.id.tvChallengeInfoText)).setText(arguments.getCharSequence("challengeInfoText"));
        ((TextView) view.findViewById(R.id.tvChallengeAddInfo)).setText(arguments.getCharSequence("challengeAddInfo"));
        ((TextView) view.findViewById(R.id.tvChallengeInfoLabel)).setText(arguments.getCharSequence("challengeInfoLabel"));
        return view;
    }
}
