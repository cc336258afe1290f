/*
 * Pairs a reflected Method with arguments stored ahead of time: setInvokeParams returns this so it
 * can be chained, and invoke then calls the method on a target and casts the result. Null is
 * returned when there is no method or the call fails with an access error, an exception inside the
 * method or a NullPointerException; each failure's stack trace is printed.
 */
package zui.util;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

public class ReflectMethod {
    private ReflectClass mMethodOwner;
    private Method mRealMethod;

    private Object[] mMethodInvokeParams;

    public ReflectMethod(ReflectClass owner, Method method) {
        mMethodOwner = owner;
        mRealMethod = method;
    }

    public ReflectMethod setInvokeParams(Object...params) {
        mMethodInvokeParams = params;
        return this;
    }

    /**
     * The cast to T is unchecked, so a wrong returnType fails only where the caller uses the
     * result; for static methods the target may be null.
     */
    public <T> T invoke(Object targetObject, Class<T> returnType) {
        try {
            if (mRealMethod != null) {
                // With no params set, the method is invoked with no arguments; the stored params
                // are reused on every later call.
                if (mMethodInvokeParams == null) {
                    return (T) mRealMethod.invoke(targetObject);
                } else {
                    return (T) mRealMethod.invoke(targetObject, mMethodInvokeParams);
                }
            }
        } catch (IllegalAccessException e) {
            e.printStackTrace();
        } catch (InvocationTargetException e) {
            e.printStackTrace();
        } catch (NullPointerException e) {
            e.printStackTrace();
        }

        return null;
    }
}
