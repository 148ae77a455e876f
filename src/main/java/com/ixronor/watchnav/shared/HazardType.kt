/*
 * Shared enumeration of eight hazard kinds, NONE among them.
 */
package com.ixronor.watchnav.shared

enum class HazardType { NONE, RED_LIGHT_CAMERA, SPEED_CAMERA, TRAFFIC_LIGHT, WAZE_POLICE, WAZE_HAZARD, OVERSPEED, OFF_ROUTE }
