package com.telvino.app.bilan

import android.app.Application
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import com.telvino.app.data.db.LoggedTrackRepository
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.launch

/** Le bilan du journal, recalculé à chaque affichage de l'écran ([reload]) ; null avant le premier calcul. */
class BilanViewModel(application: Application) : AndroidViewModel(application) {
    private val repository = LoggedTrackRepository(application)
    private val _bilan = MutableStateFlow<Bilan?>(null)
    val bilan: StateFlow<Bilan?> = _bilan.asStateFlow()

    fun reload() {
        viewModelScope.launch {
            _bilan.value = bilanOf(repository.list(), repository.allDaysByTrackId())
        }
    }
}
