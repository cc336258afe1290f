/*
 * Adds a device registration id header to outgoing requests. Requests to the device registration
 * endpoint, and requests that already carry a non-empty id, pass through unchanged; any other
 * request first registers the device and is then sent with the returned id.
 */
package com.lenovo.leos.cloud.sync.clouddisk.interceptor

import android.text.TextUtils
import com.lenovo.leos.cloud.lcp.wrap.ContextUtil
import com.lenovo.leos.cloud.sync.common.DeviceRegister
import okhttp3.Interceptor
import okhttp3.Request
import okhttp3.Response

class DeviceRegisterInterceptor: Interceptor  {


    override fun intercept(chain: Interceptor.Chain): Response {

        val originalRequest = chain.request()
        val request: Request
        val originalUrl = originalRequest.url().toString()

        // The registration call itself is sent without the id header, since it is what produces
        // that id.
        if (originalUrl.contains("/userspaceapi/device/register")){
            return chain.proceed(originalRequest)
        }

        val remoteId = originalRequest.header("X-Lesync-DeRegId")

        if (TextUtils.isEmpty(remoteId)){
            // Registration runs here on the request's own thread, once for each request that
            // arrives without an id.
            val targetId = DeviceRegister.register(ContextUtil.getContext())

            // The header may already exist but be empty, and addHeader appends rather than
            // replaces, so the old value is removed first; a null id is sent as an empty string.
            request = originalRequest.newBuilder()
                    .removeHeader("X-Lesync-DeRegId")
                    .addHeader("X-Lesync-DeRegId",targetId ?: "")
                    .build()

            val response = chain.proceed(request)

            return response

        }

        val response = chain.proceed(originalRequest)
        return response

    }
}
