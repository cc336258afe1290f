/*
 * Tracks a selection without listing every chosen message. Normally selectedSms holds the chosen
 * messages, but after selectAll(true) it holds the exceptions instead. getChooseResult packs this
 * with the keyword (mode -1), with no filter (mode 0), or with a time window that ends now.
 */
package com.lenovo.leos.cloud.sync.smsv2.helper;

import com.lenovo.leos.cloud.lcp.sync.modules.smsv2.dao.po.Sms;
import com.lenovo.leos.cloud.lcp.sync.modules.smsv2.util.SmsChooseResult;

import java.util.ArrayList;
import java.util.List;

public class SmsChooser {
    private String keyword = null;
    private boolean isSelectedAll = false;
    private int allSmsListSize = 0;
    private List<Sms> selectedSms = new ArrayList<Sms>();
    /**
     * -1 and 0 are the modes above. Any other value is a span in milliseconds that is subtracted
     * from the current time.
     */
    private long chooseMode;

    public SmsChooser(int size, long timeRange) {
        allSmsListSize = size;
        chooseMode = timeRange;
    }

    /**
     * 判断短信是否被选中
     */
    public boolean isSmsSelected(Sms sms) {
        if (!isSelectedAll) {
            return selectedSms.contains(sms);
        } else {
            // In select-all mode a listed message is one the user deselected.
            return !selectedSms.contains(sms);
        }
    }

    public void setAllSmsListSize(int allSmsListSize) {
        this.allSmsListSize = allSmsListSize;
    }

    public void setChooseMode(long chooseMode) {
        this.chooseMode = chooseMode;
    }

    public void setKeyword(String keyword) {
        this.keyword = keyword;
    }

    public SmsChooseResult getChooseResult() {
        if (chooseMode == -1L) {
            return new SmsChooseResult(isSelectedAll, null, null, selectedSms, keyword, allSmsListSize);
        } else if (chooseMode == 0L) {
            return new SmsChooseResult(isSelectedAll, null, null, selectedSms, null, allSmsListSize);
        } else {
            final Long to = System.currentTimeMillis();
            // For example, a chooseMode of 86400000 with now at T gives from = T - 86400000 and to
            // = T.
            final Long from = to - chooseMode;
            return new SmsChooseResult(isSelectedAll, from, to, selectedSms, allSmsListSize);
        }
    }

    /**
     * 全选操作
     */
    public void selectAll(boolean isSelected) {
        isSelectedAll = isSelected;
        // Clearing drops the old choices or exceptions, so the result is exactly all or none.
        selectedSms.clear();
    }

    /**
     * 选中/取消 Sms
     */
    public void select(Sms sms, boolean isSelected) {
        if (!isSelectedAll) {
            if (isSelected) {
                selectedSms.add(sms);
            } else {
                selectedSms.remove(sms);
            }
        } else {
            // In select-all mode the list works inverted: selecting removes an exception and
            // deselecting adds one.
            if (isSelected) {
                selectedSms.remove(sms);
            } else {
                selectedSms.add(sms);
            }
        }
    }

    /**
     * 取所有选中的对象个数
     */
    public int getSelectedCount() {
        if (!isSelectedAll) {
            return selectedSms.size();
        }
        // For example, 50 messages with all selected and 3 deselected gives 47. This is only right
        // while allSmsListSize matches the list.
        return allSmsListSize - selectedSms.size();
    }

    /**
     * 判断多选的状态下是否是部分选中
     */
    public boolean isSelctedPart() {
        return getSelectedCount() > 0;
    }
}
