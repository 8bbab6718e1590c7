/*
 * A frontend editor extension provider that gives every editor a permanent header-component text
 * control extension, whatever the session.
 */
package com.jetbrains.thinclient.editors

import com.intellij.openapi.client.ClientAppSession
import com.intellij.openapi.editor.Editor
import com.jetbrains.rd.ide.model.PermanentHeaderComponentTextControlExtension
import com.jetbrains.rd.ide.model.TextControlExtension
import com.jetbrains.rdclient.editors.FrontendEditorExtensionsProvider

class HeaderComponentExtensionProvider: FrontendEditorExtensionsProvider {
  /**
   * Each call builds a new extension instance, so editors never share one.
   */
  override fun getExtensions(session: ClientAppSession, editor: Editor): List<TextControlExtension> =
    listOf(PermanentHeaderComponentTextControlExtension())
}
