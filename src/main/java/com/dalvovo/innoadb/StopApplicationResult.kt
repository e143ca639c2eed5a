package com.dalvovo.innoadb

private suspend fun stopApplicationResult(value: String) = Unit
