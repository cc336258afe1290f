/*
 * Lazily creates one shared instance using double-checked locking on a volatile field, and passes
 * initialization with a context and a debug flag on to V5TraceEx.INSTANCE.
 */
package com.lenovo.leos.cloud.v5track;

import android.content.Context;

public class V5Trace {

    private static volatile V5Trace inst;

    private V5Trace(){
    }

    public static V5Trace me() {
        if (null == inst) {
            synchronized (V5Trace.class) {
                if (null == inst) {
                    inst = new V5Trace();
                }
            }
        }
        return inst;
    }

    public void init(Context ctx, boolean debug){
        V5TraceEx.INSTANCE.init(ctx, debug);
    }

}
