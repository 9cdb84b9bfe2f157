package com.tortator.scrapbox.data

/**
 * 검색 결과 한 건.
 *
 * @param id        항목 id
 * @param noteId    소속 노트 id
 * @param noteName  소속 노트명
 * @param text      원문
 * @param source    소스 태그
 * @param routeStatus 라우팅 상태 표지(없으면 null)
 */
data class SearchHit(
    val id: Long,
    val noteId: Long,
    val noteName: String,
    val text: String,
    val source: String,
    val createdAt: Long,
    val routeStatus: String?,
)
