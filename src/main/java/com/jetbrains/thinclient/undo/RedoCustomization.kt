/*
 * Subclasses UndoRedoActionCustomization without adding or overriding any members.
 */
package com.jetbrains.thinclient.undo

class RedoCustomization : UndoRedoActionCustomization()
