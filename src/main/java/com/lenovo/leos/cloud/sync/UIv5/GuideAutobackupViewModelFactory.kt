/*
 * Koin definition for GuideAutobackupViewMode, named as imported; its two constructor arguments
 * are resolved from the scope by type, and the definition parameters stay unused.
 */
package com.lenovo.leos.cloud.sync.UIv5

import com.lenovo.leos.cloud.sync.common.model.GuideAutobackupViewMode
import org.koin.core.parameter.DefinitionParameters
import org.koin.core.scope.Scope

internal object GuideAutobackupViewModelFactory :
    (Scope, DefinitionParameters) -> GuideAutobackupViewMode {
    override fun invoke(scope: Scope, params: DefinitionParameters) =
        GuideAutobackupViewMode(scope.get(), scope.get())
}
