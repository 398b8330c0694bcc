#!/usr/bin/env bash
# Stand-in for the app's server: (re)makes its small library in stubs/library/ (the files are committed).
# Needs Debian's sox and lame (apt-get install -y sox lame) and a JDK (for the cover JPEG).
#   theoutskirtsmp3s/            short MP3s: 44.1 kHz, 96 kbps CBR with LAME's Info header, tones whose loudness varies
#   theoutskirtsmp3s/*.srt|.SRT  lyrics beside two songs
#   App/{Stable,Dev,Oldbuilds}/  placeholder APKs named like TheOutskirtsPlayer-build-NN.apk
set -euo pipefail
cd "$(dirname "$0")/library"
M=theoutskirtsmp3s
T=$(mktemp -d); trap 'rm -rf "$T"' EXIT
mkdir -p "$M/Rock/Live" "$M/Jazz" App/Stable App/Dev App/Oldbuilds

# a plain one-colour placeholder cover (JPEG, well over 100 bytes)
cat > "$T/Cover.java" <<'EOF'
public class Cover { public static void main(String[] a) throws Exception {
  var img = new java.awt.image.BufferedImage(160, 160, java.awt.image.BufferedImage.TYPE_INT_RGB);
  var g = img.createGraphics(); g.setColor(new java.awt.Color(0x2E5E8C)); g.fillRect(0, 0, 160, 160); g.dispose();
  javax.imageio.ImageIO.write(img, "jpg", new java.io.File(a[0])); } }
EOF
java -Djava.awt.headless=true "$T/Cover.java" "$T/cover.jpg"

# song <path> <seconds> <sox synth tones...> [-- extra lame options]
song() {
  local out="$M/$1" secs=$2; shift 2
  local tones=() lameopt=()
  while [ $# -gt 0 ] && [ "$1" != -- ]; do tones+=("$1"); shift; done
  [ $# -gt 0 ] && { shift; lameopt=("$@"); }
  sox -R -n -r 44100 -c 2 -b 16 "$T/s.wav" synth "$secs" "${tones[@]}" tremolo 0.7 85 fade q 1.5 "$secs" 1 gain -2
  local title; title=$(basename "$out" .mp3)
  lame --quiet -b 96 --cbr --resample 44.1 --id3v2-only --tt "$title" --ta "The Outskirts (stand-in)" \
    --tc "stand-in test library of the app's stand-in server" "${lameopt[@]}" "$T/s.wav" "$out"
}
song "Outskirts Intro.mp3"      5 sine 330 sine 495 -- --ti "$T/cover.jpg"
# LAME marks the APIC picture as "other" (0): make it a front cover (3), the byte after "APIC", its header and "\0image/jpeg\0"
pos=$(grep -abo APIC "$M/Outskirts Intro.mp3" | head -1 | cut -d: -f1)
printf '\x03' | dd of="$M/Outskirts Intro.mp3" bs=1 seek=$((pos + 22)) conv=notrunc status=none
song "Rain & Thunder.mp3"       6 sine 220 triangle 277
song "Rock/Night Drive.mp3"     7 sine 196 square 294
song "Rock/Live/Encore Live.mp3" 5 sine 440 sine 660
song "Jazz/Blue Hour.mp3"       6 triangle 262 sine 392

cat > "$M/Rock/Night Drive.srt" <<'EOF'
1
00:00:00,400 --> 00:00:02,000
(stand-in lyrics from the app's stand-in server)

2
00:00:02,200 --> 00:00:04,200
Night drive, the road hums along

3
00:00:04,400 --> 00:00:06,600
Lights of the outskirts, one more song
EOF
cat > "$M/Jazz/Blue Hour.SRT" <<'EOF'
1
00:00:00,500 --> 00:00:02,500
(stand-in lyrics, upper-case .SRT)

2
00:00:03,000 --> 00:00:05,500
Blue hour, slow and low
EOF

for b in Stable/31 Stable/33 Dev/34 Oldbuilds/20; do
  printf "Stand-in APK placeholder from the app's stand-in server: TheOutskirtsPlayer build %s (%s), not an installable package.\n" \
    "${b#*/}" "${b%/*}" > "App/${b%/*}/TheOutskirtsPlayer-build-${b#*/}.apk"
done
ls -lR .
