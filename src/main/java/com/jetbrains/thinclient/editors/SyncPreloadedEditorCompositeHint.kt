package com.jetbrains.thinclient.editors

import com.intellij.openapi.fileEditor.impl.FileEditorOpenOptionsHint

/**
 * Open-options hint for a composite whose editors are already on the frontend when it opens.
 */
class SyncPreloadedEditorCompositeHint : FileEditorOpenOptionsHint
