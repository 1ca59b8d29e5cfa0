package com.elsafen.nanbai.event

/**
 * Posted by postAppEvents on login/logout; HomeFragment subscribes and returns to the home page.
 */
class RefreshHomeEvent
