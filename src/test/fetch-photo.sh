#!/bin/sh
# Puts a real face photo for the tests into $1: astronaut.png from Debian's python3-skimage.
set -eu
[ -f "$1/astronaut.png" ] && exit 0
mkdir -p "$1/deb" && cd "$1/deb"
apt-get download python3-skimage >/dev/null
dpkg -x python3-skimage_*.deb x
cp "$(find x -name astronaut.png | head -n 1)" ../astronaut.png
