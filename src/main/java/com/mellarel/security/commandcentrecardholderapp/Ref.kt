package com.mellarel.security.commandcentrecardholderapp

/**
 * A mutable holder, so a function can hand a new value back to its caller.
 */
class Ref<T>(var value: T)
