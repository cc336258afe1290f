/*
 * Computes at most 100 numbered byte ranges of roughly equal size for a file, and separately reads
 * raw bytes from a file at an offset. splitFile only works out the ranges and keys them from 1 in
 * a SparseArray. getBlock shares no state with it and can read a piece given its start and length.
 */
package com.syteza.net.server.upload.block

import android.util.SparseArray
import com.syteza.net.utils.NetLogger
import java.io.File
import java.io.IOException
import java.io.RandomAccessFile
import java.math.BigDecimal
import kotlin.math.ceil
import kotlin.math.min

object PiecemealToUploadFactory {
    val TAG: String = javaClass.simpleName

    // 最多拆成的分片数量
    const val MAX_BLOCK_COUNT = 100

    // 块大小: 10m
    const val FILE_BLOCK_SIZE = 10 * 1024 * 1024L

    /**
     * Returns an empty array when the file does not exist. Start and end are both inclusive.
     */
    fun splitFile(file: File, blockSize: Long = FILE_BLOCK_SIZE): SparseArray<FilePiece> {
        if (!file.exists()) {
            return SparseArray<FilePiece>(0)
        }

        // 要拆成的分片数量
        val desiredCount = ceil((file.length() / blockSize.toFloat())).toFloat()
        // 实际的分片数, 如果desiredCount < 1 说明文件小于分块的大小,分片数量定为1
        val blockCount = min((if (desiredCount < 1) 1f else desiredCount), MAX_BLOCK_COUNT.toFloat())
        // 分片后的块大小
        val bs = BigDecimal(file.length().toDouble() / blockCount.toDouble()).toDouble()
        // Example: a 26214400-byte file with the default size gives desiredCount 3 and
        // realBlockSize 8738134. Past 100 blocks, the block size grows instead of the count.
        val realBlockSize = ceil(bs).toLong()
        NetLogger.d("$TAG-splitFile, desiredCount : $desiredCount, "
                + "blockCount : $blockCount, realBlockSize : $realBlockSize, "
                + "file.length() : ${file.length()}, bs : ${ceil(bs)}")

        val fileBlockArray = SparseArray<FilePiece>()
        var filePiece: FilePiece?
        var count = 0
        // Only true when blockCount is 1. An existing empty file also lands here, with end -1.
        if (file.length() <= realBlockSize) {
            fileBlockArray.put(1, FilePiece(file, 0, file.length() - 1, 1))
            return fileBlockArray
        }

        var index = 0L
        while (index < file.length() - 1) {
            filePiece = FilePiece(file, 0)
            ++count
            filePiece.index = count
            // Traced for 26214400 bytes: 0..8738134, 8738135..17476268, 17476269..26214402, so the
            // first piece is one byte longer.
            filePiece.start = if (count == 1) 0 else index + 1
            filePiece.end = (index + realBlockSize)
            fileBlockArray.put(count, filePiece)
            index += realBlockSize
        }
        // Clamps the last end, 26214402 in that trace, to the final byte 26214399.
        fileBlockArray.get(count).end = file.length() - 1
        return fileBlockArray
    }

    /**
     * Returns null at end of file or on IOException, a trimmed copy on a short read, and otherwise
     * the full buffer. The file is closed in every case.
     */
    fun getBlock(offset: Long, file: File, blockSize: Int): ByteArray? {
        val fileToUpload = ByteArray(blockSize)
        var inputStream: RandomAccessFile? = null
        try {
            inputStream = RandomAccessFile(file, "r")
            inputStream.seek(offset)
            val read = inputStream.read(fileToUpload)
            if (read == -1) {
                return null
            } else if (read != blockSize) {
                val fileToReturn = ByteArray(read)
                System.arraycopy(fileToUpload, 0, fileToReturn, 0, read)
                return fileToReturn
            }
        } catch (e: IOException) {
            e.printStackTrace()
            return null
        } finally {
            if (inputStream != null) {
                try {
                    inputStream.close()
                } catch (ignore: IOException) {
                }
            }
        }
        return fileToUpload
    }
}
