/*
 * Turns raw order text from one platform into an Order by running independent regex extractors
 * over the same string. Start and end names come from per-platform marker words, and each side
 * falls back on its own to an arrow or 至 pattern. Price, trip distance and pickup distance are
 * read separately. No state is kept between calls, and an order is dropped only when start, end
 * and price are all null.
 */
package com.sollavan.app.parse

import com.sollavan.app.domain.Order
import com.sollavan.app.domain.Platform

/**
 * 把原始文本解析成 [Order]。
 *
 * 模板 + 兜底抽取 双管齐下，避免对具体平台强绑定。
 * 识别不到的字段返回 null；起点、终点、价格全部缺失时才丢弃整条单。
 */
object OrderParser {

    /**
     * 平台特定的起/终点标记词。
     * 没命中时回退到 [extractRouteFallback]。
     */
    private val TEMPLATES = mapOf(
        Platform.HELLO to Template(
            start = listOf("从", "起点", "上车点", "出发", "起点："),
            end = listOf("到", "终点", "下车点", "目的", "终点："),
        ),
        Platform.DIDI to Template(
            start = listOf("从", "起点", "上车", "出发", "上车点", "出发地", "始发"),
            end = listOf("到", "终点", "下车", "目的", "下车点", "目的地", "到达"),
        ),
        Platform.DIDA to Template(
            start = listOf("从", "起点", "上车", "出发地", "起点："),
            end = listOf("到", "终点", "下车", "目的地", "终点："),
        ),
        Platform.AMAP to Template(
            start = listOf("从", "起点", "上车点", "出发"),
            end = listOf("到", "终点", "下车点", "目的"),
        ),
        Platform.YIWEI to Template(
            start = listOf("从", "起点", "上车", "出发", "出发地", "起点："),
            end = listOf("到", "终点", "下车", "目的", "目的地", "到达", "终点："),
        ),
    )

    /**
     * Marker words are tried in list order, and the end markers double as stop words for the start
     * name.
     */
    private data class Template(val start: List<String>, val end: List<String>)

    fun parse(
        platform: Platform,
        raw: String,
        id: String,
    ): Order? {
        if (raw.isBlank()) return null
        // Platforms without a template get empty marker lists, so extractPlace returns null and
        // both names come from the fallback.
        val tpl = TEMPLATES[platform] ?: Template(emptyList(), emptyList())
        val start = extractPlace(raw, tpl.start, tpl.end) ?: extractRouteFallback(raw).first
        // End names get no stop words, so they run until a character outside the name class or
        // until 20 characters.
        val end = extractPlace(raw, tpl.end) ?: extractRouteFallback(raw).second

        val price = extractPrice(raw)
        val distance = extractDistance(raw)
        val pickup = extractPickup(raw)

        if (start == null && end == null && price == null) return null

        return Order(
            id = id,
            platform = platform,
            rawText = raw,
            startName = start,
            endName = end,
            priceYuan = price,
            distanceKm = distance,
            pickupKm = pickup,
        )
    }

    // 匹配 "从XXX" "起点：XXX" 等形式
    private fun extractPlace(text: String, prefixes: List<String>, stops: List<String> = emptyList()): String? {
        if (prefixes.isEmpty()) return null
        // Markers are tried in list order and the first hit wins. E.g. "起点：望京 终点：国贸" gives "望京",
        // which stops at the space; "从望京到国贸" gives "望京", which stops at the [stops] marker 到.
        // Names are 2–20 characters long.
        val stop = stops.joinToString("") { "(?!${Regex.escape(it)})" }
        for (p in prefixes) {
            val re = Regex("""${Regex.escape(p)}\s*[:：]?\s*((?:$stop[\u4e00-\u9fa5A-Za-z0-9·._\-]){2,20})""")
            val m = re.find(text)
            if (m != null) return m.groupValues.getOrNull(1)
        }
        return null
    }

    /**
     * The currency-symbol form is searched across the whole text first, so "¥30 原价45元" yields
     * 30.0.
     */
    private fun extractPrice(text: String): Double? {
        // 优先匹配 ￥XX，其次 XX元
        val m = Regex("""[¥￥]\s*(\d+(?:\.\d+)?)""").find(text)
            ?: Regex("""(\d+(?:\.\d+)?)\s*元""").find(text)
        return m?.groupValues?.getOrNull(1)?.toDoubleOrNull()
    }

    /**
     * The lookbehind rejects digits that follow a digit or dot, and numbers after 距, 距您, 距司机, 距我
     * or 接驾 with up to nine spaces. So "距您 3公里 全程 12公里" gives 12.0 here and 3.0 from
     * extractPickup.
     */
    private fun extractDistance(text: String): Double? {
        // XX km / XX公里 / XX千米；跳过 [extractPickup] 的接驾距离（距您 XX公里 / 接驾 XX 公里）
        val m = Regex("""(?<![\d.]|距(?:您|司机|我)?\s{0,9}|接驾\s{0,9})(\d+(?:\.\d+)?)\s*(?:公里|千米|km|KM)""").find(text)
        return m?.groupValues?.getOrNull(1)?.toDoubleOrNull()
    }

    private fun extractPickup(text: String): Double? {
        // 距您 XX公里 / 接驾 XX 公里
        val m = Regex("""距(?:您|司机|我)?\s*(\d+(?:\.\d+)?)\s*(?:公里|千米|km)""").find(text)
            ?: Regex("""接驾\s*(\d+(?:\.\d+)?)\s*(?:公里|千米|km)""").find(text)
        return m?.groupValues?.getOrNull(1)?.toDoubleOrNull()
    }

    // 当模板匹配不到时，尝试 "XX → XX" / "XX 至 XX"
    private fun extractRouteFallback(text: String): Pair<String?, String?> {
        val m = Regex("""([\u4e00-\u9fa5A-Za-z0-9·._\-]{2,20})\s*(?:→|➜|至)\s*([\u4e00-\u9fa5A-Za-z0-9·._\-]{2,20})""").find(text)
        return if (m != null) m.groupValues[1] to m.groupValues[2] else null to null
    }
}
