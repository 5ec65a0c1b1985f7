/*
 * Immutable row value with a label, an image resource id, a switch identifier string and the
 * switch's on/off state.
 */
package jp.co.zenberix.mirror360.ui

data class ListData(val name: String, val imageId: Int, val switchId: String, val switchFlag: Boolean)
