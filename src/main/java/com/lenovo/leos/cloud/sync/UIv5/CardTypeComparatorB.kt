/*
 * Orders main-screen cards by the rank that InterOptConfig.cardTypeOrder gives each item's card
 * type; every element must implement MainV5Activity.IMainListData, or the cast throws.
 */
package com.lenovo.leos.cloud.sync.UIv5

import com.lenovo.leos.cloud.sync.UIv5.inter.InterOptConfig

class CardTypeComparatorB<T> : Comparator<T> {
    override fun compare(o1: T, o2: T): Int {
        val c1 = InterOptConfig.cardTypeOrder((o1 as MainV5Activity.IMainListData).itemType())
        val c2 = InterOptConfig.cardTypeOrder((o2 as MainV5Activity.IMainListData).itemType())
        return compareValues(c1, c2)
    }
}
