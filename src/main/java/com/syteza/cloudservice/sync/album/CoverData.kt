/*
 * Pairs an isCover flag with a coverOrder integer as one immutable value.
 */
package com.syteza.cloudservice.sync.album

data class CoverData(val isCover: Boolean, val coverOrder: Int)
