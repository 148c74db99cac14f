package eu.dorretix.advertisingtv

import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithText
import eu.dorretix.advertisingtv.domain.AppState
import eu.dorretix.advertisingtv.domain.Problem
import okhttp3.mockwebserver.SocketPolicy
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.experimental.LazyApplication

@RunWith(RobolectricTestRunner::class)
@LazyApplication(LazyApplication.LazyLoad.ON)
class AppStartTest {
    @get:Rule(order = 0) val backend = Backend {
        on("register") { Backend.ok().setSocketPolicy(SocketPolicy.DISCONNECT_AFTER_REQUEST) }
    }
    @get:Rule(order = 1) val compose = createAndroidComposeRule<MainActivity>()

    @Test
    fun registeringShowsProblemLineWhenTheNetworkFails() {
        compose.waitUntil(5_000) { backend.app.controller.state.value == AppState.Registering(Problem.NO_NETWORK) }
        compose.onNodeWithText("Keine Verbindung zum Netzwerk").assertExists()
        assertEquals(1, backend.calls("register").size)
    }
}
