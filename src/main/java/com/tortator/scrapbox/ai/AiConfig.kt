package com.tortator.scrapbox.ai

/**
 * AI 模型连接配置。三个字段都由用户自行填写,不内置任何供应商预设;
 * 只请求用户自己填写的端点。apiKey 属敏感数据。
 */
data class AiConfig(
    val baseUrl: String,
    val apiKey: String,
    val model: String,
) {
    /**
     * 三个字段都非空白才算完整。任一为空即不可用,调用侧据此回退原行为。
     */
    fun isComplete(): Boolean =
        baseUrl.isNotBlank() && apiKey.isNotBlank() && model.isNotBlank()

    /**
     * OpenAI Chat Completions 端点。baseUrl 去掉首尾空白与末尾斜杠后,
     * 若尚不以 `/chat/completions` 结尾才补上。
     */
    fun endpoint(): String {
        // Trimming and dropping trailing slashes first means a base ending in "/v1/" becomes
        // ".../v1/chat/completions", and a full endpoint is never suffixed twice.
        val base = baseUrl.trim().trimEnd('/')
        return if (base.endsWith("/chat/completions")) base else "$base/chat/completions"
    }
}
