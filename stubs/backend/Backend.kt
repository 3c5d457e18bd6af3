// Stand-in for the app's web backend: the pages under /androids/ behind the www.*.example URLs in the code,
// which can't be had. One small HTTP server with real state (accounts, online state, logout times, messages,
// read marks, saved pictures) that answers by path whatever the host; the JVM settings http.proxyHost=127.0.0.1
// and http.proxyPort point the app's requests (and Glide's) at it. The tests and the start run it in-process.
package backend

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import java.io.File
import java.net.InetSocketAddress
import java.net.URLDecoder
import java.nio.file.Files
import java.time.LocalDateTime
import java.time.format.DateTimeFormatter

/**
 * Answers each request inside synchronized(this), so changes to the accounts and messages lists
 * happen one request at a time. handle picks a reply by path: an Int reply becomes that status
 * code with no body, while maps and lists go out through json. Times are yyyy-MM-dd HH:mm:ss
 * strings compared as text, so NEVER sorts before every now(), and a time filter of NEVER takes
 * the whole conversation. Each Backend binds its port when it is built, so stop must run before
 * another is made on the same port; stop also deletes the saved pictures.
 */
class Backend(port: Int = System.getProperty("http.proxyPort").toInt()) {
    class Account(val password: String, var online: Boolean = false, var logout: String = NEVER)
    class Message(val from: String, val to: String, val time: String, val content: String, val picfile: String,
                  var read: Boolean = false)

    val accounts = linkedMapOf("staffuser" to Account("staff123"), "admin" to Account("admin123"))
    val messages = mutableListOf<Message>()
    @Volatile var requests = 0
    private val pictures: File = Files.createTempDirectory("backend-pictures").toFile()
    private val server = HttpServer.create(InetSocketAddress("127.0.0.1", port), 0)

    init {
        server.createContext("/") { exchange -> synchronized(this) { handle(exchange) } }
        server.start()
    }

    fun stop() {
        server.stop(0)
        pictures.deleteRecursively()
    }

    private fun handle(exchange: HttpExchange) {
        requests++
        val uri = exchange.requestURI
        val query = form(uri.rawQuery ?: "")
        val body = exchange.requestBody.readBytes()
        val answer: Any = when (uri.path) {
            "/androids/Manage_logact.php" -> logact(form(String(body, Charsets.UTF_8)))
            "/androids/Manage_out.php" -> out(query["username"])
            "/androids/Manage_showcact.php" -> showcact(query["lyuser"] ?: "")
            "/androids/Zixunact_duihuas.php" -> duihuas(form(String(body, Charsets.UTF_8)))
            "/androids/Zixunact_send.php" ->
                send(multipart(body, exchange.requestHeaders.getFirst("Content-Type") ?: ""), uri.host ?: exchange.requestHeaders.getFirst("Host"))
            else -> File(pictures, uri.path.removePrefix("/androids/upload/")).takeIf { it.isFile && it.parentFile == pictures }?.readBytes() ?: 404
        }
        val bytes = when (answer) {
            is ByteArray -> answer
            is Int -> ByteArray(0)
            is String -> answer.toByteArray()
            else -> json(answer).toByteArray()
        }
        exchange.sendResponseHeaders(if (answer is Int) answer else 200, if (bytes.isEmpty()) -1 else bytes.size.toLong())
        exchange.responseBody.use { it.write(bytes) }
    }

    private fun logact(form: Map<String, String>): Map<String, String> {
        val name = form["Username"] ?: ""
        val password = form["Password"] ?: ""
        val account = accounts[name]
        return when (form["action"]) {
            "login" -> if (account == null || account.password != password) mapOf("error" to "Error", "logout" to NEVER)
                       else { account.online = true; mapOf("error" to "Ok", "logout" to account.logout) }
            "register" -> mapOf("error" to when {
                name.isEmpty() || password.isEmpty() -> "用户名和密码不能为空"
                account != null -> "用户名已存在"
                else -> { accounts[name] = Account(password); "Ok" }
            })
            else -> mapOf("error" to "Error")
        }
    }

    private fun out(name: String?): String {
        val account = accounts[name] ?: return "用户不存在"
        account.online = false
        account.logout = now()
        return "Ok"
    }

    private fun showcact(staff: String): Map<String, Any> {
        val unread = messages.filter { it.to == staff && !it.read }
        val customers = messages.filter { it.from == staff || it.to == staff }.map { if (it.from == staff) it.to else it.from }.distinct()
        return mapOf("total" to unread.size, "users" to customers.map { name ->
            val count = unread.count { it.from == name }
            mapOf("username" to name, "isonline" to if (accounts[name]?.online == true) "1" else "0",
                    "hasmes" to (count > 0), "mesnums" to count)
        })
    }

    private fun duihuas(form: Map<String, String>): Map<String, Any> {
        val me = form["from"] ?: ""
        val other = form["to"] ?: ""
        val since = form["time"] ?: NEVER
        val talk = messages.filter { (it.from == me && it.to == other || it.from == other && it.to == me) && it.time >= since }
        talk.filter { it.to == me }.forEach { it.read = true }
        return mapOf("liuyans" to talk.map {
            mapOf("from" to it.from, "to" to it.to, "time" to it.time, "content" to it.content, "picfile" to it.picfile)
        })
    }

    /** One message a picture, the text on the first; the reply is the count in two digits and then Ok. */
    private fun send(parts: List<Triple<String, String?, ByteArray>>, host: String): String {
        val fields = parts.filter { it.second == null }.associate { it.first to String(it.third, Charsets.UTF_8) }
        val from = fields["fromuser"] ?: ""
        val to = fields["touser"] ?: ""
        if (fields["action"] != "tijiao" || from.isEmpty() || to.isEmpty()) return "00Error"
        val files = parts.filter { it.first == "myFile[]" && it.second != null }
        val time = now()
        val picfiles = files.map { (_, filename, bytes) ->
            val saved = File(pictures, "${messages.size}_${System.nanoTime()}_${filename!!.replace(Regex("[^\\w.]"), "_")}")
            saved.writeBytes(bytes)
            "http://$host/androids/upload/${saved.name}"
        }.ifEmpty { listOf("") }
        picfiles.forEachIndexed { i, picfile -> messages += Message(from, to, time, if (i == 0) fields["content"] ?: "" else "", picfile) }
        return "%02dOk".format(picfiles.size)
    }

    companion object {
        const val NEVER = "0000-00-00 00:00:00"

        fun now(): String = LocalDateTime.now().format(DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss"))

        fun form(text: String) = text.split("&").filter { "=" in it }
                .associate { URLDecoder.decode(it.substringBefore("="), "UTF-8") to URLDecoder.decode(it.substringAfter("="), "UTF-8") }

        /** The parts of a multipart body: name, filename (null for a field) and content. */
        fun multipart(body: ByteArray, contentType: String): List<Triple<String, String?, ByteArray>> {
            val boundary = "--" + contentType.substringAfter("boundary=", "").trim()
            val text = String(body, Charsets.ISO_8859_1)
            return text.split(boundary).drop(1).filter { !it.startsWith("--") }.map { part ->
                val headers = part.substringBefore("\r\n\r\n")
                val content = part.substringAfter("\r\n\r\n").removeSuffix("\r\n")
                Triple(Regex("name=\"([^\"]*)\"").find(headers)!!.groupValues[1],
                        Regex("filename=\"([^\"]*)\"").find(headers)?.groupValues?.get(1),
                        content.toByteArray(Charsets.ISO_8859_1))
            }
        }

        fun json(value: Any?): String = when (value) {
            is Map<*, *> -> value.entries.joinToString(",", "{", "}") { json(it.key) + ":" + json(it.value) }
            is List<*> -> value.joinToString(",", "[", "]") { json(it) }
            is String -> "\"" + value.replace("\\", "\\\\").replace("\"", "\\\"").replace("\n", "\\n").replace("\r", "\\r") + "\""
            else -> value.toString()
        }
    }
}
