/*
 * Wraps each backend endpoint in a blocking call that returns a Kotlin Result, so network, HTTP
 * and JSON failures become a failed Result instead of a thrown exception. Each public method opens
 * a connection through openConn, writes a JSON body for POSTs, and reads the status and text
 * through readResp. A reply is rejected unless the status is 2xx and the JSON carries ok=true, and
 * the server's error code is turned into a message by friendlyError. Successful replies are mapped
 * into data objects by the parse helpers, which fill any absent field with a default. No state is
 * shared between calls: each call opens and disconnects its own connection.
 */
package space.garbedex.starfablereply

import java.net.HttpURLConnection
import java.net.URL
import org.json.JSONArray
import org.json.JSONObject

/**
 * API client for the reply backend (plain HTTP/JSON)
 */
object StarFableApi {
    /**
     * Request paths are appended to this base as they are, so every path passed to openConn must
     * begin with a slash.
     */
    const val BASE_URL = "https://reply-service.example/starfable"

    /**
     * Only configures the connection and sends nothing yet; callers must write any POST body
     * before asking for the response code. The device header is always set.
     */
    private fun openConn(path: String, method: String, deviceId: String, recoverCode: String): HttpURLConnection {
        val url = URL(System.getProperty("starfable.base_url", BASE_URL) + path)
        val conn = url.openConnection() as HttpURLConnection
        conn.requestMethod = method
        conn.connectTimeout = 10_000
        // Reads may wait up to 35 seconds, well past the 10-second connect limit. Either timeout
        // throws, and the caller's runCatching turns that into a failed Result.
        conn.readTimeout = 35_000
        conn.setRequestProperty("Accept", "application/json")
        conn.setRequestProperty("X-SFS-Device", deviceId)
        // Only codes with the recover prefix are sent along
        if (recoverCode.startsWith("SFSR-")) {
            // A code without the prefix, including an empty one, is dropped without any error, so
            // the request goes out with the device header alone.
            conn.setRequestProperty("X-SFS-Recover", recoverCode)
        }
        // Output must be enabled before the body is written, because getOutputStream on a
        // connection without doOutput throws.
        if (method == "POST") {
            conn.setRequestProperty("Content-Type", "application/json; charset=utf-8")
            conn.doOutput = true
        }
        return conn
    }

    /**
     * For non-2xx statuses the body comes from the error stream, so the server's JSON error code
     * can still be read. A missing stream gives an empty string, and the callers' JSONObject parse
     * then throws, which ends the call as a failure.
     */
    private fun readResp(conn: HttpURLConnection): Pair<Int, String> {
        val code = conn.responseCode
        val stream = if (code in 200..299) conn.inputStream else conn.errorStream
        val text = stream?.bufferedReader(Charsets.UTF_8)?.use { it.readText() } ?: ""
        return Pair(code, text)
    }

    /**
     * Known server codes map to fixed user-facing messages. Any other code falls through to a
     * generic message that carries both the HTTP status and the raw code; for example, status 500
     * with no error field reads as 500: unknown.
     */
    private fun friendlyError(errCode: String, httpCode: Int): String {
        return when (errCode) {
            "missing_messages" -> "客户消息为空"
            "free_exhausted" -> "免费次数已用完，请绑定 VIP 找回码或前往官网开通会员"
            "too_fast" -> "请求太快，请稍候几秒再试"
            else -> "云端响应异常 ($httpCode: $errCode)"
        }
    }

    /**
     * A missing object yields a default AccountQuota. VIP is true if either of the two keys is
     * true.
     */
    private fun parseQuota(me: JSONObject?): AccountQuota {
        if (me == null) return AccountQuota()
        return AccountQuota(
            isVip = me.optBoolean("vip", false) || me.optBoolean("is_vip", false),
            planLabel = me.optString("plan_label", "免费体验"),
            freeLeft = me.optInt("free_left", 0),
            credits = me.optInt("credits", 0),
            recoverCode = me.optString("recover_code", "")
        )
    }

    /**
     * Only the number of gold examples is kept, not their contents, and a missing array counts as
     * zero. Working hours default to 9 and 23 when absent.
     */
    private fun parseProfile(p: JSONObject?): ProfileData {
        if (p == null) return ProfileData()
        val examplesArr = p.optJSONArray("gold_examples")
        return ProfileData(
            shopName = p.optString("shop_name", ""),
            industry = p.optString("industry", "通用门店/咨询"),
            offerRules = p.optString("offer_rules", ""),
            personaStyle = p.optString("persona_style", ""),
            forbiddenWords = p.optString("forbidden_words", ""),
            redlineWords = p.optString("redline_words", ""),
            workStartHour = p.optInt("work_start_hour", 9),
            workEndHour = p.optInt("work_end_hour", 23),
            goldCount = examplesArr?.length() ?: 0
        )
    }

    /**
     * Absent fields become empty strings, except the intent grade, which defaults to B.
     */
    private fun parseSummary(s: JSONObject?): CustomerSummary {
        if (s == null) return CustomerSummary()
        return CustomerSummary(
            budget = s.optString("budget", ""),
            prefs = s.optString("prefs", ""),
            stage = s.optString("stage", ""),
            intentGrade = s.optString("intent_grade", "B"),
            notes = s.optString("notes", ""),
            riskLevel = s.optString("risk_level", "")
        )
    }

    /**
     * Loads the profile and the quota together in one GET. Both checks are required: a 2xx reply
     * whose ok flag is false still fails, using the error field or unknown.
     */
    fun fetchProfile(deviceId: String, recoverCode: String): Result<ProfileResponse> = runCatching {
        val conn = openConn("/api/reply/profile", "GET", deviceId, recoverCode)
        try {
            val (code, body) = readResp(conn)
            val json = JSONObject(body)
            if (code !in 200..299 || !json.optBoolean("ok", false)) {
                val errCode = json.optString("error", "unknown")
                throw IllegalStateException(friendlyError(errCode, code))
            }
            ProfileResponse(parseProfile(json.optJSONObject("profile")), parseQuota(json.optJSONObject("me")))
        } finally {
            conn.disconnect()
        }
    }

    /**
     * Sends the editable profile fields and returns the profile parsed from the response rather
     * than the argument. The gold examples count is not sent, so it only ever comes from the
     * server.
     */
    fun saveProfile(deviceId: String, recoverCode: String, prof: ProfileData): Result<ProfileData> = runCatching {
        val conn = openConn("/api/reply/profile", "POST", deviceId, recoverCode)
        try {
            val payload = JSONObject().apply {
                put("shop_name", prof.shopName)
                put("industry", prof.industry)
                put("offer_rules", prof.offerRules)
                put("persona_style", prof.personaStyle)
                put("forbidden_words", prof.forbiddenWords)
                put("redline_words", prof.redlineWords)
                put("work_start_hour", prof.workStartHour)
                put("work_end_hour", prof.workEndHour)
            }
            // use closes the writer, which ends the body before readResp reads the response code.
            conn.outputStream.writer(Charsets.UTF_8).use { it.write(payload.toString()) }
            val (code, body) = readResp(conn)
            val json = JSONObject(body)
            if (code !in 200..299 || !json.optBoolean("ok", false)) {
                val errCode = json.optString("error", "unknown")
                throw IllegalStateException(friendlyError(errCode, code))
            }
            parseProfile(json.optJSONObject("profile"))
        } finally {
            conn.disconnect()
        }
    }

    /**
     * Posts the customer's messages with the shop profile, leaving out the working hours. It
     * returns a risk verdict, reply bursts, alternatives, pacing hints, a customer summary and the
     * quota.
     */
    fun humanizeWeChat(
        deviceId: String,
        recoverCode: String,
        customerName: String,
        messages: List<String>,
        mode: String,
        prof: ProfileData
    ): Result<HumanizeResult> = runCatching {
        val conn = openConn("/api/reply/wechat-humanize", "POST", deviceId, recoverCode)
        try {
            // Messages keep their list order in the array. An empty list is still sent, and the
            // server's missing_messages error then maps to a friendly message.
            val arr = JSONArray()
            for (m in messages) {
                arr.put(m)
            }
            val payload = JSONObject().apply {
                put("customer_name", customerName)
                put("customer_id", customerName) // Identify client by nickname
                put("messages", arr)
                put("mode", mode)
                put("shop_name", prof.shopName)
                put("industry", prof.industry)
                put("offer_rules", prof.offerRules)
                put("persona_style", prof.personaStyle)
                put("forbidden_words", prof.forbiddenWords)
                put("redline_words", prof.redlineWords)
            }
            conn.outputStream.writer(Charsets.UTF_8).use { it.write(payload.toString()) }
            val (code, body) = readResp(conn)
            val json = JSONObject(body)
            if (code !in 200..299 || !json.optBoolean("ok", false)) {
                val errCode = json.optString("error", "unknown")
                throw IllegalStateException(friendlyError(errCode, code))
            }

            // Each burst is trimmed and blank entries are dropped, so the result may be shorter
            // than the server's array, or empty.
            val bursts = mutableListOf<String>()
            val burstsArr = json.optJSONArray("bursts")
            if (burstsArr != null) {
                for (i in 0 until burstsArr.length()) {
                    val text = burstsArr.optString(i).trim()
                    if (text.isNotEmpty()) bursts.add(text)
                }
            }

            val alternatives = mutableListOf<AltReply>()
            val altArr = json.optJSONArray("alternatives")
            if (altArr != null) {
                for (i in 0 until altArr.length()) {
                    // Non-object entries are skipped. An unlabeled alternative is named from its
                    // array position, so the third entry becomes 方案3 even when earlier entries
                    // were skipped.
                    val obj = altArr.optJSONObject(i) ?: continue
                    val text = obj.optString("text").trim()
                    if (text.isNotEmpty()) {
                        val label = obj.optString("label", "方案${i + 1}")
                        alternatives.add(AltReply(label, text))
                    }
                }
            }

            // Each delay falls back to its own default when pacing or its field is absent; the
            // default total 10700 equals read 4200 plus type 6500. Risk defaults to yellow and
            // auto send to false.
            val pacing = json.optJSONObject("pacing")
            HumanizeResult(
                risk = json.optString("risk", "yellow"),
                riskReason = json.optString("risk_reason", ""),
                action = json.optString("action", "confirm_and_notify"),
                autoSendAllowed = json.optBoolean("auto_send_allowed", false),
                bursts = bursts,
                alternatives = alternatives,
                readDelayMs = pacing?.optLong("read_delay_ms", 4200) ?: 4200,
                typeDelayMs = pacing?.optLong("type_delay_ms", 6500) ?: 6500,
                burstGapMs = pacing?.optLong("burst_gap_ms", 3000) ?: 3000,
                totalFirstMs = pacing?.optLong("total_first_ms", 10700) ?: 10700,
                summary = parseSummary(json.optJSONObject("customer_summary")),
                quota = parseQuota(json.optJSONObject("me"))
            )
        } finally {
            conn.disconnect()
        }
    }

    /**
     * Sends the boss's own reply to a customer message so it can be learned
     * POST /api/reply/learn
     */
    fun learnFromBoss(
        deviceId: String,
        recoverCode: String,
        customerName: String,
        customerMsg: String,
        bossReply: String
    ): Result<Int> = runCatching {
        // Returns the server's learned count, or 1 when that field is absent.
        val conn = openConn("/api/reply/learn", "POST", deviceId, recoverCode)
        try {
            val payload = JSONObject().apply {
                put("customer_name", customerName)
                put("customer_msg", customerMsg)
                put("boss_reply", bossReply)
            }
            conn.outputStream.writer(Charsets.UTF_8).use { it.write(payload.toString()) }
            val (code, body) = readResp(conn)
            val json = JSONObject(body)
            if (code !in 200..299 || !json.optBoolean("ok", false)) {
                val errCode = json.optString("error", "unknown")
                throw IllegalStateException(friendlyError(errCode, code))
            }
            json.optInt("learned_count", 1)
        } finally {
            conn.disconnect()
        }
    }

    /**
     * Fetches the customer list with summaries
     * GET /api/reply/customers
     */
    fun fetchCustomers(deviceId: String, recoverCode: String): Result<List<CustomerItem>> = runCatching {
        // Customer entries that are not objects are skipped. A missing name gets a fixed label,
        // and a missing timestamp becomes 0.
        val conn = openConn("/api/reply/customers", "GET", deviceId, recoverCode)
        try {
            val (code, body) = readResp(conn)
            val json = JSONObject(body)
            if (code !in 200..299 || !json.optBoolean("ok", false)) {
                val errCode = json.optString("error", "unknown")
                throw IllegalStateException(friendlyError(errCode, code))
            }
            val customers = mutableListOf<CustomerItem>()
            val arr = json.optJSONArray("customers")
            if (arr != null) {
                for (i in 0 until arr.length()) {
                    val obj = arr.optJSONObject(i) ?: continue
                    customers.add(
                        CustomerItem(
                            customerKey = obj.optString("customer_key", ""),
                            customerName = obj.optString("customer_name", "微信客户"),
                            summary = parseSummary(obj.optJSONObject("summary")),
                            updatedAt = obj.optLong("updated_at", 0),
                            dialogues = obj.optJSONArray("messages")?.let { m -> List(m.length()) { m.optString(it) } } ?: emptyList()
                        )
                    )
                }
            }
            customers
        } finally {
            conn.disconnect()
        }
    }
}
