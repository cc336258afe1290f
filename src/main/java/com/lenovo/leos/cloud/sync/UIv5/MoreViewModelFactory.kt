package com.lenovo.leos.cloud.sync.UIv5

import com.lenovo.leos.cloud.sync.common.activity.more.MoreViewModel
import org.koin.core.parameter.DefinitionParameters
import org.koin.core.scope.Scope

/**
 * Builds MoreViewModel from scope-resolved dependencies; params is ignored.
 */
internal object MoreViewModelFactory : (Scope, DefinitionParameters) -> MoreViewModel {
    override fun invoke(scope: Scope, params: DefinitionParameters) =
        MoreViewModel(scope.get(), scope.get())
}
