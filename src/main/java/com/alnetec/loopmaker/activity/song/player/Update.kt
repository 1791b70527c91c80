package com.alnetec.loopmaker.activity.song.player

/** The part of the focused chord that PlayerSong.updateChord replaces. */
enum class Update { Root, Quality, Bass }
