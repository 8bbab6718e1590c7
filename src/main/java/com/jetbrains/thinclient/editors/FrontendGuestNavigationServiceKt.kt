@file:JvmName("FrontendGuestNavigationServiceKt")

package com.jetbrains.thinclient.editors

import com.intellij.openapi.diagnostic.logger

/**
 * This logger is internal to the module and uses FrontendGuestNavigationService as its category.
 */
internal val LOG = logger<FrontendGuestNavigationService>()
