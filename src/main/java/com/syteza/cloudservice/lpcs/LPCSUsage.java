/*
 * Carries storage usage (used and total size) in the base result's extra as the text "used&total",
 * for example "1024&4096". fromResult splits this text, and generateExtra rebuilds it.
 */
package com.syteza.cloudservice.lpcs;

import com.lenovo.base.lib.util.JavaTypeUtils;

public class LPCSUsage extends LPCSResult {
    private long usedSize;
    private long totalSize;

    public LPCSUsage() {
        super();
        type = TYPE_USAGE;
    }

    static LPCSUsage fromResult(LPCSResult result) {
        LPCSUsage lpcsUsage = new LPCSUsage();
        lpcsUsage.setSuccess(result.isSuccess());
        lpcsUsage.setErrCode(result.getErrCode());
        lpcsUsage.setErrMsg(result.getErrMsg());
        lpcsUsage.setCache(result.isCache());
        if (result.extra != null) {
            String[] sizes = result.extra.split("&");
            // Only exactly two parts are parsed: "5" or "1&2&3" leave both sizes at 0. The 0L
            // argument is the fallback passed to convertLong for each part.
            if (sizes.length == 2) {
                lpcsUsage.usedSize = JavaTypeUtils.convertLong(sizes[0], 0L);
                lpcsUsage.totalSize = JavaTypeUtils.convertLong(sizes[1], 0L);
            }
        }

        return lpcsUsage;
    }

    @Override
    protected String generateExtra() {
        return usedSize + "&" + totalSize;
    }

    public long getUsedSize() {
        return usedSize;
    }

    public void setUsedSize(long usedSize) {
        this.usedSize = usedSize;
    }

    public long getTotalSize() {
        return totalSize;
    }

    public void setTotalSize(long totalSize) {
        this.totalSize = totalSize;
    }

    /**
     * A used size of 4096 with a total of 4096 counts as out of space. So does an unparsed result,
     * where both values are 0.
     */
    public boolean isOutOfSpace() {
        return usedSize >= totalSize;
    }
}
