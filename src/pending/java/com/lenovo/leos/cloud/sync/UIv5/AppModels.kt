package com.lenovo.leos.cloud.sync.UIv5

import com.lenovo.leos.cloud.biz.trans.model.QRRepository
import com.lenovo.leos.cloud.sync.UIv5.repository.MainRepository
import com.lenovo.leos.cloud.sync.UIv5.util.MainActionRepository
import com.lenovo.leos.cloud.sync.UIv5.viewmodel.MainViewModel
import com.lenovo.leos.cloud.sync.appv2.model.AppRepository
import com.lenovo.leos.cloud.sync.calllog.model.CallLogRepository
import com.lenovo.leos.cloud.sync.clouddisk.model.LeDiskRepository
import com.lenovo.leos.cloud.sync.common.activity.more.MoreRespository
import com.lenovo.leos.cloud.sync.common.activity.more.MoreViewModel
import com.lenovo.leos.cloud.sync.common.ad.AdRepository
import com.lenovo.leos.cloud.sync.common.model.BackupAllRepository
import com.lenovo.leos.cloud.sync.common.model.GuideAutoBackUpRespository
import com.lenovo.leos.cloud.sync.common.model.TaskRepository
import com.lenovo.leos.cloud.sync.contact.model.ContactRepository
import com.lenovo.leos.cloud.sync.lebackup.vm.BackUpReponsitory
import com.lenovo.leos.cloud.sync.lebackup.vm.LeBackupModel
import com.lenovo.leos.cloud.sync.photo.model.PhotoRepository
import com.lenovo.leos.cloud.sync.settings.model.SettingsRepository
import com.lenovo.leos.cloud.sync.smsv2.model.SmsRepository
import com.lenovo.leos.cloud.sync.verify.vm.VerityRepository
import com.lenovo.leos.cloud.sync.verify.vm.VerityViewModel
import org.koin.androidx.viewmodel.dsl.viewModel
import org.koin.dsl.module

/**
 * Each get() is matched by parameter type when the view model is first requested, not when the
 * module loads. A type with no definition in any loaded module fails only at that moment, so a new
 * constructor parameter needs a matching entry here or in repositoryModule.
 */
val viewModels = module {
    viewModel{MainViewModel(get(), get(), get())}
    viewModel{SmsViewModel(get(), get())}
    viewModel{ContactViewModel(get(), get(), get())}
    viewModel{CallLogViewModel(get(),get())}
    viewModel{AppViewModel(get(),get(),get())}
    viewModel{MainV6ViewModel(get(),get())}
    viewModel{PhotoViewModel(get(),get())}
    viewModel{LeDiskViewModel(get(),get())}

    viewModel{GuideAutoBackupViewModel(get())}
    viewModel{LeBackupModel(get(),get())}
    viewModel{MoreViewModel(get(),get())}
    viewModel{VerityViewModel(get(),get())}
    viewModel{SettingViewModel(get(),get())}
    viewModel{QRViewModel(get())}
    viewModel{MainAdViewModel(get())}
}

/**
 * single builds one instance on first use and hands it to every consumer of that type, so any
 * state a repository holds is shared across all view models.
 */
val repositoryModule = module {
    single { MainRepository() }
    single { MainActionRepository() }
    single { SmsRepository() }
    single { CallLogRepository() }
    single { PhotoRepository() }
    single { AdRepository() }
    single { TaskRepository() }
    // get() here resolves lazily as well, so declaration order inside the module does not matter.
    single { AppRepository(get()) }
    single { LeDiskRepository(get()) }
    single { ContactRepository() }
    single { BackUpReponsitory() }
    single { MoreRespository() }
    single { VerityRepository() }
    single { SettingsRepository() }
    single { BackupAllRepository() }
    single { QRRepository() }
    single { GuideAutoBackUpRespository() }
}
