/*
 * Filters VOD items by language label: options lists a leading empty entry meaning no filter, the
 * ten canonical names, then "其他" and "未标注". matches trims and lowercases the raw label, then
 * checks whether it contains any alias of the chosen name.
 */
package com.obnedor.provider.standard

object VodLanguages {
    private val aliases = linkedMapOf(
        "国语" to listOf("国语", "普通话", "汉语", "中文", "mandarin", "chinese"),
        "粤语" to listOf("粤语", "广东话", "cantonese"),
        "英语" to listOf("英语", "英文", "english"),
        "日语" to listOf("日语", "日文", "japanese"),
        "韩语" to listOf("韩语", "韩文", "朝鲜语", "korean"),
        "法语" to listOf("法语", "french"),
        "德语" to listOf("德语", "german"),
        "西班牙语" to listOf("西班牙语", "西语", "spanish"),
        "泰语" to listOf("泰语", "thai"),
        "俄语" to listOf("俄语", "russian"),
    )

    val options: List<String> = listOf("") + aliases.keys + listOf("其他", "未标注")

    fun matches(raw: String, selection: String): Boolean {
        if (selection.isBlank()) return true
        val language = raw.trim().lowercase()
        val unknown = language in setOf("", "未知", "不详", "null", "unknown")
        if (selection == "未标注") return unknown
        if (unknown) return false
        // A labelled value counts as "其他" when it contains no alias at all, e.g. "hindi" matches
        // but "english dub" does not.
        if (selection == "其他") return aliases.values.none { names ->
            names.any { language.contains(it) }
        }
        return aliases[selection]?.any { language.contains(it) } == true
    }
}
