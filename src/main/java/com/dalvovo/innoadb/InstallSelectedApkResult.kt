package com.dalvovo.innoadb

private suspend fun installSelectedApkResult(value: String) = Unit
