package com.tortator.scrapbox.ai

/** 携带 HTTP 状态码的失败。 */
class ChatHttpException(val code: Int, message: String) : Exception(message)
