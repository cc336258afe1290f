package com.lenovo.leos.cloud.sync.common.widget.subscaleview.decoder;

/**
 * Interface to a bitmap decoder / region decoder factory, allowing default initialisation
 * logic to be overridden.
 */
public interface DecoderFactory<T> {

    /**
     * Produce a new instance of a decoder with type T.
     * @return an object of type T, e.g. a new instance of a decoder class.
     * @throws IllegalAccessException if the decoder class cannot be accessed.
     * @throws InstantiationException if a new instance of the decoder cannot be created.
     */
    T make() throws IllegalAccessException, InstantiationException;

}
