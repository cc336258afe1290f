/*
 * A plain mutable holder for a success flag, level, expiry and goods size and period.
 */
package com.lenovo.leos.cloud.sync.UIv5.inter

class ActionResult {
    var state = false
    var vipLevel = 0
    var expired = 0L
    var goodsSize = 0L
    var goodsPeriod = 0
}
