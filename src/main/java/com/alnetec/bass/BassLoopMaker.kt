package com.alnetec.bass

import com.alnetec.loopmaker.LoopMakerLauncher

/** Launcher of the bass loop maker (channel 0). */
class BassLoopMaker : LoopMakerLauncher("bassloopmaker", 0, "Finger Bass", "bass", "bass")
