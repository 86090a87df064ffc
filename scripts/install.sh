#!/usr/bin/env bash
# Installs what a clean machine lacks for the build: Debian's aapt, framework resources and unzip,
# and Capacitor's Android core from package-lock.json.
set -euo pipefail
cd "$(dirname "$0")/.."
missing=()
command -v aapt >/dev/null || missing+=(aapt)
command -v unzip >/dev/null || missing+=(unzip)
[ -f /usr/share/android-framework-res/framework-res.apk ] || missing+=(android-framework-res)
if [ ${#missing[@]} -gt 0 ]; then
  apt-get update -qq
  DEBIAN_FRONTEND=noninteractive apt-get install -y -qq "${missing[@]}"
fi
npm ci --no-audit --no-fund
