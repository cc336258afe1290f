// Stand-in for the MSA OAID SDK (com.bun.miitmdid), which no registry serves: called members only.
package com.bun.miitmdid.interfaces;

/** Hears once whether the phone offers anonymous ids, and the ids when it does. */
public interface IIdentifierListener {
    void OnSupport(boolean isSupport, IdSupplier supplier);
}
