package com.obnedor.provider.standard

/**
 * 标准化流数据模型。
 *
 * 只保留展示/播放所需的标题、url、分组名、请求头与频道 ID/LOGO。
 */
data class StreamEntry(
    val title: String,
    val url: String,
    val group: String = "直播",
    val headers: Map<String, String> = emptyMap(),
    val channelId: String = "",
    val logo: String = ""
)
