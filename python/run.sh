#!/bin/sh
# Runs the parser script with the given Python command: run.sh <python command> <file>
exec "$1" "$(dirname "$0")/parse_tree.py" "$2"
