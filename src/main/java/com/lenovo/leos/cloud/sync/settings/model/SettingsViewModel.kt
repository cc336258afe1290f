/*
 * Backs a settings screen by running repository calls in coroutines on viewModelScope and posting
 * each result to its own LiveData. Callers invoke an action method, then observe the matching
 * LiveData. postValue lets results set from coroutines reach observers on the main thread. A
 * countdown job posts the remaining seconds, and contact-state queries are kept from overlapping
 * by a flag.
 */
package com.lenovo.leos.cloud.sync.settings.model

import android.app.Application
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.viewModelScope
import com.lenovo.leos.cloud.lcp.common.util.LogUtil
import com.lenovo.leos.cloud.lcp.sync.modules.photo.domain.Album
import com.lenovo.leos.cloud.sync.UIv5.Result
import com.lenovo.leos.cloud.sync.common.model.BaseEntryViewModel
import com.lenovo.leos.cloud.sync.common.model.BaseRepository
import com.lenovo.leos.cloud.sync.common.upgrade.SelfUpgradeInfo
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch

class SettingsViewModel(app: Application, private val repository: SettingsRepository) :
	BaseEntryViewModel(app) {
	val timeout = MutableLiveData<Long>()
	private var timer: Job? = null

	fun scheduleTimer(duration: Long, reset: Boolean = false) {
		// A running timer is kept unless reset is true; otherwise any old job is cancelled, so one
		// countdown posts at a time.
		if (timer?.isActive == true && !reset) {
			return
		} else {
			timer?.cancel()
		}
		// Counts down once per second, posting the remaining seconds
		timer = viewModelScope.launch {
			var time = duration
			while (time > 0 && isActive) {
				delay(1000)
				// Posts before decrementing: a duration of 3 posts 3, 2, 1 one second apart and
				// never posts 0.
				timeout.postValue(time--)
			}
		}
	}

	val saveResult = MutableLiveData<Result<Boolean>>()

	fun saveSecret(data: String?) {
		viewModelScope.launch {
			// A null secret is sent to the repository as an empty string.
			val r = repository.saveSafeLockUserSecret(data ?: "")
			saveResult.postValue(r)
		}
	}

	val clearResult = MutableLiveData<Result<Boolean>>()

	fun clearSecret() {
		viewModelScope.launch {
			val r = repository.clearUserSecret()
			clearResult.postValue(r)
		}
	}

	val versionCheck = MutableLiveData<Result<SelfUpgradeInfo>>()

	// Set by the first checkVersion; a page recreated on this model gets that check's result.
	var versionCheckStarted = false
		private set

	fun checkVersion(source: Int) {
		versionCheckStarted = true
		viewModelScope.launch {
			val r = repository.checkVersion(source)
			versionCheck.postValue(r)
		}
	}

	@Volatile
	private var contactStateTaskRunning = false
	val contactState = MutableLiveData<Int>()

	fun queryContactState() {
		// A call made while a query is still in flight is dropped with a log line.
		if (contactStateTaskRunning) {
			LogUtil.d("SettingsViewModel", "is queryContactState")
			return
		}
		contactStateTaskRunning = true
		viewModelScope.launch {
			try {
				contactState.postValue(repository.queryContactState())
			} finally {
				// Cleared in finally so a failed or cancelled query does not block later calls.
				contactStateTaskRunning = false
			}
		}
	}

	val albums = MutableLiveData<Result<List<Album>>>()

	fun queryAlbumList() {
		viewModelScope.launch {
			albums.postValue(repository.queryAlbums())
		}
	}

	override fun getRepository(): BaseRepository {
		return repository
	}

}
