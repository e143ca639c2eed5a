package com.dalvovo.innoadb

private suspend fun openApplicationResult(value: String) = Unit
