/*
 * Builds a no-argument lambda that starts the install flow for one server app when invoked.
 */
package com.dalvovo.innoadb

import androidx.compose.runtime.MutableState
import com.dalvovo.innoadb.ServerAppRepository.ServerApp

fun InstallFromServerContentBeginInstallAction(
    app: ServerApp,
    warrantyAgreementApp: MutableState<ServerApp?>
) = {
    beginInstallFlow(warrantyAgreementApp, app)
}
