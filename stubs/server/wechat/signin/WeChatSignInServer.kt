// Stand-in for WeChat's sign-in server (api.weixin.qq.com), a sign-in service that can't be had here.
// It keeps the users who confirm a login in WeChat (authorize gives that login's code), exchanges
// each code once for tokens at /sns/oauth2/access_token, and answers a token it issued with its
// user's profile at /sns/userinfo; anything else gets WeChat's error form, and during an outage that
// a test's own call sets, every request gets the outage's answer. It serves HTTPS on
// 127.0.0.1:443, which the tests' hosts file names api.weixin.qq.com, and makes the JVM trust its
// certificate, so it starts before the app builds its HTTP client. Built for the tests alone.
package wechat.signin

import okhttp3.mockwebserver.Dispatcher
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import okhttp3.mockwebserver.RecordedRequest
import okhttp3.tls.HandshakeCertificates
import okhttp3.tls.HeldCertificate
import org.json.JSONObject
import java.io.File
import java.net.InetAddress
import java.security.KeyStore
import java.util.UUID
import java.util.concurrent.ConcurrentHashMap

object WeChatSignInServer {
    private const val HOST = "api.weixin.qq.com"
    private const val TRUST_PASSWORD = "changeit"

    /** A WeChat user, as the server keeps its profile. */
    data class User(
        val nickname: String, val sex: Int, val province: String, val city: String,
        val country: String, val headimgurl: String
    )

    private val openids = ConcurrentHashMap<User, String>()
    private val codes = ConcurrentHashMap<String, User>()
    private val tokens = ConcurrentHashMap<String, User>()
    private var server: MockWebServer? = null

    /** While a test's own call sets it, every request gets this instead, as when WeChat can't be reached. */
    @Volatile
    var outage: MockResponse? = null

    /** The user confirms the login in WeChat: the code WeChat hands the app. */
    fun authorize(user: User): String = issue("code").also { codes[it] = user }

    private fun issue(kind: String) = "$kind-${UUID.randomUUID()}"

    private fun openid(user: User) = openids.getOrPut(user) { issue("openid") }

    /** Starts once for the JVM. */
    @Synchronized
    fun start() {
        if (server != null) return
        val certificate = HeldCertificate.Builder().addSubjectAlternativeName(HOST).build()
        val trust = KeyStore.getInstance("PKCS12")
        trust.load(null, null)
        trust.setCertificateEntry(HOST, certificate.certificate)
        val trustFile = File.createTempFile("wechat-signin", ".p12").apply { deleteOnExit() }
        trustFile.outputStream().use { trust.store(it, TRUST_PASSWORD.toCharArray()) }
        System.setProperty("javax.net.ssl.trustStore", trustFile.path)
        System.setProperty("javax.net.ssl.trustStoreType", "PKCS12")
        System.setProperty("javax.net.ssl.trustStorePassword", TRUST_PASSWORD)

        server = MockWebServer().apply {
            useHttps(HandshakeCertificates.Builder().heldCertificate(certificate).build().sslSocketFactory(), false)
            dispatcher = object : Dispatcher() {
                override fun dispatch(request: RecordedRequest) = outage ?: MockResponse().setBody(answer(request).toString())
            }
            start(InetAddress.getByName("127.0.0.1"), 443)
        }
    }

    private fun error(code: Int, message: String) = JSONObject().put("errcode", code).put("errmsg", message)

    private fun answer(request: RecordedRequest): JSONObject {
        val url = request.requestUrl!!
        return when (url.encodedPath) {
            "/sns/oauth2/access_token" -> {
                val user = url.queryParameter("code")?.let { codes.remove(it) }
                if (user == null || url.queryParameter("grant_type") != "authorization_code") {
                    error(40029, "invalid code")
                } else {
                    val token = issue("token")
                    tokens[token] = user
                    JSONObject().put("access_token", token).put("expires_in", 7200)
                        .put("refresh_token", issue("refresh")).put("openid", openid(user))
                        .put("scope", "snsapi_userinfo")
                }
            }
            "/sns/userinfo" -> {
                val user = url.queryParameter("access_token")?.let { tokens[it] }
                if (user == null || url.queryParameter("openid") != openid(user)) {
                    error(40001, "invalid credential, access_token is invalid or not latest")
                } else {
                    JSONObject().put("openid", openid(user)).put("nickname", user.nickname).put("sex", user.sex)
                        .put("province", user.province).put("city", user.city).put("country", user.country)
                        .put("headimgurl", user.headimgurl)
                }
            }
            else -> error(-1, "system error")
        }
    }
}
