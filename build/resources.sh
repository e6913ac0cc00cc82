#!/bin/sh
# Unpacks the AAR dependencies copied to target/aar, puts their classes on the class path
# (target/classes) and links the app's and their resources with aapt into target/resources.ap_,
# generating R for the app, for every library package and for the app's packages that use R
# without importing it.
set -e
cd "$(dirname "$0")/.."
t=target
pkgs=com.branotix.fenvazo.ui.pals:com.branotix.ilib.service:app.dashboard:app.training:com.branotix.bluetooth.le.profile.jpod:app.club:com.branotix.fenvazo.ui.inspect:com.branotix.fenvazo.ui:com.branotix.fenvazo.ui.settings:com.branotix.fenvazo.ui.setupwizard:app.dialog:com.branotix.fenvazo.ui.training_plan:app.ble.gatt:ui.dialog:com.branotix.fenvazo.ui.history:app.fitness:com.fenvazo.ui.workout:app.picker:app.history:com.branotix.bluetooth.le.profile.commands:ble:app.util:component:com.branotix.ilib.share.sns.strava:com.branotix.ilib.share.sns:app.summary:app.sensor.ble:ui.remotedisplay:mqtt:com.branotix.ilib.share.sns.google:com.branotix.ilib.share.sns.facebook:app.drivebackup:com.branotix.fenvazo.ui.dashboard:com.branotix.fenvazo.ui.chart:app.location.gps:googlefit:qrcode:net.ixvito:googlefit2:compat.resources:app.settings.ui:app.heartrate:app.core:app.common:app.ble
libs=
for f in $t/aar/*.aar; do
  n=${f%.aar}
  rm -rf "$n"; mkdir -p "$n"
  (cd "$n" && jar xf "../$(basename "$f")")
  mkdir -p $t/classes
  [ -f "$n/classes.jar" ] && (cd $t/classes && jar xf "../../$n/classes.jar")
  pkgs="$pkgs:$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$n/AndroidManifest.xml" | head -1)"
  if [ -d "$n/res" ]; then
    # aapt 1 reads neither <id name=…/> nor attributes newer than its framework
    find "$n/res" -name '*.xml' -exec sed -i -E 's#<id name="([^"]*)"[[:space:]]*/>#<item type="id" name="\1"/>#g; /android:lStar/d' {} +
    libs="$libs -S $n/res"
  fi
done
mkdir -p $t/generated-sources/r
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml -S src/main/res -A src/main/assets $libs \
  -I /usr/share/android-framework-res/framework-res.apk -J $t/generated-sources/r -F $t/resources.ap_ \
  --extra-packages "$pkgs"
