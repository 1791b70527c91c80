package com.alnetec.keyboard

import com.alnetec.loopmaker.LoopMakerLauncher

/** Launcher of the keyboard loop maker (channel 1). */
class KeyboardLoopMaker : LoopMakerLauncher("keyboardloopmaker", 1, "Rhodes EP", "keyboard", "keyboard")
