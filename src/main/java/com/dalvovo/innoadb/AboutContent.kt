/*
 * Shows a scrollable about page built from string resources and the installed version name, and
 * turns the three contact lines into buttons. Each button's action is built from the context and
 * the same text the button shows. The open*Link helpers below each build a mailto, tel or plain
 * URI intent and hand it to openLink, which starts it as a new task.
 */
package com.dalvovo.innoadb

import android.content.Context
import android.content.Intent
import android.net.Uri
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp

/** What the app does, its version and the company's contacts, which open mail, the dialer and the browser. */
@Composable
internal fun AboutContent() {
    val context = LocalContext.current
    val email = stringResource(R.string.company_email)
    val phone = stringResource(R.string.company_phone)
    val web = stringResource(R.string.company_web)
    // The package manager is asked about this app's own package. versionName can be null, and
    // orEmpty turns that into an empty string so the version text is still formatted.
    val versionName = context.packageManager.getPackageInfo(context.packageName, 0).versionName.orEmpty()
    Column(
        Modifier.fillMaxSize().verticalScroll(rememberScrollState()).padding(16.dp),
        verticalArrangement = Arrangement.spacedBy(8.dp),
    ) {
        Text(stringResource(R.string.about_app_title), style = MaterialTheme.typography.titleLarge, fontWeight = FontWeight.Bold)
        Text(stringResource(R.string.about_version, versionName))
        Text(stringResource(R.string.about_desc))
        Text(stringResource(R.string.about_features))
        Text(stringResource(R.string.about_connection))
        Text(stringResource(R.string.company), style = MaterialTheme.typography.titleMedium, fontWeight = FontWeight.Bold)
        Text(stringResource(R.string.company_name))
        // The label and the action share one email string, so the address the user reads is the
        // one the action receives.
        TextButton(onClick = AboutEmailLinkAction(context, email)) { Text(stringResource(R.string.email) + ": " + email) }
        TextButton(onClick = AboutPhoneLinkAction(context, phone)) { Text(stringResource(R.string.phone) + ": " + phone) }
        TextButton(onClick = AboutWebLinkAction(context, web)) { Text(stringResource(R.string.web) + ": " + web) }
    }
}

internal fun openEmailLink(context: Context, email: String) =
    openLink(context, Intent(Intent.ACTION_SENDTO, Uri.parse("mailto:$email")))

/**
 * Spaces are removed before the tel: URI is built, so "+1 234 567" reaches the dialer as
 * "+1234567".
 */
internal fun openPhoneLink(context: Context, phone: String) =
    openLink(context, Intent(Intent.ACTION_DIAL, Uri.parse("tel:${phone.replace(" ", "")}")))

/**
 * The web string goes to Uri.parse unchanged, with no scheme added.
 */
internal fun openWebLink(context: Context, web: String) =
    openLink(context, Intent(Intent.ACTION_VIEW, Uri.parse(web)))

private fun openLink(context: Context, intent: Intent) {
    // FLAG_ACTIVITY_NEW_TASK lets the intent start from a Context that is not an Activity.
    context.startActivity(intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK))
}
