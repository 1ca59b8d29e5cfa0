package com.elsafen.nanbai.event

/**
 * Posted by postAppEvents on login/logout; MineFragment subscribes and reloads its page.
 */
class UserRefreshEvent
