package com.lenovo.leos.cloud.sync.UIv5

import com.lenovo.leos.cloud.sync.verify.vm.VerityViewModel
import org.koin.core.parameter.DefinitionParameters
import org.koin.core.scope.Scope

/**
 * Builds VerityViewModel from scope-resolved dependencies; params is ignored.
 */
internal object VerityViewModelFactory : (Scope, DefinitionParameters) -> VerityViewModel {
    override fun invoke(scope: Scope, params: DefinitionParameters) =
        VerityViewModel(scope.get(), scope.get())
}
