package com.jetbrains.thinclient.fs

import com.intellij.lang.Language

/**
 * Language of every file that the backend serves to the thin client.
 */
object ThinClientLanguage : Language("ThinClient")
