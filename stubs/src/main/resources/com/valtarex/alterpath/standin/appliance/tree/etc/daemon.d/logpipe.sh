# Stand-in appliance: start settings of logpipe, read by daemon.sh
ENABLE=NO
