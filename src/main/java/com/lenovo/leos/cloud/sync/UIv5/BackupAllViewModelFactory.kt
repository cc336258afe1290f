/*
 * Creates a BackupAllViewModel for Koin, pulling its two constructor dependencies from the scope
 * by declared type; any DefinitionParameters passed in are ignored.
 */
package com.lenovo.leos.cloud.sync.UIv5

import com.lenovo.leos.cloud.sync.common.model.BackupAllViewModel
import org.koin.core.parameter.DefinitionParameters
import org.koin.core.scope.Scope

internal object BackupAllViewModelFactory : (Scope, DefinitionParameters) -> BackupAllViewModel {
    override fun invoke(scope: Scope, params: DefinitionParameters) =
        BackupAllViewModel(scope.get(), scope.get())
}
