/*
 * Callback contract through which subscribers receive task progress as ProgressEvent objects.
 */
package com.lenovo.leos.cloud.lcp.common

interface IProgressEvent {

    fun onEvent(event: ProgressEvent)
}
