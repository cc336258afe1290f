/*
 * Lets the web view hand back a purchase result as a JSON string, which may be empty.
 */
package com.lenovo.leos.cloud.sync.common.view.v54

import org.json.JSONException

interface WebCallBack {

    @Throws(JSONException::class)
    fun quitBackup(jString: String?)
}
