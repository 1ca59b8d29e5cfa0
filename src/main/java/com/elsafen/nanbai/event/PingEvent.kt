package com.elsafen.nanbai.event

/**
 * Marker event with no fields; only its type is meaningful.
 */
class PingEvent
