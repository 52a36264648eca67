/*
 * Exercises the API layer against the local game server: request signing, key deletion, the bank's
 * last-status tracking, query escaping and the MomentEnum mapping. Tests set ApiService's story
 * line and keys directly, and AppTest starts and stops the server around each test.
 */
package com.lanvavel.moonlight

import com.lanvavel.moonlight.models.entities.StoryData
import com.lanvavel.moonlight.models.entities.TransactionDetails
import com.lanvavel.moonlight.models.entities.moments.DialogScene
import com.lanvavel.moonlight.models.entities.moments.MomentEnum
import com.lanvavel.moonlight.models.entities.moments.Null
import com.lanvavel.moonlight.models.entities.moments.Place
import com.lanvavel.moonlight.services.api.ApiService
import com.lanvavel.moonlight.services.api.BankApi
import com.lanvavel.moonlight.services.api.BankApiService
import com.lanvavel.moonlight.services.api.MoonlightApi
import com.lanvavel.moonlight.utils.Signature
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import okhttp3.OkHttpClient
import okhttp3.Request
import org.junit.Test
import retrofit2.HttpException

class ApiTest : AppTest() {
    @Test
    fun requestsAreSignedWithThePlayersKeys() {
        val api = MoonlightApi.instance
        // The story line picks what the server returns: "5" gives a Place and "1" gives a
        // DialogScene.
        ApiService.storyLine = "5"
        assertTrue(api.getStory().blockingGet() is Place)
        ApiService.storyLine = "1"
        assertTrue(api.getStory().blockingGet() is DialogScene)
        val session = api.login(mapOf("email" to "lea@example.com", "password" to "moonlight")).blockingGet()
        // Later requests are signed with the logged-in session's keys, and the free-level credit
        // then succeeds.
        ApiService.publicKey = session.userSession.publicKey
        ApiService.privateKey = session.userSession.privateKey
        assertTrue(api.creditFreeLevel().blockingGet()["success"].asBoolean)
        // With a wrong private key the server answers 401. If the call succeeded instead,
        // exceptionOrNull is null and the cast fails the test.
        ApiService.privateKey = "forged"
        assertEquals(401, (kotlin.runCatching { api.getBirthday().blockingGet() }.exceptionOrNull() as HttpException).code())
        // Pins HMACSHA1 to lower-case hex, which is 40 characters for the 20-byte digest.
        assertEquals("de7c9b85b8b78aa6bc8a7a36f70a90701c9db4d9", Signature.HMACSHA1("The quick brown fox jumps over the lazy dog", "key"))
    }

    @Test
    fun startReadsTheUrlsAndDeletedKeysAreGone() {
        assertEquals("http://localhost:8089/assets", ApiService.assetUrl)
        assertEquals("http://localhost:8089/faq", ApiService.faqUrl)
        ApiService.publicKey = "player"
        // commit writes synchronously, so both keys exist before deleteKeys runs.
        prefs.edit().putString(Config.publicKey, "player").putString(Config.privateKey, "secret").commit()
        ApiService.deleteKeys(app)
        assertEquals(Config.PUBLIC_KEY_ANONYMOUS, ApiService.publicKey)
        assertFalse(prefs.contains(Config.publicKey) || prefs.contains(Config.privateKey))
    }

    @Test
    fun bankApiKeepsTheLastStatus() {
        val transaction = TransactionDetails(1, "refill_ml_pa_aaron_1200", "FR", "3.99", "EUR", "GPA.1", "{}", "")
        BankApi.instance.notifyTransaction(transaction).blockingGet()
        assertEquals(200, BankApiService.status)
        // The repeated notify is answered with 409 and throws. runCatching swallows the exception,
        // and status still keeps that last code.
        kotlin.runCatching { BankApi.instance.notifyTransaction(transaction).blockingGet() }
        assertEquals(409, BankApiService.status)
    }

    @Test
    fun queryValuesKeepTheirEscapes() {
        listOf(ApiService.api, BankApiService.api).forEach {
            // %26 and %3D must stay escaped in the query; had they been decoded on the way, title
            // would read just "a".
            val request = Request.Builder().url(it.baseUrl().resolve("story?title=a%26b%3Dc")!!).build()
            // The URL is read from the response's request, that is, as it was finally sent after
            // any interceptors.
            val sent = (it.callFactory() as OkHttpClient).newCall(request).execute().use { response -> response.request.url }
            assertEquals("a&b=c", sent.queryParameter("title"))
        }
    }

    @Test
    fun momentEnumFollowsTheMomentClass() {
        assertEquals(MomentEnum.SCENE, MomentEnum.fromType(DialogScene::class.java))
        assertEquals(MomentEnum.PLACE, MomentEnum.fromType(Place::class.java))
        assertEquals(MomentEnum.NULL, MomentEnum.fromType(Null::class.java))
        // A class that is not a moment maps to NULL.
        assertEquals(MomentEnum.NULL, MomentEnum.fromType(StoryData::class.java))
    }
}
