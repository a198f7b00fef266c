# Stand-in for the upgrade driver (catctl.pl) of a database home. With -y it
# prints the phases of the home's upgrade. Otherwise it runs a script against
# the stand-in database named by ORACLE_SID, in the containers of -c: for the
# upgrade script (catupgrd.sql) it plays the phases of the upgrade (recorded
# in REGISTRY$UPG_RESUME; -R skips those already done) and then gives the
# database the catalog of this home; for any other script (-S, a compile
# script) it compiles the invalid objects. It writes its logs in the folder of
# -l as <script name><-i id>[cdbroot]<n>.log and the component summary
# upg_summary.log, and stops when <-l folder>/catctl_abort.txt appears
# (removing it). The [upgrade] section of the data file can make it slower
# (duration = seconds), write an error into its log (error = ORA-..., at
# error_phase, in error_container) or end with another code (exit_code).
package AuStub::Catctl;

use strict;
use warnings;
use Cwd qw(getcwd);
use File::Basename qw(basename);
use File::Path qw(make_path);
use POSIX qw(strftime);
use Time::HiRes qw(sleep);
use AuStub::Home;
use AuStub::Db;

my %WITH_VALUE = map { $_ => 1 } qw(l i d c C n N u f p P s z L x);

sub main {
    my @a = @_;
    # Perl's own warnings would mix with the output the caller reads.
    local $SIG{__WARN__} = sub { print STDERR @_ if $ENV{AU_STUB_DEBUG} };
    $| = 1;
    my (%o, @files);
    while (@a) {
        my $x = shift @a;
        if ($x =~ /^-(\w)$/) { $o{$1} = $WITH_VALUE{$1} ? shift(@a) : 1 }
        else { push @files, $x }
    }
    my $home = AuStub::Home->of_program(2);
    my $script = $files[-1] // 'catupgrd.sql';
    print "\nArgument list for [catctl.pl]\n";
    for my $k (sort keys %o) { printf "%-28s%s = %s\n", '', $k, $o{$k} }
    print "\ncatctl.pl (stand-in) of $home->{path}\n";
    if ($o{y}) {
        print "\nNumber of Phases [$home->{phases}]\n";
        print "[phase $_] type is 1 with 1 Files\n" for 0 .. $home->{phases} - 1;
        return 0;
    }
    my $sid = $ENV{ORACLE_SID};
    if (!defined $sid || $sid eq '') { print "catctl.pl: ORACLE_SID is not set\n"; return 1 }
    my $dir = $o{l} // getcwd();
    make_path($dir) unless -d $dir;
    my $id = $o{i} // '';
    my @cons = map { s/^['"]|['"]$//gr } grep { $_ ne '' } split /[\s,]+/, ($o{c} // '');
    (my $base = basename($script)) =~ s/\.sql$//i;
    my $name = $base . $id;
    $name .= 'cdbroot' if (grep { uc $_ eq 'CDB$ROOT' } @cons) && $name !~ /cdbroot$/;
    my $nlogs = $o{S} ? 1 : ($o{n} // 4);
    $nlogs = 1 if $nlogs < 1;
    $nlogs = 8 if $nlogs > 8;
    my @logs;
    for my $i (0 .. $nlogs - 1) {
        open my $fh, '>', "$dir/$name$i.log" or do { print "catctl.pl: cannot write $dir/$name$i.log: $!\n"; return 1 };
        $fh->autoflush(1);
        print $fh "catctl.pl (stand-in) log $i of $script, started " . strftime('%Y-%m-%d %H:%M:%S', localtime) . "\n";
        push @logs, $fh;
    }
    my $s = AuStub::Db->new_session(sid => $sid, home => $home);
    my $upgrade = lc basename($script) eq 'catupgrd.sql';
    my $problem = $s->transact(sub {
        my ($st) = @_;
        return "instance $sid is not available from $home->{path}" if $s->status($st) eq 'DOWN';
        @cons = ($s->root_name) unless @cons;
        for my $c (@cons) {
            return "container $c does not exist" unless defined $s->con_id($st, uc $c) || !$s->is_cdb;
            my $m = $s->con_open_mode($st, $s->is_cdb ? uc $c : $s->root_name);
            return "$c is not open" if $m eq 'MOUNTED';
            return "$c is not open in UPGRADE mode" if $upgrade && !upgrade_mode($s, $st, uc $c);
        }
        return undef;
    });
    @cons = map { uc } @cons;
    @cons = ($s->root_name) if !$s->is_cdb;
    if ($problem) {
        print "catctl.pl: $problem\n";
        print { $logs[0] } "catctl.pl: $problem\n";
        return 1;
    }
    my $abort = "$dir/catctl_abort.txt";
    my $up = $s->{data}{upgrade};
    my $t0 = time;
    if ($upgrade) {
        my $phases = $home->{phases};
        my $pause = ($up->{duration} // 0) / $phases;
        my $err_phase = $up->{error_phase} // int($phases / 2);
        my %done;
        if ($o{R}) {
            $s->transact(sub {
                my ($st) = @_;
                for my $c (@cons) {
                    $done{$c}{ $_->{phaseno} } = 1 for grep { $_->{errorcnt} == 0 && $_->{version} eq $home->{version} } @{ $st->{db}{upg_resume}{$c} || [] };
                }
            });
        }
        my $aborted = sub {
            my ($p) = @_;
            return 0 unless -e $abort;
            unlink $abort;
            print "catctl.pl: catctl_abort.txt found, upgrade stopped at phase $p\n";
            print { $logs[0] } "catctl.pl: catctl_abort.txt found, upgrade stopped at phase $p\n";
            return 1;
        };
        for my $p (0 .. $phases - 1) {
            return 1 if $aborted->($p);
            my @todo = grep { !$done{$_}{$p} } @cons;
            next unless @todo;
            my $start = strftime('%Y-%m-%d %H:%M:%S', localtime);
            sleep($pause) if $pause > 0;
            return 1 if $aborted->($p);
            my $errs = 0;
            if (defined $up->{error} && $p == $err_phase) {
                for my $c (@todo) {
                    next if defined $up->{error_container} && uc $up->{error_container} ne $c;
                    print { $logs[0] } "$up->{error}\n";
                    $errs = 1;
                }
            }
            my $end = strftime('%Y-%m-%d %H:%M:%S', localtime);
            my $gone = $s->transact(sub {
                my ($st) = @_;
                return 1 if grep { !upgrade_mode($s, $st, $_) } @todo;
                for my $c (@todo) {
                    my $rows = $st->{db}{upg_resume}{$c} //= [];
                    @$rows = grep { $_->{phaseno} != $p } @$rows;
                    push @$rows, { phaseno => $p, errorcnt => $errs, starttime => $start, endtime => $end, version => $home->{version} };
                }
                return 0;
            });
            if ($gone) {
                return 1 if $aborted->($p);
                print "catctl.pl: the database went away at phase $p\n";
                print { $logs[0] } "ORA-03113: end-of-file on communication channel\ncatctl.pl: the database went away at phase $p\n";
                return 1;
            }
            print "[phase $p] type is 1 with 1 Files\n";
            print { $logs[$p % $nlogs] } "Serial   Phase #:$p [" . join(',', @todo) . "] Files: 1   Time: " . int($pause) . "s\n";
        }
        $s->transact(sub {
            my ($st) = @_;
            for my $c (@cons) {
                $st->{db}{catalog}{$c} = $home->{version};
                $st->{db}{catalog_full}{$c} = $home->{version_full};
                $st->{db}{upgraded}{$c} = 1;
                $st->{db}{compiled}{$c} = 0;
            }
            my $i = $st->{instance};
            @$i{qw(home started_from version)} = ($home->path, $home->{version_full}, $home->{version});
            write_summary($s, $st, \@cons, "$dir/upg_summary.log", time - $t0, !(grep { $_ eq 'CDB$ROOT' || !$s->is_cdb } @cons));
        });
    } else {
        $s->transact(sub {
            my ($st) = @_;
            for my $c (@cons) {
                my $n = grep { ($_->{STATUS} // '') eq 'INVALID' } AuStub::Dict::objects($s, $st, $c);
                $st->{db}{compiled}{$c} = 1;
                print { $logs[0] } "Ran $script in $c: $n invalid objects compiled\n";
                print "Ran $script in $c: $n invalid objects compiled\n";
            }
        });
    }
    my $secs = time - $t0;
    print { $logs[0] } sprintf("catctl.pl: %s completed in %s, %02d:%02d:%02d\n", $script, join(',', @cons), $secs / 3600, ($secs / 60) % 60, $secs % 60);
    close $_ for @logs;
    return $up->{exit_code} // 0;
}

# Whether a container (or the non-CDB) is open in upgrade mode.
sub upgrade_mode {
    my ($s, $st, $c) = @_;
    return 0 if $s->status($st) eq 'DOWN';
    return $s->con_open_mode($st, $c) eq 'MIGRATE' if $s->is_cdb && $c ne 'CDB$ROOT';
    return $st->{instance}{status} eq 'OPEN MIGRATE';
}

sub write_summary {
    my ($s, $st, $cons, $file, $secs, $append) = @_;
    open my $fh, ($append ? '>>' : '>'), $file or return;
    my $h = $s->{home};
    for my $c (@$cons) {
        printf $fh "\nRelease %s upgrade summary of %s%s    %s\n\n", $h->{version_full}, $s->{data}{db}{db_name},
            ($s->is_cdb ? " [$c]" : ''), strftime('%Y-%m-%d %H:%M:%S', localtime);
        printf $fh "%-40s %-15s %s\n", 'Component', 'Status', 'Version';
        printf $fh "%-40s %-15s %s\n", $_->{name}, $_->{status}, $_->{version_full} for AuStub::Dict::components($s, $st, $c);
        printf $fh "\nUpgrade Time: %02d:%02d:%02d\n", $secs / 3600, ($secs / 60) % 60, $secs % 60;
    }
    close $fh;
}

1;
