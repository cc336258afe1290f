package com.lenovo.leos.cloud.sync.UIv5

import com.lenovo.leos.cloud.biz.trans.model.QRRepository
import com.lenovo.leos.cloud.sync.UIv5.repository.MainRepository
import com.lenovo.leos.cloud.sync.UIv5.util.MainActionRepository
import com.lenovo.leos.cloud.sync.calllog.model.CallLogRepository
import com.lenovo.leos.cloud.sync.common.activity.more.MoreRespository
import com.lenovo.leos.cloud.sync.common.ad.AdRepository
import com.lenovo.leos.cloud.sync.common.model.BackupAllRepository
import com.lenovo.leos.cloud.sync.common.model.GuideAutoBackUpRespository
import com.lenovo.leos.cloud.sync.common.model.TaskRepository
import com.lenovo.leos.cloud.sync.contact.model.ContactRepository
import com.lenovo.leos.cloud.sync.lebackup.vm.BackUpReponsitory
import com.lenovo.leos.cloud.sync.photo.model.PhotoRepository
import com.lenovo.leos.cloud.sync.settings.model.SettingsRepository
import com.lenovo.leos.cloud.sync.smsv2.model.SmsRepository
import com.lenovo.leos.cloud.sync.verify.vm.VerityRepository
import org.koin.core.module.Module
import org.koin.dsl.module

/**
 * Each single is built once per Koin container on first request and then shared. Each get()
 * resolves the constructor argument by type from the loaded modules; a missing definition throws
 * only when that repository is first requested.
 */
val repositoryModule:Module = module {
    single { MainRepository(get()) }
    single { CallLogRepository(get()) }
    single { SmsRepository(get()) }
    single { ContactRepository(get()) }
    single { PhotoRepository(get()) }
    single { AdRepository(get()) }
    single { TaskRepository(get()) }
    single { MainActionRepository() }
    single { QRRepository(get()) }
    single { SettingsRepository(get()) }
    single { BackupAllRepository(get()) }
    single { VerityRepository(get()) }
    single { MoreRespository(get()) }
    single { BackUpReponsitory(get()) }
    single { GuideAutoBackUpRespository(get()) }
}

/**
 * Declares no definitions yet, so loading it adds nothing to the graph.
 */
val viewModels:Module = module {
}

/**
 * Both modules must be loaded together.
 */
val appModule = listOf(viewModels, repositoryModule)
