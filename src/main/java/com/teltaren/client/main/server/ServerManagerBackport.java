/*
 * An empty final class with no members, state or behaviour.
 */
package com.teltaren.client.main.server;

public final class ServerManagerBackport {
}
