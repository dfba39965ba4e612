/*
 * Stand-in for the reply backend, NOT the real service: an in-memory JDK HttpServer on 127.0.0.1
 * for tests and local runs. Serves the JSON API StarFableApi calls (/api/reply/profile GET+POST,
 * wechat-humanize, learn, customers), keeps state per X-SFS-Device in memory, builds replies by
 * simple rules from the request, and always answers unpaid with a free-reply quota.
 */
package space.garbedex.starfablereply.stubs

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import java.net.InetSocketAddress
import org.json.JSONArray
import org.json.JSONObject
import space.garbedex.starfablereply.AppPrefs

class ReplyBackendStub(private val freeReplies: Int = 30) {
    private class Customer {
        var name = ""; var rounds = 0; var risk = "green"; var budget = ""; var price = false; var at = 0L; var seq = 0L
        val msgs = mutableListOf<String>()
    }

    private class Device {
        val profile = o("shop_name" to "", "industry" to "通用门店/咨询", "offer_rules" to "",
            "persona_style" to "亲切自然、像真实老朋友顾问、短句口语、不夸大、不乱承诺折扣",
            "forbidden_words" to "", "redline_words" to "", "work_start_hour" to 9, "work_end_hour" to 23)
        val gold = JSONArray()
        var used = 0
        val customers = HashMap<String, Customer>()
    }

    private class Fail(val status: Int, code: String) : Exception(code)

    private val devices = HashMap<String, Device>()
    private var seq = 0L
    private var server: HttpServer? = null

    val baseUrl: String
        get() = "http://127.0.0.1:${server?.address?.port ?: 0}"

    fun start(): ReplyBackendStub {
        server = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0).apply { createContext("/") { handle(it) }; start() }
        return this
    }

    private fun handle(ex: HttpExchange) {
        var status = 200
        val out = try {
            val rc = ex.requestHeaders.getFirst("X-SFS-Recover") ?: ""
            val text = ex.requestBody.readBytes().toString(Charsets.UTF_8).ifBlank { "{}" }
            val b = if (ex.requestMethod == "POST") JSONObject(text) else JSONObject()
            synchronized(devices) {
                val d = devices.getOrPut(ex.requestHeaders.getFirst("X-SFS-Device") ?: "") { Device() }
                when (ex.requestMethod + " " + ex.requestURI.path) {
                    "GET /api/reply/profile" -> profile(d, rc)
                    "POST /api/reply/profile" -> {
                        for (k in d.profile.keys()) d.profile.put(k, if (k.endsWith("hour"))
                            b.optInt(k, d.profile.optInt(k)) else b.optString(k, d.profile.optString(k)))
                        profile(d, rc)
                    }
                    "POST /api/reply/wechat-humanize" -> humanize(d, b, rc)
                    "POST /api/reply/learn" -> {
                        d.gold.put(o("customer_msg" to b.optString("customer_msg"), "boss_reply" to b.optString("boss_reply")))
                        o("ok" to true, "learned_count" to d.gold.length())
                    }
                    "GET /api/reply/customers" -> o("ok" to true, "customers" to JSONArray(
                        d.customers.entries.sortedByDescending { it.value.seq }.map { (k, c) ->
                            o("customer_key" to k, "customer_name" to c.name, "summary" to summary(c),
                                "messages" to JSONArray(c.msgs), "updated_at" to c.at)
                        }))
                    else -> throw Fail(404, "not_found")
                }
            }
        } catch (e: Exception) {
            status = (e as? Fail)?.status ?: 400
            o("ok" to false, "error" to ((e as? Fail)?.message ?: "bad_request"))
        }
        val bytes = out.toString().toByteArray(Charsets.UTF_8)
        ex.responseHeaders.set("Content-Type", "application/json; charset=utf-8")
        ex.sendResponseHeaders(status, bytes.size.toLong())
        ex.responseBody.use { it.write(bytes) }
    }

    private fun me(d: Device, rc: String) = o("vip" to false, "plan_label" to "免费体验",
        "free_left" to maxOf(0, freeReplies - d.used), "credits" to 0, "recover_code" to rc)

    private fun profile(d: Device, rc: String) = o("ok" to true, "me" to me(d, rc),
        "profile" to JSONObject(d.profile.toString()).put("gold_examples", JSONArray(d.gold.toString())))

    private fun humanize(d: Device, b: JSONObject, rc: String): JSONObject {
        val arr = b.optJSONArray("messages") ?: JSONArray()
        val msgs = (0 until arr.length()).map { arr.optString(it).trim() }.filter { it.isNotEmpty() }
        if (msgs.isEmpty()) throw Fail(400, "missing_messages")
        if (d.used >= freeReplies) throw Fail(402, "free_exhausted")
        d.used++

        val red = AppPrefs.parseNameList(b.optString("redline_words"))
        val bad = AppPrefs.parseNameList(b.optString("forbidden_words"))
        val all = msgs.joinToString("\n")
        val redHit = red.firstOrNull { all.contains(it, true) }
        val badHit = bad.firstOrNull { all.contains(it, true) }
        val price = PRICE.firstOrNull { it in all }
        val risk = if (redHit != null) "red" else if (badHit != null || price != null) "yellow" else "green"
        val reason = if (redHit != null) "命中红线词：$redHit" else if (badHit != null) "命中禁用词：$badHit"
            else if (price != null) "询问价格/优惠：$price" else "普通咨询"

        val name = b.optString("shop_name").trim().ifEmpty { b.optString("industry").trim() }.ifEmpty { "本店" }
        var asked = msgs.last().take(20)
        for (w in red + bad) asked = asked.replace(w, "*".repeat(w.length), true)
        val offer = b.optString("offer_rules").trim()
        val hi = if ("正式" in b.optString("persona_style")) "您好，" else "哈喽～"
        val first = "${hi}这里是$name，您问的「$asked」我看到啦"
        val second = when {
            redHit != null -> "这个我得先确认一下，稍后给您准确答复"
            price != null && offer.isNotEmpty() -> "现在的优惠是：${offer.take(40)}"
            price != null -> "价格这块我帮您看看最合适的方案，马上回您"
            badHit != null -> "这块我核实一下再回复您"
            else -> "还想了解哪些细节，直接问我就好"
        }
        val read = 1000L + 60L * all.length
        val type = 1200L + 90L * first.length

        val key = b.optString("customer_id").trim().ifEmpty { b.optString("customer_name").trim() }
        val c = d.customers.getOrPut(key) { Customer() }
        c.name = b.optString("customer_name").trim().ifEmpty { key }
        c.msgs.addAll(msgs)
        c.rounds++
        c.risk = risk
        c.price = c.price || price != null
        val found = msgs.flatMap { m -> MONEY.findAll(m).map { it.value }.toList() }.distinct()
        if (found.isNotEmpty()) c.budget = found.joinToString("、")
        c.at = System.currentTimeMillis()
        c.seq = ++seq

        val auto = risk == "green" && b.optString("mode") == "auto"
        return o("ok" to true, "risk" to risk, "risk_reason" to reason,
            "action" to if (auto) "auto_send" else "confirm_and_notify", "auto_send_allowed" to auto,
            "bursts" to JSONArray(listOf(first, second)),
            "alternatives" to JSONArray(listOf(o("label" to "简短版", "text" to "收到～$second"),
                o("label" to "正式版", "text" to "您好，这里是$name。关于您咨询的「$asked」，$second。"))),
            "pacing" to o("read_delay_ms" to read, "type_delay_ms" to type,
                "burst_gap_ms" to 1500L + 40L * second.length, "total_first_ms" to read + type),
            "customer_summary" to summary(c), "me" to me(d, rc))
    }

    private fun summary(c: Customer) = o("budget" to c.budget, "prefs" to "",
        "stage" to if (c.rounds <= 1) "初次咨询" else if (c.rounds <= 3) "了解对比" else "深度跟进",
        "intent_grade" to if (c.budget.isNotEmpty() || c.price) "A" else if (c.risk == "red") "C" else "B",
        "notes" to "最近：" + c.msgs.last().take(30), "risk_level" to c.risk)

    private companion object {
        val PRICE = listOf("多少钱", "价格", "价钱", "优惠", "折扣", "打折", "便宜")
        val MONEY = Regex("\\d+(\\.\\d+)?\\s*(元|块|[kKwW]|万)")

        fun o(vararg kv: Pair<String, Any>) = JSONObject().apply { for ((k, v) in kv) put(k, v) }
    }
}
