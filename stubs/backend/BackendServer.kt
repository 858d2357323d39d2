// Stand-in for the ToteScan app's web backend (the real server can't be had here), written from the
// app's requests as described in ../shared/design/api.md. Plain JDK HTTP server, all state in memory.
package com.draletec.totescan.backend

import com.google.gson.GsonBuilder
import com.google.gson.JsonParser
import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import java.io.File
import java.net.InetAddress
import java.net.InetSocketAddress
import java.security.SecureRandom
import java.util.UUID
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.CountDownLatch
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors

/**
 * In-memory backend. Routes: POST /api.php (form field `rt`), GET /pics/<name>, GET /pics/resized/180x180/<name>,
 * GET /user-pages/<file>, and POST /alexa/link (the voice service's side: link_code + device_id).
 * Data tables ads.json / products.json are read from the stubs/backend folder (found upward from the working
 * directory, or given by -Dtotescan.backend.data=<dir>).
 */
class BackendServer(private val requestedPort: Int = 0) {
    private class User(val uuid: String, val email: String, val firstuuid: String) {
        val authuuid = uid(); val recordGUID = uid(); val created = now()
        val profiles = mutableListOf<Profile>(); val locations = mutableListOf<Location>(); val devices = mutableListOf<Device>()
    }
    private class Profile(val id: String, val owner: String, var title: String, val created: String = now())
    private class Location(val id: String, val title: String, val created: String = now())
    private class Device(val recGUID: String, val deviceId: String, val authId: String, val userId: String, val created: String, val type: String)
    private class Tote(val code: String, var source: String = "") {
        var owner = ""; var profile = ""; var title = ""; var location = ""; var priv = 0; var status = "0"; var created = now()
    }
    private class Item(val recId: String, var tote: String, var title: String, var desc: String, var qty: Int,
                       var produrl: String, val pics: MutableList<String>, val created: String = now())
    private class Otp(val code: String, val expires: Long, var tries: Int = 0)
    private class Transfer(val owner: String, val spid: String, var done: Boolean = false)
    private class Inventory(val owner: String, val type: String, var pending: Boolean = true)
    private class Sheet(val owner: String, val file: String, val created: String)
    private class PendingLink(val recId: String, val user: String)
    private class Ad(val uuid: String, val url: String, val phone: String, val text: String, val banner: String)
    private class Product(val title: String, val asin: String, val url: String, val pic: String)

    private val rnd = SecureRandom()
    private val gson = GsonBuilder().disableHtmlEscaping().create()
    private val lock = Any()
    private val otps = HashMap<String, Otp>(); private val fgs = HashMap<String, String>()
    private val users = HashMap<String, User>(); private val byEmail = HashMap<String, User>()
    private val profiles = HashMap<String, Profile>()
    private val totes = HashMap<String, Tote>(); private val items = LinkedHashMap<String, Item>()
    private val transfers = HashMap<String, Transfer>(); private val inventory = mutableListOf<Inventory>()
    private val sheets = mutableListOf<Sheet>(); private val purchases = HashMap<String, String>()
    private val links = HashMap<String, PendingLink>(); private val eventLog = mutableListOf<Pair<String, String>>()
    private val photos = ConcurrentHashMap<String, ByteArray>(); private val pdfs = ConcurrentHashMap<String, ByteArray>()
    private val ads = HashMap<String, Ad>(); private val products = HashMap<String, Product>()
    @Volatile private var http: HttpServer? = null; private var pool: ExecutorService? = null

    val port: Int get() = http?.address?.port ?: requestedPort
    val baseUrl: String get() = "http://127.0.0.1:$port"

    init {
        if (System.getProperty("java.awt.headless") == null) System.setProperty("java.awt.headless", "true")
        val dir = dataDir()
        JsonParser.parseString(File(dir, "ads.json").readText()).asJsonObject["ads"].asJsonArray.map { it.asJsonObject }.forEach { o ->
            fun s(k: String) = o.get(k)?.asString.orEmpty()
            val banner = "banner-${s("uuid")}.png"
            photos[banner] = Media.png(320, 50, s("color"))
            ads[s("uuid")] = Ad(s("uuid"), s("url"), s("phone"), s("text"), banner)
        }
        JsonParser.parseString(File(dir, "products.json").readText()).asJsonObject["products"].asJsonArray.map { it.asJsonObject }.forEach { o ->
            fun s(k: String) = o.get(k)?.asString.orEmpty()
            val pic = "prod-${s("upc")}.png"
            photos[pic] = Media.png(200, 200, s("color"))
            products[upc13(s("upc"))] = Product(s("title"), s("asin"), s("url"), pic)
        }
    }

    fun start(): BackendServer = apply {
        val s = HttpServer.create(InetSocketAddress(InetAddress.getLoopbackAddress(), requestedPort), 64)
        pool = Executors.newFixedThreadPool(8) { r -> Thread(r, "backend-http").apply { isDaemon = true } }
        s.executor = pool; s.createContext("/") { handle(it) }; s.start(); http = s
    }

    fun stop() { http?.stop(0); pool?.shutdownNow(); http = null; pool = null }

    fun lastCode(email: String): String? = synchronized(lock) { otps[email.trim().lowercase()]?.code }
    fun lastLinkCode(userUuid: String): String? = synchronized(lock) { links.entries.lastOrNull { it.value.user == userUuid }?.key }
    fun events(): List<Pair<String, String>> = synchronized(lock) { eventLog.toList() }

    /** Registers [code] as a known, unclaimed pre-printed label whose tote will carry ad [adUuid] as `source`. */
    fun sponsorLabel(code: String, adUuid: String) = synchronized(lock) {
        val c = toteCode(code) ?: throw IllegalArgumentException("not a tote code: $code")
        val t = totes.getOrPut(c) { Tote(c) }
        check(t.owner.isEmpty()) { "label $c is already claimed" }
        t.source = adUuid
    }

    /** Stands in for the mailer: marks every pending inventory request as sent and returns their types. */
    fun completeInventoryRequests(): List<String> = synchronized(lock) {
        inventory.filter { it.pending }.map { it.pending = false; println("[backend] inventory (type ${it.type}) sent to user ${it.owner}"); it.type }
    }

    // ---------------------------------------------------------------- HTTP
    private fun handle(ex: HttpExchange) {
        try {
            val path = ex.requestURI.rawPath
            fun name(prefix: String) = path.removePrefix(prefix).takeIf { it.isNotEmpty() && '/' !in it && ".." !in it }
            when {
                path == "/api.php" -> {
                    val body = ex.requestBody.readBytes(); val ct = ex.requestHeaders.getFirst("Content-Type").orEmpty()
                    val (f, files) = if (ct.startsWith("multipart/", true)) Media.parseMultipart(body, ct)
                                     else Media.parseForm(String(body, Charsets.UTF_8)) to emptyList()
                    json(ex, api(f, files))
                }
                path == "/alexa/link" -> json(ex, alexaLink(Media.parseForm(String(ex.requestBody.readBytes(), Charsets.UTF_8))))
                path.startsWith("/pics/resized/180x180/") -> photos[name("/pics/resized/180x180/")].let { b ->
                    if (b == null) send(ex, 404, "text/plain", "not found".toByteArray())
                    else Media.thumbnail(b).let { t -> if (t == null) send(ex, 200, Media.mime(b), b) else send(ex, 200, Media.mime(t), t) }
                }
                path.startsWith("/pics/") -> photos[name("/pics/")].let { b ->
                    if (b == null) send(ex, 404, "text/plain", "not found".toByteArray()) else send(ex, 200, Media.mime(b), b)
                }
                path.startsWith("/user-pages/") -> pdfs[name("/user-pages/")].let { b ->
                    if (b == null) send(ex, 404, "text/plain", "not found".toByteArray()) else send(ex, 200, "application/pdf", b)
                }
                else -> send(ex, 404, "text/plain", "not found".toByteArray())
            }
        } catch (e: Exception) {
            System.err.println("[backend] ${e.javaClass.simpleName}: ${e.message}")
            runCatching { json(ex, FAIL) }
        } finally { ex.close() }
    }

    private fun json(ex: HttpExchange, v: Any) = send(ex, 200, "application/json", gson.toJson(v).toByteArray(Charsets.UTF_8))

    private fun send(ex: HttpExchange, status: Int, type: String, b: ByteArray) {
        ex.responseHeaders.set("Content-Type", type)
        ex.sendResponseHeaders(status, if (b.isEmpty()) -1 else b.size.toLong())
        if (b.isNotEmpty()) ex.responseBody.use { it.write(b) }
    }

    // ---------------------------------------------------------------- API
    private fun api(f: Map<String, String>, files: List<Upload>): Any = synchronized(lock) {
        val rt = f["rt"].orEmpty()
        if (rt == "gc") return gc(f)
        if (rt == "rd") return rd(f)
        val u = users[f["uuid"].orEmpty()]?.takeIf { it.authuuid == f["authuuid"] }
            ?: return if (rt == "stt") mapOf("ret" to -300, "authid" to "") else FAIL
        when (rt) {
            "gu" -> { val info = userInfo(u); LinkedHashMap<String, Any>(info).apply { put("ret", "ok"); put("userinfo", info) } }
            "led" -> { eventLog += f["evtid"].orEmpty() to f["evtd"].orEmpty(); OK }
            "ap" -> { val t = f["title"].orEmpty().trim()
                when { t.isEmpty() || t.length > 255 -> FAIL; dupProfile(u, t, null) -> ret(-303)
                    else -> { addProfile(u, t); OK } } }
            "ep" -> { val p = ownProfile(u, f["prid"]); val t = f["title"].orEmpty().trim()
                when { p == null || t.isEmpty() || t.length > 255 -> FAIL; dupProfile(u, t, p) -> ret(-303)
                    else -> { p.title = t; OK } } }
            "dp" -> { val p = ownProfile(u, f["prid"])
                when { p == null -> ret(-303); totes.values.any { it.profile == p.id } -> ret(-304); u.profiles.size == 1 -> ret(-305)
                    else -> { u.profiles.remove(p); profiles.remove(p.id); OK } } }
            "al" -> { val t = f["title"].orEmpty().trim()
                when { t.isEmpty() -> FAIL; u.locations.any { it.title.equals(t, true) } -> ret(-303)
                    else -> { u.locations += Location(uid(), t); OK } } }
            "dl" -> { val l = u.locations.find { it.id == f["locid"] }
                when { l == null -> ret(-303); mine(u).any { it.location.equals(l.title, true) } -> ret(-304)
                    else -> { u.locations.remove(l); OK } } }
            "aua" -> if (u.devices.removeIf { it.recGUID == f["dri"] }) OK else ret(-303)
            "gt" -> gt(u, f)
            "gti" -> gti(u, f)
            "et" -> ownTote(u, f["tid"]) { t ->
                f["title"]?.let { t.title = it.trim() }; f["loc"]?.let { t.location = it.trim() }
                f["priv"]?.let { t.priv = if (it.trim() == "1") 1 else 0 }
                ownProfile(u, f["prid"])?.let { t.profile = it.id }; OK }
            "ct" -> ownTote(u, f["tid"]) { t ->
                itemsOf(t).forEach { deleteItem(it) }
                t.owner = ""; t.profile = ""; t.title = ""; t.location = ""; t.priv = 0; t.status = "0"; OK }
            "ts" -> ts(u, f["search"].orEmpty().trim().lowercase())
            "tis" -> { val t = totes[toteCode(f["tid"]) ?: ""]; val q = f["search"].orEmpty().trim().lowercase()
                when { t == null -> mapOf("ret" to -303, "res" to emptyList<Any>())
                    t.owner != u.uuid && (t.priv == 1 || t.owner.isEmpty()) -> mapOf("ret" to -301, "res" to emptyList<Any>())
                    else -> itemsOf(t).filter { q.isNotEmpty() && itemMatches(it, q) }.map(::itemInfo)
                        .let { if (it.isEmpty()) mapOf("ret" to -300, "res" to it) else mapOf("ret" to 1, "res" to it) } } }
            "ni" -> ownTote(u, f["tid"]) { t ->
                val i = Item(uid(), t.code, f["title"].orEmpty().trim(), f["desc"].orEmpty().trim(), qty(f["quantity"]),
                    f["produrl"].orEmpty().trim(), files.map(::storePhoto).toMutableList())
                items[i.recId] = i; OK }
            "uid" -> { val i = items[f["iid"].orEmpty()]
                when { i == null -> ret(-303); totes[i.tote]?.owner != u.uuid -> ret(-301)
                    else -> {
                        f["title"]?.let { i.title = it.trim() }; f["desc"]?.let { i.desc = it.trim() }
                        f["quantity"]?.let { i.qty = qty(it) }; f["produrl"]?.let { i.produrl = it.trim() }
                        stringArray(f["delimages"]).filter { it in i.pics }.forEach { i.pics.remove(it); photos.remove(it) }
                        i.pics += files.map(::storePhoto)
                        mapOf("ret" to 1, "pics" to picsJson(i)) } } }
            "mi" -> mi(u, f)
            "di" -> { val i = items[f["iid"].orEmpty()]
                when { i == null -> ret(-303); totes[i.tote]?.owner != u.uuid -> ret(-301); else -> { deleteItem(i); OK } } }
            "stt" -> ownProfile(u, f["spid"])?.let { p ->
                val id = "TT-" + hex(8); transfers[id] = Transfer(u.uuid, p.id); mapOf("ret" to "1", "authid" to id)
            } ?: mapOf("ret" to "-303", "authid" to "")
            "ctt" -> transfers[f["ari"].orEmpty().trim()].let { if (it != null && it.done && it.owner == u.uuid) OK else ret(0) }
            "ttdl" -> { val k = f["ari"].orEmpty().trim(); if (transfers[k]?.owner == u.uuid) transfers.remove(k); OK }
            "tt" -> tt(u, f)
            "rid" -> when { f["type"] != "1" && f["type"] != "2" -> FAIL
                inventory.any { it.owner == u.uuid && it.pending } -> ret(-303)
                else -> { inventory += Inventory(u.uuid, f["type"]!!); OK } }
            "gpl" -> mapOf("ret" to "1", "nt" to "",
                "res" to sheets.filter { it.owner == u.uuid }.asReversed().map { mapOf("file" to it.file, "created" to it.created) })
            "cdr" -> cdr(u, f)
            "gai" -> ads[f["aduuid"].orEmpty().trim()]?.let { a ->
                val images = gson.toJson(listOf(mapOf("size" to "320x50", "img" to "$baseUrl/pics/${a.banner}")))
                mapOf("ret" to 1, "error" to "", "res" to listOf(mapOf("url" to a.url, "uuid" to a.uuid, "images" to images, "phone" to a.phone, "text" to a.text)))
            } ?: ret(-1)
            "pli" -> products[upc13(f["upc"].orEmpty())]?.let { p ->
                mapOf("ret" to 1, "title" to p.title, "asin" to p.asin, "pic" to "$baseUrl/pics/${p.pic}", "url" to p.url)
            } ?: ret(-1)
            "alc" -> {
                links.entries.removeIf { it.value.user == u.uuid }
                var code: String; do code = sixDigits() while (code in links)
                val l = PendingLink(uid(), u.uuid); links[code] = l
                mapOf("ret" to "1", "rec_id" to l.recId, "link_code" to code)
            }
            else -> FAIL
        }
    }

    private fun gc(f: Map<String, String>): Any {
        val e = f["e"].orEmpty().trim().lowercase()
        if (!EMAIL.matches(e)) return mapOf("ret" to -300, "fg" to "")
        val code = sixDigits()
        otps[e] = Otp(code, System.currentTimeMillis() + 15 * 60_000)
        val fg = fgs.getOrPut(e) { byEmail[e]?.firstuuid?.takeIf { it.isNotEmpty() } ?: uid() }
        println("[backend] code for $e: $code")
        return mapOf("ret" to 1, "fg" to fg)
    }

    private fun rd(f: Map<String, String>): Any {
        val e = f["e"].orEmpty().trim().lowercase(); val otp = otps[e]
        if (otp == null || otp.expires < System.currentTimeMillis()) return FAIL
        if (f["c"].orEmpty().trim() != otp.code) { if (++otp.tries >= 5) otps.remove(e); return FAIL }
        otps.remove(e)
        val existing = byEmail[e]
        val u = existing ?: User(uid(), e, f["fg"].orEmpty().ifBlank { fgs[e] ?: uid() }).also {
            users[it.uuid] = it; byEmail[e] = it; addProfile(it, "Home")
        }
        val p = u.profiles.first()
        return mapOf("ret" to (if (existing == null) 1 else 2), "user" to attributes(u) + ("recordGUUID" to u.recordGUID),
            "prid" to p.id, "prnm" to p.title)
    }

    private fun gt(u: User, f: Map<String, String>): Any {
        val asked = ownProfile(u, f["prid"]); val p = asked ?: u.profiles.first()
        val list = mine(u).filter { it.profile == p.id }.sortedWith(TOTE_ORDER)
        val r = LinkedHashMap<String, Any>()
        if (list.isEmpty()) r["ret"] = -1
        else { val (pg, nt) = page(list, f["nt"]); r["ret"] = 1; r["nt"] = nt; r["res"] = pg.map { toteInfo(it) } }
        if (asked == null) r["np"] = gson.toJson(mapOf("title" to p.title, "profile_uuid" to p.id))
        return r
    }

    private fun gti(u: User, f: Map<String, String>): Any {
        val code = toteCode(f["tid"]) ?: return FAIL
        var t = totes[code]; var new = 0
        if (t == null || t.owner.isEmpty()) { t = claim(code, u, f["prid"]); new = 1 }
        else if (t.owner != u.uuid && t.priv == 1) return ret(-301)
        val list = itemsOf(t)
        if (list.isEmpty()) return mapOf("ret" to -1, "nt" to "", "toteInfo" to toteInfo(t, new))
        val (pg, nt) = page(list, f["nt"])
        return mapOf("ret" to 1, "nt" to nt, "toteInfo" to toteInfo(t, new), "items" to pg.map(::itemInfo))
    }

    private fun ts(u: User, q: String): Any {
        val none = mapOf("ret" to -300, "res" to emptyList<Any>())
        if (q.isEmpty()) return none
        val toteRows = mine(u).filter { it.title.lowercase().contains(q) || it.location.lowercase().contains(q) }
            .sortedWith(TOTE_ORDER).map { toteInfo(it) + mapOf("rec_id" to "", "tote_guid" to "") }
        val itemRows = items.values.filter { totes[it.tote]?.owner == u.uuid && itemMatches(it, q) }.map { i ->
            val t = totes.getValue(i.tote)
            mapOf("search" to itemSearch(i), "created" to i.created, "title" to i.title, "uuid" to t.owner, "rec_id" to i.recId,
                "tote_guid" to i.tote, "quantity" to i.qty.toString(), "pics" to picsJson(i), "description" to i.desc,
                "produrl" to i.produrl, "location" to t.location, "private" to t.priv, "profile_uuid" to t.profile)
        }
        val rows = toteRows + itemRows
        return if (rows.isEmpty()) none else mapOf("ret" to 1, "res" to rows)
    }

    private fun mi(u: User, f: Map<String, String>): Any {
        val dest = toteCode(f["tid"]) ?: return FAIL
        val ids = stringArray(f["iids"]).ifEmpty { return FAIL }
        val moving = ids.map { items[it] ?: return ret(-303) }
        if (moving.any { totes[it.tote]?.owner != u.uuid }) return ret(-301)
        var d = totes[dest]
        if (d == null || d.owner.isEmpty()) d = claim(dest, u, totes.getValue(moving.first().tote).profile)
        else if (d.owner != u.uuid) return ret(-301)
        moving.forEach { it.tote = d.code }
        return OK
    }

    private fun tt(u: User, f: Map<String, String>): Any {
        val tr = transfers[f["ari"].orEmpty().trim()]?.takeIf { !it.done } ?: return ret(-304)
        val src = profiles[tr.spid] ?: return ret(-302)
        val dst = ownProfile(u, f["dprid"]) ?: return ret(-303)
        totes.values.filter { it.profile == src.id && it.owner == tr.owner }.forEach { it.profile = dst.id; it.owner = u.uuid }
        tr.done = true
        return OK
    }

    private fun cdr(u: User, f: Map<String, String>): Any {
        if (f["sig"].isNullOrBlank()) return FAIL
        val rd = runCatching { JsonParser.parseString(f["rd"].orEmpty()).asJsonObject }.getOrNull() ?: return FAIL
        fun s(k: String) = rd.get(k)?.takeIf { it.isJsonPrimitive }?.asString.orEmpty()
        val token = s("purchaseToken").ifBlank { s("orderId") }.ifBlank { return FAIL }
        if (token in purchases) return OK
        val count = when (s("productId")) { "totescan_5_sheet" -> 5; "totescan_10_sheet" -> 10; else -> return ret(-303) }
        purchases[token] = u.uuid
        val pages = List(count) { List(LABELS_PER_SHEET) { uid().also { c -> totes[c] = Tote(c) } } }
        val file = "labels-${uid()}.pdf"
        pdfs[file] = Media.labelPdf(pages.map { p -> p.map { "https://totescan.example/t?id=$it" } })
        sheets += Sheet(u.uuid, file, now())
        println("[backend] $count label sheet(s) for ${u.email}: $baseUrl/user-pages/$file")
        return OK
    }

    private fun alexaLink(f: Map<String, String>): Any = synchronized(lock) {
        val code = f["link_code"].orEmpty().trim(); val device = f["device_id"].orEmpty().trim()
        val l = links[code]; val u = l?.let { users[it.user] }
        if (l == null || u == null || device.isEmpty()) return FAIL
        links.remove(code)
        u.devices += Device(uid(), device, uid(), u.uuid, now(), "10")
        OK
    }

    // ---------------------------------------------------------------- helpers
    private fun addProfile(u: User, title: String) = Profile(uid(), u.uuid, title).also { u.profiles += it; profiles[it.id] = it }
    private fun ownProfile(u: User, id: String?) = u.profiles.find { it.id == id }
    private fun dupProfile(u: User, t: String, self: Profile?) = u.profiles.any { it !== self && it.title.equals(t, true) }
    private fun mine(u: User) = totes.values.filter { it.owner == u.uuid }
    private fun itemsOf(t: Tote) = items.values.filter { it.tote == t.code }
    private fun itemMatches(i: Item, q: String) = i.title.lowercase().contains(q) || i.desc.lowercase().contains(q)
    private fun deleteItem(i: Item) { i.pics.forEach { photos.remove(it) }; items.remove(i.recId) }

    private inline fun ownTote(u: User, tid: String?, action: (Tote) -> Any): Any {
        val t = totes[toteCode(tid) ?: ""] ?: return ret(-303)
        return if (t.owner != u.uuid) ret(-301) else action(t)
    }

    private fun claim(code: String, u: User, prid: String?) = totes.getOrPut(code) { Tote(code) }.apply {
        owner = u.uuid; profile = (ownProfile(u, prid) ?: u.profiles.first()).id
        title = ""; location = ""; priv = 0; status = "1"; created = now()
    }

    private fun <T> page(list: List<T>, nt: String?): Pair<List<T>, String> {
        val from = nt?.takeIf { it.startsWith("pg-") }?.removePrefix("pg-")?.toIntOrNull()?.coerceIn(0, list.size) ?: 0
        val to = minOf(list.size, from + PAGE)
        return list.subList(from, to) to (if (to < list.size) "pg-$to" else "")
    }

    private fun storePhoto(up: Upload): String {
        val ext = up.filename.substringAfterLast('.', "").lowercase().takeIf { it in setOf("jpg", "jpeg", "png", "gif", "webp") } ?: "jpg"
        return "p-${uid()}.$ext".also { photos[it] = up.bytes }
    }

    private fun stringArray(s: String?): List<String> = runCatching {
        JsonParser.parseString(s.orEmpty()).asJsonArray.map { it.asString }
    }.getOrDefault(emptyList())

    private fun picsJson(i: Item) = if (i.pics.isEmpty()) "" else gson.toJson(i.pics)
    private fun itemSearch(i: Item) = "${i.title} ${i.desc}".trim().lowercase()

    private fun toteInfo(t: Tote, new: Int = 0): Map<String, Any> = linkedMapOf(
        "search" to "${t.location} ${t.title}".trim().lowercase(), "private" to t.priv, "profile_uuid" to t.profile,
        "created" to t.created, "guidcode" to t.code, "location" to t.location, "title" to t.title, "uuid" to t.owner,
        "status" to t.status, "proftitle" to (profiles[t.profile]?.title ?: ""), "new" to new, "source" to t.source)

    private fun itemInfo(i: Item): Map<String, Any> { val t = totes.getValue(i.tote); return linkedMapOf(
        "tote_guid" to i.tote, "search" to itemSearch(i), "quantity" to i.qty, "produrl" to i.produrl, "created" to i.created,
        "description" to i.desc, "title" to i.title, "uuid" to t.owner, "pics" to picsJson(i), "rec_id" to i.recId,
        "location" to t.location, "proftitle" to (profiles[t.profile]?.title ?: "")) }

    private fun attributes(u: User): Map<String, Any> = linkedMapOf("authcode" to "", "created" to u.created, "uuid" to u.uuid,
        "email" to u.email, "authuuid" to u.authuuid, "status" to "0", "firstuuid" to u.firstuuid)

    private fun userInfo(u: User): Map<String, Any> = linkedMapOf(
        "recordGUID" to u.recordGUID, "attributes" to attributes(u),
        "profiles" to u.profiles.map { mapOf("profile_uuid" to it.id, "created" to it.created, "title" to it.title) },
        "linked_devices" to u.devices.map { mapOf("device_id" to it.deviceId, "auth_id" to it.authId, "user_id" to it.userId,
            "created" to it.created, "device_type" to it.type, "recGUID" to it.recGUID) },
        "locations" to u.locations.map { mapOf("created" to it.created, "location_id" to it.id, "title" to it.title) })

    private fun sixDigits() = "%06d".format(rnd.nextInt(1_000_000))
    private fun hex(bytes: Int) = ByteArray(bytes).also { rnd.nextBytes(it) }.joinToString("") { "%02x".format(it) }

    private companion object {
        const val PAGE = 20
        const val LABELS_PER_SHEET = 30
        val OK = mapOf("ret" to 1)
        val FAIL = mapOf("ret" to -300)
        val EMAIL = Regex("^[a-z0-9._%+'-]+@[a-z0-9-]+(\\.[a-z0-9-]+)*\\.[a-z]{2,}$")
        val UUID_RE = Regex("^[0-9a-f]{8}-[0-9a-f]{4}-[0-9a-f]{4}-[0-9a-f]{4}-[0-9a-f]{12}$")
        val TOTE_ORDER: Comparator<Tote> = compareBy({ it.location.lowercase() }, { it.title.lowercase() }, { it.code })
        fun ret(code: Int) = mapOf("ret" to code)
        fun uid() = UUID.randomUUID().toString()
        fun now() = (System.currentTimeMillis() / 1000).toString()
        fun toteCode(s: String?) = s?.trim()?.lowercase()?.takeIf { UUID_RE.matches(it) }
        fun qty(s: String?) = s?.trim()?.toIntOrNull()?.coerceAtLeast(0) ?: 1
        fun upc13(s: String) = s.filter { it.isDigit() }.let { if (it.length == 12) "0$it" else it }

        fun dataDir(): File {
            System.getProperty("totescan.backend.data")?.let { return File(it) }
            var d: File? = File(System.getProperty("user.dir")).absoluteFile
            while (d != null) {
                if (File(d, "ads.json").isFile && File(d, "BackendServer.kt").isFile) return d
                File(d, "stubs/backend").takeIf { File(it, "ads.json").isFile }?.let { return it }
                d = d.parentFile
            }
            error("stubs/backend (ads.json, products.json) not found above ${System.getProperty("user.dir")}; set -Dtotescan.backend.data")
        }
    }
}

/** Runs the stand-in on 127.0.0.1:<args[0] or 8080> and prints the system properties that point the app at it. */
fun main(args: Array<String>) {
    val server = BackendServer(args.firstOrNull()?.toIntOrNull() ?: 8080).start()
    println("-Dtotescan.backend=${server.baseUrl}/api.php")
    println("-Dtotescan.pics=${server.baseUrl}/pics/")
    println("-Dtotescan.files=${server.baseUrl}/user-pages/")
    Runtime.getRuntime().addShutdownHook(Thread { server.stop() })
    CountDownLatch(1).await()
}
