package jp.co.zenberix.mirror360.common

const val ADMOB_INITIALIZED = "ADMOB_INITIALIZED"
