package com.telvino.app.data.db

data class PhotoPositionUpdate(
    val pointIndex: Int,
    val positionApproximate: Boolean,
)
