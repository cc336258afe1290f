/* Stand-in for a missing part of the ROM widget library (zui). */
package zui.util;

import java.lang.reflect.Method;

/** A class looked up by name, with its methods called by reflection on mRealObject or statically. */
public class ReflectClass {
    protected Class<?> mRealClass;
    protected Object mRealObject;

    public ReflectClass(String className) {
        try {
            mRealClass = Class.forName(className);
        } catch (ClassNotFoundException e) {
            mRealClass = null;
        }
    }

    public void setRealObject(Object object) {
        mRealObject = object;
    }

    /** The result of the static method, or null when the class or method is missing or the call fails. */
    public <T> T invokeStaticMethod(String name, Class<?>[] paramTypes, Class<T> returnType, Object... args) {
        if (mRealClass == null) {
            return null;
        }
        try {
            Method method = mRealClass.getMethod(name, paramTypes);
            return returnType.cast(method.invoke(null, args));
        } catch (Exception e) {
            return null;
        }
    }
}
