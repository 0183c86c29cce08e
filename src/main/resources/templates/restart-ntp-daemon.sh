#!/bin/sh
systemctl restart ntp
