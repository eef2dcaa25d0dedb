/*
 * Names the two phases a photo operation's progress can report.
 */
package com.telvino.app.journal

enum class PhotoOperationPhase { IMPORT, COMMIT }
