/*
 * Shows and edits mixer and audio-engine settings: a master volume, four channel volumes (drum,
 * bass, keyboard, guitar), two playback switches and the synth's audio buffer size. onCreate
 * builds the screen from stored option values through setButtons. Each control sends live changes
 * to Sequencer.EVENT or Sequencer.FLUID_SYNTH and persists them through optionEditor. setDefault
 * copies the current in-memory values into the separate userVolume preferences, and callDefault
 * reads them back into the fields, views, option preferences and sequencer. The buffer controls
 * keep three things in step: the device's reported size, a stored custom size, and a flag choosing
 * which one drives the engine.
 */
package com.alnetec.loopmaker.support.setting

import android.annotation.SuppressLint
import android.content.Context
import android.media.AudioManager
import android.os.Bundle
import android.view.View
import android.widget.AdapterView
import android.widget.ArrayAdapter
import android.widget.Button
import android.widget.CompoundButton
import android.widget.LinearLayout
import android.widget.SeekBar
import android.widget.Spinner
import android.widget.Switch
import android.widget.TextView
import com.alnetec.loopmaker.Config
import com.alnetec.loopmaker.R
import com.alnetec.loopmaker.activity.Alnetec
import com.alnetec.loopmaker.support.util.PopAnimate
import com.alnetec.sequencer.Sequencer
import com.alnetec.sequencer.midi.FluidSynth
import com.alnetec.sequencer.midi.InitialVol

/**
 * The fields mirror what the views show and are what setDefault snapshots, so every listener
 * updates its field before persisting or sending it.
 */
class InstruActivity : Setting() {
    /**
     * Volume fields start at the InitialVol defaults and are replaced from optionSetting in
     * setButtons; user input through the seek bars stays within 0 to 127.
     */
    var masterVol = InitialVol.masterVol
    var drumVol = InitialVol.drumVol
    var bassVol = InitialVol.bassVol
    var keyVol = InitialVol.keyVol
    var guitarVol = InitialVol.guitarVol
    var fromTop = false
    var standbyPlay = false
    lateinit var popAnimate:PopAnimate
    /**
     * Index 0 is a non-numeric placeholder, so the spinner listener can tell "no custom choice"
     * from a real frame count by type alone; positions map one-to-one onto adapter rows.
     */
    private val BUFFER_SIZE_OPTIONS: MutableList<Any> =
        mutableListOf("---", 16, 32, 64, 96, 128, 160, 192, 224, 256, 320, 480)
    /**
     * The initial rate and buffer sizes only hold until controlBuffer calls getRhinoValues, which
     * overwrites them from preferences and AudioManager.
     */
    var rhinoSampleRate = 48000
    var useDeviceBuffer = true
    var rhinoBufferSize = 192
    var deviceBufferSize = 192
    /**
     * Holds the last size picked in the spinner, or the device size copied in when the device
     * switch is turned on; it is persisted under customBufferSize.
     */
    var customBufferSize = 192
    /**
     * Kept in a field so the spinner listener can detach it and reattach it while unchecking the
     * switch from code.
     */
    lateinit var useDeviceBufferSwListener: CompoundButton.OnCheckedChangeListener

    /**
     * setDefault and callDefault read userSetting and write through userEditor, which are assigned
     * here before setNCall runs. Rows are hidden only after setButtons, so hidden channels still
     * load stored values and get listeners.
     */
    @SuppressLint("CommitPrefEdits")
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_instru)
        userSetting = getSharedPreferences("userVolume", Context.MODE_PRIVATE)
        userEditor = userSetting.edit()
        setButtons()
        setNCall()
        if (Config.APP_NAME == Alnetec.DR_LOOP) {
            findViewById<LinearLayout>(R.id.inst_bass).visibility = View.GONE
            findViewById<LinearLayout>(R.id.inst_keyboard).visibility = View.GONE
            findViewById<LinearLayout>(R.id.inst_guitar).visibility = View.GONE
            // INVISIBLE rather than GONE keeps the switch's layout space while hiding it.
            findViewById<Switch>(R.id.fromTopSw).visibility = View.INVISIBLE
        } else if (Config.APP_NAME == Alnetec.BA_LOOP ||
                   Config.APP_NAME == Alnetec.CHORD_PROG) {
            findViewById<LinearLayout>(R.id.inst_guitar).visibility = View.GONE
        }
    }

    /**
     * Each helper reads its stored option, fills its views and only then attaches its listener, so
     * loading does not write the values straight back.
     */
    override fun setButtons() {
        getMaster(); getDrum(); getBass(); getKey(); getGuitar()
        getFromTop(); getStandby()
        controlBuffer()
    }

    private fun getMaster() {
        masterVol = optionSetting.getInt("masterVolInt", InitialVol.masterVol)
        findViewById<TextView>(R.id.masterVolView).text = masterVol.toString()
        // max is set before progress so a stored value above the SeekBar default max of 100 is not
        // clamped; without this, 110 would show as 100.
        findViewById<SeekBar>(R.id.masterVolSeek).max = 127
        findViewById<SeekBar>(R.id.masterVolSeek).progress = masterVol
        findViewById<SeekBar>(R.id.masterVolSeek).setOnSeekBarChangeListener(object :
            SeekBar.OnSeekBarChangeListener {
            override fun onProgressChanged(seekBar: SeekBar, progress: Int, fromUser: Boolean) {
                // Only user drags are applied, so setting progress from code, as callDefault does,
                // does not resend the volume. The sequencer gets every intermediate value for live
                // feedback, but the preference is written once, when the drag ends in
                // onStopTrackingTouch.
                if (fromUser) {
                    masterVol = progress
                    findViewById<TextView>(R.id.masterVolView).text = masterVol.toString()
                    Sequencer.EVENT.changeMasterVol(masterVol)
                }
            }
            override fun onStartTrackingTouch(seekBar: SeekBar) {}
            override fun onStopTrackingTouch(seekBar: SeekBar) {
                optionEditor.putInt("masterVolInt", masterVol).apply()
            }
        })
        // Pushes the stored master volume to the sequencer when the screen opens. The channel
        // volumes are not pushed here, only when dragged or restored by callDefault.
        Sequencer.EVENT.changeMasterVol(masterVol)
    }

    /**
     * Same pattern as getMaster, but it targets one FluidSynth channel through volumeChange and
     * stores under its own key; getBass, getKey and getGuitar repeat it for their channels.
     */
    private fun getDrum() {
        drumVol = optionSetting.getInt("drumVol", InitialVol.drumVol)
        findViewById<TextView>(R.id.drumVolView).text = drumVol.toString()
        findViewById<SeekBar>(R.id.drumVolSeek).max = 127
        findViewById<SeekBar>(R.id.drumVolSeek).progress = drumVol
        findViewById<SeekBar>(R.id.drumVolSeek).setOnSeekBarChangeListener(object :
            SeekBar.OnSeekBarChangeListener {
            override fun onProgressChanged(seekBar: SeekBar, progress: Int, fromUser: Boolean) {
                if (fromUser) {
                    drumVol = progress
                    findViewById<TextView>(R.id.drumVolView).text = drumVol.toString()
                    Sequencer.EVENT.volumeChange(FluidSynth.drumChannel, drumVol)
                }
            }
            override fun onStartTrackingTouch(seekBar: SeekBar) {}
            override fun onStopTrackingTouch(seekBar: SeekBar) {
                optionEditor.putInt("drumVol", drumVol).apply()
            }
        })
    }

    private fun getBass() {
        bassVol = optionSetting.getInt("bassVol", InitialVol.bassVol)
        findViewById<TextView>(R.id.bassVolView).text = bassVol.toString()
        findViewById<SeekBar>(R.id.bassVolSeek).max = 127
        findViewById<SeekBar>(R.id.bassVolSeek).progress = bassVol
        findViewById<SeekBar>(R.id.bassVolSeek).setOnSeekBarChangeListener(object :
            SeekBar.OnSeekBarChangeListener {
            override fun onProgressChanged(seekBar: SeekBar, progress: Int, fromUser: Boolean) {
                if (fromUser) {
                    bassVol = progress
                    findViewById<TextView>(R.id.bassVolView).text = bassVol.toString()
                    Sequencer.EVENT.volumeChange(FluidSynth.bassChannel, bassVol)
                }
            }
            override fun onStartTrackingTouch(seekBar: SeekBar) {}
            override fun onStopTrackingTouch(seekBar: SeekBar) {
                optionEditor.putInt("bassVol", bassVol).apply()
            }
        })
    }

    private fun getKey() {
        keyVol = optionSetting.getInt("keyVol", InitialVol.keyVol)
        findViewById<TextView>(R.id.keyVolView).text = keyVol.toString()
        findViewById<SeekBar>(R.id.keyVolSeek).max = 127
        findViewById<SeekBar>(R.id.keyVolSeek).progress = keyVol
        findViewById<SeekBar>(R.id.keyVolSeek).setOnSeekBarChangeListener(object :
            SeekBar.OnSeekBarChangeListener {
            override fun onProgressChanged(seekBar: SeekBar, progress: Int, fromUser: Boolean) {
                if (fromUser) {
                    keyVol = progress
                    findViewById<TextView>(R.id.keyVolView).text = keyVol.toString()
                    Sequencer.EVENT.volumeChange(FluidSynth.keyChannel, keyVol)
                }
            }
            override fun onStartTrackingTouch(seekBar: SeekBar) {}
            override fun onStopTrackingTouch(seekBar: SeekBar) {
                optionEditor.putInt("keyVol", keyVol).apply()
            }
        })
    }

    private fun getGuitar() {
        guitarVol = optionSetting.getInt("guitarVol", InitialVol.guitarVol)
        findViewById<TextView>(R.id.guitarVolView).text = guitarVol.toString()
        findViewById<SeekBar>(R.id.guitarVolSeek).max = 127
        findViewById<SeekBar>(R.id.guitarVolSeek).progress = guitarVol
        findViewById<SeekBar>(R.id.guitarVolSeek).setOnSeekBarChangeListener(object :
            SeekBar.OnSeekBarChangeListener {
            override fun onProgressChanged(seekBar: SeekBar, progress: Int, fromUser: Boolean) {
                if (fromUser) {
                    guitarVol = progress
                    findViewById<TextView>(R.id.guitarVolView).text = guitarVol.toString()
                    Sequencer.EVENT.volumeChange(FluidSynth.guitarChannel, guitarVol)
                }
            }
            override fun onStartTrackingTouch(seekBar: SeekBar) {}
            override fun onStopTrackingTouch(seekBar: SeekBar) {
                optionEditor.putInt("guitarVol", guitarVol).apply()
            }
        })
    }

    private fun getFromTop() {
        // With nothing stored, fromTop falls back to true here and standbyPlay to false in
        // getStandby.
        fromTop = optionSetting.getBoolean("fromTop", true)
        findViewById<Switch>(R.id.fromTopSw).isChecked = fromTop
        findViewById<Switch>(R.id.fromTopSw).setOnCheckedChangeListener(object :
            CompoundButton.OnCheckedChangeListener {
            // Unlike the seek bars, toggles are saved immediately. This listener also runs when
            // callDefault sets isChecked to a different value.
            override fun onCheckedChanged(buttonView: CompoundButton?, isChecked: Boolean) {
                fromTop = isChecked
                optionEditor.putBoolean("fromTop", fromTop).apply()
            }
        })
    }

    private fun getStandby() {
        standbyPlay = optionSetting.getBoolean("standbyPlay", false)
        findViewById<Switch>(R.id.standbySw).isChecked = standbyPlay
        findViewById<Switch>(R.id.standbySw).setOnCheckedChangeListener(object :
            CompoundButton.OnCheckedChangeListener {
            override fun onCheckedChanged(buttonView: CompoundButton?, isChecked: Boolean) {
                standbyPlay = isChecked
                optionEditor.putBoolean("standbyPlay", standbyPlay).apply()
            }
        })
    }

    /**
     * Snapshots the in-memory fields, not optionSetting, into the userVolume preferences. The
     * buffer settings are not part of the snapshot.
     */
    override fun setDefault() {
        userEditor.putInt("masterVolInt", masterVol)
        userEditor.putInt("drumVol", drumVol)
        userEditor.putInt("bassVol", bassVol)
        userEditor.putInt("keyVol", keyVol)
        userEditor.putInt("guitarVol", guitarVol)
        userEditor.putBoolean("fromTop", fromTop)
        userEditor.putBoolean("standbyPlay", standbyPlay)
        userEditor.apply()
    }

    /**
     * For each value, restores the field, its view and its option preference, and for volumes the
     * sequencer too, so the screen, the stored options and the sound agree. Because the seek bar
     * listeners ignore changes made from code, the sequencer calls here are what actually apply
     * the restored volumes.
     */
    override fun callDefault() {
        masterVol = userSetting.getInt("masterVolInt", InitialVol.masterVol)
        Sequencer.EVENT.changeMasterVol(masterVol)
        findViewById<TextView>(R.id.masterVolView).text = masterVol.toString()
        findViewById<SeekBar>(R.id.masterVolSeek).progress = masterVol
        optionEditor.putInt("masterVolInt", masterVol).apply()
        Sequencer.EVENT.changeMasterVol(masterVol)

        drumVol = userSetting.getInt("drumVol",InitialVol.drumVol)
        findViewById<TextView>(R.id.drumVolView).text = drumVol.toString()
        findViewById<SeekBar>(R.id.drumVolSeek).progress = drumVol
        optionEditor.putInt("drumVol", drumVol).apply()
        Sequencer.EVENT.volumeChange(FluidSynth.drumChannel,drumVol)

        bassVol = userSetting.getInt("bassVol", InitialVol.bassVol)
        findViewById<TextView>(R.id.bassVolView).text = bassVol.toString()
        findViewById<SeekBar>(R.id.bassVolSeek).progress = bassVol
        optionEditor.putInt("bassVol", bassVol).apply()
        Sequencer.EVENT.volumeChange(FluidSynth.bassChannel,bassVol)

        keyVol = userSetting.getInt("keyVol", InitialVol.keyVol)
        findViewById<TextView>(R.id.keyVolView).text = keyVol.toString()
        findViewById<SeekBar>(R.id.keyVolSeek).progress = keyVol
        optionEditor.putInt("keyVol", keyVol).apply()
        Sequencer.EVENT.volumeChange(FluidSynth.keyChannel,keyVol)

        guitarVol = userSetting.getInt("guitarVol", InitialVol.guitarVol)
        findViewById<TextView>(R.id.guitarVolView).text = guitarVol.toString()
        findViewById<SeekBar>(R.id.guitarVolSeek).progress = guitarVol
        optionEditor.putInt("guitarVol", guitarVol).apply()
        Sequencer.EVENT.volumeChange(FluidSynth.guitarChannel,guitarVol)

        // If no snapshot exists, fromTop falls back to false here.
        fromTop = userSetting.getBoolean("fromTop",false)
        findViewById<Switch>(R.id.fromTopSw).isChecked = fromTop
        optionEditor.putBoolean("fromTop",fromTop).apply()

        standbyPlay = userSetting.getBoolean("standbyPlay",false)
        findViewById<Switch>(R.id.standbySw).isChecked = standbyPlay
        optionEditor.putBoolean("standbyPlay",standbyPlay).apply()
    }

    /**
     * getRhinoValues must run first, because the labels, the switch state and both listeners below
     * use the values it loads.
     */
    fun controlBuffer() {
        getRhinoValues()
        popAnimate = PopAnimate()

        // toggle the buffer popup menu
        findViewById<Button>(R.id.bufferToggle).setOnClickListener {
            // GONE is the closed state; onBackPressed also closes the popup by setting GONE.
            if (findViewById<LinearLayout>(R.id.bufferPopup).visibility == View.GONE)
                popAnimate.showPopup(findViewById<LinearLayout>(R.id.bufferPopup))
            else
                popAnimate.hidePopup(findViewById<LinearLayout>(R.id.bufferPopup))
        }

        // initialize the text views for buffer values
        findViewById<TextView>(R.id.deviceBufferSizeView).text = deviceBufferSize.toString()
        // The current-size label shows whichever size drives the engine: with device 192 and
        // custom 256, it shows 192 when useDeviceBuffer is true and 256 otherwise.
        if (useDeviceBuffer)
            findViewById<TextView>(R.id.currentBufferSizeView).text = deviceBufferSize.toString()
        else
            findViewById<TextView>(R.id.currentBufferSizeView).text = customBufferSize.toString()

        // initialize the switch
        findViewById<Switch>(R.id.useDeviceBufferSw).isChecked = useDeviceBuffer
        // Turning the switch on persists the flag. If the sizes differ, it also moves the engine
        // to the device size and records that size as the custom size, so both stored sizes then
        // agree. Turning it off only stores false, and the engine keeps its current size until a
        // spinner value is picked.
        useDeviceBufferSwListener = object : CompoundButton.OnCheckedChangeListener {
            override fun onCheckedChanged(buttonView: CompoundButton?, isChecked: Boolean) {
                saveUseDeviceBuffer(isChecked)
                if (isChecked) {
                    if (deviceBufferSize != customBufferSize) {
                        Sequencer.FLUID_SYNTH.changeEngineBufferSize(deviceBufferSize)
                        findViewById<TextView>(R.id.currentBufferSizeView).text =
                            deviceBufferSize.toString()
                        saveCustomBufferSize(deviceBufferSize)
                    }
                    // Resets the spinner to the placeholder. The item-selected listener ignores
                    // position 0, so this reset does not turn the switch back off.
                    findViewById<Spinner>(R.id.customBufferSpin).setSelection(0)
                }
            }
        }
        // Attached after isChecked is set above, so loading the stored flag does not trigger it.
        findViewById<Switch>(R.id.useDeviceBufferSw).setOnCheckedChangeListener(useDeviceBufferSwListener)

        // inject the adapter and initialize the spinner
        val aa = ArrayAdapter(this, R.layout.list_buffer, BUFFER_SIZE_OPTIONS)
        // The spinner starts at position 0, so any selection callback for that initial position
        // hits the placeholder and is ignored; opening the screen never changes the engine buffer.
        findViewById<Spinner>(R.id.customBufferSpin).adapter = aa
        findViewById<Spinner>(R.id.customBufferSpin).onItemSelectedListener =
            object : AdapterView.OnItemSelectedListener {
                override fun onItemSelected(
                    parent: AdapterView<*>,
                    view: View?,
                    position: Int,
                    id: Long
                ) {
                    // Example: picking 256 turns device mode off, resizes the engine to 256
                    // frames, shows 256 and stores it as the custom size. The "---" row is skipped
                    // by the type check.
                    val selected = BUFFER_SIZE_OPTIONS[position]
                    if (selected is Int) {
                        saveUseDeviceBuffer(false)
                        Sequencer.FLUID_SYNTH.changeEngineBufferSize(selected)
                        findViewById<TextView>(R.id.currentBufferSizeView).text =
                            selected.toString()
                        saveCustomBufferSize(selected)
                        // Make sure the switch is off
                        if (findViewById<Switch>(R.id.useDeviceBufferSw).isChecked) {
                            // The switch listener is removed while unchecking the switch, so the
                            // change does not run saveUseDeviceBuffer again. It is then reattached
                            // so later user toggles still work.
                            findViewById<Switch>(R.id.useDeviceBufferSw)
                                .setOnCheckedChangeListener(null)
                            findViewById<Switch>(R.id.useDeviceBufferSw).isChecked = false
                            findViewById<Switch>(R.id.useDeviceBufferSw)
                                .setOnCheckedChangeListener(useDeviceBufferSwListener)
                        }
                    }
                }
                override fun onNothingSelected(parent: AdapterView<*>) {}
            }
    }

    // Get default samplerate, buffersize, and the buffer values that are stored in preferences
    fun getRhinoValues() {
        // Reads the same keys that saveUseDeviceBuffer and saveCustomBufferSize write; with
        // nothing stored, it defaults to device mode and 192 frames.
        val prefsHandler = PrefsHandler(this)
        useDeviceBuffer = prefsHandler.optionSetting.getBoolean("useDeviceBuffer", true)
        customBufferSize = prefsHandler.optionSetting.getInt("customBufferSize", 192)

        // Get the sample rate and buffer size
        val am = getSystemService(Context.AUDIO_SERVICE) as AudioManager
        // AudioManager returns both properties as decimal strings, for example "48000" and "192",
        // which are parsed to Int here.
        rhinoSampleRate = am.getProperty(AudioManager.PROPERTY_OUTPUT_SAMPLE_RATE).toInt()
        deviceBufferSize = am.getProperty(AudioManager.PROPERTY_OUTPUT_FRAMES_PER_BUFFER).toInt()

        // Example: if the device reports 240, the stored custom size is 128 and useDeviceBuffer is
        // false, the result is 128.
        rhinoBufferSize = if (useDeviceBuffer) deviceBufferSize else customBufferSize
    }

    /**
     * The switch and spinner listeners both go through this method, so the field and the stored
     * flag are updated together. saveCustomBufferSize does the same for the custom size.
     */
    fun saveUseDeviceBuffer(useDeviceBufferIn: Boolean) {
        useDeviceBuffer = useDeviceBufferIn
        optionEditor.putBoolean("useDeviceBuffer", useDeviceBuffer).apply()
    }

    fun saveCustomBufferSize(customBufferSizeIn: Int) {
        customBufferSize = customBufferSizeIn
        optionEditor.putInt("customBufferSize", customBufferSize).apply()
    }

    /**
     * A visible buffer popup consumes the first Back press and is hidden at once, without
     * popAnimate; Back leaves the screen only when the popup is not visible.
     */
    override fun onBackPressed() {
        var fragmentEvent = false

        if (findViewById<LinearLayout>(R.id.bufferPopup).visibility == View.VISIBLE) {
            fragmentEvent = true
            findViewById<LinearLayout>(R.id.bufferPopup).visibility = View.GONE
        }
        if (!fragmentEvent) super.onBackPressed()
    }
}
