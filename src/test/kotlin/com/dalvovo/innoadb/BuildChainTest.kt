package com.dalvovo.innoadb

import androidx.compose.ui.test.junit4.createComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.test.core.app.ApplicationProvider
import android.content.Context
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class BuildChainTest {
    @get:Rule
    val compose = createComposeRule()

    @Test
    fun resourcesByPinnedIdsAndAComposeScreenOfTheApp() {
        val context = ApplicationProvider.getApplicationContext<Context>()
        assertEquals(0x7f0d0028, R.string.app_name)
        assertEquals("InnoADB", context.getString(R.string.app_name))
        compose.setContent { AdbDiscoveryScreen(onUseDevice = { _, _ -> }) }
        compose.onNodeWithText("Scan CONNECT").assertExists()
    }
}
