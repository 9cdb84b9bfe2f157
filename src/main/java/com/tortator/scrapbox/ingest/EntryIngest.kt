package com.tortator.scrapbox.ingest

import com.tortator.scrapbox.data.EntryEntity

/**
 * 수신한 텍스트를 기본 노트에 항목으로 저장하는 영속화 오케스트레이터.
 *
 * 게이트 규칙:
 *  - 빈/공백 텍스트 거부
 *  - 중복 거부: 최신 글과 같은 텍스트면 건너뛴다
 *     (a) AI ON → 전체 최신 검사, (b) AI OFF → 기본 노트 최신 검사
 *  - 게이트를 통과하면 AI ON/OFF 상관없이 삽입: ON 은 classifier_status=pending
 */
class EntryIngest(
    private val store: NoteStore,
    private val aiEnabled: () -> Boolean,
) {
    /** @param source 호출부가 넘기는 소스 태그. null 허용.
     *  @param nowMillis 삽입 시각(기본 System.currentTimeMillis).
     *  suspend: note 해결 + insertEntry 가 suspend.
     */
    suspend fun ingest(text: String?, source: String?, nowMillis: Long = System.currentTimeMillis()): IngestResult {
        // Null and whitespace-only text both become empty; stored text is trimmed, so "  hi " is
        // saved and compared as "hi".
        val trimmed = text?.trim().orEmpty()
        if (trimmed.isEmpty()) return IngestResult.SkippedEmpty

        val on = aiEnabled()
        // 기본 노트는 항상 존재한다고 보고 그대로 사용한다.
        val note = store.defaultNote()
        // Only the single newest entry is compared; identical text further back is inserted again.
        val newest = if (on) store.newestOverall() else store.newestInNote(note.id)
        if (newest != null && newest.text == trimmed) return IngestResult.SkippedDuplicate

        val entry = EntryEntity(
            noteId = note.id,
            text = trimmed,
            source = source.orEmpty(),
            createdAt = nowMillis,
            routeStatus = if (on) "pending" else null,
        )
        val id = store.insertEntry(entry)
        return IngestResult.Inserted(id, note.name, on)
    }
}
