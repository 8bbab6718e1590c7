/*
 * Gives its subclasses one call strategy, FrontendSpeculativeWithBackendCheck, whatever the data
 * context or frontend action id.
 */
package com.jetbrains.thinclient.undo

import com.intellij.openapi.actionSystem.DataContext
import com.jetbrains.rdclient.actions.ActionCallStrategy
import com.jetbrains.rdclient.actions.base.BackendDelegatingActionCustomization

abstract class UndoHistoryActionCustomization : BackendDelegatingActionCustomization() {
    /**
     * Subclasses get this strategy unless they override it again.
     */
    override fun getActionCallStrategy(dataContext: DataContext, frontendActionId: String) =
        ActionCallStrategy.FrontendSpeculativeWithBackendCheck
}
