/*
 * Enumerates manager event states, of which SLEEP is the only one declared.
 */
package jp.co.zenberix.mirror360.common

enum class ManagerEventStatus {
	SLEEP
}
