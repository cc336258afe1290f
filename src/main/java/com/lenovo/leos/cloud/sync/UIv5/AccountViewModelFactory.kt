/*
 * Builds an AccountViewModel for Koin, resolving its single constructor dependency from the scope
 * by type and ignoring the definition parameters.
 */
package com.lenovo.leos.cloud.sync.UIv5

import com.lenovo.leos.cloud.sync.common.model.AccountViewModel
import org.koin.core.parameter.DefinitionParameters
import org.koin.core.scope.Scope

internal object AccountViewModelFactory : (Scope, DefinitionParameters) -> AccountViewModel {
    override fun invoke(scope: Scope, params: DefinitionParameters): AccountViewModel = AccountViewModel(scope.get())
}
