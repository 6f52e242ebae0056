// Stand-in for the JavaScript side of a bridge call: a Promise that records what the module settled it with.
package host.rn;

import com.facebook.react.bridge.Promise;
import com.facebook.react.bridge.WritableMap;

/** Test-side Promise: records what the module resolved/rejected. */
public class RecordingPromise implements Promise {
  public boolean resolved, rejected;
  public Object value;
  public String code, message;
  public Throwable throwable;

  @Override public void resolve(Object v) { resolved = true; value = v; }
  @Override public void reject(String c, String m) { reject(c, m, null, null); }
  @Override public void reject(String c, Throwable t) { reject(c, t == null ? null : t.getMessage(), t, null); }
  @Override public void reject(String c, String m, Throwable t) { reject(c, m, t, null); }
  @Override public void reject(Throwable t) { reject(null, t.getMessage(), t, null); }
  @Override public void reject(Throwable t, WritableMap u) { reject(null, t.getMessage(), t, u); }
  @Override public void reject(String c, WritableMap u) { reject(c, null, null, u); }
  @Override public void reject(String c, Throwable t, WritableMap u) { reject(c, t == null ? null : t.getMessage(), t, u); }
  @Override public void reject(String c, String m, WritableMap u) { reject(c, m, null, u); }
  /**
   * The userInfo map is dropped and never recorded, while React Native's own promise passes it to
   * JavaScript along with the error.
   */
  @Override public void reject(String c, String m, Throwable t, WritableMap u) {
    rejected = true; code = c; message = m; throwable = t;
  }
  @Override @Deprecated public void reject(String m) { reject("EUNSPECIFIED", m, null, null); }

  @Override public String toString() {
    return resolved ? "resolved(" + value + ")" : rejected ? "rejected(" + code + "," + message + "," + throwable + ")" : "pending";
  }
}
