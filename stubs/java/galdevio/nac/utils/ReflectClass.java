/* Stand-in for a missing part of the ROM root-shell helper (galdevio): root shells are reached through an Android su binary when the device has one; without one there is no root transport. */
package galdevio.nac.utils;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

/** Calls a public method of an object by name; a missing method gives null. */
public class ReflectClass {
    private final Class<?> cls;
    private final Object target;

    public ReflectClass(Class<?> cls, Object target) {
        this.cls = cls;
        this.target = target;
    }

    public Object invoke(String name, Class<?>[] paramTypes, Object... args)
            throws IllegalAccessException, InvocationTargetException {
        Method method;
        try {
            method = cls.getMethod(name, paramTypes);
        } catch (NoSuchMethodException e) {
            return null;
        }
        return method.invoke(target, args);
    }
}
