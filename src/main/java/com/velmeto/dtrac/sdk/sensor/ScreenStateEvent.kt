package com.velmeto.dtrac.sdk.sensor

/** Source that produced a screen-state sample. */
enum class ScreenStateEvent { INITIAL, SNAPSHOT, SCREEN_ON, SCREEN_OFF, USER_PRESENT }
