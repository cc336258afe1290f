/*
 * Builds a LeDiskViewModel for Koin by resolving its two constructor arguments from the scope by
 * their declared types; params are ignored.
 */
package com.lenovo.leos.cloud.sync.UIv5

import com.lenovo.leos.cloud.sync.clouddisk.model.LeDiskViewModel
import org.koin.core.parameter.DefinitionParameters
import org.koin.core.scope.Scope

internal object LeDiskViewModelFactory : (Scope, DefinitionParameters) -> LeDiskViewModel {
    override fun invoke(scope: Scope, params: DefinitionParameters) =
        LeDiskViewModel(scope.get(), scope.get())
}
