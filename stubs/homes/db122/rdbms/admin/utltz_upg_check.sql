Rem Stand-in for the script that checks which time zone file the database
Rem can move to: the newest one this home ships.
select 'Time zone file of the database: ' || version from v$timezone_file;
prompt Newest time zone file of this home: 26
