#!/bin/sh
# Stands in for the appliance's daemon.sh: start|stop|restart <SERVICE>. A service whose
# /etc/daemon.d file says ENABLE=NO does not start. The running ones are listed in
# /var/run/standin/daemons (pid command), which ps shows; PMD's start runs /bin/pmd, DHCP's
# writes its lease to /etc/dhcpcd-eth0.save.
echo "$0 $*" >> /var/log/standin.log
D=/var/run/standin/daemons
enable=
case "$2" in
SNMP) cmd="/sbin/snmpd -c /etc/snmp/snmpd.conf"; enable=/etc/daemon.d/snmpd.sh ;;
LOGPIPE) cmd="/bin/logpipe -f /etc/logpipe/logpipe.conf"; enable=/etc/daemon.d/logpipe.sh ;;
WEB) cmd="/bin/webs"; enable=/etc/daemon.d/webui.sh ;;
EVTGEN) cmd="/bin/evtgen -f /etc/event_notif.conf" ;;
ADSAP2) cmd="/bin/adsap2 -f /etc/adsap2.conf" ;;
NET) cmd="/usr/sbin/inetd /etc/inetd.conf" ;;
LOG) cmd="/sbin/syslog-ng -f /etc/syslog-ng/syslog-ng.conf" ;;
PMD) cmd="/bin/pmd" ;;
DHCP) cmd="/sbin/dhcpcd eth0" ;;
GETTY) cmd="/sbin/mgetty -x 0 ttyM1" ;;
KVMD) cmd="/bin/kvmd -f /etc/kvmd.conf" ;;
*) echo "daemon.sh: unknown service $2" >&2; exit 1 ;;
esac
touch $D
stop() {
    awk -v c="$cmd" 'substr($0, index($0, " ") + 1) != c' $D > $D.new && mv -f $D.new $D
}
start() {
    if [ -n "$enable" ] && grep -q '^ENABLE=NO' $enable; then
        return 0
    fi
    if [ "$2" = PMD ]; then
        /bin/pmd || return 1
    fi
    if [ "$2" = DHCP ]; then
        # the lease: the appliance's own address (the last eth_ip line, commented out or not)
        a=$(awk '$1 ~ /^#?conf.eth_ip$/ {v = $2} END {print v}' /etc/portslave/pslave.conf)
        printf 'IPADDR=%s\nNETMASK=255.0.0.0\nGATEWAY=127.0.0.1\n' "$a" > /etc/dhcpcd-eth0.save
    fi
    pid=$(( $(cat /var/run/standin/lastpid 2>/dev/null || echo 100) + 1 ))
    echo $pid > /var/run/standin/lastpid
    echo "$pid $cmd" >> $D
}
case "$1" in
start) stop; start "$@" ;;
stop) stop ;;
restart) stop; start "$@" ;;
*) echo "usage: daemon.sh start|stop|restart <service>" >&2; exit 1 ;;
esac
