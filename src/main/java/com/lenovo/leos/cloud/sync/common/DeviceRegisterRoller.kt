/*
 * Builds the device-registration request: the API hosts plus DeviceRegister.REGISTER_URL,
 * authorised by the base roller, with a JSON Content-Type added.
 */
package com.lenovo.leos.cloud.sync.common

import com.lenovo.leos.cloud.lcp.common.LenovoId
import com.lenovo.leos.cloud.lcp.common.httpclient.BizURIRoller
import org.apache.http.client.methods.HttpRequestBase

class DeviceRegisterRoller(apiHosts: Array<String>, lenovoId: LenovoId) : BizURIRoller(apiHosts, DeviceRegister.REGISTER_URL, lenovoId, "contact.cloud.sync.example") {

    override fun registerDevice(): Boolean {
        return true
    }

    /**
     * The Content-Type header is set after the base authorization headers are applied.
     */
    override fun wrapReqAuthorization(request: HttpRequestBase?) {
        super.wrapReqAuthorization(request)
        request?.setHeader("Content-Type", "application/json")
    }
}
