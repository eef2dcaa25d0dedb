package com.telvino.app.journal

import com.telvino.app.data.db.LoggedTrackEntity
import com.telvino.app.data.model.HikeTrack

/** Opens the track of each entry; entries whose track cannot be opened are skipped. */
internal suspend fun loadTracks(entriesToShow: List<LoggedTrackEntity>, viewModel: JournalViewModel): List<Pair<LoggedTrackEntity, HikeTrack>> =
    entriesToShow.mapNotNull { entry -> viewModel.repository.open(entry.id)?.let { entry to it } }
