#!/usr/bin/env bash
# Stand-in for the sound card: a private PulseAudio server, with a null sink "spk" as the speaker
# (the default sink) and a null sink "mic" whose monitor is the microphone (the default source).
# It runs the command it is given inside it, then stops the server. The JDK reaches it through
# the ALSA "default" device.
#   bash stubs/pulse.sh COMMAND...
# Inside it, `paplay -d mic x.wav` speaks into the microphone and
# `parecord --latency-msec=20 -d spk.monitor --rate=24000 --channels=1 --file-format=wav out.wav`
# records the speaker (with its default latency, the sound may not reach the file).
set -u
dir=$(mktemp -d)
export HOME=$dir XDG_RUNTIME_DIR=$dir/run XDG_CONFIG_HOME=$dir/config XDG_CACHE_HOME=$dir/cache
export PULSE_SERVER=unix:$dir/pulse.sock
mkdir -p "$XDG_RUNTIME_DIR" "$XDG_CONFIG_HOME" "$XDG_CACHE_HOME"
cat > "$dir/default.pa" <<PA
load-module module-native-protocol-unix socket=$dir/pulse.sock auth-anonymous=1
load-module module-null-sink sink_name=spk rate=24000 channels=1
load-module module-null-sink sink_name=mic rate=16000 channels=1
set-default-sink spk
set-default-source mic.monitor
PA
pulseaudio -n -F "$dir/default.pa" --daemonize=yes --exit-idle-time=-1 --disallow-exit \
    --realtime=no --high-priority=no --disable-shm=yes || exit 1
for _ in $(seq 50); do pactl info >/dev/null 2>&1 && break; sleep 0.1; done
"$@"
rc=$?
pulseaudio --kill
rm -rf "$dir"
exit $rc
