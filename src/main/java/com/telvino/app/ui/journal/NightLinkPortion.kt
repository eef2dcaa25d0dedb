package com.telvino.app.ui.journal

/** Which part of its slot a link bar is drawn in. */
enum class NightLinkPortion { FULL, LOWER_HALF, UPPER_HALF }
