/* Stand-in for the Flutter engine's method call: a name, and arguments that are a map or null. */
package channels;

import java.util.Map;

public final class MethodInvocation {
    public final String method;
    public final Object arguments;

    public MethodInvocation(String method, Object arguments) {
        this.method = method;
        this.arguments = arguments;
    }

    public Object argument(String key) {
        // Unlike Flutter's MethodCall.argument, this does not read JSONObject arguments.
        return arguments == null ? null : ((Map<?, ?>) arguments).get(key);
    }
}
