package com.elsafen.nanbai.event

/**
 * Marker event with no fields; subscribers match on its type alone.
 */
class NoticeEvent
