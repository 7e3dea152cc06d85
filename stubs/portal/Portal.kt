/*
 * Stand-in for the company portal (the server behind ApiAccessBase), which cannot be had here.
 * It serves <base>/<subdomain>/api/... on this machine with JSON over POST, as the app's callers
 * read and write it, and does the work itself: accounts from accounts.csv beside this file,
 * tokens it issues and checks (an unknown or expired token gets 401), password changes, sign-out,
 * reports with a score and colour, attendance, push ids, beacon records and contact counts.
 * A request the portal cannot handle (a missing field, say) gets status 500.
 */
package portal

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import java.io.File
import java.net.InetSocketAddress
import java.text.SimpleDateFormat
import java.util.Date
import java.util.UUID
import org.json.JSONArray
import org.json.JSONObject

class Portal(accountsFile: File = File("stubs/portal/accounts.csv"), port: Int = 0) {

    class Account(val company: String, val account: String, var password: String, val name: String, var passwordChanged: Boolean)
    class Session(val account: Account, val refreshToken: String, var expire: Long)
    class Report(val account: String, val dateTime: String, val body: JSONObject, val score: Int, val color: String)
    class Visit(val account: String, val beacon: String, val inTime: Long, val outTime: Long)

    val accounts = accountsFile.readLines().drop(1).filter { it.isNotBlank() }.map {
        val f = it.split(",")
        Account(f[0], f[1], f[2], f[3], f[4].toBoolean())
    }
    val sessions = HashMap<String, Session>()
    val reports = ArrayList<Report>()
    val applications = ArrayList<JSONObject>()
    val workDays = HashSet<String>()
    val pushTokens = HashMap<String, String>()
    val visits = ArrayList<Visit>()

    /** How long an issued token lasts. */
    var tokenLifetimeMs = 60 * 60 * 1000L

    private val server = HttpServer.create(InetSocketAddress("127.0.0.1", port), 0)
    val url: String get() = "http://127.0.0.1:${server.address.port}/"

    init {
        server.createContext("/") { exchange -> handle(exchange) }
        server.start()
    }

    fun stop() = server.stop(0)

    private fun handle(exchange: HttpExchange) {
        // /<subdomain>/api/<name>
        val parts = exchange.requestURI.path.trim('/').split("/")
        val reply = try {
            if (exchange.requestMethod != "POST" || parts.size != 3 || parts[1] != "api") {
                error(404, "not found")
            } else {
                val body = JSONObject(exchange.requestBody.readBytes().toString(Charsets.UTF_8))
                synchronized(this) { api(parts[0], parts[2], body) }
            }
        } catch (e: Exception) {
            error(500, e.toString())
        }
        val bytes = reply.toString().toByteArray(Charsets.UTF_8)
        exchange.responseHeaders.add("Content-Type", "application/json; charset=utf-8")
        exchange.sendResponseHeaders(reply.getInt("status"), bytes.size.toLong())
        exchange.responseBody.use { it.write(bytes) }
    }

    private fun api(company: String, name: String, body: JSONObject): JSONObject {
        when (name) {
            "signIn" -> {
                val account = accounts.find {
                    it.company == company && it.account == body.getString("account") && it.password == body.getString("password")
                } ?: return error(401, "account or password is wrong")
                return issue(account)
            }
            "refreshToken" -> {
                val account = body.getString("account")
                val old = sessions.entries.find { it.value.refreshToken == body.getString("refreshToken") && it.value.account.account == account }
                    ?: return error(401, "invalid refresh token")
                sessions.remove(old.key)
                return issue(old.value.account)
            }
        }
        val token = body.getString("token")
        val session = sessions[token]
        if (session == null || session.account.company != company || session.expire < System.currentTimeMillis()) {
            return error(401, "invalid token")
        }
        val account = session.account
        val ok = JSONObject().put("status", 200)
        when (name) {
            "signOut" -> sessions.remove(token)
            "changePassword" -> {
                account.password = body.getString("password")
                account.passwordChanged = true
            }
            "reporting" -> {
                val report = score(account.account, body)
                reports.add(report)
                return ok.put("score", report.score).put("color", report.color)
            }
            "getScore" -> {
                val report = reports.lastOrNull { it.account == account.account } ?: return error(404, "no report yet")
                return ok.put("score", report.score).put("color", report.color)
            }
            "punchIn", "punchOut" -> applications.add(
                JSONObject(body.toString()).put("type", name).put("account", account.account).apply { remove("token") })
            "workGoing", "workLeaving" -> {
                body.getString("attendanceAccount")
                val day = name + ":" + account.account + ":" + SimpleDateFormat("yyyy-MM-dd").format(Date())
                if (!workDays.add(day)) return error(409, "already registered today")
            }
            "registerPushToken" -> pushTokens[account.account] = body.getString("pushToken")
            "registerBeacon" -> {
                val list = body.getJSONArray("list")
                for (i in 0 until list.length()) {
                    val b = list.getJSONObject(i)
                    visits.add(Visit(account.account,
                        b.getString("companyCode") + "/" + b.getString("areaNumber") + "/" + b.getString("beaconNumber"),
                        time(b.getString("in")), time(b.getString("out"))))
                }
            }
            "getNumberContacts" -> return ok.put("list", contacts(account.account))
            else -> return error(404, "not found")
        }
        return ok
    }

    private fun issue(account: Account): JSONObject {
        val token = UUID.randomUUID().toString()
        val session = Session(account, UUID.randomUUID().toString(), System.currentTimeMillis() + tokenLifetimeMs)
        sessions[token] = session
        return JSONObject().put("status", 200)
            .put("token", token)
            .put("refreshToken", session.refreshToken)
            .put("expire", SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(Date(session.expire)))
            .put("name", account.name)
            .put("initPasswordChanged", account.passwordChanged)
    }

    /** 100 less 40 for a temperature of 37.5 or more and 10 for each symptom; red below 50 or with fever, green at 100. */
    private fun score(account: String, body: JSONObject): Report {
        val fever = body.getDouble("bodyTemperature") >= 37.5
        val symptoms = body.getJSONArray("symptom")
        val count = (0 until symptoms.length()).count { symptoms.getString(it) != "症状なし" }
        val score = maxOf(0, 100 - (if (fever) 40 else 0) - 10 * count)
        val color = if (fever || score < 50) "red" else if (score < 100) "yellow" else "green"
        return Report(account, body.getString("dateTime"), body, score, color)
    }

    /** For each day this account was at a beacon: how many other accounts were at the same beacon at an overlapping time. */
    private fun contacts(account: String): JSONArray {
        val day = SimpleDateFormat("yyyy-MM-dd")
        val perDay = sortedMapOf<String, MutableSet<String>>()
        for (mine in visits.filter { it.account == account }) {
            val others = perDay.getOrPut(day.format(Date(mine.inTime))) { HashSet() }
            visits.filter { it.account != account && it.beacon == mine.beacon && it.inTime < mine.outTime && mine.inTime < it.outTime }
                .forEach { others.add(it.account) }
        }
        val list = JSONArray()
        perDay.forEach { (date, others) -> list.put(JSONObject().put("date", date).put("number", others.size)) }
        return list
    }

    private fun time(text: String) = SimpleDateFormat("yyyy-MM-dd HH:mm:ss").parse(text)!!.time

    private fun error(status: Int, message: String) = JSONObject().put("status", status).put("error", message)
}
