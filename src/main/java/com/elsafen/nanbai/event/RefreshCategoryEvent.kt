package com.elsafen.nanbai.event

/**
 * Posted by postAppEvents on login/logout; CategoryFragment subscribes and returns to the category page.
 */
class RefreshCategoryEvent
