/*
 * Persists four remote configuration strings in settings: operation, account, ad and PT. Each
 * string is paired with a fetch timestamp. Saving a non-empty string stores it and stamps the
 * current time, and the matching wantFetch method compares that stamp with the clock to throttle
 * refetching. Getters return an empty string when nothing is stored.
 */
package com.lenovo.leos.cloud.sync.UIv5

import com.lenovo.base.lib.ex.StringEx
import com.lenovo.leos.cloud.lcp.common.util.SettingTools

object V5ConfEx {
    private val OPERATION_CFG = "lesync.V5.CFG.OPT.CFG"
    private val ACCOUNT_CFG = "lesync.V5.CFG.ACCOUNT.CFG"
    private val AD_CFG = "lesync.V6.CFG.AD"
    private val PT_CFG = "lesync.V6.CFG.PT"

    private val CFG_FETCH_TIME = "lesync.V5.CFG.FETCH.TIME"
    private val CFG_FETCH_ACCOUNT_TIME = "lesync.V5.CFG.FETCH.ACCOUNT.TIME"
    private val CFG_FETCH_AD_TIME = "lesync.V6.CFG.FETCH.AD.TIME"
    private val CFG_FETCH_PT_TIME = "lesync.V6.CFG.FETCH.PT.TIME"

    /**
     * 10 minutes, or 600,000 ms, between fetches of the operation, account and ad configs.
     */
    private val CFG_FETCH_INTERVAL = 10 * 60 * 1000L
    /**
     * This is zero, so wantFetchPTCfg is true whenever any time at all has passed since the last
     * PT stamp.
     */
    private val PT_CFG_FETCH_INTERVAL = 0 * 60 * 1000L

    fun getOptCfg(): String {
        val optCfg =SettingTools.readString(OPERATION_CFG,"")
        return optCfg
    }
    fun getAccountOpt(): String {
        val optCfg =SettingTools.readString(ACCOUNT_CFG,"")
        return optCfg
    }

    fun getAdOpt(): String {
        val optCfg =SettingTools.readString(AD_CFG,"")
        return optCfg
    }

    fun getPTOpt(): String {
        val optCfg =SettingTools.readString(PT_CFG,"")
        return optCfg
    }

    /**
     * Empty or null input removes the key and leaves the fetch time untouched, so the throttle is
     * not restarted. A non-empty value is stored and restarts the 10-minute wait. The other save
     * methods follow the same pattern.
     */
    fun saveOptCfg(sysParam: String){
        if(StringEx.isEmptyOrNull(sysParam)){
            SettingTools.saveString(OPERATION_CFG,"")
            SettingTools.remove(OPERATION_CFG)
        }else{
            SettingTools.saveString(OPERATION_CFG,sysParam)
            saveOptCfgFetchTime()
        }
    }

    fun saveAccountOpt(sysParam: String){
        if(StringEx.isEmptyOrNull(sysParam)){
            SettingTools.saveString(ACCOUNT_CFG,"")
            SettingTools.remove(ACCOUNT_CFG)
        }else{
            SettingTools.saveString(ACCOUNT_CFG,sysParam)
            saveAccountOptCfgFetchTime()
        }
    }

    fun saveAdOpt(sysParam: String){

        if(StringEx.isEmptyOrNull(sysParam)){
            SettingTools.saveString(AD_CFG,"")
            SettingTools.remove(AD_CFG)
        }else{
            SettingTools.saveString(AD_CFG,sysParam)
            saveAdCfgFetchTime()
        }
    }

    fun savePTOpt(sysParam: String){

        if(StringEx.isEmptyOrNull(sysParam)){
            SettingTools.saveString(PT_CFG,"")
            SettingTools.remove(PT_CFG)
        }else{
            SettingTools.saveString(PT_CFG,sysParam)
            savePTCfgFetchTime()
        }
    }

    /**
     * Returns 0 when nothing was ever saved, which makes wantFetchOptCfg true on first use.
     */
    fun optCfgFetchTime(): Long {
        val time = SettingTools.readLong(CFG_FETCH_TIME, 0)
        return time
    }

    private fun optAccountCfgFetchTime(): Long {
        val time = SettingTools.readLong(CFG_FETCH_ACCOUNT_TIME, 0)
        return time
    }

    private fun optAdCfgFetchTime(): Long {
        val time = SettingTools.readLong(CFG_FETCH_AD_TIME, 0)
        return time
    }

    private fun optPTCfgFetchTime(): Long {
        val time = SettingTools.readLong(CFG_FETCH_PT_TIME, 0)
        return time
    }

    fun savePTCfgFetchTime() {
        SettingTools.saveLong(CFG_FETCH_PT_TIME, System.currentTimeMillis())
    }

    fun saveOptCfgFetchTime() {
        SettingTools.saveLong(CFG_FETCH_TIME, System.currentTimeMillis())
    }

    private fun saveAccountOptCfgFetchTime() {
        SettingTools.saveLong(CFG_FETCH_ACCOUNT_TIME, System.currentTimeMillis())
    }

    private fun saveAdCfgFetchTime() {
        SettingTools.saveLong(CFG_FETCH_AD_TIME, System.currentTimeMillis())
    }



    /**
     * Math.abs also counts a clock that was set back. Example: a stamp of 1,000,000 with the clock
     * at 300,000 gives 700,000, which is above 600,000, so the result is true.
     */
    fun wantFetchOptCfg(): Boolean {
        return Math.abs(System.currentTimeMillis() - optCfgFetchTime()) > CFG_FETCH_INTERVAL
    }

    fun wantFetchAccountOpt(): Boolean {
        return Math.abs(System.currentTimeMillis() - optAccountCfgFetchTime()) > CFG_FETCH_INTERVAL
    }

    fun wantFetchAdCfg(): Boolean {
        return Math.abs(System.currentTimeMillis() - optAdCfgFetchTime()) > CFG_FETCH_INTERVAL
    }

    fun wantFetchPTCfg(): Boolean {
        return Math.abs(System.currentTimeMillis() - optPTCfgFetchTime()) > PT_CFG_FETCH_INTERVAL
    }
}
