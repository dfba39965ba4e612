/*
 * The app's start command, not a test: it starts the backend stand-in from stubs/ on loopback,
 * points the app at it, launches MainActivity under Robolectric, connects
 * WeChatNotificationService and prints what each tab of the main screen shows.
 * Run: mvn -B -q test -Dtest=AppStart -Dsurefire.failIfNoSpecifiedTests=false
 */
package space.garbedex.starfablereply

import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import org.junit.BeforeClass
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w420dp-h3000dp")
class AppStart {
    companion object {
        @JvmStatic @BeforeClass
        fun backend() = TestApp.reset()
    }

    @get:Rule val rule = createAndroidComposeRule<MainActivity>()

    @Test
    fun start() {
        Robolectric.buildService(WeChatNotificationService::class.java).create().get().onListenerConnected()
        Thread.sleep(1000) // the first backend calls
        for (tab in listOf("控制台", "云端大脑", "账户", "客户CRM")) {
            rule.onNodeWithText(tab).performClick()
            rule.waitForIdle()
            val nodes = rule.onAllNodes(SemanticsMatcher.keyIsDefined(SemanticsProperties.Text), true).fetchSemanticsNodes()
            println("== $tab\n" + nodes.flatMap { n -> n.config[SemanticsProperties.Text].map { it.text } }.joinToString("\n"))
        }
    }
}
