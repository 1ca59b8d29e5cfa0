package com.elsafen.nanbai.event

/**
 * Posted by WebViewActivity when an Alipay payment returns; WebViewActivity subscribes and reloads its page.
 */
class RefreshProOrCartEvent
