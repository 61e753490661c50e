# Stand-in for the running process that DiagnosticUtil diagnoses: an idle JVM whose command line
# ends with the launcher name from the grep pattern in DiagnosticUtil.getPid, a space and the type.
# Usage: bash stubs/diagnosed-process.sh <type>
set -euo pipefail

stubs=$(cd "$(dirname "$0")" && pwd)

launcher=$(sed -n "s/.*grep '\[\(.\)\]\([^ ]*\) .*/\1\2/p" "$stubs/../src/main/java/com/ixnemex/DiagnosticUtil.java")

exec java "$stubs/IdleProcess.java" "$launcher" "$1"
