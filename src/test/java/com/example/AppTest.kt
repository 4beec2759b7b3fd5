/*
 * Sets up and drives Robolectric UI tests of MainActivity. Before each test it writes the bundled
 * tiny.mp4 into a fresh temporary folder as abc123.mp4, starts StubServer over that folder and
 * sets the network online. Subclasses call launch first, then act on the Compose UI through its
 * semantics tree: click and type find a node by exact text and action, invoke that action directly
 * and idle the main looper. shows and waitFor only read the texts. waitFor also sleeps in real
 * time, so HTTP calls running on other threads can finish.
 */
package com.example

import android.content.ClipboardManager
import android.content.Intent
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.os.Looper
import android.os.SystemClock
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import androidx.compose.ui.platform.AndroidUiDispatcher
import androidx.compose.ui.platform.ViewRootForTest
import androidx.compose.ui.semantics.AccessibilityAction
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.semantics.SemanticsNode
import androidx.compose.ui.semantics.SemanticsPropertyKey
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import androidx.compose.ui.text.AnnotatedString
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.ViewModelProvider.AndroidViewModelFactory
import com.example.data.db.AppDatabase
import com.example.ui.viewmodel.FilesAddaViewModel
import com.sun.net.httpserver.HttpServer
import org.junit.After
import org.junit.Before
import org.junit.Rule
import org.junit.rules.TemporaryFolder
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowNetworkCapabilities
import java.io.File
import java.time.Duration
import kotlin.coroutines.ContinuationInterceptor

/** Runs MainActivity under Robolectric against the stub server of stubs/, serving a temporary folder. */
@RunWith(RobolectricTestRunner::class)
abstract class AppTest {
    /**
     * JUnit creates the folder before each test and deletes it afterwards, so files written by one
     * test, such as app.json or uploads, never reach another.
     */
    @get:Rule val folder = TemporaryFolder()
    lateinit var server: HttpServer
    /**
     * Set only by launch, so activity, viewModel and composeView throw
     * UninitializedPropertyAccessException if read before launch.
     */
    lateinit var controller: ActivityController<MainActivity>
    val app get() = RuntimeEnvironment.getApplication()
    val activity get() = controller.get()
    /**
     * ViewModelProvider returns the instance already in the activity's ViewModelStore if there is
     * one, so tests and the activity share the same state until restart destroys that store.
     */
    val viewModel get() = ViewModelProvider(activity)[FilesAddaViewModel::class.java]
    val clipboard get() = app.getSystemService(ClipboardManager::class.java)!!
    val serverUrl get() = "http://127.0.0.1:${server.address.port}/"
    /**
     * If tiny.mp4 is missing from the test resources, getResourceAsStream returns null and the !!
     * throws while the test instance is being built.
     */
    val video: ByteArray = javaClass.getResourceAsStream("/tiny.mp4")!!.readBytes()

    @Before fun startStubServer() {
        // With this file present, the ID abc123 is found by the server's /api/video lookup, which
        // matches a file named ID or ID plus an extension.
        File(folder.root, "abc123.mp4").writeBytes(video)
        // Port 0 lets the OS pick a free port, so parallel or repeated runs do not collide.
        server = StubServer.start(folder.root, 0)
        // Set before any launch, since the app reads this property to find the server.
        System.setProperty("filesadda.server", serverUrl)
        setOnline(true)
        // Statics outlive a test: the shared ViewModel factory keeps the first test's Application, and
        // Compose's main-thread dispatcher waits for good on a dispatch posted to the looper Robolectric cleared.
        AndroidViewModelFactory::class.java.getDeclaredField("_instance").apply { isAccessible = true }.set(null, null)
        listOf(AndroidUiDispatcher.Main, AndroidUiDispatcher.CurrentThread).forEach { context ->
            val dispatcher = context[ContinuationInterceptor] as AndroidUiDispatcher
            listOf("scheduledTrampolineDispatch", "scheduledFrameDispatch").forEach {
                AndroidUiDispatcher::class.java.getDeclaredField(it).apply { isAccessible = true }.set(dispatcher, false)
            }
        }
    }

    /**
     * stop(0) waits no time for exchanges still in progress.
     */
    @After fun stopStubServer() {
        server.stop(0)
        System.clearProperty("filesadda.server")
        AppDatabase.getDatabase(app).close()
        // Reset to null only after the database is closed, so the field no longer holds this
        // closed instance when the next test starts.
        AppDatabase::class.java.getDeclaredField("INSTANCE").apply { isAccessible = true }.set(null, null)
    }

    /**
     * Each call installs a new, empty capability set for the active network. Passing false
     * therefore also removes an internet capability added by an earlier call.
     */
    fun setOnline(online: Boolean) {
        val connectivity = app.getSystemService(ConnectivityManager::class.java)!!
        val capabilities = ShadowNetworkCapabilities.newInstance()
        if (online) shadowOf(capabilities).addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
        shadowOf(connectivity).setNetworkCapabilities(connectivity.activeNetwork, capabilities)
    }

    fun launch(intent: Intent? = null): MainActivity {
        // setup() moves the activity through create, start, resume and visible. A null intent
        // leaves Robolectric to supply its default one.
        controller = Robolectric.buildActivity(MainActivity::class.java, intent).setup()
        // Runs the work that the first composition and its effects posted, so the first screen can
        // be read right after launch returns.
        idle()
        return activity
    }

    /** Closes the activity for good (its ViewModel too) and starts it anew. */
    fun restart() {
        // The calls follow the lifecycle order. launch then replaces controller, so activity and
        // viewModel refer to the new instance.
        controller.pause().stop().destroy()
        launch()
    }

    /**
     * Robolectric's main looper is paused, so this advances its clock by 100 ms and runs every
     * task due by then, including delayed posts.
     */
    fun idle() = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100))

    /**
     * Polls for up to 20 s of real time. Each round advances the looper clock by 10 ms and sleeps
     * 5 ms so background threads get to run. On timeout, the failure message lists the screen's
     * texts and the current UI state.
     */
    fun waitFor(what: String, condition: () -> Boolean) {
        val deadline = System.currentTimeMillis() + 20_000
        while (!condition()) {
            check(System.currentTimeMillis() < deadline) { "timed out waiting for $what; screen: ${texts()}; ${viewModel.uiState.value}" }
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10))
            Thread.sleep(5)
        }
    }

    fun waitForText(text: String) = waitFor(text) { shows(text) }

    /**
     * Searches depth first from the decor view and returns the first view implementing
     * ViewRootForTest, which is the Compose host. Returns null if there is none.
     */
    private fun root(view: View = activity.window.decorView): ViewRootForTest? {
        if (view is ViewRootForTest) return view
        if (view is ViewGroup) for (i in 0 until view.childCount) root(view.getChildAt(i))?.let { return it }
        return null
    }

    fun composeView(): View = root()!!.view

    /**
     * measureAndLayoutForTest brings the semantics tree up to date before it is read. The result
     * lists the root and every descendant in pre-order.
     */
    private fun nodes(node: SemanticsNode = root()!!.run { measureAndLayoutForTest(); semanticsOwner.rootSemanticsNode }): List<SemanticsNode> =
        listOf(node) + node.children.flatMap { nodes(it) }

    /**
     * The Text property holds a list, and nodes without it give an empty list, so they add nothing
     * to texts().
     */
    private fun SemanticsNode.texts() = config.getOrNull(SemanticsProperties.Text).orEmpty().map { it.text }

    fun texts() = nodes().flatMap { it.texts() }

    /**
     * Matches substrings: shows("Home") is also true for a text "Home page". In contrast, node
     * requires the label to match exactly.
     */
    fun shows(text: String) = texts().any { text in it }

    /**
     * Returns the first node in pre-order that carries the given action and whose text equals the
     * label exactly. Otherwise it fails with the screen's texts in the message.
     */
    fun node(label: String, action: SemanticsPropertyKey<*>): SemanticsNode =
        nodes().firstOrNull { node -> action in node.config && node.texts().any { it == label } }
            ?: error("no '$label' with $action; screen: ${texts()}")

    fun click(label: String) {
        // Invokes the click lambda itself rather than sending touches, so the node's position on
        // screen does not matter.
        node(label, SemanticsActions.OnClick).config[SemanticsActions.OnClick].action!!.invoke()
        idle()
    }

    fun type(label: String, text: String) {
        @Suppress("UNCHECKED_CAST")
        val setText = node(label, SemanticsActions.SetText).config[SemanticsActions.SetText] as AccessibilityAction<(AnnotatedString) -> Boolean>
        // SetText replaces the field's whole content, so typing again overwrites rather than
        // appends.
        setText.action!!.invoke(AnnotatedString(text))
        idle()
    }

    fun isOn(label: String) =
        node(label, SemanticsActions.OnClick).config[SemanticsProperties.ToggleableState].name == "On"

    /**
     * Coordinates are in composeView's space. The down and up events are 30 ms apart in event
     * time, and the looper clock is advanced by 30 ms after each, so gesture detection sees a
     * short tap.
     */
    fun tap(x: Float, y: Float) {
        val time = SystemClock.uptimeMillis()
        composeView().dispatchTouchEvent(MotionEvent.obtain(time, time, MotionEvent.ACTION_DOWN, x, y, 0))
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(30))
        composeView().dispatchTouchEvent(MotionEvent.obtain(time, time + 30, MotionEvent.ACTION_UP, x, y, 0))
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(30))
    }
}
