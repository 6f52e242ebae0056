/*
 * Relays a challenge screen's answer or abort to the ChallengeDataCallback it was built with,
 * keeping no state of its own.
 */
package unnamed;

import android.app.Activity;

import ru.lorvimex.tds.sdk.challenge.ChallengeDataCallback;
import ru.lorvimex.tds.sdk.model.ResendChallengeIndicator;

/** A challenge screen's way back to its transaction: submit the answer or abort. */
public final class ChallengeController {
    private final ChallengeDataCallback callback;

    public ChallengeController(ChallengeDataCallback callback) {
        this.callback = callback;
    }

    /**
     * A resend request comes in with null challenge data and ResendChallengeIndicator.YES, as
     * NativeChallengeActivity sends it.
     */
    public void submit(Activity activity, String challengeData, ResendChallengeIndicator resendChallenge,
                       boolean oobContinue, String whitelistingDataEntry) {
        callback.onChallengeData(activity, challengeData, resendChallenge, oobContinue, whitelistingDataEntry);
    }

    public void abort() {
        callback.onCancelled();
    }
}
