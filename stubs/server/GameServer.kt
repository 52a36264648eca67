/*
 * Stand-in for the game server (not rebuilt): a MockWebServer on localhost:8089, where the app's
 * strings point, answering ApiService's and BankApiService's routes from plain in-memory state and
 * serving the files under assets/. The e-mail accounts come from accounts.json beside this file.
 */
package stubs.server

import com.lanvavel.moonlight.utils.Signature
import okhttp3.mockwebserver.Dispatcher
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import okhttp3.mockwebserver.RecordedRequest
import okio.Buffer
import org.json.JSONArray
import org.json.JSONObject
import java.io.File
import java.util.UUID

class GameServer : Dispatcher() {
    class User(val id: Int, val firstName: String, val email: String? = null, val password: String? = null, val facebookId: String? = null) {
        val publicKey = UUID.randomUUID().toString()
        val privateKey = UUID.randomUUID().toString()
        var freeLevel = true
        var birthdayCredited = false
    }

    val users = mutableListOf<User>()
    val transactions = mutableMapOf<String, JSONObject>()
    var doubledLevels = listOf<String>()
    var neilRelease = false
    var neilLevels = listOf<Int>()
    var birthdayFreeLevel = false
    var birthdayOneMore = listOf<String>()
    var birthdaySimplePromo = listOf<String>()
    var blackFriday = false
    private val mServer = MockWebServer()
    private val mDir = File("stubs/server")

    init {
        val accounts = JSONArray(File(mDir, "accounts.json").readText())
        for (i in 0 until accounts.length()) accounts.getJSONObject(i).let {
            users.add(User(users.size + 1, it.getString("firstName"), it.getString("email"), it.getString("password")))
        }
    }

    fun start() {
        mServer.dispatcher = this
        mServer.start(8089)
    }

    fun stop() = mServer.shutdown()

    override fun dispatch(request: RecordedRequest): MockResponse {
        val body = request.body.readUtf8()
        val json = if (body.isEmpty()) JSONObject() else JSONObject(body)
        val user = users.find { it.publicKey == request.getHeader("X-Lanvavel-Application") }
        if (user != null) {
            val signed = "${user.publicKey}+${request.method}+http://${request.getHeader("Host")}${request.path}+" +
                "${if (body.isEmpty()) "" else "$body+"}${request.getHeader("X-Lanvavel-Timestamp")}"
            if (Signature.HMACSHA1(signed, user.privateKey) != request.getHeader("X-Lanvavel-Signature")) return error(401, "Wrong signature")
        }
        return when ("${request.method} ${request.path}") {
            "POST /v2/users" -> register(json)
            "POST /v2/users/login" -> users.find { it.email == json.optString("email") && it.password == json.optString("password") }
                ?.let { ok(session(it)) } ?: error(401, "Wrong e-mail or password")
            "POST /v2/users/facebook" -> users.find { it.facebookId == json.optString("userId") }
                ?.let { ok(session(it)) } ?: error(404, "No account for this Facebook user", 4041)
            "GET /v2/story" -> ok(story(request.getHeader("X-Moonlight-Storyline")))
            "GET /v2/marketing/doubled-levels" -> ok(JSONArray(doubledLevels))
            "POST /v2/marketing/free-level" -> user?.let { ok(JSONObject().put("success", it.freeLevel).also { _ -> it.freeLevel = false }) }
                ?: error(401, "Not signed in")
            "GET /v2/events/neil-release" -> ok(JSONObject().put("active", neilRelease).put("levels", JSONArray(neilLevels)))
            "GET /v2/events/birthday" -> ok(birthday(user))
            "POST /v2/events/birthday/free-level" -> user?.let { it.birthdayCredited = true; ok(birthday(it)) } ?: error(401, "Not signed in")
            "POST /bma/v1/transactions/init" -> ok(JSONObject()).also { transactions.putIfAbsent(json.getString("orderId"), json) }
            "POST /bma/v1/transactions/notify" -> if (transactions[json.getString("orderId")]?.optBoolean("credited") == true) {
                error(409, "Transaction already credited")
            } else ok(JSONObject()).also { transactions[json.getString("orderId")] = json.put("credited", true) }
            else -> File(mDir, request.path!!).takeIf { request.path!!.startsWith("/assets/") && it.isFile }
                ?.let { MockResponse().setBody(Buffer().write(it.readBytes())) } ?: error(404, "Not found")
        }
    }

    private fun register(json: JSONObject): MockResponse {
        val firstName = json.optString("firstName")
        if (firstName.isBlank()) return error(400, "Please tell us your first name")
        return ok(session(User(users.size + 1, firstName, facebookId = json.optString("facebookId", null)).also { users.add(it) }))
    }

    private fun session(user: User) = JSONObject()
        .put("user", JSONObject().put("id", user.id).put("firstName", user.firstName).put("email", user.email))
        .put("userSession", JSONObject().put("publicKey", user.publicKey).put("privateKey", user.privateKey))
        .put("marketing", JSONObject().put("freeLevel", user.freeLevel).put("freeLevelAmount", 2400).put("blackFriday", blackFriday))

    /** The storyline's first moment: storyline 1 opens on a scene with its music. */
    private fun story(storyLine: String?) = when (storyLine) {
        "1" -> JSONObject().put("type", "DialogScene").put("id", 1)
            .put("music", JSONObject().put("id", 1).put("security", "moonlight").put("type", "intro"))
        "5" -> JSONObject().put("type", "Place").put("id", 5)
        else -> JSONObject().put("type", "NullMoment").put("id", 0)
    }

    private fun birthday(user: User?) = JSONObject()
        .put("freeLevel", birthdayFreeLevel && user?.birthdayCredited == false)
        .put("oneMore", JSONArray(birthdayOneMore))
        .put("simplePromo", JSONArray(birthdaySimplePromo))

    private fun ok(json: Any) = MockResponse().setBody(json.toString())

    private fun error(status: Int, message: String, code: Int = status) =
        MockResponse().setResponseCode(status).setBody(JSONObject().put("code", code).put("message", message).toString())
}
