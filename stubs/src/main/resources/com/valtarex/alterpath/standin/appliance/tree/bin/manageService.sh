#!/bin/sh
# Stands in for the appliance's manageService.sh: "WEB STATUS" prints YES or NO from
# /etc/daemon.d/webui.sh; "WEB YES|NO" changes it and starts or stops the web server.
echo "$0 $*" >> /var/log/standin.log
f=/etc/daemon.d/webui.sh
if [ "$1" != WEB ]; then
    echo "manageService.sh: unknown service $1" >&2
    exit 1
fi
case "$2" in
STATUS) sed -n 's/^ENABLE=//p' $f ;;
YES) sed -i 's/^ENABLE=.*/ENABLE=YES/' $f && /bin/daemon.sh restart WEB ;;
NO) sed -i 's/^ENABLE=.*/ENABLE=NO/' $f && /bin/daemon.sh stop WEB ;;
*) echo "usage: manageService.sh WEB STATUS|YES|NO" >&2; exit 1 ;;
esac
