// Stand-in for the MSA OAID SDK (com.bun.miitmdid), which no registry serves: called members only.
package com.bun.miitmdid.interfaces;

/** The anonymous ids of the phone: open (OAID), vendor (VAID) and app (AAID) id. */
public interface IdSupplier {
    String getOAID();

    String getVAID();

    String getAAID();
}
