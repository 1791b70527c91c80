package com.alnetec.drum

import com.alnetec.loopmaker.LoopMakerLauncher

/** Launcher of the drum loop maker (channel 9). */
class DrumLoopMaker : LoopMakerLauncher("drumloopmaker", 9, "Standard", "drum", "drum")
