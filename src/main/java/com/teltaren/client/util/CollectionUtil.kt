package com.teltaren.client.util

/* Adds the item unless an element already matches the predicate */
fun <T> MutableList<T>.addIfNotContains(item: T, predicate: (T) -> Boolean) {
    if (none(predicate)) add(item)
}
