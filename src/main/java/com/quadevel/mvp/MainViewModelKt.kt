package com.quadevel.mvp

const val DEFAULT_SERVER_URL = ""
/**
 * Reserved id for the text block among the pending item ids.
 */
const val TEXT_BLOCK_ID = "__TEXT__"
