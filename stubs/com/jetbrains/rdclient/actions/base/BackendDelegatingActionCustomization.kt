// Stand-in for the frontend framework, not the real one.
package com.jetbrains.rdclient.actions.base

import com.intellij.openapi.actionSystem.DataContext
import com.intellij.openapi.extensions.PluginDescriptors
import com.jetbrains.rdclient.actions.ActionCallStrategy

abstract class BackendDelegatingActionCustomization {
  /** Null leaves the choice to the base: the action runs on the backend. */
  open fun getActionCallStrategy(dataContext: DataContext, frontendActionId: String): ActionCallStrategy? = null

  companion object {
    /** The strategy that the customization registered for the action chooses, else the base choice. */
    fun chooseStrategy(dataContext: DataContext, actionId: String): ActionCallStrategy =
      (PluginDescriptors.extension("com.jetbrains.rdclient.actionCustomization", "actionId", actionId) as BackendDelegatingActionCustomization?)?.getActionCallStrategy(dataContext, actionId) ?: ActionCallStrategy.BackendOnly
  }
}
