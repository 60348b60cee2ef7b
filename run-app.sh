#!/bin/sh
# Launch the app's launcher Activity under Robolectric (outside `mvn test`):
# prints the text on screen.
set -e
cd "$(dirname "$0")"
mvn -q -B test-compile dependency:build-classpath -Dmdep.includeScope=test -Dmdep.outputFile=target/test.classpath
exec java -Drobolectric.usePreinstrumentedJars=false \
  -cp "target/test-classes:target/classes:target/aar/monitor/classes.jar:$(cat target/test.classpath)" \
  prinodor.weathernightdockpro.RunApp "$@"
