/*
 * Builds the app's entry screen, which shows the wireless helper service's state, lets the user
 * start or stop it, opens the store through a caller-supplied callback, and can show a paged
 * tutorial dialog. Service state lives in two Compose state holders. They are seeded from
 * WirelessHelperService, re-read by an 800 ms polling loop, and re-read again just after each
 * toggle. The status text, dot colour, button label and button colours are all derived from those
 * holders. Tutorial visibility and page survive recreation through rememberSaveable, and closing
 * the dialog records completion in EntryTutorialPreferences.
 */
package com.dalvovo.innoadb

import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.LockOpen
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Button
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.ElevatedCard
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import com.dalvovo.innoadb.helpercore.WirelessHelperService
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

// 入口页面：显示并控制无线辅助服务的状态，提供商店入口和使用说明。
@Composable
fun EntryScreen(modifier: Modifier = Modifier, onOpenStore: () -> Unit) {
    // 取得当前 Context，供页面状态和服务控制共同使用。
    val context = LocalContext.current
    // 供按钮点击后在协程中调用服务控制，控制动作不阻塞界面状态更新。
    val scope = rememberCoroutineScope()
    // 保存服务是否运行，作为按钮文案、按钮颜色和状态圆点的依据。
    val serviceRunning = remember { mutableStateOf(WirelessHelperService.isRunning()) }
    // 保存服务是否已连接，用于区分“服务在运行”和“已连接”。
    val serviceConnected = remember { mutableStateOf(WirelessHelperService.isConnected()) }
    // 按钮操作进行期间显示处理中状态。
    val serviceActionInProgress = remember { mutableStateOf(false) }
    // 保存使用说明当前页，旋转或切换前后台后仍能回到用户看到的那一页。
    val tutorialStep = rememberSaveable { mutableIntStateOf(0) }
    // 保存说明弹窗可见性；首次使用或用户重新打开时展示。
    val showTutorial = rememberSaveable { mutableStateOf(EntryTutorialPreferences.shouldShow(context)) }

    // 关闭说明：记录已看过，回到第一页并隐藏弹窗。
    fun closeTutorial() {
        // Both the finish and dismiss callbacks route here, so dismissing the dialog is recorded
        // the same way as finishing it.
        EntryTutorialPreferences.markCompleted(context.applicationContext)
        // Resetting the page here means a later reopen starts at page 0, even if onShowTutorial
        // did not also reset it.
        tutorialStep.intValue = 0
        showTutorial.value = false
    }

    // 页面可见期间轮询服务状态。
    LaunchedEffect(Unit) {
        // The loop has no exit of its own. It stops only when the effect's coroutine is cancelled
        // as EntryScreen leaves composition, and delay is the suspension point where that
        // cancellation is seen.
        while (true) {
            // 同步运行与连接状态。
            serviceRunning.value = WirelessHelperService.isRunning()
            serviceConnected.value = WirelessHelperService.isConnected()
            // With an 800 ms period, the shown status can trail a change made elsewhere by up to
            // about that long. The toggle handler does its own refresh so a user's own action
            // shows sooner.
            delay(800)
        }
    }

    // 根据服务连接状态显示三种用户可理解的文本，避免用“正在运行”替代“已连接”。
    val statusText = when {
        // Connected is tested before running, so it wins whenever both are true. For example,
        // running=true and connected=false gives the searching text, while both false gives the
        // ready text.
        serviceConnected.value -> stringResource(R.string.entry_service_connected)
        serviceRunning.value -> stringResource(R.string.entry_service_searching)
        else -> stringResource(R.string.entry_service_ready)
    }
    // 状态颜色和文字使用同一连接状态。
    val statusColor = when {
        // The branches are in the same order as statusText, so the dot colour and the text always
        // describe the same case; running but not connected gives the secondary colour.
        serviceConnected.value -> MaterialTheme.colorScheme.primary
        serviceRunning.value -> MaterialTheme.colorScheme.secondary
        else -> MaterialTheme.colorScheme.outline
    }

    // 推进说明页：只改变当前页索引，不完成整套说明。
    val onNext = remember(tutorialStep) { { tutorialStep.intValue += 1 } }
    // 重新打开说明：从第一页开始显示。
    val onShowTutorial = remember(tutorialStep, showTutorial) {
        { tutorialStep.intValue = 0; showTutorial.value = true }
    }

    // 让页面背景完整覆盖，并给内容留出边距。
    Box(
        modifier =
            modifier
                .fillMaxSize()
                .background(InnoScreenGradient())
                .padding(horizontal = 24.dp, vertical = 28.dp),
        contentAlignment = Alignment.Center,
    ) {
        // 用两个弱色圆形表面为入口页增加视觉层次。
        Box(
            Modifier
                .align(Alignment.TopEnd)
                .size(190.dp)
                .clip(CircleShape)
                .background(MaterialTheme.colorScheme.primary.copy(alpha = 0.10f)),
        )
        // Box draws its children in declaration order, so these two faint circles sit beneath the
        // help button and content column declared after them.
        Box(
            Modifier
                .align(Alignment.BottomStart)
                .size(230.dp)
                .clip(CircleShape)
                .background(MaterialTheme.colorScheme.secondary.copy(alpha = 0.08f)),
        )

        // This circular help button reopens the tutorial at page 0 through onShowTutorial. It is
        // declared after the decorative circles, so it draws above them.
        OutlinedButton(
            onClick = onShowTutorial,
            // 说明按钮固定在容器右上角。
            modifier = Modifier.align(Alignment.TopEnd).size(44.dp),
            shape = CircleShape,
            contentPadding = PaddingValues(0.dp),
        ) {
            // A plain "?" glyph stands in for an icon, and zero content padding keeps it centred
            // in the 44 dp circle.
            Text("?", fontWeight = FontWeight.Black)
        }

        // 内容超出时允许整体滚动。
        Column(
            modifier =
                Modifier
                    .fillMaxWidth()
                    .widthIn(max = 440.dp)
                    .verticalScroll(rememberScrollState()),
            horizontalAlignment = Alignment.CenterHorizontally,
            verticalArrangement = Arrangement.spacedBy(18.dp),
        ) {
            // The app icon heads the column. The app name is its content description, because the
            // icon carries no text of its own.
            Image(
                painter = painterResource(R.drawable.innotoolbox_icon),
                contentDescription = stringResource(R.string.app_name),
                modifier = Modifier.size(112.dp),
            )

            // This inner column spaces the heading texts more tightly (8 dp) than the outer 18 dp
            // spacing between the screen's main blocks.
            Column(
                horizontalAlignment = Alignment.CenterHorizontally,
                verticalArrangement = Arrangement.spacedBy(8.dp),
            ) {
                Text(
                    text = stringResource(R.string.app_name),
                    color = MaterialTheme.colorScheme.onBackground,
                    style = MaterialTheme.typography.headlineMedium,
                    fontWeight = FontWeight.Black,
                )
                Text(
                    text = stringResource(R.string.entry_title),
                    color = MaterialTheme.colorScheme.onBackground,
                    style = MaterialTheme.typography.titleLarge,
                    fontWeight = FontWeight.Bold,
                    textAlign = TextAlign.Center,
                )
                // The subtitle is limited to 94% of the column width, so wrapped centred lines
                // keep a small margin on each side.
                Text(
                    text = stringResource(R.string.entry_subtitle),
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                    style = MaterialTheme.typography.bodyMedium,
                    textAlign = TextAlign.Center,
                    modifier = Modifier.fillMaxWidth(0.94f),
                )
            }

            // The card groups the status row and the start/stop button, so the state shown and the
            // control acting on it stay together.
            ElevatedCard(
                modifier = Modifier.fillMaxWidth(),
                shape = MaterialTheme.shapes.large,
                colors = InnoDefaults.elevatedCardColors(),
            ) {
                Column(
                    modifier = Modifier.padding(22.dp),
                    horizontalAlignment = Alignment.Start,
                    verticalArrangement = Arrangement.spacedBy(16.dp),
                ) {
                    Text(
                        text = stringResource(R.string.entry_service_card_title),
                        style = MaterialTheme.typography.titleMedium,
                        fontWeight = FontWeight.Bold,
                    )
                    Row(
                        verticalAlignment = Alignment.CenterVertically,
                        horizontalArrangement = Arrangement.spacedBy(10.dp),
                    ) {
                        // This 12 dp dot takes its colour from statusColor, giving a second cue
                        // alongside statusText.
                        Box(
                            modifier =
                                Modifier
                                    .size(12.dp)
                                    .clip(CircleShape)
                                    .background(statusColor),
                        )
                        Text(
                            text = statusText,
                            color = MaterialTheme.colorScheme.onSurfaceVariant,
                            style = MaterialTheme.typography.bodyMedium,
                        )
                    }
                    // The toggle runs in the composition's coroutine scope. The flag set at its
                    // start disables the button until the refresh below completes, which keeps a
                    // second toggle from being launched while one is pending.
                    Button(
                        onClick = {
                            scope.launch {
                                // 操作进行期间锁定按钮并显示转圈。
                                serviceActionInProgress.value = true
                                // 开启和关闭由统一控制器处理；按钮不提前假设操作已经完成。
                                WirelessServiceController.toggle(context)
                                // 稍等服务状态更新，再刷新按钮。
                                delay(350)
                                // Re-reading both values after the 350 ms wait updates the label
                                // and colours now, instead of waiting for the next polling tick.
                                serviceRunning.value = WirelessHelperService.isRunning()
                                serviceConnected.value = WirelessHelperService.isConnected()
                                // Clearing the flag re-enables the button and swaps the spinner
                                // back to the text label.
                                serviceActionInProgress.value = false
                            }
                        },
                        modifier = Modifier.fillMaxWidth().height(56.dp),
                        shape = MaterialTheme.shapes.large,
                        colors = if (serviceRunning.value) ButtonDefaults.buttonColors(containerColor = MaterialTheme.colorScheme.surfaceVariant, contentColor = MaterialTheme.colorScheme.onSurfaceVariant) else InnoDefaults.primaryButtonColors(),
                        enabled = !serviceActionInProgress.value,
                    ) {
                        // The spinner's colour follows serviceRunning just as the button colours
                        // do: onSurfaceVariant on the running (surfaceVariant) style, and
                        // onPrimary otherwise.
                        if (serviceActionInProgress.value) {
                            CircularProgressIndicator(
                                modifier = Modifier.size(22.dp),
                                strokeWidth = 2.dp,
                                color = if (serviceRunning.value) MaterialTheme.colorScheme.onSurfaceVariant else MaterialTheme.colorScheme.onPrimary,
                            )
                        } else {
                            // The label depends only on serviceRunning, not on connection. A
                            // service that is still searching therefore already offers "stop".
                            Text(
                                text = stringResource(if (serviceRunning.value) R.string.entry_stop_service else R.string.entry_start_service),
                                fontWeight = FontWeight.Bold,
                            )
                        }
                    }
                }
            }

            // The store button only invokes onOpenStore; any navigation is left to whoever
            // supplies the callback.
            OutlinedButton(
                onClick = onOpenStore,
                modifier = Modifier.fillMaxWidth().height(58.dp),
                shape = MaterialTheme.shapes.large,
            ) {
                Icon(Icons.Outlined.LockOpen, contentDescription = null)
                // The icon has no content description, so this text is what accessibility services
                // read for the button.
                Text(text = stringResource(R.string.entry_login_store), fontWeight = FontWeight.Bold)
            }
            Text(
                text = stringResource(R.string.entry_login_store_description),
                color = MaterialTheme.colorScheme.onSurfaceVariant,
                style = MaterialTheme.typography.bodySmall,
                textAlign = TextAlign.Center,
                modifier = Modifier.fillMaxWidth(0.92f),
            )
            // Column spacedBy also applies before this spacer, so the scroll content ends about 22
            // dp (18 plus 4) below the description text.
            Spacer(Modifier.height(4.dp))
        }
    }

    // The dialog is composed outside the Box only while showTutorial is true. It is driven
    // entirely by the saved page index and the callbacks below.
    if (showTutorial.value) {
        // onNext only increments the page index and sets no upper bound, so which page counts as
        // last, and when onFinish is offered, is decided inside EntryTutorialDialog.
        EntryTutorialDialog(
            page = tutorialStep.intValue,
            onNext = onNext,
            onFinish = { closeTutorial() },
            onDismiss = { closeTutorial() },
        )
    }
}
