/*
 * Sets up the native audio engine and the synth's sound font, and assigns instruments to fixed
 * MIDI channels. initAudioEngine creates the engine and picks the output API, and initFluidSynth
 * loads the font and sets the bank and program for each channel through the shared Event.
 * changeFont later swaps one channel's sound, and stopAllTablePlay silences every channel. The
 * channel numbers in the companion object are the ones Event uses to choose export tracks.
 */
package com.alnetec.sequencer.midi

class FluidSynth {

    /**
     * Shared Event used here for bank, program and control calls.
     */
    val event = Event()

    /**
     * setAPI gets one of these two values; initAudioEngine moves from the first to the second when
     * isAAudioSupported returns false.
     */
    private var OBOE_API_AAUDIO: Int = 0
    private val OBOE_API_OPENSL_ES: Int = 1
    private var apiSelection = OBOE_API_AAUDIO
    private var aaudioSupported = true

    external fun createEngine(): Boolean
    external fun isAAudioSupported(): Boolean
    external fun setAPI(apiType: Int): Boolean
    external fun deleteEngine()
    external fun initRhinoValues(sampleRate: Int, bufferSize: Int)
    external fun changeEngineBufferSize(bufferSize: Int)
    external fun initiate(sf2path: String)
    external fun resumeEngine()
    external fun puaseEngine()
    external fun stopMidi()
    external fun playMidi(midiPath:String)
    external fun setEffectOn(isEffectOn: Boolean)
    external fun setPlaybackDeviceId(deviceId: Int)
    external fun destroySynth()

    /**
     * Order matters: the engine exists before the support query, and the API is chosen before the
     * sample rate, buffer size and effects are set.
     */
    fun initAudioEngine(rhinoSampleRate:Int, rhinoBufferSize:Int){
        createEngine()
        aaudioSupported = isAAudioSupported()
        //State the case when the API selection was AAudio but it isn't supported.
        if (apiSelection == OBOE_API_AAUDIO && !aaudioSupported) {
            apiSelection = OBOE_API_OPENSL_ES
        }
        setAPI(apiSelection)
        initRhinoValues(rhinoSampleRate,rhinoBufferSize)
        setEffectOn(true)
    }

    /**
     * Loads the sound font with initiate, then gives the bass, key, guitar and drum channels a
     * bank and program; only the drum channel uses bank 128.
     */
    fun initFluidSynth(sf2filePath:String){
        initiate(sf2filePath)
        event.bankChange(bassChannel, 0)
        event.programChange(bassChannel, 33)
        event.bankChange(keyChannel, 0)
        event.programChange(keyChannel, 4)
        event.bankChange(guitarChannel, 0)
        event.programChange(guitarChannel, 24)
        event.bankChange(drumChannel, 128)
        event.programChange(drumChannel, 0)
    }

    /**
     * bankProg is read as bank at index 0 and program at index 1; with no entry for the font title
     * the channel keeps its current sound.
     */
    fun changeFont(appName:String,
                   channel:Int,
                   soundFont:String) {

        val fontTitle = RhinoUtil.checkSoundFont(soundFont)
        val bankProg = BankProgram(appName).getBankProg(fontTitle)

        if (bankProg != null) {
            event.bankChange(channel, bankProg[0])
            event.programChange(channel, bankProg[1])
        }
    }

    /**
     * Sends all-sound-off and all-controllers-off to each of the 16 channels.
     */
    fun stopAllTablePlay() {
        for (chan in allChannel) {
            event.allSoundOff(chan)
            event.allControlOff(chan)
        }
    }


    /**
     * Only bassChannel is fixed; the rest can be set only inside this class.
     */
    companion object {
        val bassChannel: Int = 0
        var keyChannel: Int = 1
            private set
        var guitarChannel: Int = 2
            private set
        var drumChannel: Int = 9
            private set
        var subDrumChannel: Int = 10
            private set
        var subBassChannel: Int = 11
            private set
        var subKeyChannel: Int = 12
            private set
        var subGuitarChannel: Int = 13
            private set
        val allChannel = 0..15
    }

    /**
     * Runs on every construction, after the event property is created.
     */
    init {
        System.loadLibrary("fluidsynth")
    }
}
