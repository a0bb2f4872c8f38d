#!/bin/bash
# Starts the app in its host (Robolectric) with the stand-in service, prints the screen and saves a screenshot.
set -e
cd "$(dirname "$0")/.."
mvn -B -q test -Dtest=AppLauncher -Dsurefire.failIfNoSpecifiedTests=false -Dsurefire.useFile=false
