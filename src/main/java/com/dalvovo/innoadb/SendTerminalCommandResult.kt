package com.dalvovo.innoadb

private suspend fun sendTerminalCommandResult(value: String) = Unit
