/*
 * Launches MainActivity under Robolectric through a Compose test rule, then checks that the
 * activity got the Theme_StageLink style and that both the "Connecter" and "Déconnecté" texts are
 * displayed.
 */
package ovh.maestro.stagelink

import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.assertIsDisplayed
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class StartTest {
    @get:Rule
    val rule = createAndroidComposeRule<MainActivity>()

    @Test
    fun splashThenConnectScreenInItsTheme() {
        assertEquals(R.style.Theme_StageLink, shadowOf(rule.activity).callGetThemeResId())
        rule.onNodeWithText("Connecter").assertIsDisplayed()
        rule.onNodeWithText("Déconnecté").assertIsDisplayed()
    }
}
