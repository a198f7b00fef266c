# Stand-in database: reads the data file that describes one database (one
# ORACLE_SID): its version, CDB layout, parameters, components, tablespaces,
# rows of any other dictionary view, and answers for statements that the
# plain evaluator cannot work out. The file is <SID>.ini in the folder named
# by AU_STUB_DATA (default: stubs/data). stubs/data/ORCL.ini describes the
# format.
package AuStub::Data;

use strict;
use warnings;
use File::Basename qw(dirname);
use Cwd qw(abs_path);

sub stubs_dir { return abs_path(dirname(abs_path(__FILE__)) . '/../..') }

sub data_dir { return $ENV{AU_STUB_DATA} && $ENV{AU_STUB_DATA} ne '' ? $ENV{AU_STUB_DATA} : stubs_dir() . '/data' }

# Path of the data file of a SID, or undef when there is none.
sub path_for {
    my ($sid) = @_;
    return undef unless defined $sid && $sid ne '';
    my $dir = data_dir();
    for my $name ($sid, uc $sid, lc $sid) {
        my $f = "$dir/$name.ini";
        return $f if -f $f;
    }
    return undef;
}

sub split_row {
    my ($line) = @_;
    my @c = map { s/^\s+|\s+$//gr } split /\|/, $line, -1;
    return map { $_ eq '' ? undef : $_ } @c;
}

sub load {
    my ($path) = @_;
    open my $fh, '<', $path or die "cannot read $path: $!\n";
    my $d = { path => $path, db => {}, params => [], pdbs => [], components => {}, tablespaces => {},
              views => {}, answers => [], upgrade => {}, properties => {} };
    my ($sec, $arg, $con, $cur);
    my $lineno = 0;
    while (my $line = <$fh>) {
        $lineno++;
        chomp $line;
        $line =~ s/\r$//;
        if ($line =~ /^\s*\[\s*(\w+)\s*(.*?)\s*\]\s*$/) {
            ($sec, $arg) = (lc $1, $2);
            $con = '';
            if ($sec eq 'answer' ? $arg =~ s/^\@(\S+)\s*// : $arg =~ s/\s*\@(\S+)\s*$//) { $con = uc $1 }
            $cur = undef;
            if ($sec eq 'pdb') {
                $cur = { name => uc $arg };
                push @{ $d->{pdbs} }, $cur;
            } elsif ($sec eq 'view') {
                $cur = { cols => undef, rows => [] };
                $d->{views}{ uc $arg }{$con} = $cur;
            } elsif ($sec eq 'components' || $sec eq 'tablespaces') {
                $cur = $d->{$sec}{$con} = [];
            } elsif ($sec eq 'answer') {
                my $re = eval { qr/$arg/ } or die "$path:$lineno: bad regular expression: $arg\n";
                $cur = { re => $re, con => $con, lines => [] };
                push @{ $d->{answers} }, $cur;
            } elsif ($sec !~ /^(database|parameters|upgrade|properties)$/) {
                die "$path:$lineno: unknown section [$sec]\n";
            }
            next;
        }
        next if $line =~ /^\s*#/;
        if (defined $sec && $sec eq 'answer') {
            next if $line =~ /^\s*$/;
            push @{ $cur->{lines} }, $line =~ s/\s+$//r;
            next;
        }
        next if $line =~ /^\s*$/;
        die "$path:$lineno: line outside a section\n" unless defined $sec;
        if ($sec eq 'view') {
            if (!$cur->{cols}) { $cur->{cols} = [map { uc } split_row($line)] }
            else {
                my @v = split_row($line);
                my %row;
                @row{ @{ $cur->{cols} } } = @v;
                push @{ $cur->{rows} }, \%row;
            }
            next;
        }
        if ($sec eq 'components' || $sec eq 'tablespaces') {
            push @$cur, [split_row($line)];
            next;
        }
        my ($k, $v) = $line =~ /^\s*([^=]+?)\s*=\s*(.*?)\s*$/ or die "$path:$lineno: expected key = value\n";
        $v =~ s/\s+#.*$//;
        if ($sec eq 'parameters') { push @{ $d->{params} }, [lc $k, $v] }
        elsif ($sec eq 'pdb') { $cur->{ lc $k } = $v }
        elsif ($sec eq 'properties') { $d->{properties}{ uc $k } = $v }
        else { $d->{ $sec eq 'database' ? 'db' : $sec }{ lc $k } = $v }
    }
    close $fh;
    # a relative recovery area is taken from the data file's folder
    for my $p (@{ $d->{params} }) {
        next unless $p->[0] eq 'db_recovery_file_dest';
        my $v = $p->[1] =~ s/^'(.*)'$/$1/r;
        next if $v eq '' || $v =~ m{^[/+]};
        $v = dirname(abs_path($path)) . "/$v";
        1 while $v =~ s{/[^/]+/\.\./}{/};
        $p->[1] = "'$v'";
    }
    my $db = $d->{db};
    $db->{db_name} //= 'ORCL';
    $db->{db_name} = uc $db->{db_name};
    $db->{db_unique_name} //= lc $db->{db_name};
    $db->{version} //= '19.0.0.0.0';
    $db->{cdb} = uc($db->{cdb} // 'NO') eq 'YES' ? 'YES' : 'NO';
    $db->{edition} = uc($db->{edition} // 'EE');
    return $d;
}

# Rows of a per-container section: the @CON one when there is one, else the
# general one.
sub for_con {
    my ($h, $con) = @_;
    return $h->{ uc($con // '') } // $h->{''};
}

1;
