// Stands in for the arcommon library.
package arcommon;

import java.lang.reflect.Method;
import java.lang.reflect.Modifier;

@SuppressWarnings("javadoc")
public class ReflectionUtil {

    public static Object invokeMethod(Object object, String methodName, Object... arguments) {
        for (Class<?> type = object.getClass(); type != null; type = type.getSuperclass()) {
            if (!Modifier.isPublic(type.getModifiers())) {
                continue;
            }
            for (Method method : type.getMethods()) {
                if (method.getName().equals(methodName) && method.getParameterCount() == arguments.length) {
                    try {
                        return method.invoke(object, arguments);
                    } catch (ReflectiveOperationException e) {
                        throw new RuntimeException("Could not invoke " + methodName, e);
                    }
                }
            }
        }
        throw new RuntimeException("No public method " + methodName + " in " + object.getClass());
    }
}
