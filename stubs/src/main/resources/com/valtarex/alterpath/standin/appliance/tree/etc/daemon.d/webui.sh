# Stand-in appliance: start settings of the web server, read by daemon.sh and manageService.sh
ENABLE=YES
