#!/bin/sh
# Writes the example configuration of the program for the stand-in database
# homes of this checkout (stubs/homes/db122 as source, stubs/homes/db19 as
# target) and the stand-in databases ORCL (a non-CDB) and CDB1 (a CDB with
# PDB1 and PDB2) described in stubs/data. The program starts the homes'
# programs from other working folders, so the paths are written absolute.
# Usage: make_config.sh [config file]   (default: stubs/example/example.cfg)
stubs=$(cd "$(dirname "$0")/.." && pwd)
cfg=${1:-$stubs/example/example.cfg}
logs=$stubs/example/logs
cat > "$cfg" <<CFG
# Example configuration: the stand-in databases ORCL and CDB1 (stubs/data),
# from the stand-in 12.2 home to the stand-in 19 home (stubs/homes).
global.autoupg_log_dir=$logs

upg1.dbname=ORCL
upg1.sid=ORCL
upg1.source_home=$stubs/homes/db122
upg1.target_home=$stubs/homes/db19
upg1.log_dir=$logs
upg1.upgrade_node=localhost
upg1.start_time=NOW
upg1.restoration=yes

upg2.dbname=CDB1
upg2.sid=CDB1
upg2.source_home=$stubs/homes/db122
upg2.target_home=$stubs/homes/db19
upg2.log_dir=$logs
upg2.upgrade_node=localhost
upg2.start_time=NOW
upg2.pdbs=*
upg2.restoration=yes
CFG
echo "$cfg"
