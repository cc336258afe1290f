package com.lenovo.leos.cloud.sync.UIv5

import com.lenovo.leos.cloud.sync.lebackup.vm.LeBackupModel
import org.koin.core.parameter.DefinitionParameters
import org.koin.core.scope.Scope

/**
 * Builds LeBackupModel from scope-resolved dependencies; params is ignored.
 */
internal object LeBackupModelFactory : (Scope, DefinitionParameters) -> LeBackupModel {
    override fun invoke(scope: Scope, params: DefinitionParameters) =
        LeBackupModel(scope.get(), scope.get())
}
