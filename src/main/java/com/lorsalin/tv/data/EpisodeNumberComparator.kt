package com.lorsalin.tv.data

/** Orders episodes by the number parsed from their title; unnumbered episodes go last. */
class EpisodeNumberComparator(private val repository: ContentRepository) : Comparator<Episode> {
    override fun compare(a: Episode, b: Episode): Int {
        // A missing number becomes Int.MAX_VALUE, so unnumbered episodes sort after every numbered
        // one.
        val aNum = repository.episodeNumber(a.title) ?: Int.MAX_VALUE
        val bNum = repository.episodeNumber(b.title) ?: Int.MAX_VALUE
        return compareValues(aNum, bNum)
    }
}
