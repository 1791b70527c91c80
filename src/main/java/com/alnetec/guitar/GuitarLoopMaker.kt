package com.alnetec.guitar

import com.alnetec.loopmaker.LoopMakerLauncher

/** Launcher of the guitar loop maker (channel 2). */
class GuitarLoopMaker : LoopMakerLauncher("guitarloopmaker", 2, "Clean 1", "guitar", "guitar")
