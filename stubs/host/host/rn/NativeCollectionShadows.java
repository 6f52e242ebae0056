// Stand-in for React Native's JNI maps and arrays (their C++ side can't load on a JVM): Robolectric shadows backed by Java collections.
package host.rn;

import com.facebook.jni.HybridData;
import com.facebook.react.bridge.NativeArray;
import com.facebook.react.bridge.NativeMap;
import com.facebook.react.bridge.ReadableNativeArray;
import com.facebook.react.bridge.ReadableNativeMap;
import com.facebook.react.bridge.ReadableType;
import com.facebook.react.bridge.WritableNativeArray;
import com.facebook.react.bridge.WritableNativeMap;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadow.api.Shadow;

/**
 * Robolectric shadows that back RN's JNI collections (WritableNativeMap/Array, what
 * Arguments.createMap()/createArray() return) with Java collections. Use with
 * {@code @Config(instrumentedPackages = {"com.facebook.react.bridge", "com.facebook.jni"},
 * shadows = {...ALL})}. Values are stored the way the C++ side hands them back to Java:
 * ints as Double, longs as Long, nested maps/arrays as the (Readable)Native objects.
 */
public final class NativeCollectionShadows {
  private NativeCollectionShadows() {}

  public static final Class<?>[] ALL = {
    ShadowHybridData.class,
    ShadowNativeMap.class, ShadowReadableNativeMap.class, ShadowWritableNativeMap.class,
    ShadowNativeArray.class, ShadowReadableNativeArray.class, ShadowWritableNativeArray.class,
  };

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

  @Implements(value = NativeArray.class, isInAndroidSdk = false)
  public static class ShadowNativeArray {
    @Implementation protected static void __staticInitializer__() {}
    @Implementation @Override public String toString() {
      return this instanceof ShadowReadableNativeArray ? String.valueOf(((ShadowReadableNativeArray) this).list) : "NativeArray";
    }
  }

  static ReadableType typeOf(Object v) {
    if (v == null) return ReadableType.Null;
    if (v instanceof Boolean) return ReadableType.Boolean;
    if (v instanceof Number) return ReadableType.Number;
    if (v instanceof String) return ReadableType.String;
    if (v instanceof ReadableNativeMap) return ReadableType.Map;
    if (v instanceof ReadableNativeArray) return ReadableType.Array;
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
    @Implementation protected void putLong(String k, long v) { map.put(k, v); }
    @Implementation protected void putNull(String k) { map.put(k, null); }
    @Implementation protected void putString(String k, String v) { map.put(k, v); }
    @Implementation protected void putNativeMap(String k, ReadableNativeMap v) { map.put(k, v); }
    @Implementation protected void putNativeArray(String k, ReadableNativeArray v) { map.put(k, v); }
    @Implementation protected void mergeNativeMap(ReadableNativeMap source) {
      map.putAll(((ShadowReadableNativeMap) Shadow.extract(source)).map);
    }
  }

  @Implements(value = ReadableNativeArray.class, isInAndroidSdk = false)
  public static class ShadowReadableNativeArray extends ShadowNativeArray {
    final List<Object> list = new ArrayList<>();

    @Implementation protected Object[] importArray() { return list.toArray(); }
    @Implementation protected Object[] importTypeArray() {
      return list.stream().map(NativeCollectionShadows::typeOf).toArray();
    }
  }

  @Implements(value = WritableNativeArray.class, isInAndroidSdk = false)
  public static class ShadowWritableNativeArray extends ShadowReadableNativeArray {
    @Implementation protected void initHybrid() {}
    @Implementation protected void pushNull() { list.add(null); }
    @Implementation protected void pushBoolean(boolean v) { list.add(v); }
    @Implementation protected void pushDouble(double v) { list.add(v); }
    @Implementation protected void pushInt(int v) { list.add((double) v); }
    @Implementation protected void pushLong(long v) { list.add(v); }
    @Implementation protected void pushString(String v) { list.add(v); }
    @Implementation protected void pushNativeArray(ReadableNativeArray v) { list.add(v); }
    @Implementation protected void pushNativeMap(ReadableNativeMap v) { list.add(v); }
  }
}
