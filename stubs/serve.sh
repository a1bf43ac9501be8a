#!/bin/sh
# Stand-in for the update server: packs the stand-in application (stubs/app) into
# stubs/www/app.jar and serves that folder on http://localhost:8000/.
set -e
cd "$(dirname "$0")"
mkdir -p www/classes
javac -d www/classes app/GBApp.java
cp app/message.txt www/classes/
jar cf www/app.jar -C www/classes .
cd www
exec python3 -m http.server 8000
