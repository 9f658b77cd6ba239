#!/bin/sh
# System action of conf/daemons/rows.sql: EventHandlerDaemon passes the event data as the arguments.
echo "$(date +%s) $*" >> target/daemons/system-actions.log
