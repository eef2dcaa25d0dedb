package com.telvino.app.ui.journal
