/*
 * Delegates to lcgFile.refresh() on whichever thread calls it.
 */
package com.lenovo.leos.cloud.sync.clouddisk

import com.syteza.filemanager.sync.LcgFile

internal fun loadDetails(lcgFile: LcgFile) {
    lcgFile.refresh()
}
