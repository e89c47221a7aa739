package com.quadevel.mvp

import android.content.Intent
import android.net.Uri
import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.viewModels
import androidx.lifecycle.lifecycleScope
import kotlinx.coroutines.launch

/**
 * The app's start: creates MainViewModel, hands it the checkout return links and the returns to
 * the app, and opens the checkout page that it asks for.
 */
class MainActivity : ComponentActivity() {

    private val viewModel: MainViewModel by viewModels()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        viewModel.onBillingDeepLink(intent?.data)
        lifecycleScope.launch {
            viewModel.uiState.collect { state ->
                if (state.pendingCheckoutUrl.isNotBlank()) {
                    startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(state.pendingCheckoutUrl)))
                    viewModel.consumePendingCheckoutUrl()
                }
            }
        }
    }

    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        setIntent(intent)
        viewModel.onBillingDeepLink(intent.data)
    }

    override fun onResume() {
        super.onResume()
        viewModel.onHostResumed()
    }
}
