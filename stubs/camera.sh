#!/usr/bin/env bash
# Stand-in for the Wireless Video Camera and its serial bridge, a device this project does not rebuild.
# It makes a socat pseudo-terminal pair, prints the end the host program opens, and writes into the other
# end each file named on its command line framed as DataAnalyzer reads it: 00 00 BE 36, the file, AA 55 A5 5A.
# The files go in turn, 3 s apart, until the stand-in is stopped (Ctrl-C); then the pair is removed.
# Usage: stubs/camera.sh frame.bmp [frame.bmp ...]
set -eu
dir=$(mktemp -d)
trap 'kill $(jobs -p) 2>/dev/null; rm -rf "$dir"' EXIT
trap 'exit 0' INT TERM
socat pty,raw,echo=0,link="$dir/host" pty,raw,echo=0,link="$dir/camera" &
while [ ! -e "$dir/camera" ]; do sleep 0.1; done
echo "Port for the host program: $dir/host"
while true; do
    for f in "$@"; do
        printf '\x00\x00\xbe\x36'; cat "$f"; printf '\xaa\x55\xa5\x5a'
        sleep 3
    done
done > "$dir/camera" &
wait
