/*
 * Registers the app's view models and repositories with the Koin dependency-injection container.
 * The viewModels module builds each view-model definition by hand: it creates a factory bean in
 * the root scope, saves it, then flags it as a view model, so every request yields a new instance
 * from the matching factory object. repositoryModule declares the repositories as singletons, most
 * of which take one injected constructor argument. appModule groups both modules so a caller can
 * load them together in one call.
 */
package com.lenovo.leos.cloud.sync.UIv5

import com.lenovo.leos.cloud.biz.trans.model.QRRepository
import com.lenovo.leos.cloud.biz.trans.model.QRViewModel
import com.lenovo.leos.cloud.sync.UIv5.repository.MainRepository
import com.lenovo.leos.cloud.sync.UIv5.util.MainActionRepository
import com.lenovo.leos.cloud.sync.UIv5.viewmodel.MainViewModel
import com.lenovo.leos.cloud.sync.appv2.model.AppRepository
import com.lenovo.leos.cloud.sync.appv2.model.AppViewModel
import com.lenovo.leos.cloud.sync.calllog.model.CallLogRepository
import com.lenovo.leos.cloud.sync.calllog.model.CallLogViewModel
import com.lenovo.leos.cloud.sync.clouddisk.model.LeDiskRepository
import com.lenovo.leos.cloud.sync.clouddisk.model.LeDiskViewModel
import com.lenovo.leos.cloud.sync.common.activity.more.MoreRespository
import com.lenovo.leos.cloud.sync.common.activity.more.MoreViewModel
import com.lenovo.leos.cloud.sync.common.ad.AdRepository
import com.lenovo.leos.cloud.sync.common.ad.AdViewModel
import com.lenovo.leos.cloud.sync.common.model.AccountViewModel
import com.lenovo.leos.cloud.sync.common.model.BackupAllRepository
import com.lenovo.leos.cloud.sync.common.model.BackupAllViewModel
import com.lenovo.leos.cloud.sync.common.model.GuideAutoBackUpRespository
import com.lenovo.leos.cloud.sync.common.model.GuideAutobackupViewMode
import com.lenovo.leos.cloud.sync.common.model.TaskRepository
import com.lenovo.leos.cloud.sync.common.model.TaskViewModel
import com.lenovo.leos.cloud.sync.contact.model.ContactRepository
import com.lenovo.leos.cloud.sync.contact.model.ContactViewModel
import com.lenovo.leos.cloud.sync.lebackup.vm.BackUpReponsitory
import com.lenovo.leos.cloud.sync.lebackup.vm.LeBackupModel
import com.lenovo.leos.cloud.sync.photo.model.PhotoRepository
import com.lenovo.leos.cloud.sync.photo.model.PhotoViewModel
import com.lenovo.leos.cloud.sync.settings.model.SettingsRepository
import com.lenovo.leos.cloud.sync.settings.model.SettingsViewModel
import com.lenovo.leos.cloud.sync.smsv2.model.SmsRepository
import com.lenovo.leos.cloud.sync.smsv2.model.SmsViewModel
import com.lenovo.leos.cloud.sync.verify.vm.VerityRepository
import com.lenovo.leos.cloud.sync.verify.vm.VerityViewModel
import org.koin.androidx.viewmodel.dsl.setIsViewModel
import org.koin.core.definition.BeanDefinition
import org.koin.core.definition.Kind
import org.koin.core.module.Module
import org.koin.dsl.module

// Each view model is registered as a factory definition in the root scope and flagged as a view model.
val viewModels = module {
    // The main view model uses a Kind.Factory definition with a null qualifier, so it is looked up
    // by its class alone. Its secondaryTypes list is empty, so it cannot be found through any
    // supertype or interface it implements. Options come from makeOptions(false), like every block
    // below.
    val definition = BeanDefinition<MainViewModel>(scopeDefinition = rootScope, primaryType =
            MainViewModel::class, qualifier = null, definition = MainViewModelFactory,
            kind = Kind.Factory, secondaryTypes = emptyList(), options = makeOptions(false))
    // Saving adds the definition to the root scope's definitions. Without this step Koin cannot
    // resolve MainViewModel, even though the definition object exists.
    rootScope.save(definition)
    // The flag is set right after saving, as in every block below. The koin-androidx view-model
    // extensions rely on this flag to treat the bean as a view model rather than a plain factory.
    definition.setIsViewModel()
    // This follows the same three steps as above: build the factory definition, save it in
    // rootScope, then flag it. A view model added to this module needs all three steps and a
    // primary type not already registered.
    val definition1 = BeanDefinition<SmsViewModel>(scopeDefinition = rootScope, primaryType =
            SmsViewModel::class, qualifier = null, definition = SmsViewModelFactory,
            kind = Kind.Factory, secondaryTypes = emptyList(), options = makeOptions(false))
    rootScope.save(definition1)
    definition1.setIsViewModel()
    // The call-log view model is built by CallLogViewModelFactory, so each request gets a new
    // instance.
    val definition2 = BeanDefinition<CallLogViewModel>(scopeDefinition = rootScope, primaryType =
            CallLogViewModel::class, qualifier = null, definition = CallLogViewModelFactory,
            kind = Kind.Factory, secondaryTypes = emptyList(), options = makeOptions(false))
    rootScope.save(definition2)
    definition2.setIsViewModel()
    val definition3 = BeanDefinition<PhotoViewModel>(scopeDefinition = rootScope, primaryType =
            PhotoViewModel::class, qualifier = null, definition = PhotoViewModelFactory,
            kind = Kind.Factory, secondaryTypes = emptyList(), options = makeOptions(false))
    rootScope.save(definition3)
    definition3.setIsViewModel()
    val definition4 = BeanDefinition<AdViewModel>(scopeDefinition = rootScope, primaryType =
            AdViewModel::class, qualifier = null, definition = AdViewModelFactory,
            kind = Kind.Factory, secondaryTypes = emptyList(), options = makeOptions(false))
    rootScope.save(definition4)
    definition4.setIsViewModel()
    val definition5 = BeanDefinition<TaskViewModel>(scopeDefinition = rootScope, primaryType =
            TaskViewModel::class, qualifier = null, definition = TaskViewModelFactory,
            kind = Kind.Factory, secondaryTypes = emptyList(), options = makeOptions(false))
    rootScope.save(definition5)
    definition5.setIsViewModel()

    // From here on, blocks are separated by blank lines but keep the same build, save, flag order.
    val definition6 = BeanDefinition<AppViewModel>(scopeDefinition = rootScope, primaryType =
            AppViewModel::class, qualifier = null, definition = AppViewModelFactory,
            kind = Kind.Factory, secondaryTypes = emptyList(), options = makeOptions(false))
    rootScope.save(definition6)
    definition6.setIsViewModel()

    val definition7 = BeanDefinition<LeDiskViewModel>(scopeDefinition = rootScope, primaryType =
            LeDiskViewModel::class, qualifier = null, definition = LeDiskViewModelFactory,
            kind = Kind.Factory, secondaryTypes = emptyList(), options = makeOptions(false))
    rootScope.save(definition7)
    definition7.setIsViewModel()

    val definition8 = BeanDefinition<ContactViewModel>(scopeDefinition = rootScope, primaryType =
            ContactViewModel::class, qualifier = null, definition = ContactViewModelFactory,
            kind = Kind.Factory, secondaryTypes = emptyList(), options = makeOptions(false))
    rootScope.save(definition8)
    definition8.setIsViewModel()

    // LeBackupModel is flagged as a view model like the others. Registration depends only on the
    // type passed, not on the class name's suffix.
    val definition9 = BeanDefinition<LeBackupModel>(scopeDefinition = rootScope, primaryType =
            LeBackupModel::class, qualifier = null, definition = LeBackupModelFactory,
            kind = Kind.Factory, secondaryTypes = emptyList(), options = makeOptions(false))
    rootScope.save(definition9)
    definition9.setIsViewModel()

    // MoreViewModel pairs with MoreRespository, which is declared under that spelling in
    // repositoryModule below.
    val definition10 = BeanDefinition<MoreViewModel>(scopeDefinition = rootScope, primaryType =
            MoreViewModel::class, qualifier = null, definition = MoreViewModelFactory,
            kind = Kind.Factory, secondaryTypes = emptyList(), options = makeOptions(false))
    rootScope.save(definition10)
    definition10.setIsViewModel()

    val definition11 = BeanDefinition<VerityViewModel>(scopeDefinition = rootScope, primaryType =
            VerityViewModel::class, qualifier = null, definition = VerityViewModelFactory,
            kind = Kind.Factory, secondaryTypes = emptyList(), options = makeOptions(false))
    rootScope.save(definition11)
    definition11.setIsViewModel()

    val definition12 = BeanDefinition<SettingsViewModel>(scopeDefinition = rootScope, primaryType =
            SettingsViewModel::class, qualifier = null, definition = SettingsViewModelFactory,
            kind = Kind.Factory, secondaryTypes = emptyList(), options = makeOptions(false))
    rootScope.save(definition12)
    definition12.setIsViewModel()

    val definition13 = BeanDefinition<BackupAllViewModel>(scopeDefinition = rootScope, primaryType =
            BackupAllViewModel::class, qualifier = null, definition = BackupAllViewModelFactory,
            kind = Kind.Factory, secondaryTypes = emptyList(), options = makeOptions(false))
    rootScope.save(definition13)
    definition13.setIsViewModel()

    val definition14 = BeanDefinition<AccountViewModel>(scopeDefinition = rootScope, primaryType =
            AccountViewModel::class, qualifier = null, definition = AccountViewModelFactory,
            kind = Kind.Factory, secondaryTypes = emptyList(), options = makeOptions(false))
    rootScope.save(definition14)
    definition14.setIsViewModel()

    // QRViewModel comes from a different package from the others, but it is registered in the same
    // root scope. QRRepository, which shares its package, is declared below.
    val definition15 = BeanDefinition<QRViewModel>(scopeDefinition = rootScope, primaryType =
            QRViewModel::class, qualifier = null, definition = QRViewModelFactory,
            kind = Kind.Factory, secondaryTypes = emptyList(), options = makeOptions(false))
    rootScope.save(definition15)
    definition15.setIsViewModel()

    // The class is named GuideAutobackupViewMode, while its factory object is
    // GuideAutobackupViewModelFactory. Search by both names when renaming either one.
    val definition16 = BeanDefinition<GuideAutobackupViewMode>(scopeDefinition = rootScope,
            primaryType = GuideAutobackupViewMode::class, qualifier = null,
            definition = GuideAutobackupViewModelFactory, kind = Kind.Factory,
            secondaryTypes = emptyList(), options = makeOptions(false))
    rootScope.save(definition16)
    definition16.setIsViewModel()
}

/**
 * Each repository is a singleton. Koin creates it on its first request and returns that same
 * instance afterwards, so any state it holds is shared by every consumer that receives it.
 */
val repositoryModule:Module = module {
    // Each get() resolves the constructor's parameter by its declared type from whatever modules
    // are loaded. If no definition for that type is loaded, Koin fails when this repository is
    // first requested, not when the module is declared.
    single { MainRepository(get()) }
    single { CallLogRepository(get()) }
    single { SmsRepository(get()) }
    single { ContactRepository(get()) }
    single { PhotoRepository(get()) }
    single { AdRepository(get()) }
    single { TaskRepository(get()) }
    // MainActionRepository is built with no arguments, so it is the one repository here with no
    // dependency to resolve.
    single { MainActionRepository() }
    single { QRRepository(get()) }
    single { SettingsRepository(get()) }
    single { BackupAllRepository(get()) }
    single { VerityRepository(get()) }
    // MoreRespository and BackUpReponsitory, on the next line, are the class names as declared;
    // keep their spelling when referencing them.
    single { MoreRespository(get()) }
    single { BackUpReponsitory(get()) }
    single { GuideAutoBackUpRespository(get()) }
    single { AppRepository(get()) }
    // Each class appears once in this module. A second single for the same type in a loaded module
    // would conflict with this definition under Koin's default override rules.
    single { LeDiskRepository(get()) }
}


/**
 * Order in this list does not affect lookup. Koin resolves definitions by type once all listed
 * modules are loaded, so either module may refer to types defined in the other.
 */
val appModule = listOf(viewModels, repositoryModule)
