Rem Stand-in for the script that checks the objects that depend on other
Rem objects after a recompilation: reports the invalid objects left.
select owner || '.' || object_name || ' (' || object_type || ')' from dba_objects where status = 'INVALID';
