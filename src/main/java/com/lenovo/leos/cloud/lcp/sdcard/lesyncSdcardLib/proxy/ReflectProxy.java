/*
 * Reaches android.provider.Telephony$SIMInfo through reflection, because that class may not exist
 * at runtime. Each public lookup first loads the class and then resolves the method or field it
 * needs. Each of these reflective members is resolved at most once, under one shared lock, and an
 * inited flag marks the attempt even when it fails. A missing class, method or field, or a failed
 * invocation, makes the call return the caller's useDefault.
 */
package com.lenovo.leos.cloud.lcp.sdcard.lesyncSdcardLib.proxy;

import android.content.Context;

import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

@SuppressWarnings("rawtypes")
public class ReflectProxy {
    public static class SIMInfo {
        /**
         * This one lock guards all the inited flags and the cached Class, Method and Field
         * objects.
         */
        private static Object lock = new Object();

        /**
         * The flag is set before the lookup, so a failed lookup is not retried on later calls.
         */
        private static boolean initedCls;
        private static Class cls;

        private static boolean initedGetSlotById;
        private static Method getSlotById;
        public static int getSlotById(Context ctx, long simId, int useDefault) {
            if (!initCls(ctx)) {
                return useDefault;
            }
            
            if (!initGetSlotById()) {
                return useDefault;
            }
            
            // On failure, invoke hands back useDefault boxed as an Integer, so the cast holds on
            // both the success and the failure path.
            return (Integer) invoke(getSlotById, useDefault, simId);
        }

        private static boolean initedGetSIMInfoBySlot;
        private static Method getSIMInfoBySlot;
        public static String getSIMInfoBySlot(Context ctx, int slotId, String useDefault) {
            if (!initCls(ctx)) {
                return useDefault;
            }

            if (!initGetSIMInfoBySlot()) {
                return useDefault;
            }

            // If the call fails, invoke returns the useDefault String instead of a SIMInfo object.
            // Reading mSimId from that String then fails inside get, which again yields
            // useDefault.
            Object simInfo = invoke(getSIMInfoBySlot, useDefault, slotId);
            if (simInfo != null) {
                String simId = useDefault;
                // The mSimId field is resolved only after a SIMInfo object has been obtained.
                if (!initMSimId()) {
                    return useDefault;
                }
                Object temp = get(mSimId, simInfo, useDefault);
                if (temp != null) {
                    // The field value is turned into text with String.valueOf, so an id of 3
                    // becomes "3".
                    simId = String.valueOf(temp);
                }
                return simId;
            }
            return useDefault;
        }

        private static boolean initedMSimId;
        private static Field mSimId;
        private static boolean initMSimId() {
            synchronized (lock) {
                if (!initedMSimId) {
                    initedMSimId = true;

                    try {
                        mSimId = cls.getField("mSimId");
                    } catch (NoSuchFieldException e) {
                        e.printStackTrace();
                    }
                }
            }
            return mSimId != null;
        }

        /**
         * This method reads cls without loading it, so initCls must already have succeeded, as
         * getSIMInfoBySlot makes sure.
         */
        public static boolean initGetSIMInfoBySlot() {
            synchronized (lock) {
                if (!initedGetSIMInfoBySlot) {
                    initedGetSIMInfoBySlot = true;

                    try {
                        getSIMInfoBySlot = cls.getMethod("getSIMInfoBySlot", int.class);
                    } catch (NoSuchMethodException e) {
                        e.printStackTrace();
                    }
                }

                return getSIMInfoBySlot != null;
            }
        }

        private static boolean initGetSlotById() {
            synchronized (lock) {
                if (!initedGetSlotById) {
                    initedGetSlotById = true;

                    try {
                        getSlotById = cls.getMethod("getSlotById", long.class);
                    } catch (NoSuchMethodException e) {
                        e.printStackTrace();
                    }
                }

                return  getSlotById != null;
            }
        }

        private static boolean initCls(Context ctx) {
            synchronized (lock) {
                if (!initedCls) {
                    initedCls = true;
                    try {
                        // The class is loaded through the caller's context class loader.
                        cls = ctx.getClassLoader().loadClass("android.provider.Telephony$SIMInfo");
                        // The first successful load returns true here. Later calls fall through to
                        // the cls check below.
                        return true;
                    } catch (ClassNotFoundException e) {
                        e.printStackTrace();
                    }
                }
                return cls != null;
            }
        }
    }

    private static Object invoke(Method m, Object useDefault, Object... args) {
        try {
            // A null receiver is passed because both target methods are invoked as static methods.
            return m.invoke(null, args);
        } catch (IllegalArgumentException e) {
            e.printStackTrace();
        } catch (IllegalAccessException e) {
            e.printStackTrace();
        } catch (InvocationTargetException e) {
            e.printStackTrace();
        }

        return useDefault;
    }

    /**
     * Reads an instance field from obj. Any access or argument failure is printed, and useDefault
     * is returned instead.
     */
    private static Object get(Field f, Object obj, Object useDefault) {
        Object result = useDefault;
        try {
            result = f.get(obj);
        } catch (IllegalArgumentException e) {
            e.printStackTrace();
        } catch (IllegalAccessException e) {
            e.printStackTrace();
        }
        return (result);
    }
}
