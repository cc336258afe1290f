/*
 * CallLogViewModel factory for Koin: each of the two constructor arguments is looked up in the
 * scope by its declared type, and params are ignored.
 */
package com.lenovo.leos.cloud.sync.UIv5

import com.lenovo.leos.cloud.sync.calllog.model.CallLogViewModel
import org.koin.core.parameter.DefinitionParameters
import org.koin.core.scope.Scope

internal object CallLogViewModelFactory : (Scope, DefinitionParameters) -> CallLogViewModel {
    override fun invoke(scope: Scope, params: DefinitionParameters) =
        CallLogViewModel(scope.get(), scope.get())
}
