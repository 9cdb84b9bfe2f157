package com.tortator.scrapbox.data

/** Values of an entry's routing status. */
object RouteStatus {
    const val PENDING = "pending"
    const val FAILED = "failed"
    /**
     * Queries compare these stored strings, so changing one orphans rows holding the old value.
     */
    const val ROUTED = "ai"
}
