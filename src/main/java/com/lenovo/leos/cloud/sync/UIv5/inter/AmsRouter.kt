/*
 * A singleton interaction whose API host list is one fixed entry, returned unchanged by
 * apiHostList().
 */
package com.lenovo.leos.cloud.sync.UIv5.inter

import com.lenovo.base.lib.net.IInteraction

object AmsRouter : IInteraction.Interaction() {
    val hosts = listOf("https://api.example")
    fun apiHostList(): List<String> { return hosts }
}
