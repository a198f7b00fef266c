# Stand-in for a database home: finds the home a stand-in program belongs to
# (the folder above its bin/ or rdbms/admin/) and reads what the home knows of
# itself from <home>/stubhome.properties: its release (version_full), the
# newest time zone file it ships, the phases of its upgrade and its
# ORACLE_BASE.
package AuStub::Home;

use strict;
use warnings;
use Cwd qw(abs_path);
use File::Basename qw(dirname);
use File::Path qw(make_path);

sub new {
    my ($class, $home) = @_;
    $home = abs_path($home);
    my %p;
    if (open my $fh, '<', "$home/stubhome.properties") {
        while (<$fh>) {
            next if /^\s*(#|$)/;
            $p{ lc $1 } = $2 if /^\s*([^=]+?)\s*=\s*(.*?)\s*$/;
        }
        close $fh;
    }
    my $self = bless { path => $home, %p }, $class;
    $self->{version_full} //= '19.3.0.0.0';
    my @v = split /\./, $self->{version_full};
    $self->{major} = $v[0];
    # From release 18 on, the version of the instance keeps only the major number.
    $self->{version} = $v[0] >= 18 ? "$v[0].0.0.0.0" : $self->{version_full};
    $self->{timezone_version} //= 32;
    $self->{phases} //= 108;
    return $self;
}

# The home of the program $0, $levels folders above the program's folder.
sub of_program {
    my ($class, $levels) = @_;
    my $dir = dirname(abs_path($0));
    $dir = dirname($dir) for 1 .. $levels;
    return $class->new($dir);
}

sub path { $_[0]{path} }

sub oracle_base {
    my ($self) = @_;
    my $b = $self->{oracle_base} // '../../base';
    $b = "$self->{path}/$b" unless $b =~ m{^/};
    make_path($b) unless -d $b;
    return abs_path($b);
}

# Banner of the release, as the database prints it: the program's edition query
# matches its first two words and reads the initials of its 4th and 5th words.
sub banner {
    my ($self, $edition) = @_;
    my %ed = (EE => 'Enterprise Edition', SE => 'Standard Edition', SE2 => 'Standard Edition 2',
              XE => 'Express Edition', PO => 'Personal Edition');
    my $e = $ed{ $edition // 'EE' } // 'Enterprise Edition';
    my $m = $self->{major};
    my $rel = $m >= 18 ? "${m}c" : $self->{version_full} =~ /^(\d+)/ ? "$1c" : $m;
    my $bits = $m >= 18 ? '' : '64bit ';
    return "Oracle Database $rel $e Release $self->{version} - ${bits}Production";
}

# "Version 19.3.0.0.0" line that follows the banner from release 18 on.
sub major_full_line { my ($self) = @_; return $self->{major} >= 18 ? "Version $self->{version_full}\n" : '' }

# Compares two dotted versions on their first $n numbers (-1, 0, 1).
sub vcmp {
    my ($a, $b, $n) = @_;
    my @a = split /\./, $a // '';
    my @b = split /\./, $b // '';
    $n //= (@a > @b ? scalar @a : scalar @b);
    for my $i (0 .. $n - 1) {
        my $c = ($a[$i] // 0) <=> ($b[$i] // 0);
        return $c if $c;
    }
    return 0;
}

1;
