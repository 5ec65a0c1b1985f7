package jp.co.zenberix.mirror360.common

/**
 * Posted on EventBus by the settings list; value carries the switch state as "true" or "false".
 */
class ManagerEvent(val status: ManagerEventStatus, val value: String)
