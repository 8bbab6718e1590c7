// Stand-in for the frontend framework, not the real one.
package com.jetbrains.rd.ide.document

import com.jetbrains.rd.ide.model.RdDocumentVersion

fun getInitialDocVersion(): RdDocumentVersion = RdDocumentVersion(0)
