/*
 * A transaction's steps: read its AReq parameters, get a progress dialog for an activity, run the
 * challenge reporting to a receiver within a time-out in minutes, then close.
 */
package unnamed;

import android.app.Activity;
import android.app.ProgressDialog;

import ru.lorvimex.tds.sdk.transaction.ChallengeParameters;

/** One 3DS transaction: the AReq parameters, then the challenge. */
public interface SdkTransaction {
    AuthenticationRequestParametersApi getAuthenticationRequestParameters();

    ProgressDialog getProgressView(Activity activity);

    void doChallenge(Activity activity, ChallengeParameters challengeParameters, ChallengeStatusReceiver receiver,
                     int timeOutMinutes);

    void close();
}
