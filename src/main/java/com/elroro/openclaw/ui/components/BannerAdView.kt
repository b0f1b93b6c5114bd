/*
 * Shows a standard banner ad in Compose by wrapping a platform AdView, but only when Google Play
 * Services reports success; otherwise it lays out an empty Box with the caller's modifier.
 */
package com.elroro.openclaw.ui.components

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.viewinterop.AndroidView
import com.google.android.gms.ads.AdRequest
import com.google.android.gms.ads.AdSize
import com.google.android.gms.ads.AdView
import com.google.android.gms.common.ConnectionResult
import com.google.android.gms.common.GoogleApiAvailability

@Composable
fun BannerAdView(modifier: Modifier = Modifier) {
    val context = LocalContext.current
    // This is evaluated on every recomposition, and any status other than SUCCESS takes the
    // placeholder branch.
    val isPlayServicesAvailable =
        GoogleApiAvailability.getInstance()
            .isGooglePlayServicesAvailable(context) == ConnectionResult.SUCCESS

    if (isPlayServicesAvailable) {
        AndroidView(
            factory = { viewContext ->
                AdView(viewContext).apply {
                    setAdSize(AdSize.BANNER)
                    adUnitId = "ca-app-pub-0000000000000000/0000000000"
                    // The factory runs only when the view is created, so one ad request is sent
                    // then, not on each recomposition.
                    loadAd(AdRequest.Builder().build())
                }
            },
            modifier = modifier.fillMaxWidth()
        )
    } else {
        // Without Play Services no ad can load; keep an empty placeholder.
        Box(modifier = modifier)
    }
}
