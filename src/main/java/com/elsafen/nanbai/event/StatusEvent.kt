package com.elsafen.nanbai.event

/**
 * Carries no data; subscribers react to the event type alone.
 */
class StatusEvent
