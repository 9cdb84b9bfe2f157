package com.tortator.scrapbox.ai

/**
 * OpenAI 兼容的单轮 chat 补全:system + user 单轮 → assistant 文本。
 *
 * 失败以异常抛出(网络/HTTP 非 2xx/格式不符),由调用侧处理。
 */
interface ChatClient {
    /**
     * 发一轮补全,返回模型回复中的文本内容。挂起函数,不阻塞调用线程。
     * [config] 应为完整配置;[system]/[user] 由调用方拼好。
     */
    suspend fun complete(config: AiConfig, system: String, user: String): String
}
