Rem Stand-in for the upgrade script of a database home. The stand-in
Rem catctl.pl of this folder plays the whole upgrade; this script is only
Rem named to it.
prompt catupgrd.sql is run through catctl.pl
