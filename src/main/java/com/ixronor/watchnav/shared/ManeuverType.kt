/*
 * Shared enumeration of ten maneuver kinds, from STRAIGHT to ARRIVE.
 */
package com.ixronor.watchnav.shared

enum class ManeuverType { STRAIGHT, TURN_LEFT, TURN_RIGHT, SLIGHT_LEFT, SLIGHT_RIGHT, SHARP_LEFT, SHARP_RIGHT, UTURN, ROUNDABOUT, ARRIVE }
