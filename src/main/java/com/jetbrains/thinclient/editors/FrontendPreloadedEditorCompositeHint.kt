/*
 * A file-editor open options hint that carries a frontend-preloaded composite: its protocol id, a
 * flow of composite models, and a callback that takes the EditorComposite.
 */
package com.jetbrains.thinclient.editors

import com.intellij.openapi.fileEditor.impl.EditorComposite
import com.intellij.openapi.fileEditor.impl.EditorCompositeModel
import com.intellij.openapi.fileEditor.impl.FileEditorOpenOptionsHint
import com.jetbrains.rd.ide.model.RdFileEditorCompositeId

import kotlinx.coroutines.flow.Flow

class FrontendPreloadedEditorCompositeHint(
  val compositeId: RdFileEditorCompositeId,
  val model: Flow<EditorCompositeModel>,
  val init: (EditorComposite) -> Unit
) : FileEditorOpenOptionsHint
