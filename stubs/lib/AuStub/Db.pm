# Stand-in for the database server: a session of one home with one ORACLE_SID.
# Runs each statement against the state of the database (AuStub::State) and
# its data file (AuStub::Data): instance startup and shutdown, ALTER DATABASE /
# PLUGGABLE DATABASE / SESSION / SYSTEM, restore points and flashback,
# parameter and server parameter files, tables created by statements, PDBs
# created from a description file, queries (AuStub::Sql over AuStub::Dict)
# and PL/SQL blocks (AuStub::Plsql). Errors are thrown as { ora => text }.
package AuStub::Db;

use strict;
use warnings;
use File::Basename qw(dirname basename);
use File::Path qw(make_path);
use Cwd qw(abs_path);
use AuStub::Data;
use AuStub::State;
use AuStub::Home;
use AuStub::Sql;
use AuStub::Dict;
use AuStub::Plsql;

sub ora { AuStub::Sql::ora(@_) }

# ---------------------------------------------------------------------------
# Session
# ---------------------------------------------------------------------------
sub new_session {
    my ($class, %a) = @_;
    my $sid = $a{sid};
    my $path = AuStub::Data::path_for($sid);
    my $s = bless {
        sid    => $sid,
        home   => $a{home},
        data   => ($path ? AuStub::Data::load($path) : undef),
        binds  => {},
        script => 0,
    }, $class;
    $s->{con} = $s->root_name;
    $s->transact(sub { my ($st) = @_; $s->{inst} = $s->visible($st) ? $st->{instance}{started} : undef });
    return $s;
}

sub root_name {
    my ($s) = @_;
    return undef unless $s->{data};
    return $s->{data}{db}{cdb} eq 'YES' ? 'CDB$ROOT' : $s->{data}{db}{db_name};
}

sub is_cdb { my ($s) = @_; return $s->{data} && $s->{data}{db}{cdb} eq 'YES' }

sub transact {
    my ($s, $code) = @_;
    if (!$s->{data}) {
        my $st = { instance => { status => 'DOWN' }, pdbs => {}, db => {}, restore_points => [] };
        return $code->($st);
    }
    return AuStub::State::transact($s->{sid}, $s->{data}, sub {
        my ($st) = @_;
        local $s->{st} = $st;
        $s->adopt($st);
        return $code->($st);
    });
}

# An instance that runs from the start (as the data file says) belongs to the
# first home that can see it: its server parameter file is the data file's,
# kept as <home>/dbs/spfile<SID>.ora of that home.
sub adopt {
    my ($s, $st) = @_;
    my $i = $st->{instance};
    return unless $i->{status} ne 'DOWN' && $i->{home} eq '' && $s->visible($st);
    $i->{home} = $s->{home}->path;
    $i->{version} = $s->{home}{version};
    $i->{started_from} = $s->{home}{version_full};
    $st->{db}{spfile_virtual} //= $s->{home}->path . "/dbs/spfile$s->{sid}.ora";
    $i->{spfile} = { kind => 'data', path => $st->{db}{spfile_virtual} };
    $i->{params} = [map { [@$_] } @{ $s->{data}{params} }];
}

# Whether the instance of the state runs and belongs to this session's home.
sub visible {
    my ($s, $st) = @_;
    my $i = $st->{instance};
    return 0 if !$i || $i->{status} eq 'DOWN';
    return $i->{home} eq $s->{home}->path if $i->{home} ne '';
    return version_prefix($s->{home}{version_full}, $i->{started_from});
}

# Whether version $v starts with the dotted prefix $p ("19" matches "19.3.0.0.0").
sub version_prefix {
    my ($v, $p) = @_;
    my @p = split /\./, $p // '';
    my @v = split /\./, $v // '';
    pop @p while @p > 1 && $p[-1] == 0;
    for my $i (0 .. $#p) { return 0 unless ($v[$i] // 0) == $p[$i] }
    return 1;
}

sub status { my ($s, $st) = @_; return $s->visible($st) ? $st->{instance}{status} : 'DOWN' }

# Raises the error of a session whose instance went away or was restarted by
# another session.
sub check_link {
    my ($s, $st) = @_;
    return unless defined $s->{inst};
    my $now = $s->visible($st) ? $st->{instance}{started} : undef;
    return if defined $now && $now eq $s->{inst};
    if ($s->{lost}) { ora('ORA-03114: not connected to the database') }
    $s->{lost} = 1;
    ora('ORA-03113: end-of-file on communication channel', "Process ID: $$", 'Session ID: 1 Serial number: 1');
}

sub need_started {
    my ($s, $st) = @_;
    $s->check_link($st);
    ora('ORA-01034: ORACLE not available', 'Process ID: 0', 'Session ID: 0 Serial number: 0') if $s->status($st) eq 'DOWN';
}

sub need_mounted {
    my ($s, $st) = @_;
    $s->need_started($st);
    ora('ORA-01507: database not mounted') if $st->{instance}{status} eq 'STARTED';
}

sub need_open {
    my ($s, $st, $msg) = @_;
    $s->need_mounted($st);
    return if $s->con_is_open($st, $s->{con});
    ora($msg // 'ORA-01219: database or pluggable database not open: queries allowed on fixed tables or views only');
}

# ---------------------------------------------------------------------------
# Containers
# ---------------------------------------------------------------------------
# [name, con_id] of every container, in con_id order.
sub containers {
    my ($s, $st) = @_;
    my $d = $s->{data};
    return ([$d->{db}{db_name}, 0]) unless $s->is_cdb;
    my @c = (['CDB$ROOT', 1], ['PDB$SEED', 2]);
    my $id = 3;
    my %dropped = map { $_ => 1 } @{ $st->{db}{dropped} || [] };
    for my $p (@{ $d->{pdbs} }) {
        my $cid = $p->{con_id} // $id;
        $id = $cid + 1;
        push @c, [$p->{name}, $cid] unless $dropped{ $p->{name} };
    }
    for my $p (@{ $st->{db}{plugged} || [] }) { push @c, [$p->{name}, $p->{con_id}] }
    return @c;
}

sub con_id {
    my ($s, $st, $con) = @_;
    for ($s->containers($st)) { return $_->[1] if $_->[0] eq $con }
    return undef;
}

sub pdb_info {
    my ($s, $st, $con) = @_;
    my ($p) = grep { $_->{name} eq $con } @{ $s->{data}{pdbs} }, @{ $st->{db}{plugged} || [] };
    return $p // {};
}

# READ WRITE, READ ONLY, MIGRATE or MOUNTED.
sub con_open_mode {
    my ($s, $st, $con) = @_;
    my $i = $st->{instance};
    return 'MOUNTED' if $s->status($st) eq 'DOWN' || $i->{status} eq 'STARTED';
    if (!$s->is_cdb || $con eq 'CDB$ROOT') {
        return 'MOUNTED' if $i->{status} eq 'MOUNTED';
        return $i->{open_mode};
    }
    return ($st->{pdbs}{$con} // {})->{open_mode} // 'MOUNTED';
}

sub con_is_open { my ($s, $st, $con) = @_; return $s->con_open_mode($st, $con) ne 'MOUNTED' }

sub con_restricted {
    my ($s, $st, $con) = @_;
    return $st->{instance}{restricted} ? 'YES' : 'NO' if !$s->is_cdb || $con eq 'CDB$ROOT';
    return ($st->{pdbs}{$con} // {})->{restricted} ? 'YES' : 'NO';
}

sub norm_name {
    my ($n) = @_;
    return $n =~ /^"(.*)"$/ ? $1 : uc $n;
}

# ---------------------------------------------------------------------------
# Parameters. A parameter value is kept as written in a parameter file
# ('a','b' lists, 10G sizes); AuStub::Dict shows it as the views do.
# ---------------------------------------------------------------------------
# [name, raw value] pairs of a parameter file; follows spfile= and ifile=.
sub read_param_file {
    my ($s, $file, $depth) = @_;
    my $st = $s->{st};
    if (!-f $file && $st && defined $st->{db}{spfile_virtual} && $file eq $st->{db}{spfile_virtual}) {
        return [map { [@$_] } @{ $st->{db}{spfile_params} // $s->{data}{params} }];
    }
    open my $fh, '<', $file or return undef;
    my @p;
    my $text = do { local $/; <$fh> };
    close $fh;
    $text =~ s/\\\n//g;
    for my $line (split /\n/, $text) {
        $line =~ s/\r$//;
        next if $line =~ /^\s*(#|$)/;
        my ($k, $v) = $line =~ /^\s*([^=\s]+)\s*=\s*(.*?)\s*$/ or next;
        if ($k =~ /^(.+)\.(.+)$/) {
            next unless $1 eq '*' || uc($1) eq uc($s->{sid});
            $k = $2;
        }
        $k = lc $k;
        $v =~ s/\s+#.*$// unless $v =~ /^'[^']*#/;
        if (($k eq 'spfile' || $k eq 'ifile') && ($depth // 0) < 3) {
            (my $f = $v) =~ s/^'(.*)'$/$1/;
            $f =~ s/^\?/$s->{home}->path/e;
            my $inner = $s->read_param_file($f, ($depth // 0) + 1);
            return undef unless $inner;
            push @p, @$inner;
            push @p, ['spfile', $v] if $k eq 'spfile';
            next;
        }
        @p = grep { $_->[0] ne $k } @p;
        push @p, [$k, $v];
    }
    return \@p;
}

sub param_list_get {
    my ($list, $name) = @_;
    for (reverse @{ $list || [] }) { return $_->[1] if $_->[0] eq lc $name }
    return undef;
}

sub param_list_set {
    my ($list, $name, $raw) = @_;
    @$list = grep { $_->[0] ne lc $name } @$list;
    push @$list, [lc $name, $raw] if defined $raw;
}

# Raw value of a parameter of the running instance (undef when default).
sub param {
    my ($s, $st, $name) = @_;
    my $v = param_list_get($st->{instance}{params}, $name);
    $v = param_list_get($s->{data}{params}, $name) if !defined $v && !$st->{instance}{params};
    return $v;
}

sub unquote { my ($v) = @_; return undef unless defined $v; $v =~ s/^'(.*)'$/$1/s; $v =~ s/^"(.*)"$/$1/s; return $v }

# Folder of the recovery area (relative paths of the data file are taken from
# the data file's folder), created when missing.
sub recovery_dest {
    my ($s, $st) = @_;
    my $v = unquote($s->param($st, 'db_recovery_file_dest'));
    return undef unless defined $v && $v ne '';
    make_path($v) if $v =~ m{^/} && !-d $v;
    return $v;
}

sub bytes_of {
    my ($v) = @_;
    return undef unless defined $v;
    $v = unquote($v);
    return $1 * ({ K => 1024, M => 1024**2, G => 1024**3, T => 1024**4, P => 1024**5 }->{ uc $2 }) if $v =~ /^\s*(\d+)\s*([KMGTP])\s*$/i;
    return $v;
}

# The server parameter file the instance would read at startup from this home:
# [kind, path, params]; kind is 'file' or 'data' (the data file's own).
sub default_parameter_file {
    my ($s, $st) = @_;
    my $dbs = $s->{home}->path . '/dbs';
    for my $f ("$dbs/spfile$s->{sid}.ora", "$dbs/spfile.ora", "$dbs/init$s->{sid}.ora") {
        next unless -f $f;
        my $p = $s->read_param_file($f) or return ['error', $f];
        return [($f =~ /spfile/ ? 'spfile' : 'pfile'), $f, $p];
    }
    my $virtual = $st->{db}{spfile_virtual};
    if ((defined $virtual && $virtual eq "$dbs/spfile$s->{sid}.ora")
        || (!defined $virtual && version_prefix($s->{home}{version_full}, $st->{instance}{started_from} // $s->{data}{db}{version}))) {
        $st->{db}{spfile_virtual} = "$dbs/spfile$s->{sid}.ora";
        my $p = [map { [@$_] } @{ $st->{db}{spfile_params} // $s->{data}{params} }];
        return ['data', "$dbs/spfile$s->{sid}.ora", $p];
    }
    return ['error', "$dbs/init$s->{sid}.ora"];
}

# ---------------------------------------------------------------------------
# Statements
# ---------------------------------------------------------------------------
# Runs one statement (SQL text without the terminator, or a PL/SQL block).
# Returns { rows => .., cols => .., types => .. } for a query, or
# { msg => feedback } / { lines => [text] } and { output => [dbms_output] }.
sub run {
    my ($s, $text, %o) = @_;
    return $s->transact(sub { my ($st) = @_; return $s->exec_stmt($st, $text, %o) });
}

sub answer_rule {
    my ($s, $text) = @_;
    return undef unless $s->{data};
    for my $a (@{ $s->{data}{answers} }) {
        next if $a->{con} ne '' && $a->{con} ne ($s->{con} // '');
        return $a if $text =~ $a->{re};
    }
    return undef;
}

sub exec_stmt {
    my ($s, $st, $text, %o) = @_;
    my $t = $text;
    $t =~ s/^\s+|\s+$//g;
    my $w = uc join ' ', grep { defined } ($t =~ /^([A-Za-z_\$]+)(?:\s+([A-Za-z_\$]+))?(?:\s+([A-Za-z_\$]+))?(?:\s+([A-Za-z_\$]+))?/);

    if (my $a = $s->answer_rule($t)) {
        $s->need_started($st);
        return { lines => [@{ $a->{lines} }], answer => 1 };
    }
    if ($o{plsql} || $w =~ /^(DECLARE|BEGIN)\b/) { return $s->exec_plsql($st, $t) }
    if ($w =~ /^CREATE (OR REPLACE )?(EDITIONABLE |NONEDITIONABLE )?(PROCEDURE|FUNCTION|PACKAGE|TRIGGER|TYPE|LIBRARY|JAVA)/) {
        $s->need_open($st, 'ORA-01109: database not open');
        my $kind = $3;
        $kind .= ' body' if $t =~ /^\s*CREATE\s+(?:OR\s+REPLACE\s+)?(?:\w+EDITIONABLE\s+)?(?:PACKAGE|TYPE)\s+BODY/i;
        return { msg => ucfirst(lc $kind) . ' created.' };
    }
    if ($t =~ /^(SELECT|WITH)\b/i || $t =~ /^\(\s*(SELECT|WITH)\b/i) { return $s->exec_query($st, $t) }
    if ($w =~ /^ALTER SESSION/) { return $s->alter_session($st, $t) }
    if ($w =~ /^ALTER SYSTEM/) { return $s->alter_system($st, $t) }
    if ($w =~ /^ALTER PLUGGABLE DATABASE/) { return $s->alter_pdb($st, $t) }
    if ($w =~ /^ALTER DATABASE/) { return $s->alter_database($st, $t) }
    if ($w =~ /^CREATE RESTORE POINT/ || $w =~ /^CREATE CLEAN RESTORE/) { return $s->create_restore_point($st, $t) }
    if ($w =~ /^DROP RESTORE POINT/) { return $s->drop_restore_point($st, $t) }
    if ($w =~ /^FLASHBACK DATABASE/ || $w =~ /^FLASHBACK PLUGGABLE DATABASE/) { return $s->flashback($st, $t) }
    if ($w =~ /^CREATE (SPFILE|PFILE)/) { return $s->create_param_file($st, $t) }
    if ($w =~ /^CREATE PLUGGABLE DATABASE/) { return $s->create_pdb($st, $t) }
    if ($w =~ /^DROP PLUGGABLE DATABASE/) { return $s->drop_pdb($st, $t) }
    if ($w =~ /^CREATE (GLOBAL TEMPORARY |PRIVATE TEMPORARY )?TABLE/) { return $s->create_table($st, $t) }
    if ($w =~ /^DROP TABLE/) { return $s->drop_table($st, $t) }
    if ($w =~ /^INSERT INTO/) { return $s->insert($st, $t) }
    if ($w =~ /^(STARTUP|SHUTDOWN)/) { return $w =~ /^STARTUP/ ? $s->startup($st, $t) : $s->shutdown($st, $t) }
    return $s->other_statement($st, $t, $w);
}

my %PAST = (CREATE => 'created', DROP => 'dropped', ALTER => 'altered', TRUNCATE => 'truncated', ANALYZE => 'analyzed');

sub other_statement {
    my ($s, $st, $t, $w) = @_;
    my @w = split / /, $w;
    my $v = $w[0] // '';
    if ($v eq 'COMMIT') { $s->need_started($st); return { msg => 'Commit complete.' } }
    if ($v eq 'ROLLBACK') { $s->need_started($st); return { msg => 'Rollback complete.' } }
    if ($v eq 'SAVEPOINT') { $s->need_started($st); return { msg => 'Savepoint created.' } }
    $s->need_open($st, 'ORA-01109: database not open');
    if ($v eq 'GRANT') { return { msg => 'Grant succeeded.' } }
    if ($v eq 'REVOKE') { return { msg => 'Revoke succeeded.' } }
    if ($v eq 'AUDIT') { return { msg => 'Audit succeeded.' } }
    if ($v eq 'NOAUDIT') { return { msg => 'Noaudit succeeded.' } }
    if ($v eq 'COMMENT') { return { msg => 'Comment created.' } }
    if ($v eq 'RENAME') { return { msg => 'Table renamed.' } }
    if ($v eq 'PURGE') { return { msg => ($w =~ /DBA_RECYCLEBIN/ ? 'DBA Recyclebin purged.' : $w =~ /RECYCLEBIN/ ? 'Recyclebin purged.' : 'Table purged.') } }
    if ($v eq 'UPDATE' || $v eq 'DELETE' || $v eq 'MERGE') {
        $s->need_writable($st);
        return { msg => '0 rows ' . { UPDATE => 'updated', DELETE => 'deleted', MERGE => 'merged' }->{$v} . '.' };
    }
    if ($v eq 'CALL') { return { msg => 'Call completed.' } }
    if ($v eq 'EXPLAIN') { return { msg => 'Explained.' } }
    if ($v eq 'SET' || $v eq 'LOCK') { return { msg => ($v eq 'LOCK' ? 'Table(s) Locked.' : 'Transaction set.') } }
    if ($PAST{$v} && defined $w[1]) {
        my $obj = $w[1];
        $obj = $w[2] if $obj =~ /^(PUBLIC|UNIQUE|BITMAP|GLOBAL|OR|MATERIALIZED)$/ && defined $w[2];
        $obj = 'Materialized view' if $w =~ /MATERIALIZED VIEW/;
        $s->need_writable($st) unless $v eq 'ANALYZE';
        return { msg => ucfirst(lc $obj) . " $PAST{$v}." };
    }
    return { msg => 'Statement processed.' };
}

sub need_writable {
    my ($s, $st) = @_;
    my $m = $s->con_open_mode($st, $s->{con});
    ora('ORA-16000: database or pluggable database open for read-only access') if $m eq 'READ ONLY';
}

# --- queries ---------------------------------------------------------------
sub sql_context {
    my ($s, $st, %o) = @_;
    my $cx;
    $cx = {
        now   => time,
        binds => $s->{binds},
        view  => sub { return AuStub::Dict::view($s, $st, @_) },
        fn    => sub { return AuStub::Dict::function($s, $st, @_) },
        ($s->{plvars} ? (vars => $s->{plvars}) : ()),
    };
    return $cx;
}

# Built-in procedures called from PL/SQL. Returns false for one it does not
# know. $set_out->($i, $value) sets the OUT argument at position $i.
sub call_procedure {
    my ($s, $st, $n, $vals, $named, $set_out) = @_;
    my $a = sub { my ($k, $i) = @_; return exists $named->{$k} ? $named->{$k} : $vals->[$i] };
    my $con = $s->{con};
    if ($n =~ /^DBMS_STATS\.SET_(GLOBAL|DATABASE)_PREFS$/) {
        $s->need_writable($st);
        $st->{db}{prefs}{$con}{ uc($a->('PNAME', 0) // '') } = uc($a->('PVALUE', 1) // '');
        return 1;
    }
    if ($n =~ /^DBMS_STATS\.(GATHER|DELETE|LOCK|UNLOCK|FLUSH)_/) { return 1 }
    if ($n eq 'DBMS_PDB.DESCRIBE') {
        my $f = $a->('PDB_DESCR_FILE', 0);
        ora('ORA-65026: XML metadata file error : LPX-00202: could not open "" (error 200)') unless defined $f;
        my $db = $s->{data}{db};
        my $root = $s->root_name;
        open my $fh, '>', $f or ora("ORA-65026: XML metadata file error : LPX-00202: could not open \"$f\" (error 200)");
        print $fh qq{<?xml version="1.0" encoding="UTF-8"?>\n<!-- description of a database of the stand-in, written by DBMS_PDB.DESCRIBE -->\n<PDB>\n};
        print $fh "  <xmlversion>1</xmlversion>\n  <pdbname>", uc($a->('PDB_NAME', 1) // $db->{db_name}), "</pdbname>\n";
        print $fh "  <sid>$s->{sid}</sid>\n  <dbid>", ($db->{dbid} // AuStub::Dict::checksum($db->{db_name})), "</dbid>\n";
        print $fh "  <ncdb2pdb>", ($s->is_cdb ? 0 : 1), "</ncdb2pdb>\n  <version>$st->{db}{catalog}{$root}</version>\n";
        print $fh "  <tzvers>$st->{db}{tz}{$root}</tzvers>\n  <edition>$db->{edition}</edition>\n</PDB>\n";
        close $fh;
        return 1;
    }
    if ($n eq 'DBMS_DST.BEGIN_UPGRADE' || $n eq 'DBMS_DST.BEGIN_PREPARE') {
        my $v = $a->('NEW_VERSION', 0);
        ora('ORA-56920: a prepare or upgrade window or an on-demand or datapump-job loading of a secondary time zone data file is in an active state')
            if ($st->{db}{dst_state}{$con} // 'NONE') ne 'NONE';
        $st->{db}{dst_state}{$con} = $n =~ /PREPARE/ ? 'PREPARE' : 'UPGRADE';
        $st->{db}{dst_secondary}{$con} = $v;
        return 1;
    }
    if ($n eq 'DBMS_DST.END_UPGRADE' || $n eq 'DBMS_DST.END_PREPARE') {
        if (($st->{db}{dst_state}{$con} // 'NONE') eq 'UPGRADE' && $n =~ /UPGRADE/) { $st->{db}{tz}{$con} = $st->{db}{dst_secondary}{$con} }
        $st->{db}{dst_state}{$con} = 'NONE';
        $st->{db}{dst_secondary}{$con} = 0;
        $set_out->(0, 0);
        return 1;
    }
    if ($n =~ /^DBMS_DST\.(UPGRADE_DATABASE|UPGRADE_SCHEMA|UPGRADE_TABLE|FIND_AFFECTED_TABLES|CREATE_AFFECTED_TABLE|CREATE_ERROR_TABLE)$/) { $set_out->(1, 0) if $1 eq 'UPGRADE_DATABASE'; return 1 }
    if ($n =~ /^UTL_RECOMP\.RECOMP_(PARALLEL|SERIAL)$/) { $st->{db}{compiled}{$con} = 1; return 1 }
    if ($n eq 'DBMS_LOCK.SLEEP' || $n eq 'DBMS_SESSION.SLEEP') { my $t = $vals->[0] // 0; sleep($t > 5 ? 5 : $t); return 1 }
    if ($n eq 'STANDIN_NONCDB_TO_PDB') {
        my $p = $s->pdb_info($st, $con);
        ora('ORA-65090: operation only allowed in a container database') unless $s->is_cdb && $p->{name};
        $p->{converted} = 1;
        $_->{status} = 'RESOLVED' for grep { $_->{name} eq $con && $_->{cause} eq 'Non-CDB to PDB' } @{ $st->{db}{violations} || [] };
        return 1;
    }
    return 0;
}

sub exec_query {
    my ($s, $st, $t) = @_;
    $s->need_started($st);
    my $q = AuStub::Sql::parse_query_text($t);
    my $cx = $s->sql_context($st);
    my $r = AuStub::Sql::run_query($cx, $q);
    return $r;
}

# --- PL/SQL ----------------------------------------------------------------
sub exec_plsql {
    my ($s, $st, $t) = @_;
    $s->need_started($st);
    $s->need_open($st, 'ORA-01109: database not open') unless $t =~ /^\s*(BEGIN\s+)?DBMS_OUTPUT\./i;
    # A check block reports whether the database is fine by printing SUCCESS;
    # the stand-in has nothing wrong that its data file does not name.
    if ($t =~ /PUT_LINE\s*\(\s*'SUCCESS'\s*\)/i) {
        return { msg => 'PL/SQL procedure successfully completed.', output => ['SUCCESS'] };
    }
    my $out = [];
    my $r = eval { AuStub::Plsql::run_block($s, $st, $t, $out); 1 };
    if (!$r) {
        my $e = $@;
        die $e unless ref $e eq 'HASH';
        if ($e->{unsupported}) {
            return { msg => 'PL/SQL procedure successfully completed.', output => [] };
        }
        die { %$e, output => $out };
    }
    return { msg => 'PL/SQL procedure successfully completed.', output => $out };
}

# --- ALTER SESSION -----------------------------------------------------------
sub alter_session {
    my ($s, $st, $t) = @_;
    $s->need_started($st);
    if ($t =~ /^\s*ALTER\s+SESSION\s+SET\s+CONTAINER\s*=\s*("[^"]+"|[\w\$#]+)/i) {
        my $con = norm_name($1);
        ora('ORA-65090: operation only allowed in a container database') unless $s->is_cdb;
        $s->need_mounted($st);
        ora("ORA-65011: Pluggable database $con does not exist.") unless defined $s->con_id($st, $con);
        $s->{con} = $con;
        return { msg => 'Session altered.' };
    }
    if ($t =~ /"_oracle_script"\s*=\s*(\w+)/i) { $s->{oracle_script} = uc($1) eq 'TRUE' ? 1 : 0 }
    return { msg => 'Session altered.' };
}

# --- ALTER SYSTEM ------------------------------------------------------------
sub alter_system {
    my ($s, $st, $t) = @_;
    $s->need_started($st);
    if ($t =~ /^\s*ALTER\s+SYSTEM\s+(SET|RESET)\s+(.*)$/is && $2 !~ /^\s*EVENTS\b/i) {
        my ($verb, $rest) = (uc $1, $2);
        my $scope = $rest =~ s/\bSCOPE\s*=\s*(\w+)//i ? uc $1 : undef;
        $rest =~ s/\bSID\s*=\s*('[^']*'|\S+)//i;
        $rest =~ s/\bCONTAINER\s*=\s*\w+//i;
        $rest =~ s/\bCOMMENT\s*=\s*'(?:[^']|'')*'//i;
        $rest =~ s/\bDEFERRED\b//i;
        my ($name, $val);
        if ($verb eq 'SET') {
            ($name, $val) = $rest =~ /^\s*("[^"]+"|[\w\$#]+)\s*=\s*(.*?)\s*$/s or ora('ORA-02065: illegal option for ALTER SYSTEM');
        } else {
            ($name) = $rest =~ /^\s*("[^"]+"|[\w\$#]+)/ or ora('ORA-02065: illegal option for ALTER SYSTEM');
        }
        $name = lc unquote($name);
        my $i = $st->{instance};
        my $sp = $i->{spfile};
        $scope //= $sp ? 'BOTH' : 'MEMORY';
        ora('ORA-32001: write to SPFILE requested but no SPFILE is in use') if $scope ne 'MEMORY' && !$sp;
        if ($scope ne 'SPFILE') {
            $i->{params} //= [map { [@$_] } @{ $s->{data}{params} }];
            param_list_set($i->{params}, $name, $val);
        }
        if ($scope ne 'MEMORY') {
            if ($sp->{kind} eq 'data') {
                $st->{db}{spfile_params} //= [map { [@$_] } @{ $s->{data}{params} }];
                param_list_set($st->{db}{spfile_params}, $name, $val);
            } else {
                my $p = $s->read_param_file($sp->{path}) // [];
                param_list_set($p, $name, $val);
                write_param_file($sp->{path}, $p, 'spfile');
            }
        }
        return { msg => 'System altered.' };
    }
    return { msg => 'System altered.' };
}

sub write_param_file {
    my ($path, $params, $kind) = @_;
    make_path(dirname($path)) unless -d dirname($path);
    open my $fh, '>', $path or ora("ORA-27040: file create error, unable to create file", "Linux-x86_64 Error: 2: No such file or directory");
    print $fh "# server parameter file of the stand-in database (text form)\n" if $kind eq 'spfile';
    for my $p (@$params) {
        next if $p->[0] eq 'spfile';
        print $fh "*.$p->[0]=$p->[1]\n";
    }
    close $fh;
}

# --- lifecycle -------------------------------------------------------------
sub sga_lines {
    return ('Instance started.', '', 'Total System Global Area 1610612736 bytes', 'Fixed Size                  8793304 bytes',
            'Variable Size             520094504 bytes', 'Database Buffers         1073741824 bytes', 'Redo Buffers                7983104 bytes');
}

sub startup {
    my ($s, $st, $t) = @_;
    (my $words = uc $t) =~ s/PFILE\s*=\s*('[^']*'|"[^"]*"|\S+)//;
    $s->check_link($st) if defined $s->{inst} && $s->status($st) ne 'DOWN';
    if ($s->is_cdb && $s->{con} ne 'CDB$ROOT' && $s->status($st) ne 'DOWN') {
        my $mode = $words =~ /READ\s+ONLY/ ? 'READ ONLY' : $words =~ /UPGRADE/ ? 'MIGRATE' : 'READ WRITE';
        my $warn = $s->open_pdbs($st, [$s->{con}], $mode, $words =~ /RESTRICT|UPGRADE/ ? 1 : 0, $words =~ /FORCE/ ? 1 : 0, 0);
        return { lines => [($warn ? 'Warning: PDB altered with errors.' : ()), 'Pluggable Database opened.'], warning => $warn };
    }
    my ($pfile) = $t =~ /PFILE\s*=\s*('[^']*'|"[^"]*"|\S+)/i;
    my $i = $st->{instance};
    my @out;
    if ($s->status($st) ne 'DOWN') {
        ora('ORA-01081: cannot start an already-running instance - shut it down first') unless $words =~ /\bFORCE\b/;
        $s->instance_down($st);
    } elsif ($i->{status} ne 'DOWN' && !$s->visible($st)) {
        ora('ORA-01078: failure in processing system parameters', 'LRM-00109: could not open parameter file \'' . $s->{home}->path . "/dbs/init$s->{sid}.ora'") unless $s->{data};
        return { lines => [sga_lines(), 'ORA-01102: cannot mount database in EXCLUSIVE mode'] };
    }
    ora('ORA-01078: failure in processing system parameters', 'LRM-00109: could not open parameter file \'' . ($pfile ? unquote($pfile) : $s->{home}->path . "/dbs/init$s->{sid}.ora") . "'")
        unless $s->{data};
    # parameters
    my ($params, $spfile);
    if (defined $pfile) {
        my $f = unquote($pfile);
        $f =~ s/^\?/$s->{home}->path/e;
        $params = $s->read_param_file($f)
            or ora('LRM-00109: could not open parameter file \'' . $f . "'", 'ORA-01078: failure in processing system parameters');
        if (defined(my $sf = param_list_get($params, 'spfile'))) {
            $sf = unquote($sf);
            $spfile = { kind => (!-f $sf && $sf eq ($st->{db}{spfile_virtual} // '') ? 'data' : 'file'), path => $sf };
        }
    } else {
        my $d = $s->default_parameter_file($st);
        if ($d->[0] eq 'error') {
            ora('ORA-01078: failure in processing system parameters', "LRM-00109: could not open parameter file '$d->[1]'");
        }
        $params = $d->[2];
        if ($d->[0] eq 'data') { $spfile = { kind => 'data', path => $d->[1] } }
        elsif ($d->[0] eq 'spfile') { $spfile = { kind => 'file', path => $d->[1] } }
        elsif (defined(my $sf = param_list_get($params, 'spfile'))) { $spfile = { kind => 'file', path => unquote($sf) } }
    }
    %$i = (
        %$i,
        status       => 'STARTED',
        open_mode    => 'MOUNTED',
        restricted   => ($words =~ /RESTRICT|UPGRADE|MIGRATE/ ? 1 : 0),
        home         => $s->{home}->path,
        started_from => $s->{home}{version_full},
        version      => $s->{home}{version},
        started      => time . ".$$." . int(rand(100000)),
        params       => $params,
        spfile       => $spfile,
    );
    $s->{inst} = $i->{started};
    $s->{lost} = 0;
    $s->{con} = $s->root_name;
    $st->{pdbs}{$_}{open_mode} = 'MOUNTED' for keys %{ $st->{pdbs} };
    push @out, sga_lines();
    return { lines => \@out } if $words =~ /NOMOUNT/;
    $i->{status} = 'MOUNTED';
    push @out, 'Database mounted.';
    return { lines => \@out } if $words =~ /\bMOUNT\b/;
    my $mode = $words =~ /READ\s+ONLY/ ? 'READ ONLY' : 'READ WRITE';
    my $upgrade = $words =~ /\b(UPGRADE|MIGRATE|DOWNGRADE)\b/ ? 1 : 0;
    my @err = eval { $s->open_database($st, $mode, $upgrade, 0); () };
    if (my $e = $@) {
        die $e unless ref $e eq 'HASH' && $e->{ora};
        push @out, split /\n/, $e->{ora};
        return { lines => \@out, error => 1 };
    }
    push @out, 'Database opened.';
    return { lines => \@out };
}

# Opens a mounted database: checks that the catalog suits the release of the
# instance, and the resetlogs state after a flashback.
sub open_database {
    my ($s, $st, $mode, $upgrade, $resetlogs) = @_;
    my $i = $st->{instance};
    my $root = $s->root_name;
    my $cat = $st->{db}{catalog}{$root};
    my $c = AuStub::Home::vcmp($i->{version}, $cat);
    if ($st->{resetlogs} && !$resetlogs) { ora('ORA-01589: must use RESETLOGS or NORESETLOGS option for database open') }
    if (!$st->{resetlogs} && $resetlogs) { ora('ORA-01139: RESETLOGS option only valid after an incomplete database recovery') }
    if (($c > 0 && !$upgrade) || $c < 0) {
        $s->instance_down($st);
        ora('ORA-01092: instance terminated. Disconnection forced', 'ORA-00704: bootstrap process failure',
            ($c > 0 ? 'ORA-39700: database must be opened with UPGRADE option' : 'ORA-00604: error occurred at recursive SQL level 1'),
            "Process ID: $$", 'Session ID: 1 Serial number: 1');
    }
    $st->{resetlogs} = 0;
    $i->{status} = $upgrade ? 'OPEN MIGRATE' : 'OPEN';
    $i->{open_mode} = $mode;
    $i->{restricted} = 1 if $upgrade;
    if ($s->is_cdb) {
        for my $c ($s->containers($st)) {
            next if $c->[0] eq 'CDB$ROOT';
            $st->{pdbs}{ $c->[0] } = { open_mode => ($c->[0] eq 'PDB$SEED' && !$upgrade ? 'READ ONLY' : 'MOUNTED'), restricted => 0 };
        }
    }
}

sub instance_down {
    my ($s, $st) = @_;
    my $i = $st->{instance};
    $i->{status} = 'DOWN';
    $i->{open_mode} = 'MOUNTED';
    $i->{home} = '';
    $i->{params} = undef;
    $i->{spfile} = undef;
    $st->{pdbs}{$_}{open_mode} = 'MOUNTED' for keys %{ $st->{pdbs} };
    $s->{con} = $s->root_name;
    $s->{inst} = undef;
}

sub shutdown {
    my ($s, $st, $t) = @_;
    if ($s->status($st) eq 'DOWN') {
        $s->check_link($st);
        ora('ORA-01034: ORACLE not available', 'ORA-27101: shared memory realm does not exist', 'Linux-x86_64 Error: 2: No such file or directory');
    }
    $s->check_link($st);
    if ($s->is_cdb && $s->{con} ne 'CDB$ROOT') {
        ora("ORA-65020: pluggable database $s->{con} already closed") unless $s->con_is_open($st, $s->{con});
        $st->{pdbs}{ $s->{con} }{open_mode} = 'MOUNTED';
        return { lines => ['Pluggable Database closed.'] };
    }
    my $i = $st->{instance};
    my @out;
    if ($t =~ /ABORT/i) { @out = ('Instance shut down.') }
    elsif ($i->{status} eq 'STARTED') { @out = ('ORA-01507: database not mounted', '', '', 'Instance shut down.') }
    elsif ($i->{status} eq 'MOUNTED') { @out = ('ORA-01109: database not open', '', '', 'Database dismounted.', 'Instance shut down.') }
    else { @out = ('Database closed.', 'Database dismounted.', 'Instance shut down.') }
    $s->instance_down($st);
    return { lines => \@out };
}

# --- ALTER DATABASE ----------------------------------------------------------
sub alter_database {
    my ($s, $st, $t) = @_;
    $s->need_started($st);
    my $u = uc $t;
    $u =~ s/\s+/ /g;
    my $i = $st->{instance};
    if ($s->is_cdb && $s->{con} ne 'CDB$ROOT' && $u =~ /^ALTER DATABASE (OPEN|CLOSE)/) {
        return $s->alter_pdb($st, "ALTER PLUGGABLE DATABASE " . substr($t, index(uc $t, $1)));
    }
    if ($u =~ /^ALTER DATABASE MOUNT/) {
        ora('ORA-01100: database already mounted') if $i->{status} ne 'STARTED';
        $i->{status} = 'MOUNTED';
        return { msg => 'Database altered.' };
    }
    if ($u =~ /^ALTER DATABASE OPEN\b(.*)$/) {
        my $rest = $1;
        ora('ORA-01507: database not mounted') if $i->{status} eq 'STARTED';
        ora('ORA-01531: a database already open by the instance') if $i->{status} =~ /^OPEN/;
        my $mode = $rest =~ /READ ONLY/ ? 'READ ONLY' : 'READ WRITE';
        $s->open_database($st, $mode, ($rest =~ /UPGRADE|MIGRATE|DOWNGRADE/ ? 1 : 0), ($rest =~ /\bRESETLOGS/ ? 1 : 0));
        return { msg => 'Database altered.' };
    }
    if ($u =~ /^ALTER DATABASE CLOSE/) {
        ora('ORA-01109: database not open') unless $i->{status} =~ /^OPEN/;
        $i->{status} = 'MOUNTED';
        $i->{open_mode} = 'MOUNTED';
        $st->{pdbs}{$_}{open_mode} = 'MOUNTED' for keys %{ $st->{pdbs} };
        return { msg => 'Database altered.' };
    }
    if ($u =~ /^ALTER DATABASE DISMOUNT/) {
        ora('ORA-01507: database not mounted') if $i->{status} eq 'STARTED';
        ora('ORA-01106: database must be closed before dismounting') if $i->{status} =~ /^OPEN/;
        $i->{status} = 'STARTED';
        return { msg => 'Database altered.' };
    }
    if ($u =~ /^ALTER DATABASE (NO)?ARCHIVELOG/) {
        ora('ORA-01126: database must be mounted in this instance and not open in any instance') unless $i->{status} eq 'MOUNTED';
        $st->{db}{log_mode} = $1 ? 'NOARCHIVELOG' : 'ARCHIVELOG';
        return { msg => 'Database altered.' };
    }
    if ($u =~ /^ALTER DATABASE FLASHBACK (ON|OFF)/) {
        $s->need_mounted($st);
        if ($1 eq 'ON' && $st->{db}{log_mode} ne 'ARCHIVELOG') {
            ora('ORA-38706: Cannot turn on FLASHBACK DATABASE logging.', 'ORA-38707: Media recovery is not enabled.');
        }
        $st->{db}{flashback_on} = $1 eq 'ON' ? 'YES' : 'NO';
        return { msg => 'Database altered.' };
    }
    $s->need_mounted($st);
    return { msg => 'Database altered.' };
}

# --- ALTER PLUGGABLE DATABASE --------------------------------------------------
sub alter_pdb {
    my ($s, $st, $t) = @_;
    $s->need_started($st);
    ora('ORA-65090: operation only allowed in a container database') unless $s->is_cdb;
    my ($rest) = $t =~ /^\s*ALTER\s+PLUGGABLE\s+DATABASE\s*(.*)$/is;
    my (@names, $all, @except);
    if ($rest =~ s/^ALL\b\s*//i) {
        $all = 1;
        if ($rest =~ s/^EXCEPT\s+((?:"[^"]+"|[\w\$#]+)(?:\s*,\s*(?:"[^"]+"|[\w\$#]+))*)\s*//i) { @except = map { norm_name($_) } split /\s*,\s*/, $1 }
    } elsif ($rest !~ /^(OPEN|CLOSE|SAVE|DISCARD)\b/i) {
        if ($rest =~ s/^((?:"[^"]+"|[\w\$#]+)(?:\s*,\s*(?:"[^"]+"|[\w\$#]+))*)\s*//) { @names = map { norm_name($_) } split /\s*,\s*/, $1 }
    } else {
        ora('ORA-65000: missing or invalid pluggable database name') if $s->{con} eq 'CDB$ROOT';
        @names = ($s->{con});
    }
    my $u = uc $rest;
    $u =~ s/\s+/ /g;
    if ($u =~ /^(OPEN|CLOSE)\b/) {
        $s->need_mounted($st);
        ora('ORA-01109: database not open') unless $st->{instance}{status} =~ /^OPEN/;
        if ($all) {
            my %ex = map { $_ => 1 } @except;
            @names = grep { $_ ne 'CDB$ROOT' && !$ex{$_} && ($_ ne 'PDB$SEED' || $u =~ /UPGRADE/) } map { $_->[0] } $s->containers($st);
        }
        for my $n (@names) { ora("ORA-65011: Pluggable database $n does not exist.") unless defined $s->con_id($st, $n) }
        if ($u =~ /^OPEN/) {
            my $mode = $u =~ /READ ONLY/ ? 'READ ONLY' : $u =~ /UPGRADE|MIGRATE/ ? 'MIGRATE' : 'READ WRITE';
            my $warn = $s->open_pdbs($st, \@names, $mode, ($u =~ /RESTRICTED|UPGRADE/ ? 1 : 0), ($u =~ /FORCE/ ? 1 : 0), $all);
            return { lines => ['Warning: PDB altered with errors.'], warning => 1 } if $warn;
        } else {
            for my $n (@names) {
                if (!$s->con_is_open($st, $n)) {
                    next if $all;
                    ora("ORA-65020: pluggable database $n already closed");
                }
                $st->{pdbs}{$n}{open_mode} = 'MOUNTED';
                $st->{pdbs}{$n}{restricted} = 0;
            }
        }
        return { msg => 'Pluggable database altered.' };
    }
    $s->need_open($st, 'ORA-01109: database not open');
    return { msg => 'Pluggable database altered.' };
}

# The seed opens read write only for the database's own scripts.
sub seed_guard {
    my ($s, $n) = @_;
    ora('ORA-65017: seed pluggable database may not be dropped or altered') if $n eq 'PDB$SEED' && !$s->{oracle_script};
}

# Opens PDBs; returns true when one of them opened with errors (its catalog
# does not suit the release of the instance, or it still needs the non-CDB
# conversion script), in which case it opens restricted.
sub open_pdbs {
    my ($s, $st, $names, $mode, $restricted, $force, $all) = @_;
    my $warn = 0;
    for my $n (@$names) {
        $s->seed_guard($n) if $mode eq 'READ WRITE';
        if ($s->con_is_open($st, $n) && !$force) {
            next if $all;
            ora("ORA-65019: pluggable database $n already open");
        }
        my $r = $restricted;
        if ($mode ne 'MIGRATE') {
            my $c = AuStub::Home::vcmp($st->{instance}{version}, $st->{db}{catalog}{$n});
            my $p = $s->pdb_info($st, $n);
            if ($c != 0 || ($p->{noncdb} && !$p->{converted})) { $r = 1; $warn = 1 }
        }
        $st->{pdbs}{$n} = { open_mode => $mode, restricted => $r };
    }
    return $warn;
}

# --- restore points ----------------------------------------------------------
sub create_restore_point {
    my ($s, $st, $t) = @_;
    $s->need_mounted($st);
    my ($name) = $t =~ /RESTORE\s+POINT\s+("[^"]+"|[\w\$#]+)/i;
    $name = norm_name($name);
    my $g = $t =~ /GUARANTEE\s+FLASHBACK\s+DATABASE/i ? 'YES' : 'NO';
    ora("ORA-38778: Restore point '$name' already exists.") if grep { $_->{name} eq $name } @{ $st->{restore_points} };
    if ($g eq 'YES') {
        ora("ORA-38784: Cannot create restore point '$name'.", 'ORA-38786: Recovery area is not enabled.') unless defined $s->recovery_dest($st);
        ora("ORA-38784: Cannot create restore point '$name'.", 'ORA-38785: Media recovery must be enabled for guaranteed restore point.')
            unless $st->{db}{log_mode} eq 'ARCHIVELOG';
    }
    $st->{db}{scn} += 1000;
    push @{ $st->{restore_points} }, {
        name => $name, scn => $st->{db}{scn}, time => AuStub::Sql::now_date({ now => time }), guarantee => $g,
        snapshot => AuStub::State::clone($st->{db}),
    };
    return { msg => 'Restore point created.' };
}

sub drop_restore_point {
    my ($s, $st, $t) = @_;
    $s->need_mounted($st);
    my ($name) = $t =~ /RESTORE\s+POINT\s+("[^"]+"|[\w\$#]+)/i;
    $name = norm_name($name);
    ora("ORA-38780: Restore point '$name' does not exist.") unless grep { $_->{name} eq $name } @{ $st->{restore_points} };
    $st->{restore_points} = [grep { $_->{name} ne $name } @{ $st->{restore_points} }];
    return { msg => 'Restore point dropped.' };
}

sub flashback {
    my ($s, $st, $t) = @_;
    $s->need_mounted($st);
    ora('ORA-38757: Database must be mounted and not open to FLASHBACK.') if $st->{instance}{status} ne 'MOUNTED';
    if ($t =~ /RESTORE\s+POINT\s+("[^"]+"|[\w\$#]+)/i) {
        my $name = norm_name($1);
        my ($rp) = grep { $_->{name} eq $name } @{ $st->{restore_points} };
        ora("ORA-38780: Restore point '$name' does not exist.") unless $rp;
        $st->{db} = AuStub::State::clone($rp->{snapshot});
        $st->{db}{scn} = $rp->{scn};
    }
    $st->{resetlogs} = 1;
    return { msg => 'Flashback complete.' };
}

# --- parameter files -----------------------------------------------------------
sub create_param_file {
    my ($s, $st, $t) = @_;
    $s->need_started($st);
    my ($kind, $target, $from, $source) = $t =~ /^\s*CREATE\s+(SPFILE|PFILE)\s*(?:=\s*('[^']*'))?\s+FROM\s+(SPFILE|PFILE|MEMORY)\s*(?:=\s*('[^']*'))?/i
        or ora('ORA-02000: missing SPFILE keyword');
    ($kind, $from) = (uc $kind, uc $from);
    my $dbs = $s->{home}->path . '/dbs';
    $target = defined $target ? unquote($target) : $kind eq 'SPFILE' ? "$dbs/spfile$s->{sid}.ora" : "$dbs/init$s->{sid}.ora";
    $target =~ s/^\?/$s->{home}->path/e;
    my $params;
    if ($from eq 'MEMORY') {
        $params = $st->{instance}{params} // [map { [@$_] } @{ $s->{data}{params} }];
    } elsif ($from eq 'PFILE') {
        my $f = defined $source ? unquote($source) : "$dbs/init$s->{sid}.ora";
        $params = $s->read_param_file($f) or ora("ORA-01078: failure in processing system parameters", "LRM-00109: could not open parameter file '$f'");
    } else {
        my $sp = $st->{instance}{spfile};
        if (defined $source) { $params = $s->read_param_file(unquote($source)) }
        elsif ($sp && $sp->{kind} eq 'data') { $params = $st->{db}{spfile_params} // $s->{data}{params} }
        elsif ($sp) { $params = $s->read_param_file($sp->{path}) }
        ora('ORA-27041: unable to open file') unless $params;
    }
    my $sp = $st->{instance}{spfile};
    if ($kind eq 'SPFILE' && $sp && $st->{instance}{status} ne 'DOWN' && $sp->{path} eq $target && -f $target) {
        ora('ORA-32002: cannot create SPFILE already being used by the instance');
    }
    write_param_file($target, $params, lc $kind);
    return { msg => 'File created.' };
}

# --- tables ------------------------------------------------------------------
sub table_key {
    my ($name) = @_;
    my @p = map { norm_name($_) } split /\./, $name;
    unshift @p, 'SYS' if @p == 1;
    return join '.', @p;
}

sub create_table {
    my ($s, $st, $t) = @_;
    $s->need_open($st, 'ORA-01109: database not open');
    $s->need_writable($st);
    my ($name, $rest) = $t =~ /^\s*CREATE\s+(?:GLOBAL\s+TEMPORARY\s+|PRIVATE\s+TEMPORARY\s+)?TABLE\s+((?:"[^"]+"|[\w\$#]+)(?:\.(?:"[^"]+"|[\w\$#]+))?)\s*(.*)$/is
        or ora('ORA-00903: invalid table name');
    my $key = table_key($name);
    my $tabs = $st->{db}{tables}{ $s->{con} } //= {};
    ora('ORA-00955: name is already used by an existing object') if $tabs->{$key};
    my $tab;
    if ($rest =~ /^(?:\(\s*[^()]*\)\s*)?AS\s+(.*)$/is) {
        my $q = $1;
        $q =~ s/^\(\s*(.*)\s*\)\s*$/$1/s;
        my $r = AuStub::Sql::run_query($s->sql_context($st), AuStub::Sql::parse_query_text($q));
        my $tb = AuStub::Sql::result_to_table($r);
        $tab = { cols => $tb->{cols}, types => $tb->{types}, rows => $tb->{rows} };
    } elsif ($rest =~ /^\((.*)\)/s) {
        my $defs = $1;
        my @cols;
        my $depth = 0;
        my $cur = '';
        for my $ch (split //, $defs) {
            if ($ch eq '(') { $depth++ } elsif ($ch eq ')') { $depth-- }
            if ($ch eq ',' && $depth == 0) { push @cols, $cur; $cur = ''; next }
            $cur .= $ch;
        }
        push @cols, $cur;
        my @names = grep { !/^(CONSTRAINT|PRIMARY|UNIQUE|FOREIGN|CHECK)$/ } map { /^\s*("[^"]+"|[\w\$#]+)/ ? norm_name($1) : () } @cols;
        $tab = { cols => \@names, types => {}, rows => [] };
    } else {
        ora('ORA-00906: missing left parenthesis');
    }
    $tabs->{$key} = $tab;
    return { msg => 'Table created.' };
}

sub drop_table {
    my ($s, $st, $t) = @_;
    $s->need_open($st, 'ORA-01109: database not open');
    my ($name) = $t =~ /^\s*DROP\s+TABLE\s+((?:"[^"]+"|[\w\$#]+)(?:\.(?:"[^"]+"|[\w\$#]+))?)/is or ora('ORA-00903: invalid table name');
    my $key = table_key($name);
    my $tabs = $st->{db}{tables}{ $s->{con} } //= {};
    ora('ORA-00942: table or view does not exist') unless $tabs->{$key};
    $s->need_writable($st);
    delete $tabs->{$key};
    return { msg => 'Table dropped.' };
}

sub insert {
    my ($s, $st, $t) = @_;
    $s->need_open($st, 'ORA-01109: database not open');
    $s->need_writable($st);
    my ($name, $cols, $rest) = $t =~ /^\s*INSERT\s+INTO\s+((?:"[^"]+"|[\w\$#]+)(?:\.(?:"[^"]+"|[\w\$#]+))?)\s*(?:\(([^)]*)\))?\s*(.*)$/is
        or return { msg => '1 row created.' };
    my $tab = ($st->{db}{tables}{ $s->{con} } // {})->{ table_key($name) } or return { msg => '1 row created.' };
    my @c = defined $cols ? map { norm_name(s/^\s+|\s+$//gr) } split /,/, $cols : @{ $tab->{cols} };
    my $cx = $s->sql_context($st);
    my @rows;
    if ($rest =~ /^VALUES\s*(\(.*\))\s*$/is) {
        my $e = AuStub::Sql::parser("select $1 from dual")->query;
        my $r = AuStub::Sql::run_query($cx, $e);
        @rows = @{ $r->{rows} };
        @rows = ([map { @$_ } @rows]) if @rows;
        if (@rows && $e->{items}[0]{e}{t} eq 'tuple') { AuStub::Sql::unsupported('tuple') }
    } else {
        @rows = @{ AuStub::Sql::run_query($cx, AuStub::Sql::parse_query_text($rest))->{rows} };
    }
    for my $r (@rows) { my %h; @h{@c} = @$r; push @{ $tab->{rows} }, \%h }
    my $n = scalar @rows;
    return { msg => ($n == 1 ? '1 row created.' : "$n rows created.") };
}

# --- PDBs from a description file --------------------------------------------
sub read_pdb_xml {
    my ($f) = @_;
    open my $fh, '<', $f or return undef;
    my $x = do { local $/; <$fh> };
    close $fh;
    my %h;
    while ($x =~ /<(\w+)>([^<]*)<\/\1>/g) { $h{ lc $1 } //= $2 }
    return \%h;
}

sub create_pdb {
    my ($s, $st, $t) = @_;
    $s->need_started($st);
    ora('ORA-65090: operation only allowed in a container database') unless $s->is_cdb;
    $s->need_open($st, 'ORA-01109: database not open');
    my ($name) = $t =~ /PLUGGABLE\s+DATABASE\s+("[^"]+"|[\w\$#]+)/i;
    $name = norm_name($name);
    ora("ORA-65012: Pluggable database $name already exists.") if defined $s->con_id($st, $name);
    my %p = (name => $name);
    if ($t =~ /\bUSING\s+'([^']+)'/i) {
        my $f = $1;
        my $x = read_pdb_xml($f) or ora("ORA-65026: XML metadata file error : LPX-00202: could not open \"$f\" (error 200)");
        %p = (%p, from_sid => $x->{sid}, noncdb => ($x->{ncdb2pdb} ? 1 : 0), converted => 0, version => $x->{version}, tz => $x->{tzvers});
    } else {
        %p = (%p, version => $st->{db}{catalog}{'CDB$ROOT'});
    }
    my $max = 2;
    for ($s->containers($st)) { $max = $_->[1] if $_->[1] > $max }
    $p{con_id} = $max + 1;
    push @{ $st->{db}{plugged} }, \%p;
    $st->{db}{catalog}{$name} = $p{version} // $st->{db}{catalog}{'CDB$ROOT'};
    $st->{db}{tz}{$name} = $p{tz} // $st->{db}{tz}{'CDB$ROOT'};
    $st->{db}{prefs}{$name} = { CONCURRENT => 'OFF' };
    $st->{pdbs}{$name} = { open_mode => 'MOUNTED', restricted => 0 };
    if ($p{noncdb}) {
        push @{ $st->{db}{violations} }, { name => $name, cause => 'Non-CDB to PDB', type => 'WARNING',
            message => 'PDB plugged in is a non-CDB, requires noncdb_to_pdb.sql be run.', status => 'PENDING',
            action => 'Run noncdb_to_pdb.sql.', time => AuStub::Sql::now_date({ now => time }) };
    }
    return { msg => 'Pluggable database created.' };
}

sub drop_pdb {
    my ($s, $st, $t) = @_;
    $s->need_open($st, 'ORA-01109: database not open');
    my ($name) = $t =~ /PLUGGABLE\s+DATABASE\s+("[^"]+"|[\w\$#]+)/i;
    $name = norm_name($name);
    ora("ORA-65011: Pluggable database $name does not exist.") unless defined $s->con_id($st, $name);
    ora("ORA-65025: Pluggable database $name is not closed on all instances.") if $s->con_is_open($st, $name);
    $st->{db}{plugged} = [grep { $_->{name} ne $name } @{ $st->{db}{plugged} || [] }];
    push @{ $st->{db}{dropped} }, $name if grep { $_->{name} eq $name } @{ $s->{data}{pdbs} };
    delete $st->{pdbs}{$name};
    return { msg => 'Pluggable database dropped.' };
}

1;
