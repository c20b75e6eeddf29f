/*
 * Two-argument callback with no result, callable with call syntax through invoke.
 */
package com.teltaren.client.util

interface Function2<T, R> {
    operator fun invoke(first: T, second: R)
}
