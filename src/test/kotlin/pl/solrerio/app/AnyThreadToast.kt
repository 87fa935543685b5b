package pl.solrerio.app

import android.content.Context
import android.os.Looper
import android.widget.Toast
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.annotation.RealObject
import org.robolectric.shadow.api.Shadow
import org.robolectric.shadows.ShadowToast
import org.robolectric.util.ReflectionHelpers.ClassParameter

/**
 * Robolectric's toast, made on any thread: the compose test rule resumes the app's coroutines on the
 * IO thread that finished their call (its unconfined dispatcher), where the app on a phone is back
 * on the main thread. A toast made without a looper gets the main one.
 */
@Implements(Toast::class)
class AnyThreadToast : ShadowToast() {
    @RealObject lateinit var real: Toast

    @Implementation
    fun __constructor__(context: Context, looper: Looper?) {
        Shadow.invokeConstructor(Toast::class.java, real, ClassParameter.from(Context::class.java, context),
            ClassParameter.from(Looper::class.java, looper ?: Looper.myLooper() ?: Looper.getMainLooper()))
    }
}
