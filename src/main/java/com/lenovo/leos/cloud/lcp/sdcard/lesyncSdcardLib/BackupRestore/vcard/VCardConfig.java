package com.lenovo.leos.cloud.lcp.sdcard.lesyncSdcardLib.BackupRestore.vcard;

/**
 * Bits of the vCard type flags the composers take (-1073741824, 0xC0000000, is the default
 * vCard 2.1 type).
 */
public final class VCardConfig {
    /** Version bits: 0 is vCard 2.1, 1 is vCard 3.0. */
    static final int VERSION_MASK = 0x3;
    static final int VERSION_30 = 1;
    /** DoCoMo (Japanese carrier) dialect. */
    static final int FLAG_DOCOMO = 0x20000000;

    private VCardConfig() {
    }

    public static boolean isVersion30(int vcardType) {
        return (vcardType & VERSION_MASK) == VERSION_30;
    }

    public static boolean isDoCoMo(int vcardType) {
        return (vcardType & FLAG_DOCOMO) != 0;
    }
}
