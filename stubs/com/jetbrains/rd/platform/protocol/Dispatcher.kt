// Stand-in for the frontend framework, not the real one.
package com.jetbrains.rd.platform.protocol

import com.jetbrains.rd.util.reactive.IScheduler

class RdDispatcher(val backgroundScheduler: IScheduler)

/** The stand-in protocol runs everything on its one background thread. */
val IScheduler.asRdDispatcher: RdDispatcher get() = RdDispatcher(this)
