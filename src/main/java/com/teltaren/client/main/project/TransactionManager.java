package com.teltaren.client.main.project;

/**
 * Held by Components; no member of it is used yet.
 */
public class TransactionManager {
}
