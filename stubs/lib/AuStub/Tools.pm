# Stand-in for the small tools of a database home's bin/ folder: orabase
# (prints the home's ORACLE_BASE), orabasehome and orabaseconfig (print the
# home itself: a read-write home), oraversion (prints the home's release) and
# oerr (prints the text of an error the stand-in database raises).
package AuStub::Tools;

use strict;
use warnings;
use AuStub::Home;

sub orabase       { my $h = AuStub::Home->of_program(1); print $h->oracle_base, "\n"; return 0 }
sub orabasehome   { my $h = AuStub::Home->of_program(1); print $h->path, "\n"; return 0 }
sub orabaseconfig { my $h = AuStub::Home->of_program(1); print $h->path, "\n"; return 0 }

sub oraversion {
    my (@args) = @_;
    my $h = AuStub::Home->of_program(1);
    my $o = lc($args[0] // '');
    if ($o eq '-compositeversion') { print "$h->{version_full}\n"; return 0 }
    if ($o eq '-baseversion') { print "$h->{version}\n"; return 0 }
    if ($o eq '-majorversion') { print "$h->{major}\n"; return 0 }
    print "oraversion : This program prints release version information.\n"
        . "These are its possible arguments:\n"
        . "-compositeVersion: Print the full version number: a.b.c.d.e.\n"
        . "-baseVersion: Print the base version number: a.0.0.0.0.\n"
        . "-majorVersion: Print the major version number: a.\n"
        . "-help: Print this message.\n";
    return $o eq '-help' ? 0 : 1;
}

# Errors the stand-in database raises.
my %ORA = (
    '00604' => 'error occurred at recursive SQL level %s', '00704' => 'bootstrap process failure',
    '00903' => 'invalid table name', '00904' => '%s: invalid identifier', '00911' => 'invalid character',
    '00942' => 'table or view does not exist', '00955' => 'name is already used by an existing object',
    '01034' => 'ORACLE not available', '01078' => 'failure in processing system parameters',
    '01081' => 'cannot start an already-running instance - shut it down first', '01092' => 'instance terminated. Disconnection forced',
    '01100' => 'database already mounted', '01102' => 'cannot mount database in EXCLUSIVE mode', '01106' => 'database must be closed before dismounting',
    '01109' => 'database not open', '01126' => 'database must be mounted in this instance and not open in any instance',
    '01139' => 'RESETLOGS option only valid after an incomplete database recovery', '01219' => 'database or pluggable database not open: queries allowed on fixed tables or views only',
    '01403' => 'no data found', '01422' => 'exact fetch returns more than requested number of rows', '01427' => 'single-row subquery returns more than one row',
    '01476' => 'divisor is equal to zero', '01507' => 'database not mounted', '01531' => 'a database already open by the instance',
    '01589' => 'must use RESETLOGS or NORESETLOGS option for database open', '01722' => 'invalid number',
    '03113' => 'end-of-file on communication channel', '03114' => 'not connected to the database',
    '06502' => 'PL/SQL: numeric or value error%s', '06510' => 'PL/SQL: unhandled user-defined exception', '06512' => 'at %sline %s',
    '12162' => 'TNS:net service name is incorrectly specified', '16000' => 'database or pluggable database open for read-only access',
    '27101' => 'shared memory realm does not exist', '32001' => 'write to SPFILE requested but no SPFILE is in use',
    '32002' => 'cannot create SPFILE already being used by the instance', '38706' => 'Cannot turn on FLASHBACK DATABASE logging.',
    '38707' => 'Media recovery is not enabled.', '38757' => 'Database must be mounted and not open to FLASHBACK.',
    '38778' => 'Restore point \'%s\' already exists.', '38780' => 'Restore point \'%s\' does not exist.',
    '38784' => 'Cannot create restore point \'%s\'.', '38785' => 'Media recovery must be enabled for guaranteed restore point.',
    '38786' => 'Recovery area is not enabled.', '39700' => 'database must be opened with UPGRADE option',
    '65000' => 'missing or invalid pluggable database name', '65011' => 'Pluggable database %s does not exist.',
    '65012' => 'Pluggable database %s already exists.', '65017' => 'seed pluggable database may not be dropped or altered',
    '65019' => 'pluggable database %s already open', '65020' => 'pluggable database %s already closed',
    '65025' => 'Pluggable database %s is not closed on all instances.', '65026' => 'XML metadata file error : %s',
    '65090' => 'operation only allowed in a container database',
);

sub oerr {
    my ($fac, $num) = @_;
    if (!defined $fac || !defined $num) { print "Usage: oerr facility error\n"; return 1 }
    return 0 unless lc $fac eq 'ora' && $num =~ /^\d+$/;
    my $code = sprintf('%05d', $num);
    my $text = $ORA{$code} // return 0;
    print "$code, 00000, \"$text\"\n";
    return 0;
}

1;
