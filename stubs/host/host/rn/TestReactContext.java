// Stand-in for the JavaScript runtime behind a React context: records every call made to a JS module (events).
package host.rn;

import android.content.Context;
import com.facebook.react.bridge.BridgeReactContext;
import com.facebook.react.bridge.JavaScriptModule;
import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * "Plays the JS side" for code that calls reactContext.getJSModule(X.class).method(...):
 * every JS-module call is recorded instead of needing a CatalystInstance / JS runtime.
 */
public class TestReactContext extends BridgeReactContext {
  public static final class JsCall {
    public final Class<?> module; public final String method; public final Object[] args;
    JsCall(Class<?> module, String method, Object[] args) {
      this.module = module; this.method = method; this.args = args == null ? new Object[0] : args;
    }
    @Override public String toString() { return module.getSimpleName() + "." + method + Arrays.toString(args); }
  }

  public final List<JsCall> jsCalls = new ArrayList<>();

  public TestReactContext(Context context) { super(context); }

  @Override
  public <T extends JavaScriptModule> T getJSModule(Class<T> jsInterface) {
    return jsInterface.cast(Proxy.newProxyInstance(jsInterface.getClassLoader(), new Class<?>[] {jsInterface},
        (proxy, method, args) -> {
          if (method.getDeclaringClass() == Object.class) {
            return method.getName().equals("toString") ? "JsModuleProxy(" + jsInterface.getSimpleName() + ")"
                : method.getName().equals("hashCode") ? System.identityHashCode(proxy) : proxy == args[0];
          }
          jsCalls.add(new JsCall(jsInterface, method.getName(), args));
          return null;
        }));
  }
}
