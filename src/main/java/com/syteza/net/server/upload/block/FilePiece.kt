/*
 * Holds one byte range of a file, with its piece number.
 */
package com.syteza.net.server.upload.block

import java.io.File
import java.io.Serializable

class FilePiece(
    var file: File,
    var start: Long = 0,
    var end: Long = file.length(),
    var index: Int = 1
) : Serializable
