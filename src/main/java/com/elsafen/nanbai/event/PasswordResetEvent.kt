package com.elsafen.nanbai.event

/**
 * Posted by ForgetPasswordActivity after a successful password reset; nothing subscribes.
 */
class PasswordResetEvent
