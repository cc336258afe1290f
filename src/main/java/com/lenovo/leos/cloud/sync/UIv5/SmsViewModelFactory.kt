/*
 * SmsViewModel factory for Koin: each of the two constructor arguments is resolved from the scope
 * by its type, and the definition parameters stay unused.
 */
package com.lenovo.leos.cloud.sync.UIv5

import com.lenovo.leos.cloud.sync.smsv2.model.SmsViewModel
import org.koin.core.parameter.DefinitionParameters
import org.koin.core.scope.Scope

internal object SmsViewModelFactory : (Scope, DefinitionParameters) -> SmsViewModel {
    override fun invoke(scope: Scope, params: DefinitionParameters) =
        SmsViewModel(scope.get(), scope.get())
}
