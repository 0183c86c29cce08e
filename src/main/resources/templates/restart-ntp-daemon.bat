@echo off
net stop ntp
net start ntp
