/*
 * A suspend wrapper that returns prepareImage's result for the given uri unchanged.
 */
package com.quadevel.mvp

import android.net.Uri

internal suspend fun MainViewModel.preparePendingImage(uri: Uri): PreparedImage? = prepareImage(uri)
