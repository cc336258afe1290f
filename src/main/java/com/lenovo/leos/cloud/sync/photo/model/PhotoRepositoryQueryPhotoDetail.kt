/*
 * Fetches one cloud image's detail from the cloud media manager and maps the outcome to the UI
 * Result type: a null detail or any throw becomes Result.Error, and anything else becomes
 * Result.Success.
 */
package com.lenovo.leos.cloud.sync.photo.model

import com.lenovo.leos.cloud.lcp.sync.modules.photo.domain.ImageDetail
import com.lenovo.leos.cloud.lcp.sync.modules.photo.manager.impl.CloudMediaManagerImpl
import com.lenovo.leos.cloud.sync.UIv5.Result
import com.lenovo.leos.cloud.sync.photo.model.queryPhotoDetail as queryPhotoDetailBody
import kotlinx.coroutines.CoroutineScope

suspend fun PhotoRepository.queryPhotoDetail(id: Long): Result<ImageDetail> = runCatching {
    // The id is passed as its decimal string, so 42 becomes "42".
    CloudMediaManagerImpl.getInstance().getImageDetail("$id") ?: throw Throwable("detail is null") }.run {
    exceptionOrNull()?.run { Result.Error(this) } ?: Result.Success(getOrThrow()) }

/** The block that PhotoRepository.queryPhotoDetail runs on its IO dispatcher. */
fun PhotoRepository.PhotoDetailBlock(id: Long): suspend CoroutineScope.() -> Result<ImageDetail> =
    { this@PhotoDetailBlock.queryPhotoDetailBody(id) }
