# Stand-in database: keeps the state of each database (one file per
# ORACLE_SID, shared by every home): whether its instance is down, started,
# mounted or open and in which mode, which home started it, the open modes of
# its PDBs, and what the database holds that changes (catalog version, restore
# points, tables created, statistics preferences, ...). The files live in the
# folder named by AU_STUB_STATE (default: <tmpdir>/au_stub_state-<uid>). A
# state starts from the data file and starts over when the data file changes.
package AuStub::State;

use strict;
use warnings;
use Fcntl qw(:flock);
use File::Path qw(make_path);
use File::Spec;
use JSON::PP;

my $JSON = JSON::PP->new->canonical(1)->pretty;

sub dir {
    my $d = $ENV{AU_STUB_STATE} && $ENV{AU_STUB_STATE} ne '' ? $ENV{AU_STUB_STATE} : File::Spec->tmpdir . "/au_stub_state-$<";
    make_path($d) unless -d $d;
    return $d;
}

sub data_sig {
    my ($data) = @_;
    my @s = stat $data->{path};
    return "$s[9]:$s[7]";
}

# Container names of a database: CDB$ROOT, PDB$SEED and the PDBs, or the
# database name alone for a non-CDB.
sub initial_containers {
    my ($data) = @_;
    return ($data->{db}{db_name}) unless $data->{db}{cdb} eq 'YES';
    return ('CDB$ROOT', 'PDB$SEED', map { $_->{name} } @{ $data->{pdbs} });
}

sub initial {
    my ($data) = @_;
    my $db = $data->{db};
    my $status = uc($db->{status} // 'OPEN');
    $status = 'DOWN' if $status =~ /^(DOWN|CLOSED|SHUTDOWN|IDLE)$/;
    my $open_mode = uc($db->{open_mode} // ($status eq 'MOUNTED' || $status eq 'STARTED' ? 'MOUNTED' : 'READ WRITE'));
    my $st = {
        sig      => data_sig($data),
        instance => {
            status       => $status,
            open_mode    => $open_mode,
            restricted   => (uc($db->{restricted} // 'NO') eq 'YES' ? 1 : 0),
            home         => '',
            started_from => $db->{started_from} // $db->{version},
            started      => time,
            params       => undef,
        },
        pdbs           => {},
        db             => {
            catalog    => {},
            tz         => {},
            tables     => {},
            upg_resume => {},
            prefs      => {},
            compiled   => {},
            objects    => {},
            log_mode   => uc($db->{log_mode} // 'ARCHIVELOG'),
            flashback_on => uc($db->{flashback_on} // 'NO'),
            plugged    => [],
            spfile     => {},
            scn        => 2000000,
        },
        restore_points => [],
        resetlogs      => 0,
    };
    for my $con (initial_containers($data)) {
        my ($pdb) = grep { $_->{name} eq $con } @{ $data->{pdbs} };
        $st->{db}{catalog}{$con} = ($pdb && $pdb->{version}) // $db->{version};
        $st->{db}{tz}{$con} = ($pdb && $pdb->{timezone_version}) // $db->{timezone_version} // 26;
        $st->{db}{prefs}{$con} = { CONCURRENT => uc(($pdb && $pdb->{concurrent}) // $db->{concurrent} // 'OFF') };
        next unless $db->{cdb} eq 'YES' && $con ne 'CDB$ROOT';
        my $mode;
        if ($con eq 'PDB$SEED') { $mode = $status eq 'OPEN' ? 'READ ONLY' : 'MOUNTED' }
        else { $mode = $status =~ /^OPEN/ ? uc(($pdb && $pdb->{open_mode}) // ($status eq 'OPEN' ? 'READ WRITE' : 'MOUNTED')) : 'MOUNTED' }
        $st->{pdbs}{$con} = { open_mode => $mode, restricted => (uc(($pdb && $pdb->{restricted}) // 'NO') eq 'YES' ? 1 : 0) };
    }
    return $st;
}

# Runs $code with the state of $sid under an exclusive lock and saves what it
# changed. Returns what $code returns.
sub transact {
    my ($sid, $data, $code) = @_;
    my $dir = dir();
    my $file = "$dir/$sid.json";
    open my $lock, '>>', "$dir/$sid.lock" or die "cannot lock $dir/$sid.lock: $!\n";
    flock($lock, LOCK_EX) or die "cannot lock $dir/$sid.lock: $!\n";
    my ($st, $before);
    if (open my $fh, '<', $file) {
        local $/;
        $before = <$fh>;
        close $fh;
        $st = eval { $JSON->decode($before) };
    }
    if (!$st || ($data && ($st->{sig} // '') ne data_sig($data))) {
        $st = initial($data);
        $before = '';
    }
    my @ret = wantarray ? $code->($st) : scalar $code->($st);
    my $after = $JSON->encode($st);
    if ($after ne ($before // '')) {
        open my $fh, '>', "$file.tmp" or die "cannot write $file.tmp: $!\n";
        print $fh $after;
        close $fh;
        rename "$file.tmp", $file or die "cannot rename $file.tmp: $!\n";
    }
    close $lock;
    return wantarray ? @ret : $ret[0];
}

sub clone { return $JSON->decode($JSON->encode($_[0])) }

1;
