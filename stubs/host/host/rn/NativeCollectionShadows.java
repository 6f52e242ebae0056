// Stand-in for React Native's JNI maps (their C++ side can't load on a JVM): Robolectric shadows backed by a Java map.
package host.rn;

import com.facebook.jni.HybridData;
import com.facebook.react.bridge.NativeMap;
import com.facebook.react.bridge.ReadableNativeMap;
import com.facebook.react.bridge.ReadableType;
import com.facebook.react.bridge.WritableNativeMap;
import java.util.LinkedHashMap;
import java.util.Map;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/**
 * Robolectric shadows (installed by robolectric.properties) that back RN's WritableNativeMap, what
 * Arguments.createMap() returns, with a Java map. Values are stored the way the C++ side hands them
 * back to Java: ints as Double, nested maps as the ReadableNativeMap objects.
 */
public final class NativeCollectionShadows {
  private NativeCollectionShadows() {}

  /** Skip NativeLoader.loadLibrary("fbjni") in HybridData's static initializer. */
  @Implements(value = HybridData.class, isInAndroidSdk = false)
  public static class ShadowHybridData {
    @Implementation protected static void __staticInitializer__() {}
  }

  /** Skip the SoLoader call (ReactBridge/ReactNativeJniCommonSoLoader.staticInit) in NativeMap's companion init. */
  @Implements(value = NativeMap.class, isInAndroidSdk = false)
  public static class ShadowNativeMap {
    @Implementation protected static void __staticInitializer__() {}
    /** NativeMap.toString() is native too (JSON from C++); without this it returns null. */
    @Implementation @Override public String toString() {
      return this instanceof ShadowReadableNativeMap ? String.valueOf(((ShadowReadableNativeMap) this).map) : "NativeMap";
    }
  }

  static ReadableType typeOf(Object v) {
    if (v == null) return ReadableType.Null;
    if (v instanceof Boolean) return ReadableType.Boolean;
    if (v instanceof Number) return ReadableType.Number;
    if (v instanceof String) return ReadableType.String;
    if (v instanceof ReadableNativeMap) return ReadableType.Map;
    throw new IllegalArgumentException("unsupported value " + v.getClass());
  }

  @Implements(value = ReadableNativeMap.class, isInAndroidSdk = false)
  public static class ShadowReadableNativeMap extends ShadowNativeMap {
    final Map<String, Object> map = new LinkedHashMap<>();

    @Implementation protected String[] importKeys() { return map.keySet().toArray(new String[0]); }
    @Implementation protected Object[] importValues() { return map.values().toArray(); }
    @Implementation protected Object[] importTypes() {
      return map.values().stream().map(NativeCollectionShadows::typeOf).toArray();
    }
  }

  @Implements(value = WritableNativeMap.class, isInAndroidSdk = false)
  public static class ShadowWritableNativeMap extends ShadowReadableNativeMap {
    @Implementation protected void initHybrid() {}
    @Implementation protected void putBoolean(String k, boolean v) { map.put(k, v); }
    @Implementation protected void putDouble(String k, double v) { map.put(k, v); }
    @Implementation protected void putInt(String k, int v) { map.put(k, (double) v); }
    @Implementation protected void putString(String k, String v) { map.put(k, v); }
    @Implementation protected void putNativeMap(String k, ReadableNativeMap v) { map.put(k, v); }
  }
}
