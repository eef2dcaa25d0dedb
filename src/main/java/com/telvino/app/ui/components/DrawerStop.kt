package com.telvino.app.ui.components

/** Paliers de la feuille du bas. */
enum class DrawerStop { SUMMARY, PROFILE, DETAIL }
