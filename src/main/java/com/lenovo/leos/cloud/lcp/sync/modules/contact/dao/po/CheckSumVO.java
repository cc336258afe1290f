/*
 * Holds one raw contact's checksum pair, alger and crc, with its local id, sourceid and photo
 * count, and compares records by that pair alone.
 */
package com.lenovo.leos.cloud.lcp.sync.modules.contact.dao.po;

import android.text.TextUtils;

import java.io.Serializable;

public class CheckSumVO implements Serializable {
    private static final long serialVersionUID = 1L;

    public int cid;
    public String sid;
    public String alger;
    public String crc;
    public int photos;

    @Override
    public String toString() {
        return "{cid:" + cid +
                ",sid:" + sid +
                ",alger:" + alger +
                ",crc:" + crc +
                ",photo:" + photos +
                "}";
    }

    @Override
    public boolean equals(Object obj) {
        boolean equals = false;
        if (obj instanceof CheckSumVO) {
            CheckSumVO csVO = (CheckSumVO) obj;
            // Equality needs both of this record's alger and crc to be non-empty, so a record with
            // an empty value is unequal even to itself; cid, sid and photos are ignored.
            if (!TextUtils.isEmpty(alger) && !TextUtils.isEmpty(crc) &&
                    alger.equals(csVO.alger) && crc.equals(csVO.crc)) {
                equals = true;
            }
        }

        return equals;
    }

    @Override
    public int hashCode() {
        // Hashes the same two fields that equals compares; a null field simply becomes "null" in
        // the key.
        String key = alger + "$" + crc;
        return key.hashCode();
    }

    /**
     * sum must have at least two elements: index 0 is the alger value and index 1 the crc.
     */
    public static CheckSumVO build(RawContact raw, String[] sum, int photos) {
        CheckSumVO vo = new CheckSumVO();
        vo.alger = sum[0];
        vo.crc = sum[1];
        vo.sid = raw.sourceid;
        vo.cid = raw.cid;
        vo.photos = photos;

        return vo;
    }
}
