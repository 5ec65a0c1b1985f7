/*
 * Holds one device attitude reading as azimuth, pitch and roll.
 */
package jp.co.zenberix.util

data class Orientation(val azimuth: Float, val pitch: Float, val roll: Float)
