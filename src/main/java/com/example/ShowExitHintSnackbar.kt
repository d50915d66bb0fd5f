/*
 * Shows the snackbar hinting that a second back press exits.
 */
package com.example

import androidx.compose.material3.SnackbarHostState

suspend fun showExitHintSnackbar(snackbarHostState: SnackbarHostState) {
    snackbarHostState.showSnackbar("Press back again to exit Harbor Shop")
}
