/*
 * Flags adult content by case-insensitive keyword matches on item or category names, or by
 * membership in a set of adult category ids.
 */
package com.lorsalin.tv.data

fun isAdultName(name: String?): Boolean {
    // A null name never counts as adult.
    val n = name?.lowercase() ?: return false
    return n.contains("xxx") || n.contains("porn") || n.contains("18+") || n.contains("adult")
}

/**
 * Null or any value other than "family", in any case, gives false.
 */
fun isFamilyMode(mode: String?): Boolean = mode?.lowercase() == "family"

fun adultCategoryIds(categories: List<ContentCategory>): Set<String> =
    categories.filter { isAdultName(it.name) }.map { it.id }.toSet()

fun isAdultItem(name: String?, categoryName: String?, categoryId: String?, adultIds: Set<String>): Boolean {
    // A null categoryId skips the id lookup.
    val adultByCategory = categoryId != null && adultIds.contains(categoryId)
    return adultByCategory || isAdultName(name) || isAdultName(categoryName)
}
