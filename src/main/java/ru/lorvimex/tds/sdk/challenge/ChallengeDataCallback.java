package ru.lorvimex.tds.sdk.challenge;

import android.app.Activity;

import ru.lorvimex.tds.sdk.model.ResendChallengeIndicator;

/** What a challenge screen hands back: the cardholder's answer, or the cancel. */
public interface ChallengeDataCallback {
    void onChallengeData(Activity activity, String challengeData, ResendChallengeIndicator resendChallenge,
                         boolean oobContinue, String whitelistingDataEntry);

    void onCancelled();
}
