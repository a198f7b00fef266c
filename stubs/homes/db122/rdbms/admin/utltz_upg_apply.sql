Rem Stand-in for the script that upgrades the time zone file of the database
Rem to the newest one this home ships.
variable tz_errors number
exec dbms_dst.begin_upgrade(26)
exec dbms_dst.end_upgrade(:tz_errors)
select 'Time zone file of the database: ' || version from v$timezone_file;
