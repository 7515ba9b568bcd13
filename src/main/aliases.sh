#!/bin/sh
# Writes target/AndroidManifest.xml: src/main/AndroidManifest.xml with, at its "aliases" marker, one
# disabled launcher alias per icon that Reminder.updateIcon can enable, Icon_<theme>_<state>_<day>.
set -e
mkdir -p target
for theme in purple gold silver pink; do
  for state in e w x; do
    if [ "$state" = x ]; then days=0; else days=$(seq 0 90); fi
    for day in $days; do
      echo "        <activity-alias android:name=\".Icon_${theme}_${state}_${day}\" android:enabled=\"false\"" \
        "android:exported=\"true\" android:icon=\"@drawable/icon_${theme}_${state}\" android:targetActivity=\".MainActivity\">" \
        "<intent-filter><action android:name=\"android.intent.action.MAIN\" />" \
        "<category android:name=\"android.intent.category.LAUNCHER\" /></intent-filter></activity-alias>"
    done
  done
done > target/aliases.xml
sed -e '/<!-- aliases:/r target/aliases.xml' src/main/AndroidManifest.xml > target/AndroidManifest.xml
