/*
 * Inherits the speculative, backend-checked call strategy from UndoHistoryActionCustomization
 * unchanged.
 */
package com.jetbrains.thinclient.undo

class UndoDumpHistoryActionCustomization : UndoHistoryActionCustomization()
