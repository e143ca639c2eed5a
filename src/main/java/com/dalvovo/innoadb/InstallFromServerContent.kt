/*
 * Shows the shop's app list and runs a four-step install wizard, with all state kept in remembered
 * MutableStates owned by InstallFromServerContent and passed to top-level helpers such as
 * closeInstallWizard. Tapping Install opens the warranty agreement dialog. Confirming it sets
 * wizardApp, which swaps the list for the wizard. Each step runs through runWizardStep, which
 * holds isRunning true so every button is disabled, and advances wizardStep only on success. Steps
 * hand data forward through the states: step 1 sets the HeadUnit host and Device ID, step 2 sets
 * the downloaded app with a file URI, step 3 installs it and records the app id in
 * SharedPreferences, and step 4 opens it.
 */
package com.dalvovo.innoadb

import android.content.Context
import android.net.Uri
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import com.dalvovo.innoadb.ServerAppRepository.ServerApp
import java.io.File
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/** Asks for the warranty agreement before the install wizard opens for [app]. */
fun beginInstallFlow(warrantyAgreementApp: MutableState<ServerApp?>, app: ServerApp) {
    // Only the agreement dialog opens here. The wizard starts when that dialog's continue button
    // sets wizardApp.
    warrantyAgreementApp.value = app
}

/** Puts every wizard state back to its start value, which closes the wizard. */
fun closeInstallWizard(
    isRunning: MutableState<Boolean>,
    wizardApp: MutableState<ServerApp?>,
    wizardStep: MutableState<Int>,
    wizardMessage: MutableState<String>,
    wizardFeedbackIsError: MutableState<Boolean>,
    wizardLog: MutableState<String>,
    wizardDeviceId: MutableState<String?>,
    wizardHeadUnitHost: MutableState<String?>,
    wizardDownloadedApp: MutableState<ServerApp?>,
    warrantyAgreementApp: MutableState<ServerApp?>,
    downloadCode: MutableState<String>,
    codeError: MutableState<String?>
) {
    // Clearing wizardApp switches the screen back to the list. Resetting to step 1 makes the next
    // wizard start with the HeadUnit search. showStoreCodePaymentScreen is not reset here, because
    // the agreement dialog sets it again before each wizard opens.
    isRunning.value = false
    wizardApp.value = null
    wizardStep.value = 1
    wizardMessage.value = ""
    wizardFeedbackIsError.value = false
    wizardLog.value = ""
    wizardDeviceId.value = null
    wizardHeadUnitHost.value = null
    wizardDownloadedApp.value = null
    warrantyAgreementApp.value = null
    downloadCode.value = ""
    codeError.value = null
}

/** One app of the list: name, version and size, then the screen's [actions]. */
@Composable
internal fun AppsItemCardContent(app: ServerApp, versionText: String, sizeText: String, actions: @Composable () -> Unit) {
    Column(Modifier.padding(16.dp), verticalArrangement = Arrangement.spacedBy(4.dp)) {
        Text(app.name, style = MaterialTheme.typography.titleMedium, fontWeight = FontWeight.Bold)
        Text(stringResource(R.string.app_version_label, versionText), style = MaterialTheme.typography.bodySmall)
        Text(stringResource(R.string.app_size_label, sizeText), style = MaterialTheme.typography.bodySmall)
        // The caller's actions are drawn last, below the size line.
        actions()
    }
}

/**
 * The INSTALL_SERVER tab: the shop's app list and, once the warranty agreement is accepted, the
 * install wizard (1 HeadUnit and Device ID, 2 Store code or Free access and download, 3 install over
 * Telnet, 4 open). The wizard shows its title and back action in the toolbar through
 * [onInstallGuideStateChange]; [onInstallGuideClear] gives the toolbar back to the tab.
 */
@Composable
fun InstallFromServerContent(
    onInstallGuideStateChange: (String, Boolean, () -> Unit) -> Unit = InstallFromServerContentEmptyHandler,
    onInstallGuideClear: () -> Unit = {}
) {
    val context = LocalContext.current
    // The finders and installers report progress from IO threads into this scope, so it runs on Main.
    val scope = rememberCoroutineScope { Dispatchers.Main }
    // These preferences keep the ids of installed apps across app restarts, and the list uses them
    // to mark apps as installed.
    val installPrefs = remember { context.getSharedPreferences(INSTALL_PREFS_NAME, Context.MODE_PRIVATE) }
    val apps = remember { mutableStateOf(emptyList<ServerApp>()) }
    // Read once per entry into composition and turned into a read-only set. Later additions build
    // new sets with plus instead of changing this one.
    val installedAppIds = remember {
        mutableStateOf(installPrefs.getStringSet(KEY_INSTALLED_APP_IDS, null).orEmpty().toSet())
    }
    // A single flag shared by the list and the wizard. Every action button is disabled while it is
    // true, which keeps operations one at a time.
    val isRunning = remember { IsRunningState() }
    val status = remember { StatusState() }
    val logText = remember { LogTextState() }
    val descriptionDialogApp = remember { mutableStateOf<ServerApp?>(null) }
    val warrantyAgreementApp = remember { mutableStateOf<ServerApp?>(null) }
    val freeAccessFeedbackTitle = remember { freeAccessFeedbackTitleState() }
    val freeAccessFeedbackMessage = remember { freeAccessFeedbackMessageState() }
    val vehicleVin = remember { VehicleVinState() }
    val vinButtonText = remember { VinButtonTextState() }
    val wizardApp = remember { mutableStateOf<ServerApp?>(null) }
    val wizardStep = remember { wizardStep() }
    val wizardMessage = remember { wizardMessage() }
    val wizardFeedbackIsError = remember { FeedbackIsErrorStateFactory() }
    val wizardLog = remember { wizardLog() }
    val wizardDeviceId = remember { DeviceIdStateFactory() }
    val wizardHeadUnitHost = remember { HeadUnitHostStateFactory() }
    val wizardDownloadedApp = remember { mutableStateOf<ServerApp?>(null) }
    val downloadCode = remember { InstallFromServerContentDownloadCodeState() }
    val codeError = remember { InstallFromServerContentCodeErrorState() }
    val showStoreCodePaymentScreen = remember { StoreCodePaymentScreenState.createShowStoreCodePaymentScreenState() }

    // Rebuilt on every recomposition, but it always captures the same remembered states.
    val closeWizard = InstallFromServerContentCloseWizardAction(
        isRunning,
        wizardApp,
        wizardStep,
        wizardMessage,
        wizardFeedbackIsError,
        wizardLog,
        wizardDeviceId,
        wizardHeadUnitHost,
        wizardDownloadedApp,
        warrantyAgreementApp,
        downloadCode,
        codeError
    )
    val closeFreeAccessFeedback =
        InstallFromServerContentFreeAccessFeedbackAction(freeAccessFeedbackTitle, freeAccessFeedbackMessage)
    // Setting the title opens the free access dialog at the bottom of the screen. A null message
    // shows as empty text.
    val showFreeAccessFeedback: (String?) -> Unit = { message ->
        freeAccessFeedbackTitle.value = "Free app access"
        freeAccessFeedbackMessage.value = message
    }

    // Runs one wizard step; its failure text is shown as an error in the wizard.
    val runWizardStep: (suspend () -> Unit) -> Unit = { step ->
        isRunning.value = true
        scope.launch {
            try {
                step()
            } catch (e: Exception) {
                // Sets the error flag so the message shows in the error color. The step number is
                // left unchanged, so the same step can be retried.
                wizardFeedbackIsError.value = true
                wizardMessage.value = e.message ?: e.toString()
                appendLog(wizardLog, wizardMessage.value)
            } finally {
                // Runs on both success and failure, so the buttons are enabled again either way.
                isRunning.value = false
            }
        }
    }
    // Download and install callbacks arrive from IO threads, so appending to the log switches to
    // Main first.
    val wizardProgress: suspend (String) -> Unit = { message ->
        withContext(Dispatchers.Main) { appendLog(wizardLog, message) }
    }

    val refreshList: () -> Unit = {
        isRunning.value = true
        scope.launch {
            try {
                // The loading block is invoked on IO with the withContext scope as its argument.
                val loaded = withContext(Dispatchers.IO) { FetchAllAppsBlock(context).invoke(this) }
                apps.value = loaded
                // An empty result gets a "no apps" text; otherwise the status shows the count.
                status.value = if (loaded.isEmpty()) {
                    context.getString(R.string.no_available_apps)
                } else {
                    context.getString(R.string.apps_found, loaded.size)
                }
            } catch (e: Exception) {
                // On failure, apps keeps its previous list. The error appears only in the status
                // and log.
                status.value = context.getString(R.string.error_fetching_apps)
                appendLog(logText, "${status.value} ${e.message}")
            } finally {
                isRunning.value = false
            }
        }
    }
    // Loads the list once each time the tab enters composition.
    LaunchedEffect(Unit) { refreshList() }

    val checkVehicleVin: () -> Unit = {
        isRunning.value = true
        vinButtonText.value = "Checking VIN..."
        scope.launch {
            try {
                // Progress messages and the final result both go through the same helper, which
                // writes to both the status and the log.
                val result = HeadUnitDebugActions.readVehicleVinUsingAppsInstallFlow(context) { message ->
                    installFromServerContentCheckVehicleVinResult(message, status, logText)
                }
                // A null VIN also clears any VIN shown from an earlier check.
                vehicleVin.value = result.vin
                installFromServerContentCheckVehicleVinResult(
                    result.vin?.let { "VIN: $it" } ?: "No VIN in the HeadUnit answer.",
                    status,
                    logText
                )
            } catch (e: Exception) {
                installFromServerContentCheckVehicleVinResult("VIN check failed: ${e.message}", status, logText)
            } finally {
                vinButtonText.value = "Check VIN"
                isRunning.value = false
            }
        }
    }

    // Download only: a Free app after the Free access check; a paid app only through the wizard's
    // Store code reservation.
    val downloadOnly: (ServerApp) -> Unit = { app ->
        if (app.requiresStoreCode) {
            // A paid app cannot be downloaded on its own, so this sends the user through the
            // agreement and the wizard, where step 2 reserves the Store code.
            status.value = context.getString(R.string.enter_store_code_for_app)
            beginInstallFlow(warrantyAgreementApp, app)
        } else {
            isRunning.value = true
            scope.launch {
                try {
                    val freeApp = try {
                        withContext(Dispatchers.IO) {
                            ServerAppRepository.verifyFreeAppAccess(context, AuthPreferences.getUsername(context), app.id)
                        }
                    } catch (e: Exception) {
                        // Opens the free access dialog and then rethrows, so the outer catch also
                        // reports "Download failed".
                        showFreeAccessFeedback(e.message)
                        throw e
                    }
                    val file = withContext(Dispatchers.IO) {
                        // Uses the app returned by the free access check when its url is not
                        // blank; otherwise uses the list entry. For example, a null result
                        // downloads app itself.
                        downloadOnlyApkFile(context, freeApp?.takeIf { it.url.isNotBlank() } ?: app, status, logText)
                    }
                    // Picks the saved message by the result of hasWifiIpv6LinkLocal():
                    // apk_saved_phone when it is true, apk_saved_switch_wifi when it is false.
                    val saved = if (HeadUnitDebugActions.hasWifiIpv6LinkLocal()) {
                        R.string.apk_saved_phone
                    } else {
                        R.string.apk_saved_switch_wifi
                    }
                    installFromServerContentDownloadOnlyStatus("${context.getString(saved)} ${file.name}", status, logText)
                } catch (e: Exception) {
                    installFromServerContentDownloadOnlyStatus("Download failed: ${e.message}", status, logText)
                } finally {
                    isRunning.value = false
                }
            }
        }
    }

    // Step 1: the Wi-Fi gate, the HeadUnit search with a Telnet check, then its Device ID.
    val findHeadUnitStep: () -> Unit = {
        runWizardStep {
            // The Wi-Fi check comes first, so the search is not started without it.
            if (!HeadUnitDebugActions.hasWifiIpv6LinkLocal()) error(context.getString(R.string.headunit_wifi_missing))
            setWizardProgress(wizardFeedbackIsError, wizardMessage, context.getString(R.string.finding_headunit_ipv6))
            val headUnit = withContext(Dispatchers.IO) {
                CheckHeadUnitSearch(context, scope, wizardFeedbackIsError, wizardMessage).invoke(this)
            } ?: error(context.getString(R.string.headunit_not_found))
            // The Telnet check runs before the host is stored, so wizardHeadUnitHost only ever
            // holds a host that passed it.
            if (!canCommunicate(headUnit)) error("The HeadUnit at ${headUnit.host} does not answer on Telnet.")
            wizardHeadUnitHost.value = headUnit.host
            appendLog(wizardLog, "HeadUnit: ${headUnit.scopedHost} (${headUnit.source})")
            // The wizard shows one wait text; the Telnet progress goes to the status and log.
            val showDeviceInfoWait = wizardDeviceInfoCollector(wizardFeedbackIsError, wizardMessage)
            // Each Telnet progress message updates the wizard's wait text and is also passed to
            // DeviceInfoLoader together with the status and log holders.
            val info = readHeadUnitDeviceInfo(context, headUnit.host) { message ->
                showDeviceInfoWait(message)
                DeviceInfoLoader(status, logText).invoke(message)
            }
            info.extraLines.forEach { appendLog(wizardLog, it) }
            // A blank Device ID fails the step and keeps the wizard at step 1, because step 2
            // sends this ID to the server.
            if (info.deviceId.isBlank()) error("The HeadUnit Device ID could not be read.")
            wizardDeviceId.value = info.deviceId
            appendLog(wizardLog, "Device ID: ${info.deviceId}")
            setWizardProgress(wizardFeedbackIsError, wizardMessage, "Device ID: ${info.deviceId}")
            wizardStep.value = 2
        }
    }

    // Step 2: reserve the Store code (or check Free access), then download; the download marks the
    // code used.
    val downloadStep: () -> Unit = {
        val app = wizardApp.value
        if (app != null) runWizardStep {
            val toDownload = if (app.requiresStoreCode) {
                val normalizedCode = ServerAppRepository.normalizeStoreCode(downloadCode.value)
                // What cannot be normalized is checked as typed, so its format error shows.
                codeError.value = ServerAppRepository.validateStoreCode(normalizedCode.ifBlank { downloadCode.value })
                // A non-null validation error stops the step, and the text field shows the same
                // text through codeError.
                codeError.value?.let { error(it) }
                setWizardProgress(wizardFeedbackIsError, wizardMessage, context.getString(R.string.checking_code))
                val verified = withContext(Dispatchers.IO) {
                    // first() throws NoSuchElementException when the server returns no app, and
                    // runWizardStep shows that exception as the step's error.
                    fetchVerifiedApps(context, normalizedCode, app, wizardDeviceId.value.orEmpty())
                }.first()
                appendLog(wizardLog, "${context.getString(R.string.valid_code_apps)} ${verified.name}")
                verified
            } else {
                val freeApp = try {
                    withContext(Dispatchers.IO) {
                        // Unlike the list's download-only path, this call also sends the Device ID
                        // read in step 1.
                        ServerAppRepository.verifyFreeAppAccess(
                            context,
                            AuthPreferences.getUsername(context),
                            app.id,
                            wizardDeviceId.value.orEmpty()
                        )
                    }
                } catch (e: Exception) {
                    showFreeAccessFeedback(e.message)
                    throw e
                }
                // Falls back to the wizard's app when the check returns null or an app with a
                // blank url.
                freeApp?.takeIf { it.url.isNotBlank() } ?: app
            }
            wizardDownloadProgress(wizardFeedbackIsError, wizardMessage)
            // The download runs on IO, and its progress goes into the wizard log through
            // wizardProgress.
            val file = withContext(Dispatchers.IO) { ServerAppRepository.downloadApk(context, toDownload, wizardProgress) }
            // The downloaded app points at its APK in the cache from here on.
            wizardDownloadedApp.value = toDownload.copy(url = Uri.fromFile(file).toString())
            setWizardProgress(wizardFeedbackIsError, wizardMessage, context.getString(R.string.downloaded))
            // The wizard advances only after the file exists and its file URI has been stored.
            wizardStep.value = 3
        }
    }

    // Step 3: install the downloaded APK over Telnet on the HeadUnit from step 1 (or a new search).
    val installStep: () -> Unit = {
        val app = wizardApp.value
        if (app != null) runWizardStep {
            // Step 3 needs the result of step 2. Without it, the step fails with the
            // first_download_apk text.
            val downloaded = wizardDownloadedApp.value ?: error(context.getString(R.string.first_download_apk))
            val apkUri = Uri.parse(downloaded.url)
            val apkFile = File(apkUri.path.orEmpty())
            // The path comes back out of the file URI stored in step 2. If the file is gone from
            // the cache, the step fails before any search starts.
            if (!apkFile.isFile) error(context.getString(R.string.cache_apk_missing))
            setWizardProgress(wizardFeedbackIsError, wizardMessage, context.getString(R.string.starting_install))
            val headUnit = withContext(Dispatchers.IO) {
                // The search is given the host from step 1, and a null result fails the step with
                // headunit_not_found.
                InstallDownloadedSearch(wizardHeadUnitHost.value, context, scope, wizardFeedbackIsError, wizardMessage)
                    .invoke(this)
            } ?: error(context.getString(R.string.headunit_not_found))
            // Stores the host used for the install so that step 4 opens the app on the same
            // HeadUnit.
            wizardHeadUnitHost.value = headUnit.host
            wizardInstallDownloadedResult(wizardFeedbackIsError, wizardMessage)
            try {
                TelnetApkInstaller(context).install(headUnit.host, apkUri, apkFile.name) { message ->
                    scope.launch(block = InstallProgressUpdate(wizardFeedbackIsError, wizardMessage))
                    wizardProgress(message)
                }
            } catch (e: Exception) {
                // The failure is also written to the list's status and log, then rethrown so the
                // wizard shows it and stays at step 3.
                logInstallResultOnMain("${app.name}: ${e.message}", status, logText)
                throw e
            }
            installedAppIds.value = installedAppIds.value + app.id
            // Adds the id in memory and persists it. The stored package name prefers the
            // downloaded app's name and falls back to the list entry's name when that one is
            // blank.
            saveInstalledApps(installPrefs, installedAppIds.value, app.id, downloaded.packageName.ifBlank { app.packageName })
            logInstallResultOnMain("${app.name}: ${context.getString(R.string.installed)}", status, logText)
            setWizardProgress(wizardFeedbackIsError, wizardMessage, context.getString(R.string.installed))
            wizardStep.value = 4
        }
    }

    // Step 4: open the installed app on the HeadUnit.
    val openStep: () -> Unit = {
        val app = wizardApp.value
        if (app != null) runWizardStep {
            // Searches again with the host saved in step 3 as the starting point, and fails the
            // step if no HeadUnit is found.
            val headUnit = withContext(Dispatchers.IO) {
                findHeadUnit(wizardHeadUnitHost.value, context, scope, wizardFeedbackIsError, wizardMessage)
            } ?: error(context.getString(R.string.headunit_not_found))
            wizardOpenInstalledAppResult(wizardFeedbackIsError, wizardMessage)
            // The package name is looked up from the install preferences. A false result fails the
            // step, and step 4 stays open so Open can be retried.
            if (!launchServerAppOnHeadUnit(context, headUnit.host, installedPackageName(installPrefs, app), wizardProgress)) {
                error("The HeadUnit did not open ${app.name}.")
            }
            setWizardProgress(wizardFeedbackIsError, wizardMessage, "${app.name} was opened on the HeadUnit.")
        }
    }

    // The toolbar shows the wizard's title; back goes one step back, or closes on the first step.
    val wizardTitle = wizardApp.value?.let { "${stringResource(R.string.installation)}: ${it.name}" }
    // Runs again whenever the title or the running flag changes, so the toolbar's back action is
    // enabled only while no step is running.
    LaunchedEffect(wizardTitle, isRunning.value) {
        if (wizardTitle == null) {
            onInstallGuideClear()
        } else {
            onInstallGuideStateChange(wizardTitle, !isRunning.value) {
                // Going back only lowers the step number. The host, Device ID and downloaded app
                // are kept, so moving forward again reuses them.
                if (wizardStep.value > 1) wizardStep.value -= 1 else closeWizard()
            }
        }
    }

    val wizardAppValue = wizardApp.value
    // While an app is in the wizard, the wizard replaces the whole list.
    if (wizardAppValue != null) {
        Column(
            Modifier.fillMaxSize().verticalScroll(rememberScrollState()).padding(16.dp),
            verticalArrangement = Arrangement.spacedBy(12.dp)
        ) {
            Text(wizardAppValue.name, style = MaterialTheme.typography.titleLarge, fontWeight = FontWeight.Bold)
            Text("Step ${wizardStep.value} / 4")
            // The Device ID appears from the moment step 1 has read it, and stays on every later
            // step.
            wizardDeviceId.value?.let { Text("Device ID: $it") }
            when (wizardStep.value) {
                1 -> {
                    Text("Connect the phone to the HeadUnit Wi-Fi. The app finds the HeadUnit and reads its Device ID.")
                    Button(onClick = findHeadUnitStep, enabled = !isRunning.value) {
                        Text(stringResource(R.string.continue_button))
                    }
                }
                2 -> {
                    // The code field exists only for apps that need a Store code, and the button
                    // label switches between verify_code and download to match.
                    if (showStoreCodePaymentScreen.value) {
                        OutlinedTextField(
                            value = downloadCode.value,
                            onValueChange = { downloadCode.value = it; codeError.value = null },
                            label = { Text(stringResource(R.string.enter_store_code_for_app)) },
                            supportingText = { Text(codeError.value ?: stringResource(R.string.store_code_format_hint)) },
                            isError = codeError.value != null,
                            singleLine = true,
                            modifier = Modifier.fillMaxWidth()
                        )
                    }
                    Button(onClick = downloadStep, enabled = !isRunning.value) {
                        Text(stringResource(if (showStoreCodePaymentScreen.value) R.string.verify_code else R.string.download))
                    }
                }
                3 -> Button(onClick = installStep, enabled = !isRunning.value) {
                    Text(stringResource(R.string.install_via_telnet))
                }
                else -> Button(onClick = openStep, enabled = !isRunning.value) { Text("Open") }
            }
            // The same message line shows both progress and errors, and the color follows
            // wizardFeedbackIsError.
            if (wizardMessage.value.isNotBlank()) {
                Text(
                    wizardMessage.value,
                    color = if (wizardFeedbackIsError.value) MaterialTheme.colorScheme.error else MaterialTheme.colorScheme.primary
                )
            }
            // Close is disabled while a step runs, so the wizard cannot be reset in the middle of
            // a step.
            OutlinedButton(onClick = closeWizard, enabled = !isRunning.value) { Text(stringResource(R.string.close)) }
            Text(stringResource(R.string.output_log), fontWeight = FontWeight.Bold)
            Text(wizardLog.value.ifBlank { stringResource(R.string.no_logs_yet) }, style = MaterialTheme.typography.bodySmall)
        }
    } else {
        val appList = apps.value
        LazyColumn(
            Modifier.fillMaxSize().padding(horizontal = 16.dp),
            verticalArrangement = Arrangement.spacedBy(12.dp)
        ) {
            item {
                Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                    Button(onClick = refreshList, enabled = !isRunning.value) { Text(stringResource(R.string.refresh_list)) }
                    OutlinedButton(onClick = checkVehicleVin, enabled = !isRunning.value) { Text(vinButtonText.value) }
                }
                // The list shows the status line from refreshList, checkVehicleVin and
                // downloadOnly.
                Text(stringResource(R.string.status_prefix, status.value))
                vehicleVin.value?.let { Text("VIN: $it", fontWeight = FontWeight.Bold) }
            }
            items(
                appList.size,
                key = AppsItemsKey({ (it as ServerApp).id }, appList),
                contentType = AppsItemsContentType(AppsItemsNoContentType, appList)
            ) { index ->
                AppsItemContent(appList, index) { app ->
                    val installed = app.id in installedAppIds.value
                    // Installed means recorded in the local preferences; the HeadUnit itself is
                    // not asked.
                    if (installed) Text(stringResource(R.string.installed_reinstall_available_status))
                    Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                        // The description button appears only when there is text to show, and it
                        // opens the dialog at the end of the screen.
                        if (app.description.isNotBlank()) {
                            TextButton(onClick = InstallFromServerContentDescriptionDialogAction(app, descriptionDialogApp)) {
                                Text(stringResource(R.string.app_description_open))
                            }
                        }
                        OutlinedButton(onClick = { downloadOnly(app) }, enabled = !isRunning.value) {
                            Text(stringResource(R.string.download))
                        }
                        // Install always passes through the warranty agreement, including a
                        // reinstall of an app that is already installed.
                        Button(
                            onClick = InstallFromServerContentBeginInstallAction(app, warrantyAgreementApp),
                            enabled = !isRunning.value,
                            modifier = Modifier.weight(1f)
                        ) {
                            InstallFromServerContentInstallButtonLabel(
                                stringResource(if (installed) R.string.installed_reinstall_available else R.string.install)
                            )
                        }
                    }
                    // Open and Uninstall appear only for app ids recorded as installed.
                    if (installed) {
                        Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                            OutlinedButton(
                                onClick = InstallFromServerContentOpenServerAppAction(
                                    app, scope, context, isRunning, logText, status, installPrefs, wizardHeadUnitHost
                                ),
                                enabled = !isRunning.value
                            ) { Text("Open") }
                            OutlinedButton(
                                onClick = InstallFromServerContentUninstallAction(
                                    app, scope, context, isRunning, logText, status, installPrefs, installedAppIds
                                ),
                                enabled = !isRunning.value
                            ) { Text("Uninstall") }
                        }
                    }
                }
            }
            item {
                Text(stringResource(R.string.log), fontWeight = FontWeight.Bold)
                Text(logText.value.ifBlank { stringResource(R.string.no_logs_yet) }, style = MaterialTheme.typography.bodySmall)
            }
        }
    }

    // The dialogs are composed after the screen content, so each one shows over either the list or
    // the wizard.
    descriptionDialogApp.value?.let { app ->
        AlertDialog(
            onDismissRequest = { descriptionDialogApp.value = null },
            title = { Text("${stringResource(R.string.what_is_it_for)} ${app.name}") },
            text = { Text(app.description) },
            confirmButton = { TextButton(onClick = { descriptionDialogApp.value = null }) { Text(stringResource(R.string.close)) } }
        )
    }
    // Continue clears the agreement first, then sets whether the Store code field is shown, and
    // then sets wizardApp, which opens the wizard. Dismissing the dialog only clears the
    // agreement.
    warrantyAgreementApp.value?.let { app ->
        AlertDialog(
            onDismissRequest = { warrantyAgreementApp.value = null },
            title = { Text("Warranty agreement") },
            text = {
                Text("Installing ${app.name} changes the software of the HeadUnit. You install it at your own risk; the maker's warranty may not cover problems it causes.")
            },
            confirmButton = {
                TextButton(onClick = {
                    warrantyAgreementApp.value = null
                    showStoreCodePaymentScreen.value = app.requiresStoreCode
                    wizardApp.value = app
                }) { Text(stringResource(R.string.continue_button)) }
            },
            dismissButton = { TextButton(onClick = { warrantyAgreementApp.value = null }) { Text(stringResource(R.string.close)) } }
        )
    }
    // The dialog is shown for as long as a title is set, and both dismissing it and its button
    // call closeFreeAccessFeedback.
    freeAccessFeedbackTitle.value?.let { title ->
        AlertDialog(
            onDismissRequest = closeFreeAccessFeedback,
            title = { Text(title) },
            text = { Text(freeAccessFeedbackMessage.value.orEmpty()) },
            confirmButton = { TextButton(onClick = closeFreeAccessFeedback) { Text(stringResource(R.string.close)) } }
        )
    }
}
