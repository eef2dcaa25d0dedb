@file:JvmName("TrackSegmenterKt")

package com.telvino.app.data.gpx

/**
 * Un tronçon est retenu pour l'allure si sa vitesse en mouvement reste dans les bornes
 * des paramètres.
 */
fun TrackSegment.isRetainedForPace(parameters: AnalysisParameters = AnalysisParameters.DEFAULT): Boolean =
    movingSpeedKmh?.let { speed -> speed >= parameters.minMovingSpeedKmh && speed <= parameters.maxMovingSpeedKmh } == true
