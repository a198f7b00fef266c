Rem Stand-in for the script that starts an internal session of the home's
Rem scripts.
alter session set "_oracle_script"=true;
