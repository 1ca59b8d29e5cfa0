package com.elsafen.nanbai.event

/**
 * Posted by RegisterActivity after a successful registration; LoginActivity subscribes and closes.
 */
class LoginSuccessEvent
