/*
 * PhotoViewModel factory for Koin: both constructor dependencies come from scope.get(), typed by
 * the constructor, and the definition parameters go unused.
 */
package com.lenovo.leos.cloud.sync.UIv5

import com.lenovo.leos.cloud.sync.photo.model.PhotoViewModel
import org.koin.core.parameter.DefinitionParameters
import org.koin.core.scope.Scope

internal object PhotoViewModelFactory : (Scope, DefinitionParameters) -> PhotoViewModel {
    override fun invoke(scope: Scope, params: DefinitionParameters) =
        PhotoViewModel(scope.get(), scope.get())
}
