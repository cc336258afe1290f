/*
 * Creates a QRViewModel for Koin, resolving both constructor arguments from the scope by type and
 * ignoring any definition parameters.
 */
package com.lenovo.leos.cloud.sync.UIv5

import com.lenovo.leos.cloud.biz.trans.model.QRViewModel
import org.koin.core.parameter.DefinitionParameters
import org.koin.core.scope.Scope

internal object QRViewModelFactory : (Scope, DefinitionParameters) -> QRViewModel {
    override fun invoke(scope: Scope, params: DefinitionParameters) =
        QRViewModel(scope.get(), scope.get())
}
