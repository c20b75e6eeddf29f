/*
 * One-argument callback with no result, callable with call syntax through invoke.
 */
package com.teltaren.client.util

interface Function1<T> {
    operator fun invoke(first: T)
}
