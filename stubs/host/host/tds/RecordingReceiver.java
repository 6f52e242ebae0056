// Stand-in for the payment code's ChallengeStatusReceiver: records how the 3DS SDK said a challenge ended.
package host.tds;

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import unnamed.ChallengeStatusReceiver;
import unnamed.CompletionEvent;
import unnamed.ProtocolErrorEvent;
import unnamed.RuntimeErrorEvent;

/** Records the first end the SDK reported: completed, cancelled, timedout, protocolError or runtimeError. */
public final class RecordingReceiver implements ChallengeStatusReceiver {
  private final CountDownLatch ended = new CountDownLatch(1);
  public volatile String outcome;
  public volatile CompletionEvent completion;
  public volatile ProtocolErrorEvent protocolError;
  public volatile RuntimeErrorEvent runtimeError;

  @Override public void completed(CompletionEvent e) { completion = e; end("completed"); }
  @Override public void cancelled() { end("cancelled"); }
  @Override public void timedout() { end("timedout"); }
  @Override public void protocolError(ProtocolErrorEvent e) { protocolError = e; end("protocolError"); }
  @Override public void runtimeError(RuntimeErrorEvent e) { runtimeError = e; end("runtimeError"); }

  private synchronized void end(String what) {
    if (outcome == null) outcome = what;
    ended.countDown();
  }

  /** The outcome, waiting up to twenty seconds for it. */
  public String await() throws InterruptedException {
    ended.await(20, TimeUnit.SECONDS);
    return outcome;
  }

  /** What the receiver got, as one line. */
  @Override public String toString() {
    return outcome + (completion != null ? " transStatus=" + completion.getTransactionStatus()
        : protocolError != null ? " " + protocolError.getErrorMessage().getErrorCode() + " "
            + protocolError.getErrorMessage().getErrorDescription() + " (" + protocolError.getErrorMessage().getErrorDetails() + ")"
        : runtimeError != null ? " " + runtimeError.getErrorCode() + " " + runtimeError.getErrorMessage() : "");
  }
}
