// Stand-in for React Native's SoLoader.init (no native libraries load on a JVM): a Robolectric shadow that does nothing.
package host.rn;

import android.content.Context;
import com.facebook.soloader.SoFileLoader;
import com.facebook.soloader.SoLoader;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/**
 * With instrumentedPackages "com.facebook.soloader": every SoLoader.init(...) overload (the
 * template's init(app, OpenSourceMergedSoMapping), ReactInstanceManager's init(ctx, false)) ends in
 * init(Context, int, SoFileLoader); make it a no-op (the real one NPEs on Robolectric's null
 * ApplicationInfo.sourceDir).
 */
@Implements(value = SoLoader.class, isInAndroidSdk = false)
public class SoLoaderShadows {
  @Implementation protected static void init(Context context, int flags, SoFileLoader soFileLoader) {}
}
