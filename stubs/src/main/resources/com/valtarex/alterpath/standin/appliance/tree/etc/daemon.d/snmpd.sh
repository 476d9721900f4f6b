# Stand-in appliance: start settings of the SNMP agent, read by daemon.sh
ENABLE=YES
