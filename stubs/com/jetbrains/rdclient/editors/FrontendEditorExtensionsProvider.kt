// Stand-in for the frontend framework, not the real one.
package com.jetbrains.rdclient.editors

import com.intellij.openapi.client.ClientAppSession
import com.intellij.openapi.editor.Editor
import com.intellij.openapi.extensions.ExtensionPointName
import com.jetbrains.rd.ide.model.TextControlExtension

interface FrontendEditorExtensionsProvider {
  fun getExtensions(session: ClientAppSession, editor: Editor): List<TextControlExtension>

  companion object {
    val EP_NAME = ExtensionPointName<FrontendEditorExtensionsProvider>("com.jetbrains.rdclient.editorExtensionsProvider")
  }
}
