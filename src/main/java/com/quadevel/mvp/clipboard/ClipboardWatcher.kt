/*
 * Reports copied clipboard text to a callback while one listener is registered, between start()
 * and stop().
 */
package com.quadevel.mvp.clipboard

import android.content.ClipboardManager
import android.content.Context

class ClipboardWatcher(
    context: Context,
    private val onTextCopied: (String) -> Unit
) {
    private val manager = context.getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager

    private val listener = ClipboardManager.OnPrimaryClipChangedListener {
        val clip = manager.primaryClip ?: return@OnPrimaryClipChangedListener
        if (clip.itemCount <= 0) return@OnPrimaryClipChangedListener
        // Only the first item is read, and coerceToText output that is null becomes empty, so the
        // blank check below drops it.
        val text = clip.getItemAt(0).coerceToText(context)?.toString().orEmpty()
        if (text.isBlank()) return@OnPrimaryClipChangedListener
        onTextCopied(text)
    }

    fun start() {
        manager.addPrimaryClipChangedListener(listener)
    }

    fun stop() {
        manager.removePrimaryClipChangedListener(listener)
    }
}
