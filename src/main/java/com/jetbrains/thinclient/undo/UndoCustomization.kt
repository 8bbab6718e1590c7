/*
 * Inherits the frontend-only undo/redo strategy decision from UndoRedoActionCustomization
 * unchanged.
 */
package com.jetbrains.thinclient.undo

class UndoCustomization : UndoRedoActionCustomization()
