/*
 * Holds the sky size and body diameter that getSunMoonPosition scales into coordinates.
 */
package app.period

class SkyConfig(val skyWidth: Int, val skyHeight: Int, val sunMoonDiameter: Int)
