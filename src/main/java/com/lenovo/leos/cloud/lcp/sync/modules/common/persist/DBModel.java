/*
 * ActiveAndroid model base whose subclasses must return a typed copy from clone.
 */
package com.lenovo.leos.cloud.lcp.sync.modules.common.persist;

import com.activeandroid.Model;

public abstract class DBModel<T> extends Model {

    @Override
    public abstract T clone();
}
