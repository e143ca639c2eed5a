package com.dalvovo.innoadb

private suspend fun loadApplicationsResult(value: String) = Unit
