/*
 * Callback with no arguments and no result, used to pass deferred actions.
 */
package com.teltaren.client.util;

public interface Function {
    void invoke();
}
