/*
 * Tests upload a finished local trip with Api.uploadSession, read back the trip the TeamServer
 * stored, and map failure answers to result kinds. They also sync the server's status back into
 * the local Db.
 */
package pl.solrerio.app

import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import pl.solrerio.stub.DataRoutes
import pl.solrerio.stub.Resp

/** Api.uploadSession and Api.syncServerStatus against the stand-in server. */
@RunWith(RobolectricTestRunner::class)
class TripUploadTest {
    @get:Rule val server = TestServer()

    /** A finished trip of [n] points about 50 m apart, in the local database. */
    private fun trip(id: String, n: Int = 12): String {
        val db = Db.get(server.ctx)
        db.createSession(id, 1_700_000_000_000, "manual", plate = "WX1234A")
        // Twelve points 5 s apart; 0.00045° of latitude is about 50 m, and 4.0 is the accuracy
        // read back below as acc.
        repeat(n) { i -> db.addPoint(id, 1_700_000_000_000 + i * 5_000L, 52.0 + i * 0.00045, 21.0, 4.0, 10.0, 50.0) }
        // finishSession must succeed so the trip counts as finished.
        assertTrue(db.finishSession(id, 1_700_000_100_000))
        return id
    }

    @Test
    fun finishedTripIsStoredOnceWithItsPoints() {
        val id = trip("t1")
        assertEquals(Api.Res.Ok, Api.uploadSession(server.ctx, id))
        // Uploading again still gives Ok and leaves one trip on the server.
        assertEquals(Api.Res.Ok, Api.uploadSession(server.ctx, id))
        val trips = DataRoutes.trips(server.s)
        assertEquals(1, trips.size)
        val t = trips.getValue(id)
        assertEquals(12, t.points.length())
        assertEquals(4.0, t.points.getJSONObject(0).getDouble("acc"), 0.0)
        assertEquals("WX1234A", t.plate)
        // Eleven gaps of about 50 m make about 550 m.
        assertEquals(550.0, t.distanceM, 5.0)
        // The uploaded trip is listed for its owner.
        assertEquals(id, Remote.sessions(server.ctx, null).single().id)
    }

    @Test
    fun answersMapToResultKinds() {
        val id = trip("t2")
        server.s.post("/api/sessions") { Resp(503, "") }
        // A 503 maps to TryLater.
        assertTrue(Api.uploadSession(server.ctx, id) is Api.Res.TryLater)
        server.s.post("/api/sessions") { r -> r.error(422, "zła jazda") }
        val rejected = Api.uploadSession(server.ctx, id)
        // A 422 maps to Rejected, carrying the server's error message.
        assertTrue(rejected is Api.Res.Rejected && "zła jazda" in rejected.msg)
        Prefs(server.ctx).token = "nieznany"
        // An unknown token is also TryLater, with HTTP 401 in its message.
        assertEquals(Api.Res.TryLater("zły token (HTTP 401)"), Api.uploadSession(server.ctx, id))
        // A session id absent from the local Db is rejected.
        assertTrue(Api.uploadSession(server.ctx, "brak") is Api.Res.Rejected)
        server.s.stop()
        // With the server stopped the call cannot connect and maps to TryLater.
        assertTrue(Api.uploadSession(server.ctx, id) is Api.Res.TryLater)
    }

    @Test
    fun serverStatusComesBackIntoTheLocalDatabase() {
        val id = trip("t3")
        Api.uploadSession(server.ctx, id)
        DataRoutes.trips(server.s).getValue(id).status = "odrzucona"
        // The status changed on the server is pulled back; the count is 1 with one uploaded trip.
        assertEquals(1, Api.syncServerStatus(server.ctx))
        assertEquals("odrzucona", Db.get(server.ctx).session(id)!!.serverStatus)
    }
}
