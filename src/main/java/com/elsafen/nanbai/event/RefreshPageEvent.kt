package com.elsafen.nanbai.event

/**
 * Posted by the bridge's "back" handler with "true"; WebViewActivity subscribes and reloads its page.
 */
class RefreshPageEvent
