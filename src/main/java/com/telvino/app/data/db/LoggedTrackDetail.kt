package com.telvino.app.data.db

import com.telvino.app.data.model.HikeTrack
import com.telvino.app.data.model.Segment

/**
 * Une trace du journal ouverte : ses journées dans l'ordre, la trace entière, un segment par
 * journée, et les index (dans la trace entière) des bivouacs gardés à l'intérieur des journées.
 */
data class LoggedTrackDetail(
    val entry: LoggedTrackEntity,
    val track: HikeTrack,
    val daySegments: List<Segment>,
    val days: List<LoggedTrackDayEntity>,
    val telvinoStopIndices: List<Int>,
)
