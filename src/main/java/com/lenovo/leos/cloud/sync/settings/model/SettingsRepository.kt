/*
 * Backs a settings screen by running safe-lock secret storage, logout, self-update checks, contact
 * sync state and album queries off the main thread. Most calls wrap their outcome in Result, so
 * callers branch on Success or Error instead of catching exceptions. saveSafeLockUserSecret
 * encodes the secret and passes it to saveSafeLockPassword, which keeps or removes the stored
 * value depending on the login state. The remaining methods are independent and share no mutable
 * state.
 */
package com.lenovo.leos.cloud.sync.settings.model

import android.app.Application
import android.text.TextUtils
import com.lenovo.leos.cloud.lcp.common.util.LogUtil
import com.lenovo.leos.cloud.lcp.common.util.SettingTools
import com.lenovo.leos.cloud.lcp.sync.modules.photo.domain.Album
import com.lenovo.leos.cloud.lcp.wrap.LsfWrapper
import com.lenovo.leos.cloud.sync.UIv5.Result
import com.lenovo.leos.cloud.sync.common.V5ContactsMeta
import com.lenovo.leos.cloud.sync.common.model.BaseRepository
import com.lenovo.leos.cloud.sync.common.upgrade.SelfUpdateMaster
import com.lenovo.leos.cloud.sync.common.upgrade.SelfUpgradeInfo
import com.lenovo.leos.cloud.sync.contact.util.ChecksumUtil
import com.lenovo.leos.cloud.sync.photo.task.TaskFactory
import com.lenovo.lsf.lenovoid.LenovoIDApi
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

class SettingsRepository(private val appContext: Application) : BaseRepository() {

    /**
     * A non-empty secret is reduced to its adler32 checksum; an empty one is passed on as an empty
     * string, which saveSafeLockPassword treats as removal.
     */
    suspend fun saveSafeLockUserSecret(secret: String): Result<Boolean> = withContext(Dispatchers.Default) {
        return@withContext try {
            saveSafeLockPassword(
                if (secret.isEmpty()) ""
                else ChecksumUtil.adler32(secret.toByteArray())
            )
            Result.Success(true)
        } catch (e: Throwable) {
            Result.Error(e)
        }
    }

    suspend fun clearUserSecret(): Result<Boolean> = withContext(Dispatchers.Default) {
        return@withContext try {
            // log out
            SettingTools.saveLong("safe_lock_last_error_input_times_out_limit", 0)
            val success = LenovoIDApi.setLogout(appContext)
            // Stored secrets are cleared only after a successful logout; a false return yields
            // Result.Error(null) with no cause.
            if (success) {
                clearUserSecretAnyway()
                Result.Success(success)
            } else Result.Error(null)
        } catch (e: Throwable) {
            Result.Error(e)
        }
    }

    /**
     * With no logged-in user, the key is written empty and then removed, whatever value is passed
     * in.
     */
    internal fun saveSafeLockPassword(encodedPassword: String) {
        // without a logged-in user no password is kept
        if (!LsfWrapper.isUserLogin(appContext)) {
            SettingTools.saveString("LOCAL_SOME_CODE", "")
            SettingTools.remove("LOCAL_SOME_CODE")
            return
        }
        if (!TextUtils.isEmpty(encodedPassword)) {
            LogUtil.i("SafeLockRepository", LsfWrapper.getUserName() + ", save Password")
            SettingTools.saveString("LOCAL_SOME_CODE", encodedPassword)
        } else {
            LogUtil.i("SafeLockRepository", LsfWrapper.getUserName() + ", remove Password\uff1a" + encodedPassword)
            SettingTools.remove("LOCAL_SOME_CODE")
        }
    }

    /**
     * Unlike the other methods, this has no try block, so exceptions from queryUpdate reach the
     * caller.
     */
    suspend fun checkVersion(opSource: Int): Result<SelfUpgradeInfo> = withContext(Dispatchers.IO) {
        val version = SelfUpdateMaster.queryUpdate(opSource)
        if (version != null) {
            version.source = opSource
            if (SelfUpdateMaster.hasNewVersion(version)) {
                // Only source 3 also hands the version to handleBackground before it is returned.
                if (opSource == 3)
                    SelfUpdateMaster.handleBackground(version, 3)
                Result.Success(version)
            } else Result.Error(Throwable("no new version"))
        } else Result.Error(null)
    }

    suspend fun queryContactState(): Int = withContext(Dispatchers.Default) {
        V5ContactsMeta.run {
            // fetchAll must run before the counts are read. Branch order decides ties: with 40
            // local contacts (31 deleted) and 10 cloud contacts (50 deleted), the result is 6.
            // With exactly 30 deletions, the result is 0.
            fetchAll()
            // state codes: 2 no contacts, 5 no cloud, 4 no local,
            // 6 / 3 too many local / cloud deletions, 0 ok
            when {
                cloud.count == 0 && local.count == 0 -> 2
                cloud.count == 0 -> 5
                local.count == 0 -> 4
                local.opDelete > 30 -> 6
                cloud.opDelete > 30 -> 3
                else -> 0
            }
        }
    }

    suspend fun queryAlbums(): Result<List<Album>> = withContext(Dispatchers.Default){
        try {
            val result = TaskFactory.getLocalMediaQueryTask(appContext).syncGetAlbumsList(0)
            // Success needs a result code of 0 and a non-empty list under data; a missing or
            // non-list value gives Error(null).
            if (result["result"] == 0) {
                val albums = result["data"] as? List<Album>
                if (!albums.isNullOrEmpty()) {
                    Result.Success(albums)
                } else Result.Error(null)
            } else Result.Error(null)
        } catch (e: Throwable) {
            Result.Error(e)
        }
    }
}
