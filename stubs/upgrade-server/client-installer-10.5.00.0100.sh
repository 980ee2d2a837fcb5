#!/bin/sh
# Stand-in client installer: leaves its trace beside itself, in the download directory.
echo "client 10.5.00.0100 installed $(date)" > "$(dirname "$0")/client-installer.trace"
