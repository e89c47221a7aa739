package com.quadevel.mvp.network

/**
 * Sent as schemaVersion in every discovery request.
 */
const val SCHEMA_VERSION = 1
