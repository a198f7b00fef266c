Rem Stand-in for the script that recompiles the invalid objects of the
Rem database, with the number of parallel processes as first argument.
begin
  utl_recomp.recomp_parallel(&1);
end;
/
