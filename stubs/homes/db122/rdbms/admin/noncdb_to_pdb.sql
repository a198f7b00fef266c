Rem Stand-in for the script that turns a non-CDB plugged into a CDB into a
Rem proper PDB; runs in that PDB.
exec standin_noncdb_to_pdb
