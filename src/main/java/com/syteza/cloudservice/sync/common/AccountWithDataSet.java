package com.syteza.cloudservice.sync.common;

import android.accounts.Account;
import android.text.TextUtils;

/**
 * An account the album provider keeps rows for, and whether its rows are removed when the account
 * leaves the phone. DEFAULT is the phone's own local account, the one the SD-card restore also
 * stores into.
 */
public final class AccountWithDataSet {
    private static final String LOCAL_TYPE = "Local Phone Account";
    public static final AccountWithDataSet DEFAULT = new AccountWithDataSet("Phone", LOCAL_TYPE, false);

    public final String accountName;
    public final String accountType;
    private final boolean mCleanWhenRemoved;

    private AccountWithDataSet(String accountName, String accountType, boolean cleanWhenRemoved) {
        this.accountName = accountName;
        this.accountType = accountType;
        mCleanWhenRemoved = cleanWhenRemoved;
    }

    public static AccountWithDataSet get(Account account, boolean cleanWhenRemoved) {
        if (account == null) {
            return DEFAULT;
        }
        return new AccountWithDataSet(account.name, account.type, cleanWhenRemoved);
    }

    public boolean isLocalAccount() {
        return TextUtils.isEmpty(accountType) || LOCAL_TYPE.equals(accountType);
    }

    public boolean isCleanWhenRemoved() {
        return mCleanWhenRemoved;
    }

    /** Whether an account of the same name and type is in the array. */
    public boolean isInAccounts(Account[] accounts) {
        if (accounts == null) {
            return false;
        }
        for (Account account : accounts) {
            if (account != null && TextUtils.equals(account.name, accountName)
                    && TextUtils.equals(account.type, accountType)) {
                return true;
            }
        }
        return false;
    }

    @Override
    public boolean equals(Object o) {
        if (!(o instanceof AccountWithDataSet)) {
            return false;
        }
        AccountWithDataSet other = (AccountWithDataSet) o;
        return TextUtils.equals(accountName, other.accountName) && TextUtils.equals(accountType, other.accountType)
                && mCleanWhenRemoved == other.mCleanWhenRemoved;
    }

    @Override
    public int hashCode() {
        int h = accountName == null ? 0 : accountName.hashCode();
        h = 31 * h + (accountType == null ? 0 : accountType.hashCode());
        return 31 * h + (mCleanWhenRemoved ? 1 : 0);
    }

    @Override
    public String toString() {
        return "AccountWithDataSet{" + accountName + "," + accountType + "," + mCleanWhenRemoved + "}";
    }
}
