/*
 * Inflates ActivityMainBinding under the app theme and checks that each bound field is the view
 * with the matching layout id. It also checks the layout's starting state: the web view sits
 * inside its container, three views begin hidden, and the blackout view is the root's last child.
 */
package com.torlatia.ctv.fire.databinding

import android.view.LayoutInflater
import android.view.View
import com.torlatia.ctv.fire.R
import org.junit.Assert.assertEquals
import org.junit.Assert.assertSame
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(application = android.app.Application::class)
class ActivityMainBindingTest {
    @Test
    fun inflateBindsEveryViewOfTheLayoutUnderItsId() {
        val context = RuntimeEnvironment.getApplication()
        // The theme is set before inflating so the layout inflates under the app's theme rather
        // than the bare application's.
        context.setTheme(R.style.Theme_TrillboardCTV)
        val binding = ActivityMainBinding.inflate(LayoutInflater.from(context))

        // The root property and getRoot() return the same object.
        assertSame(binding.root, binding.getRoot())
        // Each bound field is paired with the id it must carry; a duplicate view key would
        // collapse two entries into one.
        val expected = mapOf<View, Int>(
            binding.root to R.id.root,
            binding.webViewContainer to R.id.webViewContainer,
            binding.trillboardWebView to R.id.trillboardWebView,
            binding.nativeUploadedVideoPlayer to R.id.nativeUploadedVideoPlayer,
            binding.loadingOverlay to R.id.loadingOverlay,
            binding.loadingText to R.id.loadingText,
            binding.errorOverlay to R.id.errorOverlay,
            binding.errorDetailText to R.id.errorDetailText,
            binding.blackoutView to R.id.blackoutView,
        )
        // The resource entry name is used as the assertion message, so a failure names the
        // mismatched id.
        expected.forEach { (view, id) -> assertEquals(context.resources.getResourceEntryName(id), id, view.id) }
        // The web view must be a direct child of its container, not merely somewhere in the tree.
        assertSame(binding.trillboardWebView.parent, binding.webViewContainer)
        // The native player, error overlay and blackout view all start hidden until code shows
        // them.
        assertEquals(View.GONE, binding.nativeUploadedVideoPlayer.visibility)
        assertEquals(View.GONE, binding.errorOverlay.visibility)
        assertEquals(View.GONE, binding.blackoutView.visibility)
        // As the last child of root, the blackout view is drawn above its siblings when it becomes
        // visible.
        assertSame(binding.blackoutView, binding.root.getChildAt(binding.root.childCount - 1))
    }
}
