#!/bin/bash
# STAND-IN for the page's browser: IcedTea-Web hands it every showDocument URL (redirects and javascript: alike),
# and it only logs each one, one a line, to $BROWSER_LOG.
echo "$(date '+%F %T') $1" >> "${BROWSER_LOG:-/tmp/browser.log}"
