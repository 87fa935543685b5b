/*
 * Android Auto entry point. Debuggable builds accept any host and others only hosts in the
 * library's sample allowlist. Both onCreateSession forms build the same session, which logs the
 * connection and opens PlacesCarScreen.
 */
package pl.solrerio.app

import android.content.Intent
import android.content.pm.ApplicationInfo
import androidx.car.app.CarAppService
import androidx.car.app.Screen
import androidx.car.app.Session
import androidx.car.app.SessionInfo
import androidx.car.app.validation.HostValidator

class SolreRioCarService : CarAppService() {

    override fun createHostValidator(): HostValidator =
        if (applicationInfo.flags and ApplicationInfo.FLAG_DEBUGGABLE != 0) {
            HostValidator.ALLOW_ALL_HOSTS_VALIDATOR
        } else {
            HostValidator.Builder(applicationContext)
                .addAllowedHosts(androidx.car.app.R.array.hosts_allowlist_sample)
                .build()
        }

    override fun onCreateSession(sessionInfo: SessionInfo): Session = newSession()

    /**
     * Serves hosts that still call the no-argument form.
     */
    @Deprecated("starsze hosty Android Auto")
    override fun onCreateSession(): Session = newSession()

    private fun newSession() = object : Session() {
        override fun onCreateScreen(intent: Intent): Screen {
            EventLog.add(carContext, "Android Auto: połączono")
            return PlacesCarScreen(carContext)
        }
    }
}
