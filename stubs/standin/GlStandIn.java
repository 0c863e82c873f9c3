// Stand-in for the device's GL10 (no GPU here): whoever plays the GL thread's part hands this to the renderer.
package standin;

import java.lang.reflect.Proxy;

import javax.microedition.khronos.opengles.GL10;

/** Every GL call does nothing and answers zero, false or empty; glGetString answers an empty string. */
public final class GlStandIn {
    public static GL10 create() {
        return (GL10) Proxy.newProxyInstance(GL10.class.getClassLoader(), new Class<?>[]{GL10.class}, (proxy, method, args) -> {
            Class<?> type = method.getReturnType();
            if (type == String.class) {
                return "";
            }
            if (type == boolean.class) {
                return false;
            }
            if (type == int.class) {
                return 0;
            }
            if (type == float.class) {
                return 0f;
            }
            if (method.getName().equals("toString")) {
                return "GL10 stand-in";
            }
            return null;
        });
    }
}
