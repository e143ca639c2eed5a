/*
 * Returns a lambda that, when run, opens the description dialog for the given app.
 */
package com.dalvovo.innoadb

import androidx.compose.runtime.MutableState
import com.dalvovo.innoadb.ServerAppRepository.ServerApp

fun InstallFromServerContentDescriptionDialogAction(app: ServerApp, descriptionDialogApp: MutableState<ServerApp?>) = {
    descriptionDialogApp.value = app
}
