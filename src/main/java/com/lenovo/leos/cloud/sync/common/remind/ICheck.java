/*
 * Declares a generic check that takes an Android Context and returns a result of type T.
 */
package com.lenovo.leos.cloud.sync.common.remind;

import android.content.Context;

public interface ICheck<T> {

    public T check(Context context);

}
