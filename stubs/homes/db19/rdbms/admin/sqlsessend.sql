Rem Stand-in for the script that ends an internal session of the home's
Rem scripts.
alter session set "_oracle_script"=false;
