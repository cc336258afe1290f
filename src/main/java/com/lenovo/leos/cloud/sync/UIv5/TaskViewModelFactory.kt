/*
 * Builds a TaskViewModel for Koin by resolving both constructor arguments from the scope by type,
 * ignoring the supplied definition parameters.
 */
package com.lenovo.leos.cloud.sync.UIv5

import com.lenovo.leos.cloud.sync.common.model.TaskViewModel
import org.koin.core.parameter.DefinitionParameters
import org.koin.core.scope.Scope

internal object TaskViewModelFactory : (Scope, DefinitionParameters) -> TaskViewModel {
    override fun invoke(scope: Scope, params: DefinitionParameters) =
        TaskViewModel(scope.get(), scope.get())
}
