/*
 * Empty event class; AddCartHandler posts a new instance for each bridge call.
 */
package com.elsafen.nanbai.event

class AddCartEvent
