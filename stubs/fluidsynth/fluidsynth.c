/* Stand-in for the native FluidSynth synth: sounds nothing; each call appends "name args" to $FLUIDSYNTH_LOG. */
#include <jni.h>
#include <fcntl.h>
#include <stdarg.h>
#include <stdio.h>
#include <stdlib.h>
#include <unistd.h>

static void L(const char *fmt, ...) {
    const char *path = getenv("FLUIDSYNTH_LOG");
    char line[4608];
    va_list ap;
    int n, fd;
    if (!path || !*path) return;
    va_start(ap, fmt);
    n = vsnprintf(line, sizeof line - 1, fmt, ap);
    va_end(ap);
    if (n < 0) return;
    if (n > (int)sizeof line - 2) n = sizeof line - 2;
    line[n++] = '\n';
    /* one write with O_APPEND: lines from many threads never interleave */
    if ((fd = open(path, O_WRONLY | O_CREAT | O_APPEND, 0644)) < 0) return;
    if (write(fd, line, n) < 0) {}
    close(fd);
}

#define FN(c, t, n, ...) JNIEXPORT t JNICALL Java_com_alnetec_sequencer_midi_##c##_##n(JNIEnv *env, jobject self, ##__VA_ARGS__)
#define V0(c, n) FN(c, void, n) { L(#n); }
#define V1(c, n) FN(c, void, n, jint a) { L(#n " %d", a); }
#define V2(c, n) FN(c, void, n, jint a, jint b) { L(#n " %d %d", a, b); }
#define V3(c, n) FN(c, void, n, jint a, jint b, jint d) { L(#n " %d %d %d", a, b, d); }
#define S1(c, n) FN(c, void, n, jstring s) { \
    const char *p = (*env)->GetStringUTFChars(env, s, NULL); L(#n " %s", p); (*env)->ReleaseStringUTFChars(env, s, p); }

FN(FluidSynth, jboolean, createEngine) { L("createEngine"); return JNI_TRUE; }
FN(FluidSynth, jboolean, isAAudioSupported) { L("isAAudioSupported"); return JNI_FALSE; }
FN(FluidSynth, jboolean, setAPI, jint a) { L("setAPI %d", a); return JNI_TRUE; }
FN(FluidSynth, void, setEffectOn, jboolean on) { L("setEffectOn %s", on ? "true" : "false"); }
V0(FluidSynth, deleteEngine)
V2(FluidSynth, initRhinoValues)
V1(FluidSynth, changeEngineBufferSize)
S1(FluidSynth, initiate)
V0(FluidSynth, resumeEngine)
V0(FluidSynth, puaseEngine)
V0(FluidSynth, stopMidi)
S1(FluidSynth, playMidi)
V1(FluidSynth, setPlaybackDeviceId)
V0(FluidSynth, destroySynth)

V2(Event, volumeChange)
V2(Event, pitchBend)
V1(Event, allNoteOff)
V2(Event, noteOff)
V3(Event, noteOn)
V1(Event, changeMasterVol)
V2(Event, bankChange)
V2(Event, programChange)
V3(Event, pedalControl)
V1(Event, allSoundOff)
V1(Event, allControlOff)
V2(Event, setPitchBendRange)
V3(Event, controlChange)
