/*
 * Reads an app string, a font and two drawables through their R ids, so a packaging or id mismatch
 * shows up as a wrong string or a failed lookup.
 */
package pl.solrerio.app

import android.app.Application
import androidx.core.content.res.ResourcesCompat
import androidx.test.core.app.ApplicationProvider
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** The resources that aapt packaged are read through the ids of the first commit's R.java. */
@RunWith(RobolectricTestRunner::class)
class ResourcesTest {
    @Test
    fun resourcesResolveThroughTheGivenIds() {
        val ctx = ApplicationProvider.getApplicationContext<Application>()
        // The app name must match exactly; the font and the drawables only need to resolve.
        assertEquals("SolreRio", ctx.getString(R.string.app_name))
        assertNotNull(ResourcesCompat.getFont(ctx, R.font.noto_sans_runic))
        assertNotNull(ctx.getDrawable(R.drawable.splash_solrerio))
        assertNotNull(ctx.getDrawable(R.drawable.ic_view))
    }
}
