# Stand-in for the database's data dictionary: computes the dynamic
# performance views (V$...) and dictionary views (DBA_..., CDB_..., REGISTRY$
# ...) from the data file and the state, for the container the session is in,
# and the functions whose result depends on the database (SYS_CONTEXT,
# DBMS_STATS.GET_PREFS, DBMS_REGISTRY.*, DBMS_PDB.CHECK_PLUG_COMPATIBILITY).
# A view the data file defines ([view NAME]) replaces the computed one; a
# view nobody defines has no rows.
package AuStub::Dict;

use strict;
use warnings;
use Sys::Hostname qw(hostname);
use AuStub::Sql;

sub ora { AuStub::Sql::ora(@_) }

# ---------------------------------------------------------------------------
# helpers
# ---------------------------------------------------------------------------
# Table from a column spec ("NAME VALUE TYPE:N") and rows given as arrays.
sub mk {
    my ($spec, @rows) = @_;
    my (@cols, %types);
    for (split ' ', $spec) {
        my ($c, $t) = split /:/;
        push @cols, $c;
        $types{$c} = $t // 'S';
    }
    my @r;
    for my $row (@rows) { my %h; @h{@cols} = @$row; push @r, \%h }
    return { cols => \@cols, types => \%types, rows => \@r };
}

sub data_table {
    my ($t) = @_;
    my %types;
    for my $c (@{ $t->{cols} }) {
        my @v = grep { defined } map { $_->{$c} } @{ $t->{rows} };
        $types{$c} = (@v && !grep { !AuStub::Sql::is_num($_) } @v) ? 'N' : 'S';
    }
    return { cols => [@{ $t->{cols} }], types => \%types, rows => [map { {%$_} } @{ $t->{rows} }] };
}

sub checksum { my $n = 0; $n = ($n * 31 + ord) % 4000000000 for split //, $_[0]; return $n + 100000000 }

sub date_of { my ($epoch) = @_; my ($e) = ($epoch // time) =~ /^(\d+)/; return AuStub::Sql::epoch_to_date_local($e) }

sub con_dir {
    my ($s, $con) = @_;
    my $db = $s->{data}{db}{db_name};
    my $base = $s->{home}->oracle_base;
    return "$base/oradata/$db" if !$s->is_cdb || $con eq 'CDB$ROOT';
    (my $c = $con) =~ s/\W/_/g;
    return "$base/oradata/$db/$c";
}

# Data file of the database a container's contents come from (a PDB plugged in
# from another database's description carries that database's data).
sub con_data {
    my ($s, $st, $con) = @_;
    my $p = $s->is_cdb ? $s->pdb_info($st, $con) : {};
    if ($p->{from_sid}) {
        my $path = AuStub::Data::path_for($p->{from_sid});
        return AuStub::Data::load($path) if $path;
    }
    return $s->{data};
}

sub data_con_key {
    my ($s, $st, $con) = @_;
    my $p = $s->is_cdb ? $s->pdb_info($st, $con) : {};
    return $p->{from_sid} ? '' : $con;
}

# ---------------------------------------------------------------------------
# view lookup
# ---------------------------------------------------------------------------
my %FIXED_ONLY_STARTED = map { $_ => 1 } qw(V$INSTANCE V$VERSION V$PARAMETER V$PARAMETER2 V$SYSTEM_PARAMETER V$SYSTEM_PARAMETER2
    V$SPPARAMETER V$PROCESS V$SESSION V$OPTION V$NLS_PARAMETERS V$SGA);

my %VIEWS;
# Views computed from the data file's rows of the same view plus what
# statements changed (tables created, objects compiled).
my %MERGING = map { $_ => 1 } qw(DBA_OBJECTS DBA_INVALID_OBJECTS DBA_TABLES);

sub view {
    my ($s, $st, $name, $schema) = @_;
    $name = uc $name;
    if ($name =~ /^G?V_?\$/) {
        $s->need_mounted($st) unless $FIXED_ONLY_STARTED{ $name =~ s/^G//r };
    } else {
        $s->need_open($st);
    }
    return view_in($s, $st, $name, $schema, $s->{con});
}

sub view_in {
    my ($s, $st, $name, $schema, $con) = @_;
    $name =~ s/^(G?V)_\$/$1\$/;
    my $d = con_data($s, $st, $con);
    if ((my $v = $d->{views}{$name}) && !$MERGING{$name}) {
        my $t = $v->{ data_con_key($s, $st, $con) } // $v->{''};
        return data_table($t) if $t;
    }
    if ($name =~ /^GV\$(.*)$/) {
        my $t = view_in($s, $st, "V\$$1", $schema, $con) or return undef;
        unshift @{ $t->{cols} }, 'INST_ID';
        $t->{types}{INST_ID} = 'N';
        $_->{INST_ID} = 1 for @{ $t->{rows} };
        return $t;
    }
    if (my $b = $VIEWS{$name}) { return $b->($s, $st, $con, $d) }
    if (my $t = created_table($s, $st, $con, $name, $schema)) { return $t }
    if ($name =~ /^CDB_(.*)$/) { return cdb_view($s, $st, "DBA_$1", $schema) }
    return undef;
}

sub created_table {
    my ($s, $st, $con, $name, $schema) = @_;
    my $tabs = $st->{db}{tables}{$con} or return undef;
    my $t;
    if (defined $schema) { $t = $tabs->{"$schema.$name"} }
    else { $t = $tabs->{"SYS.$name"}; ($t) = map { $tabs->{$_} } grep { /\.\Q$name\E$/ } sort keys %$tabs unless $t }
    return undef unless $t;
    return { cols => [@{ $t->{cols} }], types => { %{ $t->{types} || {} } }, rows => [map { {%$_} } @{ $t->{rows} }] };
}

# CDB_x: the rows of DBA_x of every open container (from the root), or of the
# current one, with their CON_ID.
sub cdb_view {
    my ($s, $st, $dba, $schema) = @_;
    my @cons = ($s->is_cdb && $s->{con} eq 'CDB$ROOT') ? grep { $s->con_is_open($st, $_->[0]) } $s->containers($st)
             : ([$s->{con}, $s->con_id($st, $s->{con}) // 0]);
    my $out;
    for my $c (@cons) {
        my $t = view_in($s, $st, $dba, $schema, $c->[0]) or next;
        $out //= { cols => [grep { $_ ne 'CON_ID' } @{ $t->{cols} }], types => { %{ $t->{types} } }, rows => [] };
        for my $r (@{ $t->{rows} }) { push @{ $out->{rows} }, { %$r, CON_ID => $c->[1] } }
    }
    return undef unless $out;
    push @{ $out->{cols} }, 'CON_ID';
    $out->{types}{CON_ID} = 'N';
    return $out;
}

# ---------------------------------------------------------------------------
# instance and database
# ---------------------------------------------------------------------------
$VIEWS{'V$INSTANCE'} = sub {
    my ($s, $st) = @_;
    my $i = $st->{instance};
    my $h = $s->{home};
    my $db = $s->{data}{db};
    my $archiver = ($st->{db}{log_mode} eq 'ARCHIVELOG' && $i->{status} =~ /^OPEN/) ? 'STARTED' : 'STOPPED';
    return mk('INSTANCE_NUMBER:N INSTANCE_NAME HOST_NAME VERSION VERSION_LEGACY VERSION_FULL STARTUP_TIME:D STATUS PARALLEL THREAD#:N '
            . 'ARCHIVER LOG_SWITCH_WAIT LOGINS SHUTDOWN_PENDING DATABASE_STATUS INSTANCE_ROLE ACTIVE_STATE BLOCKED CON_ID:N '
            . 'INSTANCE_MODE EDITION FAMILY DATABASE_TYPE',
        [1, $s->{sid}, $db->{host_name} // hostname(), $h->{version}, $h->{version}, ($h->{major} >= 18 ? $h->{version_full} : undef),
         date_of($i->{started}), $i->{status}, 'NO', 1, $archiver, undef, ($i->{restricted} ? 'RESTRICTED' : 'ALLOWED'), 'NO',
         'ACTIVE', 'PRIMARY_INSTANCE', 'NORMAL', 'NO', 0, 'REGULAR', $db->{edition}, undef, 'SINGLE']);
};

$VIEWS{'V$DATABASE'} = sub {
    my ($s, $st, $con) = @_;
    my $db = $s->{data}{db};
    my $cid = ($s->is_cdb && $con ne 'CDB$ROOT') ? $s->con_id($st, $con) : 0;
    my $dbid = $db->{dbid} // checksum($db->{db_name});
    return mk('DBID:N NAME CREATED:D RESETLOGS_CHANGE#:N LOG_MODE CHECKPOINT_CHANGE#:N CONTROLFILE_TYPE OPEN_RESETLOGS OPEN_MODE '
            . 'PROTECTION_MODE PROTECTION_LEVEL DATABASE_ROLE GUARD_STATUS FORCE_LOGGING PLATFORM_ID:N PLATFORM_NAME FLASHBACK_ON '
            . 'DB_UNIQUE_NAME SUPPLEMENTAL_LOG_DATA_MIN CURRENT_SCN:N SWITCHOVER_STATUS CDB CON_ID:N CON_DBID:N',
        [$dbid, $db->{db_name}, $db->{created} // '2017-01-26 10:00:00', 1, $st->{db}{log_mode}, $st->{db}{scn}, 'CURRENT',
         ($st->{resetlogs} ? 'REQUIRED' : 'NOT ALLOWED'), $s->con_open_mode($st, $con), 'MAXIMUM PERFORMANCE', 'MAXIMUM PERFORMANCE',
         'PRIMARY', 'NONE', uc($db->{force_logging} // 'NO'), $db->{platform_id} // 13, $db->{platform_name} // 'Linux x86 64-bit',
         flashback_on($st), $db->{db_unique_name}, 'NO', $st->{db}{scn} + 10, 'NOT ALLOWED', $db->{cdb}, $cid,
         ($cid > 1 ? checksum($con) : $dbid)]);
};

sub flashback_on {
    my ($st) = @_;
    return 'YES' if $st->{db}{flashback_on} eq 'YES';
    return 'RESTORE POINT ONLY' if grep { $_->{guarantee} eq 'YES' } @{ $st->{restore_points} };
    return 'NO';
}

$VIEWS{'V$FLASHBACK_DATABASE_LOG'} = sub {
    my ($s, $st) = @_;
    my $t = mk('OLDEST_FLASHBACK_SCN:N OLDEST_FLASHBACK_TIME:D RETENTION_TARGET:N FLASHBACK_SIZE:N ESTIMATED_FLASHBACK_SIZE:N CON_ID:N');
    return $t if flashback_on($st) eq 'NO';
    my @rp = @{ $st->{restore_points} };
    return mk('OLDEST_FLASHBACK_SCN:N OLDEST_FLASHBACK_TIME:D RETENTION_TARGET:N FLASHBACK_SIZE:N ESTIMATED_FLASHBACK_SIZE:N CON_ID:N',
              [(@rp ? $rp[0]{scn} : $st->{db}{scn}), (@rp ? $rp[0]{time} : date_of($st->{instance}{started})), 1440,
               AuStub::Db::bytes_of($s->{data}{db}{flashback_size} // '200M'), AuStub::Db::bytes_of($s->{data}{db}{flashback_size} // '200M'), 0]);
};

$VIEWS{'V$ARCHIVE_DEST'} = sub {
    my ($s, $st) = @_;
    my @rows;
    for my $n (1 .. 31) {
        my $raw = AuStub::Db::unquote($s->param($st, "log_archive_dest_$n"));
        my ($dest, $status) = (undef, 'INACTIVE');
        if (defined $raw && $raw ne '') {
            ($dest) = $raw =~ /LOCATION\s*=\s*("[^"]*"|\S+)/i;
            ($dest) = $raw =~ /SERVICE\s*=\s*("[^"]*"|\S+)/i unless defined $dest;
            $dest = AuStub::Db::unquote($dest);
            $status = 'VALID';
        } elsif ($n == 1 && defined $s->recovery_dest($st)) {
            ($dest, $status) = ('USE_DB_RECOVERY_FILE_DEST', 'VALID');
        }
        $status = 'VALID' if $status eq 'VALID' && $st->{db}{log_mode} eq 'ARCHIVELOG';
        push @rows, [$n, "LOG_ARCHIVE_DEST_$n", $status, $dest, 'PRIMARY', 'LOCAL', 0];
    }
    return mk('DEST_ID:N DEST_NAME STATUS DESTINATION TARGET ARCHIVER CON_ID:N', @rows);
};

$VIEWS{'V$OBSOLETE_PARAMETER'} = sub {
    my ($s, $st) = @_;
    my @names = qw(max_enabled_roles sql_trace parallel_server parallel_server_instances hash_join_enabled log_archive_start
                   standby_archive_dest plsql_native_library_dir plsql_native_library_subdir_count plsql_debug
                   plsql_compiler_flags remote_os_roles serial_reuse sql_version always_anti_join always_semi_join
                   db_block_lru_latches drs_start gc_files_to_locks global_context_pool_size);
    return mk('NAME ISSPECIFIED CON_ID:N', map { [$_, (defined $s->param($st, $_) ? 'TRUE' : 'FALSE'), 0] } @names);
};

$VIEWS{'V$VERSION'} = sub {
    my ($s, $st) = @_;
    my $h = $s->{home};
    my $b = $h->banner($s->{data}{db}{edition});
    return mk('BANNER BANNER_FULL BANNER_LEGACY CON_ID:N', [$b, "$b\nVersion $h->{version_full}", $b, 0]) if $h->{major} >= 18;
    my $v = $h->{version};
    return mk('BANNER CON_ID:N', [$b, 0], ["PL/SQL Release $v - Production", 0], ["CORE\t$v\tProduction", 0],
              ["TNS for Linux: Version $v - Production", 0], ["NLSRTL Version $v - Production", 0]);
};

$VIEWS{'V$OPTION'} = sub {
    my ($s) = @_;
    my $ee = $s->{data}{db}{edition} eq 'EE' ? 'TRUE' : 'FALSE';
    return mk('PARAMETER VALUE CON_ID:N', ['Partitioning', $ee, 0], ['Real Application Clusters', 'FALSE', 0],
              ['Database Vault', 'FALSE', 0], ['Label Security', 'FALSE', 0], ['Unified Auditing', 'FALSE', 0],
              ['Flashback Database', $ee, 0], ['OLAP', $ee, 0]);
};

$VIEWS{'V$PROCESS'} = sub {
    my ($s, $st, $con) = @_;
    my $n = $s->{data}{db}{processes_in_use} // 40;
    return mk('ADDR PID:N SPID PNAME USERNAME PROGRAM BACKGROUND CON_ID:N',
              map { [sprintf('%016X', 0x7F000000 + $_), $_, 10000 + $_, ($_ <= 20 ? "P$_" : undef), 'dbuser', "dbuser\@localhost", ($_ <= 20 ? 1 : undef), 0] } 1 .. $n);
};

$VIEWS{'V$SESSION'} = sub {
    my ($s, $st, $con) = @_;
    my $n = $s->{data}{db}{sessions_in_use} // 30;
    return mk('SADDR SID:N SERIAL#:N USERNAME STATUS PROCESS PROGRAM MODULE TYPE COMMAND:N PADDR CON_ID:N',
              map { [sprintf('%016X', 0x7E000000 + $_), $_, 100 + $_, ($_ == 1 ? 'SYS' : undef), ($_ == 1 ? 'ACTIVE' : 'INACTIVE'),
                     10000 + $_, 'dbuser@localhost', ($_ == 1 ? 'sqlplus@localhost' : undef), ($_ == 1 ? 'USER' : 'BACKGROUND'),
                     ($_ == 1 ? 3 : 0), sprintf('%016X', 0x7F000000 + $_), 0] } 1 .. $n);
};

$VIEWS{'V$LOG'} = sub {
    my ($s, $st) = @_;
    return mk('GROUP#:N THREAD#:N SEQUENCE#:N BYTES:N BLOCKSIZE:N MEMBERS:N ARCHIVED STATUS FIRST_CHANGE#:N CON_ID:N',
              [1, 1, 10, 209715200, 512, 1, 'YES', 'INACTIVE', 1, 0], [2, 1, 11, 209715200, 512, 1, 'YES', 'INACTIVE', 2, 0],
              [3, 1, 12, 209715200, 512, 1, 'NO', 'CURRENT', 3, 0]);
};

# ---------------------------------------------------------------------------
# parameters
# ---------------------------------------------------------------------------
sub default_params {
    my ($s, $st) = @_;
    my $h = $s->{home};
    my $db = $s->{data}{db};
    my $base = $h->oracle_base;
    my $dbn = $db->{db_name};
    my @v = split /\./, $h->{version_full};
    my $compat = $h->{major} >= 18 ? "$h->{major}.0.0" : join('.', @v[0 .. 2]);
    return (
        [processes => 300, 3], [sessions => 472, 3], [db_block_size => 8192, 3], [open_cursors => 300, 3],
        [cluster_database => 'FALSE', 1], [compatible => $compat, 2], [db_name => $dbn, 2],
        [db_unique_name => $db->{db_unique_name}, 2], [instance_name => $s->{sid}, 2], [db_domain => undef, 2],
        [db_recovery_file_dest => undef, 2], [db_recovery_file_dest_size => 0, 6], [job_queue_processes => 4000, 3],
        [memory_target => 0, 6], [sga_target => '1536M', 6], [pga_aggregate_target => '512M', 6], [pga_aggregate_limit => '2G', 6],
        [undo_management => 'AUTO', 2], [undo_tablespace => 'UNDOTBS1', 2], [remote_login_passwordfile => 'EXCLUSIVE', 2],
        [audit_trail => 'DB', 2], [audit_file_dest => "$base/admin/" . lc($dbn) . '/adump', 2], [diagnostic_dest => $base, 2],
        [control_files => "'$base/oradata/$dbn/control01.ctl', '$base/fast_recovery_area/$dbn/control02.ctl'", 2],
        [log_archive_dest_1 => undef, 2], [log_archive_format => '%t_%s_%r.dbf', 2],
        [enable_pluggable_database => ($db->{cdb} eq 'YES' ? 'TRUE' : 'FALSE'), 1], [spfile => undef, 2],
        [sec_case_sensitive_logon => 'TRUE', 1], [nls_language => 'AMERICAN', 2], [nls_territory => 'AMERICA', 2],
        [optimizer_features_enable => join('.', @v[0 .. 2], ($h->{major} >= 18 ? () : $v[3])), 2], [db_files => 200, 3],
        [local_listener => undef, 2], [service_names => $db->{db_unique_name}, 2], [dispatchers => '(PROTOCOL=TCP) (SERVICE=' . lc($dbn) . 'XDB)', 2],
        [shared_pool_size => 0, 6], [db_cache_size => 0, 6], [java_pool_size => 0, 6], [large_pool_size => 0, 6],
        [streams_pool_size => 0, 6], [olap_page_pool_size => 0, 6], [parallel_max_servers => 80, 3],
        [db_create_file_dest => undef, 2], [remote_os_authent => 'FALSE', 1], [utl_file_dir => undef, 2],
        [max_string_size => 'STANDARD', 2], [db_writer_processes => 1, 3], [filesystemio_options => 'none', 2],
        [resource_limit => 'TRUE', 1], [resource_manager_plan => undef, 2], [recyclebin => 'on', 2],
        [global_names => 'FALSE', 1], [event => undef, 2], [deferred_segment_creation => 'TRUE', 1],
        [memory_max_target => 0, 6], [core_dump_dest => "$base/diag/rdbms/" . lc($dbn) . "/$s->{sid}/cdump", 2],
        [background_dump_dest => "$h->{path}/rdbms/log", 2], [user_dump_dest => "$h->{path}/rdbms/log", 2],
        [undo_retention => 900, 3], [db_flashback_retention_target => 1440, 3], [log_buffer => '8M', 6],
    );
}

sub param_type {
    my ($raw) = @_;
    return 2 unless defined $raw;
    my $v = AuStub::Db::unquote($raw);
    return 1 if $v =~ /^(TRUE|FALSE)$/i;
    return 3 if $v =~ /^\d+$/;
    return 6 if $v =~ /^\d+[KMGTP]$/i;
    return 2;
}

sub list_items {
    my ($raw) = @_;
    return () unless defined $raw && $raw ne '';
    my @items;
    while ($raw =~ /\G\s*('(?:[^']|'')*'|"[^"]*"|[^,]+?)\s*(?:,|$)/gc) {
        my $i = $1;
        $i =~ s/^'(.*)'$/$1/s;
        $i =~ s/^"(.*)"$/$1/s;
        push @items, $i;
    }
    return @items;
}

# Every parameter of the instance: {name, items, isdefault, type, raw}.
sub all_params {
    my ($s, $st) = @_;
    my @out;
    my %ix;
    for my $d (default_params($s, $st)) {
        $ix{ $d->[0] } = scalar @out;
        push @out, { name => $d->[0], raw => $d->[1], type => $d->[2], isdefault => 'TRUE' };
    }
    my $set = $st->{instance}{params} // $s->{data}{params};
    for my $p (@$set) {
        my ($n, $raw) = @$p;
        my $e = { name => $n, raw => $raw, isdefault => 'FALSE' };
        if (exists $ix{$n}) { $e->{type} = $out[ $ix{$n} ]{type}; $out[ $ix{$n} ] = $e }
        else { $e->{type} = param_type($raw); $ix{$n} = scalar @out; push @out, $e }
    }
    my $sp = $st->{instance}{spfile};
    if ($sp && exists $ix{spfile} && $out[ $ix{spfile} ]{isdefault} eq 'TRUE') {
        $out[ $ix{spfile} ] = { name => 'spfile', raw => "'$sp->{path}'", type => 2, isdefault => 'FALSE' };
    }
    my $rd = $s->recovery_dest($st);
    if (defined $rd && exists $ix{db_recovery_file_dest}) { $out[ $ix{db_recovery_file_dest} ]{raw} = "'$rd'" }
    return @out;
}

sub value_of {
    my ($p) = @_;
    my @items = list_items($p->{raw});
    @items = map { uc } @items if $p->{type} == 1;
    @items = map { AuStub::Db::bytes_of($_) } @items if $p->{type} == 6;
    return @items;
}

sub param_rows {
    my ($s, $st, $con, $split) = @_;
    my @rows;
    my $num = 1;
    my $cid = ($s->is_cdb && $con ne 'CDB$ROOT') ? $s->con_id($st, $con) : 0;
    for my $p (all_params($s, $st)) {
        my @items = value_of($p);
        my @disp = list_items($p->{raw});
        @disp = map { uc } @disp if $p->{type} == 1 || $p->{type} == 6;
        my @each = $split ? (0 .. ($#items < 0 ? 0 : $#items)) : (undef);
        for my $k (@each) {
            my $v = defined $k ? $items[$k] : (@items ? join(', ', @items) : undef);
            my $dv = defined $k ? $disp[$k] : (@disp ? join(', ', @disp) : undef);
            push @rows, [$num, $p->{name}, $p->{type}, $v, $dv, $v, $p->{isdefault}, 'TRUE', 'IMMEDIATE', 'TRUE', 'TRUE',
                         'FALSE', 'FALSE', 'FALSE', 'FALSE', undef, (defined $k ? $k + 1 : 0), $cid];
        }
        $num++;
    }
    return mk('NUM:N NAME TYPE:N VALUE DISPLAY_VALUE DEFAULT_VALUE ISDEFAULT ISSES_MODIFIABLE ISSYS_MODIFIABLE ISPDB_MODIFIABLE '
            . 'ISINSTANCE_MODIFIABLE ISMODIFIED ISADJUSTED ISDEPRECATED ISBASIC DESCRIPTION ORDINAL:N CON_ID:N', @rows);
}

$VIEWS{'V$PARAMETER'} = sub { param_rows($_[0], $_[1], $_[2], 0) };
$VIEWS{'V$SYSTEM_PARAMETER'} = $VIEWS{'V$PARAMETER'};
$VIEWS{'V$PARAMETER2'} = sub { param_rows($_[0], $_[1], $_[2], 1) };
$VIEWS{'V$SYSTEM_PARAMETER2'} = $VIEWS{'V$PARAMETER2'};

sub spfile_params {
    my ($s, $st) = @_;
    my $sp = $st->{instance}{spfile} or return undef;
    return $st->{db}{spfile_params} // $s->{data}{params} if $sp->{kind} eq 'data';
    return $s->read_param_file($sp->{path}) // [];
}

$VIEWS{'V$SPPARAMETER'} = sub {
    my ($s, $st, $con) = @_;
    my $sp = spfile_params($s, $st);
    my %in = map { $_->[0] => $_->[1] } @{ $sp || [] };
    my @rows;
    for my $p (all_params($s, $st)) {
        if (exists $in{ $p->{name} } && $p->{name} ne 'spfile') {
            my $e = { %$p, raw => $in{ $p->{name} } };
            my @items = value_of($e);
            my @disp = list_items($e->{raw});
            for my $k (0 .. $#items) {
                push @rows, ['*', $p->{name}, ($p->{type} == 1 ? 'boolean' : $p->{type} == 2 ? 'string' : $p->{type} == 3 ? 'integer' : 'big integer'),
                             $items[$k], uc($disp[$k] // ''), 'TRUE', $k + 1, undef, 0];
            }
            delete $in{ $p->{name} };
        } else {
            push @rows, ['*', $p->{name}, undef, undef, undef, 'FALSE', 0, undef, 0];
        }
    }
    return mk('SID NAME TYPE VALUE DISPLAY_VALUE ISSPECIFIED ORDINAL:N UPDATE_COMMENT CON_ID:N', @rows);
};

# ---------------------------------------------------------------------------
# containers
# ---------------------------------------------------------------------------
sub container_rows {
    my ($s, $st, $con, $with_root) = @_;
    my @rows;
    my @cons = $s->containers($st);
    @cons = grep { $_->[0] eq $con } @cons if $con ne 'CDB$ROOT';
    for my $c (@cons) {
        next if $c->[0] eq 'CDB$ROOT' && !$with_root;
        my $p = $s->pdb_info($st, $c->[0]);
        my $yn = sub { uc($p->{ $_[0] } // 'NO') eq 'YES' ? 'YES' : 'NO' };
        push @rows, [$c->[1], checksum($c->[0]), checksum("uid$c->[0]"), sprintf('%032X', checksum("guid$c->[0]")), $c->[0],
                     $s->con_open_mode($st, $c->[0]), $s->con_restricted($st, $c->[0]), date_of($st->{instance}{started}), 1000,
                     1073741824, 8192, 'ENABLED', $yn->('application_root'), $yn->('application_pdb'), $yn->('application_seed'),
                     $p->{application_root_con_id}, $yn->('application_root_clone'), 'NO', 1, $s->{data}{db}{db_name}];
    }
    return @rows;
}

my $CONT_COLS = 'CON_ID:N DBID:N CON_UID:N GUID NAME OPEN_MODE RESTRICTED OPEN_TIME:D CREATE_SCN:N TOTAL_SIZE:N BLOCK_SIZE:N '
              . 'RECOVERY_STATUS APPLICATION_ROOT APPLICATION_PDB APPLICATION_SEED APPLICATION_ROOT_CON_ID:N APPLICATION_ROOT_CLONE '
              . 'PROXY_PDB LOCAL_UNDO:N MEMBER_CDB';

$VIEWS{'V$CONTAINERS'} = sub {
    my ($s, $st, $con) = @_;
    if (!$s->is_cdb) {
        my $db = $s->{data}{db};
        return mk($CONT_COLS, [0, $db->{dbid} // checksum($db->{db_name}), 0, undef, $db->{db_name}, $s->con_open_mode($st, $con),
                              $s->con_restricted($st, $con), date_of($st->{instance}{started}), 0, 0, 8192, 'ENABLED', 'NO', 'NO',
                              'NO', undef, 'NO', 'NO', 0, $db->{db_name}]);
    }
    return mk($CONT_COLS, container_rows($s, $st, $con, 1));
};

$VIEWS{'V$PDBS'} = sub {
    my ($s, $st, $con) = @_;
    return mk($CONT_COLS) unless $s->is_cdb;
    return mk($CONT_COLS, container_rows($s, $st, $con, 0));
};

$VIEWS{'DBA_PDBS'} = sub {
    my ($s, $st, $con) = @_;
    my $cols = 'PDB_ID:N PDB_NAME DBID:N CON_UID:N GUID STATUS CREATION_SCN:N APPLICATION_ROOT APPLICATION_PDB APPLICATION_SEED '
             . 'APPLICATION_ROOT_CON_ID:N IS_PROXY_PDB CON_ID:N APPLICATION_CLONE';
    return mk($cols) unless $s->is_cdb;
    my @rows;
    for my $r (container_rows($s, $st, $con, 0)) {
        my $p = $s->pdb_info($st, $r->[4]);
        my $status = ($p->{noncdb} && !$p->{converted}) ? 'NEW' : 'NORMAL';
        push @rows, [$r->[0], $r->[4], $r->[1], $r->[2], $r->[3], $status, 1000, @$r[12, 13, 14, 15], 'NO', 1, $r->[16]];
    }
    return mk($cols, @rows);
};

$VIEWS{'PDB_PLUG_IN_VIOLATIONS'} = sub {
    my ($s, $st) = @_;
    return mk('TIME:D NAME CAUSE TYPE ERROR_NUMBER:N LINE:N MESSAGE STATUS ACTION CON_ID:N',
              map { [$_->{time}, $_->{name}, $_->{cause}, $_->{type}, 0, 1, $_->{message}, $_->{status}, $_->{action}, 1] }
              @{ $st->{db}{violations} || [] });
};

# ---------------------------------------------------------------------------
# components
# ---------------------------------------------------------------------------
my %COMP = (
    CATALOG => ['Database Catalog Views', 'SYS'], CATPROC => ['Database Packages and Types', 'SYS'],
    JAVAVM => ['JServer JAVA Virtual Machine', 'SYS'], XML => ['XDK', 'SYS'], CATJAVA => ['Database Java Packages', 'SYS'],
    APS => ['OLAP Analytic Workspace', 'SYS'], XOQ => ['OLAP API', 'SYS'], XDB => ['XML Database', 'XDB'],
    OWM => ['Workspace Manager', 'WMSYS'], CONTEXT => ['Text', 'CTXSYS'], ORDIM => ['Multimedia', 'ORDSYS'],
    SDO => ['Spatial', 'MDSYS'], RAC => ['Real Application Clusters', 'SYS'], OLS => ['Label Security', 'LBACSYS'],
    DV => ['Database Vault', 'DVSYS'], APEX => ['Application Express', 'APEX_050000'],
);
my %STATUS_NUM = (INVALID => 0, VALID => 1, LOADING => 2, LOADED => 3, UPGRADING => 4, UPGRADED => 5, DOWNGRADING => 6,
                  DOWNGRADED => 7, REMOVING => 8, 'OPTION OFF' => 9, 'NO SCRIPT' => 10, REMOVED => 11);

# {id, name, version, version_full, status, schema} of each component of a container.
sub components {
    my ($s, $st, $con) = @_;
    my $d = con_data($s, $st, $con);
    my $rows = AuStub::Data::for_con($d->{components}, data_con_key($s, $st, $con)) // [['CATALOG'], ['CATPROC']];
    my $cat = $st->{db}{catalog}{$con} // $d->{db}{version};
    my $full = $st->{db}{catalog_full}{$con} // $cat;
    my $upgraded = $st->{db}{upgraded}{$con};
    my $compiled = $st->{db}{compiled}{$con};
    my @out;
    for my $r (@$rows) {
        my ($id, $name, $status, $schema, $version) = @$r;
        $id = uc $id;
        my $c = $COMP{$id} // [$id, 'SYS'];
        $status = uc($status // 'VALID');
        $status = 'UPGRADED' if $upgraded && !$compiled && $status eq 'VALID';
        $status = 'VALID' if $compiled && $status eq 'UPGRADED';
        push @out, { id => $id, name => $name // $c->[0], status => $status, schema => $schema // $c->[1],
                     version => $version // $cat, version_full => $version // $full };
    }
    return @out;
}

$VIEWS{'DBA_REGISTRY'} = sub {
    my ($s, $st, $con) = @_;
    my $m = date_of($st->{instance}{started});
    return mk('COMP_ID COMP_NAME VERSION VERSION_FULL STATUS MODIFIED NAMESPACE CONTROL SCHEMA PROCEDURE STARTUP PARENT_ID OTHER_SCHEMAS',
              map { [$_->{id}, $_->{name}, $_->{version}, $_->{version_full}, $_->{status}, $m, 'SERVER', 'SYS', $_->{schema},
                     undef, undef, undef, undef] } components($s, $st, $con));
};
$VIEWS{'DBA_SERVER_REGISTRY'} = $VIEWS{'DBA_REGISTRY'};

$VIEWS{'REGISTRY$'} = sub {
    my ($s, $st, $con) = @_;
    my $m = date_of($st->{instance}{started});
    my $i = 0;
    return mk('CID CNAME SCHEMA#:N INVOKER#:N VERSION STATUS:N FLAGS:N MODIFIED PID BANNER NAMESPACE ORG_VERSION PRV_VERSION',
              map { $i++; [$_->{id}, $_->{name}, $i, 0, $_->{version}, $STATUS_NUM{ $_->{status} } // 1, 0, $m, undef, undef,
                           'SERVER', undef, undef] } components($s, $st, $con));
};

$VIEWS{'REGISTRY$UPG_RESUME'} = sub {
    my ($s, $st, $con) = @_;
    return mk('PHASENO:N ERRORCNT:N STARTTIME:D ENDTIME:D VERSION CON_ID:N',
              map { [@$_{qw(phaseno errorcnt starttime endtime version)}, 0] } @{ $st->{db}{upg_resume}{$con} || [] });
};

# ---------------------------------------------------------------------------
# storage
# ---------------------------------------------------------------------------
sub tablespaces {
    my ($s, $st, $con) = @_;
    my $d = con_data($s, $st, $con);
    my $rows = AuStub::Data::for_con($d->{tablespaces}, data_con_key($s, $st, $con))
        // [['SYSTEM', 'PERMANENT', 'ONLINE', '800M', 'YES', '32767M', '790M'], ['SYSAUX', 'PERMANENT', 'ONLINE', '600M', 'YES', '32767M', '560M'],
            ['UNDOTBS1', 'UNDO', 'ONLINE', '200M', 'YES', '32767M', '20M'], ['TEMP', 'TEMPORARY', 'ONLINE', '100M', 'YES', '32767M', '1M'],
            ['USERS', 'PERMANENT', 'ONLINE', '5M', 'YES', '32767M', '1M']];
    my @out;
    my $dir = con_dir($s, $con);
    my $n = 0;
    for my $r (@$rows) {
        my ($name, $contents, $status, $size, $auto, $max, $used, $bigfile) = @$r;
        $n++;
        push @out, { ts => $n - 1, file_id => $n, name => uc $name, contents => uc($contents // 'PERMANENT'), status => uc($status // 'ONLINE'),
                     bytes => AuStub::Db::bytes_of($size // '100M'), auto => uc($auto // 'YES'), max => AuStub::Db::bytes_of($max // '32767M'),
                     used => AuStub::Db::bytes_of($used // '1M'), bigfile => uc($bigfile // 'NO'),
                     file => "$dir/" . lc($name) . '01.' . (uc($contents // '') eq 'TEMPORARY' ? 'tmp' : 'dbf') };
    }
    return @out;
}

$VIEWS{'DBA_TABLESPACES'} = sub {
    my ($s, $st, $con) = @_;
    return mk('TABLESPACE_NAME BLOCK_SIZE:N INITIAL_EXTENT:N MAX_SIZE:N STATUS CONTENTS LOGGING EXTENT_MANAGEMENT ALLOCATION_TYPE '
            . 'SEGMENT_SPACE_MANAGEMENT BIGFILE RETENTION ENCRYPTED PREDICATE_EVALUATION',
              map { [$_->{name}, 8192, 65536, 2147483645, $_->{status}, $_->{contents}, ($_->{contents} eq 'TEMPORARY' ? 'NOLOGGING' : 'LOGGING'),
                     'LOCAL', ($_->{contents} eq 'TEMPORARY' ? 'UNIFORM' : 'SYSTEM'), ($_->{contents} eq 'PERMANENT' ? 'AUTO' : 'MANUAL'),
                     $_->{bigfile}, ($_->{contents} eq 'UNDO' ? 'NOGUARANTEE' : 'NOT APPLY'), 'NO', 'HOST'] } tablespaces($s, $st, $con));
};

my $FILE_COLS = 'FILE_NAME FILE_ID:N TABLESPACE_NAME BYTES:N BLOCKS:N STATUS RELATIVE_FNO:N AUTOEXTENSIBLE MAXBYTES:N MAXBLOCKS:N '
              . 'INCREMENT_BY:N USER_BYTES:N USER_BLOCKS:N ONLINE_STATUS';
sub file_row { my ($t) = @_; return [$t->{file}, $t->{file_id}, $t->{name}, $t->{bytes}, int($t->{bytes} / 8192), 'AVAILABLE', $t->{file_id},
                                     $t->{auto}, ($t->{auto} eq 'YES' ? $t->{max} : 0), ($t->{auto} eq 'YES' ? int($t->{max} / 8192) : 0), 1280, $t->{bytes} - 1048576, int(($t->{bytes} - 1048576) / 8192),
                                     ($t->{name} eq 'SYSTEM' ? 'SYSTEM' : 'ONLINE')] }

$VIEWS{'DBA_DATA_FILES'} = sub { my ($s, $st, $con) = @_; mk($FILE_COLS, map { file_row($_) } grep { $_->{contents} ne 'TEMPORARY' } tablespaces($s, $st, $con)) };
$VIEWS{'DBA_TEMP_FILES'} = sub { my ($s, $st, $con) = @_; mk($FILE_COLS, map { file_row($_) } grep { $_->{contents} eq 'TEMPORARY' } tablespaces($s, $st, $con)) };
$VIEWS{'DBA_FREE_SPACE'} = sub {
    my ($s, $st, $con) = @_;
    mk('TABLESPACE_NAME FILE_ID:N BLOCK_ID:N BYTES:N BLOCKS:N RELATIVE_FNO:N',
       map { [$_->{name}, $_->{file_id}, 128, $_->{bytes} - $_->{used}, int(($_->{bytes} - $_->{used}) / 8192), $_->{file_id}] }
       grep { $_->{contents} ne 'TEMPORARY' && $_->{bytes} > $_->{used} } tablespaces($s, $st, $con));
};
$VIEWS{'DBA_TEMP_FREE_SPACE'} = sub {
    my ($s, $st, $con) = @_;
    mk('TABLESPACE_NAME TABLESPACE_SIZE:N ALLOCATED_SPACE:N FREE_SPACE:N SHARED INST_ID:N',
       map { [$_->{name}, $_->{bytes}, $_->{used}, $_->{bytes} - $_->{used}, 'SHARED', undef] } grep { $_->{contents} eq 'TEMPORARY' } tablespaces($s, $st, $con));
};
$VIEWS{'DBA_TABLESPACE_USAGE_METRICS'} = sub {
    my ($s, $st, $con) = @_;
    mk('TABLESPACE_NAME USED_SPACE:N TABLESPACE_SIZE:N USED_PERCENT:N',
       map { [$_->{name}, int($_->{used} / 8192), int(($_->{auto} eq 'YES' ? $_->{max} : $_->{bytes}) / 8192),
              100 * $_->{used} / ($_->{auto} eq 'YES' ? $_->{max} : $_->{bytes})] } tablespaces($s, $st, $con));
};

$VIEWS{'DBA_ROLLBACK_SEGS'} = sub {
    my ($s, $st, $con) = @_;
    my @rows = (['SYSTEM', 'SYS', 'SYSTEM', 0, 1, 128, 114688, 57344, 1, 32765, undef, 'ONLINE', undef, 1]);
    my ($undo) = grep { $_->{contents} eq 'UNDO' } tablespaces($s, $st, $con);
    if ($undo) {
        push @rows, map { ["_SYSSMU${_}_1234567890\$", 'PUBLIC', $undo->{name}, $_, $undo->{file_id}, 128, 131072, 65536, 2, 32765, undef, 'ONLINE', undef, $undo->{file_id}] } 1 .. 10;
    }
    return mk('SEGMENT_NAME OWNER TABLESPACE_NAME SEGMENT_ID:N FILE_ID:N BLOCK_ID:N INITIAL_EXTENT:N NEXT_EXTENT:N MIN_EXTENTS:N '
            . 'MAX_EXTENTS:N PCT_INCREASE:N STATUS INSTANCE_NUM RELATIVE_FNO:N', @rows);
};

$VIEWS{'V$TABLESPACE'} = sub {
    my ($s, $st, $con) = @_;
    my $cid = ($s->is_cdb && $con ne 'CDB$ROOT') ? $s->con_id($st, $con) : 0;
    mk('TS#:N NAME INCLUDED_IN_DATABASE_BACKUP BIGFILE FLASHBACK_ON ENCRYPT_IN_BACKUP CON_ID:N',
       map { [$_->{ts}, $_->{name}, 'YES', $_->{bigfile}, 'YES', undef, $cid] } tablespaces($s, $st, $con));
};
$VIEWS{'V$DATAFILE'} = sub {
    my ($s, $st, $con) = @_;
    my $cid = ($s->is_cdb && $con ne 'CDB$ROOT') ? $s->con_id($st, $con) : 0;
    mk('FILE#:N NAME TS#:N STATUS ENABLED BYTES:N BLOCKS:N BLOCK_SIZE:N CON_ID:N',
       map { [$_->{file_id}, $_->{file}, $_->{ts}, ($_->{name} eq 'SYSTEM' ? 'SYSTEM' : 'ONLINE'), 'READ WRITE', $_->{bytes}, int($_->{bytes} / 8192), 8192, $cid] }
       grep { $_->{contents} ne 'TEMPORARY' } tablespaces($s, $st, $con));
};
$VIEWS{'V$TEMPFILE'} = sub {
    my ($s, $st, $con) = @_;
    my $cid = ($s->is_cdb && $con ne 'CDB$ROOT') ? $s->con_id($st, $con) : 0;
    mk('FILE#:N NAME TS#:N STATUS ENABLED BYTES:N BLOCKS:N BLOCK_SIZE:N CON_ID:N',
       map { [$_->{file_id}, $_->{file}, $_->{ts}, 'ONLINE', 'READ WRITE', $_->{bytes}, int($_->{bytes} / 8192), 8192, $cid] }
       grep { $_->{contents} eq 'TEMPORARY' } tablespaces($s, $st, $con));
};

$VIEWS{'V$RECOVERY_FILE_DEST'} = sub {
    my ($s, $st) = @_;
    my $dest = $s->recovery_dest($st);
    my $limit = defined $dest ? AuStub::Db::bytes_of($s->param($st, 'db_recovery_file_dest_size') // 0) : 0;
    my $used = defined $dest ? AuStub::Db::bytes_of($s->{data}{db}{recovery_area_used} // 0) : 0;
    return mk('NAME SPACE_LIMIT:N SPACE_USED:N SPACE_RECLAIMABLE:N NUMBER_OF_FILES:N CON_ID:N',
              [$dest, $limit, $used, 0, (defined $dest ? 3 : 0), 0]);
};

sub fra_usage {
    my ($s, $st) = @_;
    return mk('FILE_TYPE PERCENT_SPACE_USED:N PERCENT_SPACE_RECLAIMABLE:N NUMBER_OF_FILES:N CON_ID:N',
              map { [$_, 0, 0, 0, 0] } ('CONTROL FILE', 'REDO LOG', 'ARCHIVED LOG', 'BACKUP PIECE', 'IMAGE COPY', 'FLASHBACK LOG',
                                        'FOREIGN ARCHIVED LOG', 'AUXILIARY DATAFILE COPY'));
}
$VIEWS{'V$RECOVERY_AREA_USAGE'} = \&fra_usage;
$VIEWS{'V$FLASH_RECOVERY_AREA_USAGE'} = \&fra_usage;

$VIEWS{'V$RESTORE_POINT'} = sub {
    my ($s, $st) = @_;
    return mk('SCN:N DATABASE_INCARNATION#:N GUARANTEE_FLASHBACK_DATABASE STORAGE_SIZE:N TIME:D RESTORE_POINT_TIME:D PRESERVED NAME '
            . 'PDB_RESTORE_POINT CLEAN_PDB_RESTORE_POINT PDB_INCARNATION#:N REPLICATED CON_ID:N',
              map { [$_->{scn}, 2, $_->{guarantee}, ($_->{guarantee} eq 'YES' ? 52428800 : 0), $_->{time}, undef, $_->{guarantee}, $_->{name},
                     'NO', 'NO', 0, 'NO', 0] } @{ $st->{restore_points} });
};

$VIEWS{'V$TIMEZONE_FILE'} = sub {
    my ($s, $st, $con) = @_;
    my $v = $st->{db}{tz}{$con} // 26;
    my $cid = ($s->is_cdb && $con ne 'CDB$ROOT') ? $s->con_id($st, $con) : 0;
    return mk('FILENAME VERSION:N CON_ID:N', ["timezlrg_$v.dat", $v, $cid]);
};

$VIEWS{'DATABASE_PROPERTIES'} = sub {
    my ($s, $st, $con) = @_;
    my $d = con_data($s, $st, $con);
    my $db = $d->{db};
    my %p = (DEFAULT_PERMANENT_TABLESPACE => 'USERS', DEFAULT_TEMP_TABLESPACE => 'TEMP', DST_PRIMARY_TT_VERSION => $st->{db}{tz}{$con} // 26,
             DST_SECONDARY_TT_VERSION => $st->{db}{dst_secondary}{$con} // 0, DST_UPGRADE_STATE => $st->{db}{dst_state}{$con} // 'NONE',
             NLS_CHARACTERSET => $db->{characterset} // 'AL32UTF8', NLS_NCHAR_CHARACTERSET => $db->{ncharacterset} // 'AL16UTF16',
             NLS_LANGUAGE => 'AMERICAN', NLS_TERRITORY => 'AMERICA', NLS_RDBMS_VERSION => $st->{db}{catalog}{$con},
             MAX_STRING_SIZE => 'STANDARD', GLOBAL_DB_NAME => $db->{db_name}, DBTIMEZONE => '+00:00', DEFAULT_EDITION => 'ORA$BASE',
             ($s->is_cdb ? (LOCAL_UNDO_ENABLED => 'TRUE') : ()), %{ $d->{properties} });
    return mk('PROPERTY_NAME PROPERTY_VALUE DESCRIPTION', map { [$_, $p{$_}, undef] } sort keys %p);
};

$VIEWS{'NLS_DATABASE_PARAMETERS'} = sub {
    my ($s, $st, $con) = @_;
    my $db = con_data($s, $st, $con)->{db};
    return mk('PARAMETER VALUE', ['NLS_LANGUAGE', 'AMERICAN'], ['NLS_TERRITORY', 'AMERICA'], ['NLS_CHARACTERSET', $db->{characterset} // 'AL32UTF8'],
              ['NLS_NCHAR_CHARACTERSET', $db->{ncharacterset} // 'AL16UTF16'], ['NLS_RDBMS_VERSION', $st->{db}{catalog}{$con}]);
};
$VIEWS{'V$NLS_PARAMETERS'} = sub { my $t = $VIEWS{'NLS_DATABASE_PARAMETERS'}->(@_); push @{ $t->{cols} }, 'CON_ID'; $_->{CON_ID} = 0 for @{ $t->{rows} }; $t };

# ---------------------------------------------------------------------------
# objects, tables, users
# ---------------------------------------------------------------------------
sub data_view_rows {
    my ($s, $st, $con, $name) = @_;
    my $d = con_data($s, $st, $con);
    my $v = $d->{views}{$name} or return ();
    my $t = $v->{ data_con_key($s, $st, $con) } // $v->{''} or return ();
    return map { {%$_} } @{ $t->{rows} };
}

sub objects {
    my ($s, $st, $con) = @_;
    my @rows = data_view_rows($s, $st, $con, 'DBA_OBJECTS');
    if ($st->{db}{compiled}{$con}) { $_->{STATUS} = 'VALID' for grep { ($_->{STATUS} // '') eq 'INVALID' } @rows }
    my $id = 100000;
    for my $k (sort keys %{ $st->{db}{tables}{$con} || {} }) {
        my ($o, $n) = split /\./, $k;
        push @rows, { OWNER => $o, OBJECT_NAME => $n, OBJECT_TYPE => 'TABLE', STATUS => 'VALID', OBJECT_ID => $id++ };
    }
    return @rows;
}

my $OBJ_COLS = 'OWNER OBJECT_NAME SUBOBJECT_NAME OBJECT_ID:N DATA_OBJECT_ID:N OBJECT_TYPE CREATED:D LAST_DDL_TIME:D STATUS TEMPORARY '
             . 'GENERATED SECONDARY NAMESPACE:N EDITION_NAME SHARING ORACLE_MAINTAINED';
# A table of the given columns (and any other column the rows have).
sub merged_table {
    my ($spec, @rows) = @_;
    my $t = mk($spec);
    my %known = map { $_ => 1 } @{ $t->{cols} };
    for my $r (@rows) {
        for my $c (sort keys %$r) { push @{ $t->{cols} }, $c unless $known{$c}++ }
    }
    for my $r (@rows) { my %h = map { $_ => undef } @{ $t->{cols} }; push @{ $t->{rows} }, { %h, %$r } }
    for my $c (@{ $t->{cols} }) {
        next if $t->{types}{$c};
        my @v = grep { defined } map { $_->{$c} } @{ $t->{rows} };
        $t->{types}{$c} = (@v && !grep { !AuStub::Sql::is_num($_) } @v) ? 'N' : 'S';
    }
    return $t;
}

sub obj_table { return merged_table($OBJ_COLS, @_) }

$VIEWS{'DBA_OBJECTS'} = sub { my ($s, $st, $con) = @_; obj_table(objects($s, $st, $con)) };
$VIEWS{'DBA_INVALID_OBJECTS'} = sub { my ($s, $st, $con) = @_; obj_table(grep { ($_->{STATUS} // '') eq 'INVALID' } objects($s, $st, $con)) };

$VIEWS{'DBA_TABLES'} = sub {
    my ($s, $st, $con) = @_;
    my @rows = data_view_rows($s, $st, $con, 'DBA_TABLES');
    for my $k (sort keys %{ $st->{db}{tables}{$con} || {} }) {
        my ($o, $n) = split /\./, $k;
        push @rows, { OWNER => $o, TABLE_NAME => $n, TABLESPACE_NAME => 'SYSTEM', STATUS => 'VALID', NUM_ROWS => scalar @{ $st->{db}{tables}{$con}{$k}{rows} } };
    }
    return merged_table('OWNER TABLE_NAME TABLESPACE_NAME STATUS NUM_ROWS:N TEMPORARY', @rows);
};

$VIEWS{'DBA_USERS'} = sub {
    my ($s, $st, $con) = @_;
    my @u = qw(SYS SYSTEM OUTLN DBSNMP APPQOSSYS XDB ANONYMOUS GSMADMIN_INTERNAL AUDSYS DBSFWUSER REMOTE_SCHEDULER_AGENT ORACLE_OCM);
    my $i = 0;
    return mk('USERNAME USER_ID:N ACCOUNT_STATUS LOCK_DATE:D EXPIRY_DATE:D DEFAULT_TABLESPACE TEMPORARY_TABLESPACE CREATED:D PROFILE '
            . 'AUTHENTICATION_TYPE COMMON ORACLE_MAINTAINED',
              map { [$_, $i++, ($_ =~ /^(SYS|SYSTEM)$/ ? 'OPEN' : 'EXPIRED & LOCKED'), undef, undef, ($_ =~ /^(SYS|SYSTEM)$/ ? 'SYSTEM' : 'SYSAUX'),
                     'TEMP', '2017-01-26 10:00:00', 'DEFAULT', 'PASSWORD', ($s->is_cdb ? 'YES' : 'NO'), 'Y'] } @u);
};

# ---------------------------------------------------------------------------
# functions
# ---------------------------------------------------------------------------
sub function {
    my ($s, $st, $n, $e, $env, $grp, $cx) = @_;
    my $arg = sub { my $a = $e->{args}[ $_[0] ]; return defined $a ? AuStub::Sql::ev($cx, $a, $env, $grp) : undef };
    my $named = sub { my ($k, $i) = @_; my $a = $e->{named}{$k} // $e->{args}[$i]; return defined $a ? AuStub::Sql::ev($cx, $a, $env, $grp) : undef };
    if ($n eq 'SYS_CONTEXT' || $n eq 'USERENV') {
        my $k = uc($n eq 'USERENV' ? ($arg->(0) // '') : ($arg->(1) // ''));
        my $db = $s->{data}{db};
        my %v = (CON_NAME => $s->{con}, CON_ID => ($s->con_id($st, $s->{con}) // 0), DB_NAME => $db->{db_name},
                 DB_UNIQUE_NAME => $db->{db_unique_name}, INSTANCE_NAME => $s->{sid}, INSTANCE => 1, SERVER_HOST => hostname(),
                 CURRENT_USER => 'SYS', SESSION_USER => 'SYS', CURRENT_SCHEMA => 'SYS', ISDBA => 'TRUE', DATABASE_ROLE => 'PRIMARY',
                 CDB_NAME => ($s->is_cdb ? $db->{db_name} : undef), LANGUAGE => 'AMERICAN_AMERICA.AL32UTF8', SID => 1,
                 ORACLE_HOME => $s->{home}->path, PLATFORM_SLASH => '/', IS_APPLICATION_ROOT => 'NO', IS_APPLICATION_PDB => 'NO');
        return ($v{$k});
    }
    if ($n eq 'DBMS_STATS.GET_PREFS' || $n eq 'DBMS_STATS.GET_PARAM') {
        my $p = uc($named->('PNAME', 0) // '');
        my %def = (CONCURRENT => 'OFF', ESTIMATE_PERCENT => 'DBMS_STATS.AUTO_SAMPLE_SIZE', METHOD_OPT => 'FOR ALL COLUMNS SIZE AUTO',
                   DEGREE => 'NULL', CASCADE => 'DBMS_STATS.AUTO_CASCADE', NO_INVALIDATE => 'DBMS_STATS.AUTO_INVALIDATE',
                   GRANULARITY => 'AUTO', PUBLISH => 'TRUE', INCREMENTAL => 'FALSE', STALE_PERCENT => '10', AUTOSTATS_TARGET => 'AUTO');
        my $v = ($st->{db}{prefs}{ $s->{con} } // {})->{$p} // $def{$p};
        ora("ORA-20001: Invalid input values for pname") unless defined $v;
        return ($v);
    }
    if ($n =~ /^DBMS_REGISTRY\.(IS_LOADED|VERSION|STATUS|COMP_NAME|SCHEMA|IS_VALID)$/) {
        my $what = $1;
        my $id = uc($arg->(0) // '');
        my ($c) = grep { $_->{id} eq $id } components($s, $st, $s->{con});
        return (undef) unless $c;
        return ($c->{status} =~ /^(REMOVED|OPTION OFF|REMOVING)$/ ? undef : 1) if $what eq 'IS_LOADED';
        return ($c->{status} eq 'VALID' ? 1 : 0) if $what eq 'IS_VALID';
        return ({ VERSION => $c->{version}, STATUS => $c->{status}, COMP_NAME => $c->{name}, SCHEMA => $c->{schema} }->{$what});
    }
    if ($n eq 'DBMS_REGISTRY.NOTHING_SCRIPT') { return ($s->{home}->path . '/rdbms/admin/nothing.sql') }
    if ($n eq 'DBMS_PDB.CHECK_PLUG_COMPATIBILITY') {
        my $f = $named->('PDB_DESCR_FILE', 0);
        my $name = uc($named->('PDB_NAME', 1) // '');
        my $x = defined $f ? AuStub::Db::read_pdb_xml($f) : undef;
        ora("ORA-65026: XML metadata file error : LPX-00202: could not open \"" . ($f // '') . "\" (error 200)") unless $x;
        my $ok = AuStub::Home::vcmp($x->{version}, $st->{instance}{version}) <= 0 ? 1 : 0;
        if (!$ok) {
            push @{ $st->{db}{violations} }, { name => $name, cause => 'VSN not match', type => 'ERROR', status => 'PENDING',
                message => "PDB's version does not match CDB's version: PDB's version $x->{version}. CDB's version $st->{instance}{started_from}.",
                action => 'Either upgrade the PDB or reload the components in the PDB.', time => AuStub::Sql::now_date({ now => time }) };
        }
        return ($ok);
    }
    return ();
}

1;
