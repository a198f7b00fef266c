# Stand-in for the SQL*Plus command-line client of a database home. Takes the
# usual arguments ([-s|-silent] [-l] <logon> [as sysdba] [@script]), connects
# by bequeath to the instance named by ORACLE_SID, reads its input line by line
# and answers as it goes (output is flushed at once). It handles the client
# commands (SET, PROMPT, @/@@/START, SPOOL, EXEC, COLUMN, VARIABLE, PRINT,
# DEFINE, REM, WHENEVER, CONNECT, STARTUP, SHUTDOWN, SHOW, EXIT ...), SQL ended
# by ';' or '/', and PL/SQL blocks ended by '/'; AuStub::Db plays the server.
package AuStub::SqlPlus;

use strict;
use warnings;
use File::Basename qw(dirname);
use POSIX qw(strftime);
use Time::HiRes qw(time);
use AuStub::Home;
use AuStub::Db;

my @SQL_START = qw(SELECT WITH INSERT UPDATE DELETE MERGE CREATE ALTER DROP TRUNCATE GRANT REVOKE COMMENT ANALYZE AUDIT
                   NOAUDIT RENAME PURGE FLASHBACK LOCK COMMIT ROLLBACK SAVEPOINT CALL EXPLAIN ADMINISTER ASSOCIATE DISASSOCIATE);
my %SQL_START = map { $_ => 1 } @SQL_START;

# SET options that change nothing the stand-in shows: [name, shortest abbreviation].
my @SET_IGNORED = (['SQLPROMPT', 4], ['TAB', 3], ['WRAP', 3], ['LONG', 4], ['NEWPAGE', 3], ['TRIMSPOOL', 5], ['ARRAYSIZE', 5],
    ['LONGCHUNKSIZE', 5], ['AUTOCOMMIT', 4], ['ESCAPE', 3], ['CONCAT', 3], ['UNDERLINE', 3], ['NULL', 4], ['SHOWMODE', 4],
    ['AUTOTRACE', 5], ['EMBEDDED', 3], ['FLUSH', 3], ['INSTANCE', 4], ['SQLTERMINATOR', 6], ['APPINFO', 3], ['NUMFORMAT', 4],
    ['EXITCOMMIT', 5], ['SQLCASE', 4], ['HEADSEP', 5], ['LOBOFFSET', 4], ['DESCRIBE', 4], ['COLINVISIBLE', 5], ['SECUREDCOL', 4],
    ['STATEMENTCACHE', 4], ['ROWPREFETCH', 4], ['LOBPREFETCH', 4], ['HISTORY', 4], ['SQLCONTINUE', 5], ['SQLNUMBER', 4],
    ['SQLPREFIX', 6], ['SUFFIX', 3], ['BLOCKTERMINATOR', 3], ['CMDSEP', 4], ['COPYCOMMIT', 5], ['RECSEP', 4], ['RECSEPCHAR', 7],
    ['XQUERY', 6], ['COPYTYPECHECK', 5], ['PAUSE', 3], ['SHIFTINOUT', 5], ['ROLE', 4]);

sub new {
    my ($class, %a) = @_;
    my $self = bless {
        home     => $a{home},
        silent   => $a{silent},
        once     => $a{once},
        set      => { echo => 0, heading => 1, pagesize => 14, linesize => 80, feedback => 6, verify => 1, serveroutput => 0,
                      timing => 0, time => 0, define => '&', numwidth => 10, colsep => ' ', termout => 1, trimout => 1,
                      sqlblanklines => 0 },
        defines  => {},
        columns  => {},
        inputs   => [],
        buffer   => undef,
        last     => undef,
        spool    => undef,
        whenever => { sqlerror => undef, oserror => undef },
    }, $class;
    return $self;
}

sub main {
    my @args = @_;
    # Perl's own warnings would mix with the output the caller reads.
    local $SIG{__WARN__} = sub { print STDERR @_ if $ENV{AU_STUB_DEBUG} };
    $| = 1;
    my $home = AuStub::Home->of_program(1);
    my %o;
    while (@args && $args[0] =~ /^-/) {
        my $a = shift @args;
        if ($a =~ /^-(s|silent)$/i) { $o{silent} = 1 }
        elsif ($a =~ /^-(l|logon)$/i) { $o{once} = 1 }
        elsif ($a =~ /^-(v|version)$/i) { print "\nSQL*Plus: Release $home->{version} - Production\n", ($home->{major} >= 18 ? "Version $home->{version_full}\n" : ''), "\n"; return 0 }
        elsif ($a =~ /^-nolog$/i) { $o{nolog} = 1 }
        elsif ($a =~ /^-(m|markup|r|restrict|c|compatibility)$/i) { shift @args }
        elsif ($a =~ /^-(f|fast|ac|nologintime)$/i) { }
        else { print "SP2-0306: Invalid option.\nUsage: SQLPLUS [ [<option>] [{logon | /nolog}] [<start>] ]\n"; return 1 }
    }
    my (@logon, $script, @sargs);
    while (@args) {
        my $a = shift @args;
        if ($a =~ /^@(.*)$/) { $script = $1; @sargs = @args; last }
        push @logon, $a;
    }
    my $sp = __PACKAGE__->new(home => $home, %o);
    if (!$sp->{silent}) {
        $sp->out("\nSQL*Plus: Release $home->{version} - Production on " . strftime('%a %b %e %H:%M:%S %Y', localtime) . "\n"
                 . ($home->{major} >= 18 ? "Version $home->{version_full}\n" : '') . "\n\n");
    }
    if (!$o{nolog} && !(@logon && $logon[0] =~ m{^/nolog$}i)) {
        my $ok = $sp->connect(join(' ', @logon));
        if (!$ok) {
            if ($o{once}) { $sp->out("SP2-0751: Unable to connect to the database.  Exiting SQL*Plus\n") }
            else { $sp->out("SP2-0157: unable to CONNECT to the database after 3 attempts, exiting SQL*Plus\n") }
            return 1;
        }
    }
    push @{ $sp->{inputs} }, { fh => \*STDIN, stdin => 1, dir => '.' };
    if (defined $script) {
        my $code = $sp->start_script($script, \@sargs, 0);
        return $code if defined $code && $sp->{exiting};
    }
    my $code = $sp->loop;
    return $code;
}

# ---------------------------------------------------------------------------
# output
# ---------------------------------------------------------------------------
sub out {
    my ($self, $text) = @_;
    print STDOUT $text;
    if (my $sp = $self->{spool}) { print $sp $text }
}

sub connect {
    my ($self, $logon) = @_;
    my $sid = $ENV{ORACLE_SID};
    if (!defined $sid || $sid eq '') {
        $self->out("ERROR:\nORA-12162: TNS:net service name is incorrectly specified\n\n\n");
        return 0;
    }
    $self->{db} = eval { AuStub::Db->new_session(sid => $sid, home => $self->{home}) };
    if (!$self->{db}) {
        $self->out("ERROR:\nstand-in: $@\n");
        return 0;
    }
    if (!$self->{silent}) {
        my $up = $self->{db}->transact(sub { $self->{db}->status($_[0]) ne 'DOWN' });
        if ($up) {
            my $h = $self->{home};
            $self->out("Connected to:\n" . $h->banner($self->{db}{data}{db}{edition}) . "\n" . ($h->major_full_line) . "\n");
        } else {
            $self->out("Connected to an idle instance.\n\n");
        }
    }
    return 1;
}

sub disconnect_text {
    my ($self) = @_;
    return '' unless $self->{db};
    my $up = eval { $self->{db}->transact(sub { $self->{db}->status($_[0]) ne 'DOWN' }) };
    return '' unless $up;
    my $h = $self->{home};
    return 'Disconnected from ' . $h->banner($self->{db}{data}{db}{edition}) . "\n" . $h->major_full_line;
}

# ---------------------------------------------------------------------------
# input
# ---------------------------------------------------------------------------
sub next_line {
    my ($self) = @_;
    while (@{ $self->{inputs} }) {
        my $in = $self->{inputs}[-1];
        my $fh = $in->{fh};
        my $line = <$fh>;
        if (defined $line) {
            $line =~ s/\r?\n$//;
            return ($line, $in);
        }
        pop @{ $self->{inputs} };
        close $fh unless $in->{stdin};
        return (undef, $in) if $in->{script};
    }
    return ();
}

sub prompt {
    my ($self, $n) = @_;
    return if $self->{silent};
    my $in = $self->{inputs}[-1];
    return unless $in && $in->{stdin};
    my $p = $n > 1 ? sprintf('%3d  ', $n) : 'SQL> ';
    $p = strftime('%H:%M:%S ', localtime) . $p if $self->{set}{time} && $n <= 1;
    $self->out($p);
}

sub loop {
    my ($self) = @_;
    my $n = 1;
    while (1) {
        $self->prompt($n);
        my ($line, $in) = $self->next_line;
        last unless @{ $self->{inputs} } || defined $line;
        if (!defined $line) {
            # end of a script: an unfinished statement is left in the buffer
            if ($self->{buffer}) { $self->{last} = $self->{buffer}; $self->{buffer} = undef }
            $n = 1;
            next;
        }
        if ($in && $in->{script} && $self->{set}{echo}) { $self->out(($self->{silent} ? '' : 'SQL> ') . "$line\n") }
        $self->handle_line($line);
        if ($self->{exiting}) { return $self->{exit_code} }
        $n = $self->{buffer} ? $self->{buffer}{lines} + 1 : 1;
    }
    $self->out($self->disconnect_text) unless $self->{silent};
    $self->spool_off;
    return 0;
}

sub substitute {
    my ($self, $line) = @_;
    my $c = $self->{set}{define};
    return $line unless defined $c && $c ne '' && index($line, $c) >= 0;
    my $q = quotemeta $c;
    $line =~ s{$q($q?)(\w+)\.?}{
        my ($perm, $name) = ($1, uc $2);
        my $v = $self->{defines}{$name};
        if (!defined $v) {
            my $in = $self->{inputs}[-1];
            if ($name =~ /^\d+$/ && $in && $in->{args} && defined $in->{args}[$name - 1]) {
                $v = $in->{args}[$name - 1];
            } else {
                $self->out("Enter value for " . lc($name) . ": ");
                my $got = <STDIN>;
                $v = defined $got ? ($got =~ s/\r?\n$//r) : '';
                $self->{defines}{$name} = $v if $perm;
            }
        }
        $v;
    }ge;
    return $line;
}

# ---------------------------------------------------------------------------
# line handling
# ---------------------------------------------------------------------------
sub handle_line {
    my ($self, $raw) = @_;
    my $b = $self->{buffer};
    if ($self->{in_comment}) {
        $self->{in_comment} = 0 if $raw =~ m{\*/};
        return;
    }
    my $line = $raw =~ /^\s*(REM|REMARK)\b/i ? $raw : $self->substitute($raw);
    my $tr = $line =~ s/^\s+|\s+$//gr;
    if ($b) {
        if ($b->{mode} eq 'plsql') {
            if ($tr eq '/') { $self->{buffer} = undef; return $self->execute($b) }
            if ($tr eq '.') { $self->{buffer} = undef; $self->{last} = $b; return }
            push @{ $b->{text} }, $line;
            $b->{lines}++;
            return;
        }
        if ($tr eq '' && !$self->{set}{sqlblanklines}) { $self->{buffer} = undef; $self->{last} = $b; return }
        if ($tr eq '/') { $self->{buffer} = undef; return $self->execute($b) }
        if ($tr eq '.') { $self->{buffer} = undef; $self->{last} = $b; return }
        push @{ $b->{text} }, $line;
        $b->{lines}++;
        return $self->sql_maybe_done($b);
    }
    return if $tr eq '';
    if ($tr =~ m{^/\*}) { $self->{in_comment} = 1 unless $tr =~ m{\*/}; return }
    return if $tr =~ /^--/;
    if ($tr eq '/') { return $self->execute($self->{last}) if $self->{last}; return }
    return if $tr eq '.';
    if ($tr =~ /^(DECLARE|BEGIN)\b/i
        || $tr =~ /^CREATE\s+(OR\s+REPLACE\s+)?((NON)?EDITIONABLE\s+)?(PROCEDURE|FUNCTION|PACKAGE|TRIGGER|TYPE|LIBRARY|JAVA)\b/i) {
        $self->{buffer} = { mode => 'plsql', text => [$line], lines => 1 };
        return;
    }
    my ($fw) = $tr =~ /^([A-Za-z_\$]+)/;
    $fw = uc($fw // '');
    if ($tr =~ /^\(/ || $SQL_START{$fw} || ($fw eq 'SET' && $tr =~ /^SET\s+(TRANSACTION|ROLE|CONSTRAINTS?)\b/i)) {
        my $nb = { mode => 'sql', text => [$line], lines => 1 };
        $self->{buffer} = $nb;
        return $self->sql_maybe_done($nb);
    }
    # client command, joined with its continuation lines ending in '-'
    my $cmd = $tr;
    while ($cmd =~ /\s-$/) {
        $cmd =~ s/-$//;
        my ($next) = $self->next_line;
        last unless defined $next;
        $cmd .= ' ' . ($self->substitute($next) =~ s/^\s+|\s+$//gr);
    }
    return $self->command($cmd);
}

# Text of a buffer without its strings and comments, to find its terminator.
sub code_only {
    my ($text) = @_;
    $text =~ s/'(?:[^']|'')*'/''/g;
    $text =~ s/--[^\n]*//g;
    $text =~ s{/\*.*?\*/}{}gs;
    return $text;
}

sub sql_maybe_done {
    my ($self, $b) = @_;
    my $text = join "\n", @{ $b->{text} };
    my $code = code_only($text);
    return unless $code =~ /;\s*$/;
    $text =~ s/;\s*$//;
    $b->{text} = [split /\n/, $text];
    $self->{buffer} = undef;
    return $self->execute($b);
}

# ---------------------------------------------------------------------------
# running statements
# ---------------------------------------------------------------------------
sub execute {
    my ($self, $b) = @_;
    $self->{last} = $b;
    my $text = join "\n", @{ $b->{text} };
    return $self->run_statement($text, $b->{mode} eq 'plsql');
}

sub run_statement {
    my ($self, $text, $plsql) = @_;
    if (!$self->{db}) { $self->out("SP2-0640: Not connected\n"); return $self->on_error('sqlerror') }
    my $t0 = time;
    my $r = eval { $self->{db}->run($text, plsql => $plsql) };
    my $err = $@;
    if (!$r) {
        if (ref $err eq 'HASH' && $err->{unsupported}) {
            $r = default_answer($text);
        } elsif (ref $err eq 'HASH' && $err->{ora}) {
            my ($first) = $text =~ /^\s*([^\n]*)/;
            my $ora = $err->{ora};
            if ($ora =~ /^SP2-/) { $self->out("$ora\n") }
            else { $self->out("$first\n*\nERROR at line 1:\n$ora\n\n") }
            $self->timing($t0);
            return $self->on_error('sqlerror', $ora);
        } else {
            # a fault of the stand-in itself: answered as what it cannot work out
            print STDERR "stand-in error: $err" if $ENV{AU_STUB_DEBUG};
            $r = default_answer($text);
        }
    }
    $self->show_result($r, $text);
    $self->timing($t0);
    return $self->on_error('sqlerror', join("\n", @{ $r->{lines} })) if $r->{error};
    return;
}

# What a statement the stand-in cannot work out returns: a count is 0, any
# other query has no rows, anything else is done.
sub default_answer {
    my ($text) = @_;
    if ($text =~ /^\s*\(?\s*(SELECT|WITH)\b/i) {
        my $list = AuStub::SqlPlus::code_only($text);
        $list =~ s/^\s*\(?\s*SELECT\s+//i;
        my $depth = 0;
        my $sel = '';
        while ($list =~ /\G(\(|\)|\bFROM\b|[^()F]+|F)/gci) {
            my $tok = $1;
            last if $depth == 0 && uc($tok) eq 'FROM';
            $depth++ if $tok eq '(';
            $depth-- if $tok eq ')';
            $sel .= $tok;
        }
        if ($sel =~ /\bcount\s*\(/i && $sel !~ /,/) { return { cols => ['COUNT(*)'], types => ['N'], rows => [[0]] } }
        return { cols => ['?'], types => ['S'], rows => [] };
    }
    if ($text =~ /^\s*(DECLARE|BEGIN)\b/i) { return { msg => 'PL/SQL procedure successfully completed.' } }
    return { msg => 'Statement processed.' };
}

sub timing {
    my ($self, $t0) = @_;
    return unless $self->{set}{timing};
    my $d = time - $t0;
    $self->out(sprintf("Elapsed: %02d:%02d:%02d.%02d\n", $d / 3600, ($d / 60) % 60, $d % 60, ($d * 100) % 100));
}

sub feedback_on { my ($self) = @_; return $self->{set}{feedback} > 0 }

sub show_result {
    my ($self, $r, $text) = @_;
    if ($r->{lines}) {
        $self->out("$_\n") for @{ $r->{lines} };
        return;
    }
    if ($r->{rows}) {
        $self->show_rows($r);
        return;
    }
    if ($self->{set}{serveroutput} && $r->{output}) { $self->out("$_\n") for @{ $r->{output} } }
    if ($r->{msg} && $self->feedback_on) { $self->out("\n$r->{msg}\n\n") }
}

sub fmt_value {
    my ($self, $v, $type) = @_;
    return '' unless defined $v;
    if ($type eq 'N' && AuStub::Sql::is_num($v)) {
        my $s = AuStub::Sql::fmt_num($v + 0);
        $s = $v if $v =~ /^-?\d+$/;
        my $w = $self->{set}{numwidth};
        if (length $s > $w) {
            $s = sprintf('%.*E', ($w - 6 > 0 ? $w - 6 : 0), $v);
            $s =~ s/E([-+])0*(\d\d)/E$1$2/;
        }
        return $s;
    }
    if ($type eq 'D' && $v =~ $AuStub::Sql::DATERE) { return AuStub::Sql::fmt_date($v, 'DD-MON-RR') }
    return $v;
}

sub show_rows {
    my ($self, $r) = @_;
    my @cols = @{ $r->{cols} };
    my @types = @{ $r->{types} };
    my @show;
    for my $i (0 .. $#cols) {
        my $c = $self->{columns}{ uc $cols[$i] } // {};
        if (defined $c->{new_value} && @{ $r->{rows} }) {
            $self->{defines}{ uc $c->{new_value} } = $self->fmt_value($r->{rows}[-1][$i], $types[$i]);
        }
        push @show, $i unless $c->{noprint};
    }
    my @lines = map { my $row = $_; [map { $self->fmt_value($row->[$_], $types[$_]) } @show] } @{ $r->{rows} };
    my @w;
    for my $k (0 .. $#show) {
        my $i = $show[$k];
        my $c = $self->{columns}{ uc $cols[$i] } // {};
        my $w = $types[$i] eq 'N' ? $self->{set}{numwidth} : 0;
        $w = $c->{width} if $c->{width};
        for (@lines) { $w = length $_->[$k] if length $_->[$k] > $w }
        my $hl = length($c->{heading} // $cols[$i]);
        $w = $hl if $self->{set}{heading} && $self->{set}{pagesize} > 0 && $hl > $w && $types[$i] ne 'N';
        $w = $hl if $self->{set}{heading} && $self->{set}{pagesize} > 0 && $types[$i] eq 'N' && $hl > $w;
        push @w, $w;
    }
    my $sep = $self->{set}{colsep};
    my $fmt = sub {
        my ($vals, $num) = @_;
        my @f;
        for my $k (0 .. $#show) {
            my $v = $vals->[$k];
            push @f, ($num && $types[ $show[$k] ] eq 'N') ? sprintf('%*s', $w[$k], $v) : sprintf('%-*s', $w[$k], $v);
        }
        my $l = join $sep, @f;
        $l =~ s/\s+$// if $self->{set}{trimout};
        return $l;
    };
    my $paged = $self->{set}{pagesize} > 0;
    if (@lines && $paged) { $self->out("\n") }
    if (@lines && $paged && $self->{set}{heading}) {
        $self->out($fmt->([map { uc($self->{columns}{ uc $cols[$_] }{heading} // $cols[$_]) } @show], 1) . "\n");
        $self->out(join($sep, map { '-' x $_ } @w) . "\n");
    }
    $self->out($fmt->($_, 1) . "\n") for @lines;
    my $n = scalar @lines;
    my $fb = $self->{set}{feedback};
    if ($n == 0) { $self->out("\nno rows selected\n\n") if $fb > 0 }
    elsif ($fb > 0 && $n >= $fb) { $self->out("\n" . ($n == 1 ? '1 row selected.' : "$n rows selected.") . "\n\n") }
    elsif ($paged) { $self->out("\n") }
}

sub on_error {
    my ($self, $kind, $text) = @_;
    my $w = $self->{whenever}{$kind} or return;
    return unless $w->{exit};
    $self->{exiting} = 1;
    my $code = $w->{code};
    if ($code eq 'SQLCODE') { ($code) = ($text // '') =~ /-0*(\d+)/; $code = ($code // 1) % 256 }
    elsif ($code eq 'FAILURE') { $code = 1 }
    elsif ($code eq 'WARNING') { $code = 2 }
    elsif ($code eq 'SUCCESS') { $code = 0 }
    $self->{exit_code} = $code;
    $self->out($self->disconnect_text) unless $self->{silent};
    return;
}

# ---------------------------------------------------------------------------
# client commands
# ---------------------------------------------------------------------------
sub abbrev {
    my ($word, $full, $min) = @_;
    $word = uc $word;
    return length($word) >= $min && length($word) <= length($full) && substr($full, 0, length $word) eq $word;
}

sub command {
    my ($self, $cmd) = @_;
    $cmd =~ s/;\s*$// unless $cmd =~ /^(PROMPT|PRO|PROM|PROMP)\b/i;
    if ($cmd =~ /^(@@?)\s*(\S+)\s*(.*)$/) { return $self->start_script($2, [split ' ', $3], $1 eq '@@') }
    if ($cmd =~ /^!/ || $cmd =~ /^\$/) { (my $c = $cmd) =~ s/^[!\$]\s*//; system('/bin/sh', '-c', $c); return }
    my ($w, $rest) = $cmd =~ /^(\S+)\s*(.*)$/s;
    $rest //= '';
    if (abbrev($w, 'START', 3)) { my ($f, @a) = split ' ', $rest; return $self->start_script($f, \@a, 0) }
    if (abbrev($w, 'SET', 3)) { return $self->cmd_set($rest) }
    if (abbrev($w, 'PROMPT', 3)) { $self->out("$rest\n"); return }
    if (abbrev($w, 'REMARK', 3)) { return }
    if (abbrev($w, 'EXECUTE', 4)) { (my $b = $rest) =~ s/;\s*$//; return $self->run_statement("BEGIN $b; END;", 1) }
    if (abbrev($w, 'SPOOL', 3)) { return $self->cmd_spool($rest) }
    if (abbrev($w, 'COLUMN', 3)) { return $self->cmd_column($rest) }
    if (abbrev($w, 'VARIABLE', 3)) { return $self->cmd_variable($rest) }
    if (abbrev($w, 'PRINT', 3)) { return $self->cmd_print($rest) }
    if (abbrev($w, 'DEFINE', 3)) { return $self->cmd_define($rest) }
    if (abbrev($w, 'UNDEFINE', 5)) { delete $self->{defines}{ uc $_ } for split ' ', $rest; return }
    if (abbrev($w, 'WHENEVER', 4)) { return $self->cmd_whenever($rest) }
    if (abbrev($w, 'CONNECT', 4)) {
        $self->{db} = undef;
        $self->connect_quiet($rest) or return $self->on_error('sqlerror', 'ORA-12162');
        $self->out("Connected.\n") unless $self->{silent};
        return;
    }
    if (abbrev($w, 'DISCONNECT', 4)) { $self->out($self->disconnect_text) unless $self->{silent}; $self->{db} = undef; return }
    if (abbrev($w, 'STARTUP', 5) || abbrev($w, 'SHUTDOWN', 4)) {
        my $verb = abbrev($w, 'STARTUP', 5) ? 'STARTUP' : 'SHUTDOWN';
        if (!$self->{db}) { $self->out("SP2-0640: Not connected\n"); return }
        my $r = eval { $self->{db}->run("$verb $rest") };
        if (!$r) {
            my $e = $@;
            die $e unless ref $e eq 'HASH' && $e->{ora};
            $self->out("$e->{ora}\n");
            return $self->on_error('sqlerror', $e->{ora});
        }
        $self->out("$_\n") for @{ $r->{lines} };
        return $self->on_error('sqlerror', join("\n", @{ $r->{lines} })) if $r->{error};
        return;
    }
    if (abbrev($w, 'EXIT', 4) || abbrev($w, 'QUIT', 4)) {
        my ($c) = split ' ', $rest;
        $c = uc($c // '0');
        $c = 0 if $c eq 'SUCCESS' || $c eq 'COMMIT' || $c eq 'ROLLBACK';
        $c = 1 if $c eq 'FAILURE';
        $c = 2 if $c eq 'WARNING';
        $c = ($self->{db} && $self->{db}{binds}{$1}) // 0 if $c =~ /^:(\w+)$/;
        $c = 0 unless $c =~ /^\d+$/;
        $self->out($self->disconnect_text) unless $self->{silent};
        $self->{exiting} = 1;
        $self->{exit_code} = $c % 256;
        return;
    }
    if (abbrev($w, 'SHOW', 3)) { return $self->cmd_show($rest) }
    if (abbrev($w, 'HOST', 3)) { system('/bin/sh', '-c', $rest) if $rest ne ''; return }
    if (abbrev($w, 'DESCRIBE', 4)) { return $self->cmd_describe($rest) }
    if (abbrev($w, 'ACCEPT', 3)) {
        my ($v) = $rest =~ /^(\w+)/;
        my ($p) = $rest =~ /PROMPT\s+'([^']*)'/i;
        $self->out($p) if defined $p;
        my $got = <STDIN>;
        $self->{defines}{ uc $v } = defined $got ? ($got =~ s/\r?\n$//r) : '' if defined $v;
        return;
    }
    if (abbrev($w, 'ARCHIVE', 4)) {
        return unless $self->{db};
        my $r = eval { $self->{db}->run("select log_mode from v\$database") };
        if (!$r) { $self->out("ORA-01034: ORACLE not available\n"); return }
        my $am = $r->{rows}[0][0] eq 'ARCHIVELOG' ? 'Archive Mode' : 'No Archive Mode';
        $self->out("Database log mode              $am\nAutomatic archival             " . ($am eq 'Archive Mode' ? 'Enabled' : 'Disabled')
                   . "\nArchive destination            USE_DB_RECOVERY_FILE_DEST\nOldest online log sequence     10\nCurrent log sequence           12\n");
        return;
    }
    if (grep { abbrev($w, $_->[0], $_->[1]) } (['TIMING', 4], ['PAUSE', 3], ['CLEAR', 2], ['TTITLE', 3], ['BTITLE', 3], ['BREAK', 3],
        ['COMPUTE', 4], ['REPHEADER', 4], ['REPFOOTER', 4], ['STORE', 3], ['ATTRIBUTE', 4], ['RECOVER', 3], ['PASSWORD', 4],
        ['HELP', 4], ['EDIT', 2], ['GET', 3], ['SAVE', 3], ['RUN', 1], ['LIST', 1], ['APPEND', 1], ['CHANGE', 1], ['INPUT', 1],
        ['DEL', 3], ['COPY', 4], ['ORADEBUG', 8], ['XQUERY', 6])) {
        if (abbrev($w, 'RUN', 1) || uc($w) eq 'R') { return $self->execute($self->{last}) if $self->{last} }
        return;
    }
    my $shown = substr($cmd, 0, 10);
    $self->out("SP2-0734: unknown command beginning \"$shown...\" - rest of line ignored.\n");
    return;
}

sub connect_quiet {
    my ($self, $logon) = @_;
    local $self->{silent} = 1;
    return $self->connect($logon);
}

sub start_script {
    my ($self, $file, $args, $relative) = @_;
    my $in = $self->{inputs}[-1];
    my $dir = $relative && $in ? $in->{dir} : '.';
    $file =~ s/^\?/$self->{home}->path/e;
    my @cand;
    for my $f ($file, ($file =~ /\.\w+$/ ? () : ("$file.sql"))) {
        if ($f =~ m{^/}) { push @cand, $f; next }
        push @cand, "$dir/$f";
        push @cand, map { "$_/$f" } grep { defined && $_ ne '' } map { split /:/ } ($ENV{SQLPATH}, $ENV{ORACLE_PATH}) unless $relative;
    }
    my ($path) = grep { -f $_ } @cand;
    if (!$path) {
        my $shown = $file =~ /\.\w+$/ ? $file : "$file.sql";
        $self->out("SP2-0310: unable to open file \"$shown\"\n");
        return;
    }
    open my $fh, '<', $path or do { $self->out("SP2-0310: unable to open file \"$path\"\n"); return };
    push @{ $self->{inputs} }, { fh => $fh, script => 1, dir => dirname($path), args => $args };
    return;
}

sub cmd_set {
    my ($self, $rest) = @_;
    my @t = $rest =~ /('[^']*'|"[^"]*"|\S+)/g;
    my $set = $self->{set};
    while (@t) {
        my $k = uc shift @t;
        my $v = shift @t;
        my $on = defined $v && uc($v) =~ /^(ON|TRUE)$/ ? 1 : 0;
        if (abbrev($k, 'ECHO', 3)) { $set->{echo} = $on }
        elsif (abbrev($k, 'HEADING', 3)) { $set->{heading} = $on }
        elsif (abbrev($k, 'PAGESIZE', 5)) { $set->{pagesize} = $v =~ /^\d+$/ ? $v : 14 }
        elsif (abbrev($k, 'LINESIZE', 3)) { $set->{linesize} = $v }
        elsif (abbrev($k, 'FEEDBACK', 4)) { $set->{feedback} = uc($v // '') eq 'ON' ? 1 : uc($v // '') eq 'OFF' ? 0 : ($v // '') =~ /^\d+$/ ? $v : 0 }
        elsif (abbrev($k, 'VERIFY', 3)) { $set->{verify} = $on }
        elsif (abbrev($k, 'SERVEROUTPUT', 9)) {
            $set->{serveroutput} = $on;
            while (@t && uc($t[0]) =~ /^(SIZ|SIZE|FOR|FORM|FORMA|FORMAT)$/) { shift @t; shift @t }
        }
        elsif (abbrev($k, 'TIMING', 4)) { $set->{timing} = $on }
        elsif (abbrev($k, 'TIME', 2)) { $set->{time} = $on }
        elsif (abbrev($k, 'DEFINE', 3)) {
            if (uc($v // '') eq 'OFF') { $set->{define} = undef } elsif (uc($v // '') eq 'ON') { $set->{define} = '&' }
            else { ($set->{define} = $v) =~ s/^'(.*)'$/$1/ }
        }
        elsif (abbrev($k, 'NUMWIDTH', 3)) { $set->{numwidth} = $v }
        elsif (abbrev($k, 'COLSEP', 4)) { ($set->{colsep} = $v) =~ s/^'(.*)'$/$1/ }
        elsif (abbrev($k, 'TRIMOUT', 4)) { $set->{trimout} = $on }
        elsif (abbrev($k, 'SQLBLANKLINES', 5)) { $set->{sqlblanklines} = $on }
        elsif (abbrev($k, 'TERMOUT', 4)) { $set->{termout} = $on }
        elsif (abbrev($k, 'ERRORLOGGING', 8)) { last }
        elsif (abbrev($k, 'MARKUP', 4)) { last }
        elsif (grep { abbrev($k, $_->[0], $_->[1]) } @SET_IGNORED) { }
        else { $self->out("SP2-0158: unknown SET option \"" . lc($k) . "\"\n"); last }
    }
    return;
}

sub cmd_spool {
    my ($self, $rest) = @_;
    my ($f, $mode) = split ' ', $rest;
    $self->spool_off;
    return if !defined $f || uc $f eq 'OFF' || uc $f eq 'OUT';
    $f .= '.lst' unless $f =~ /\.\w+$/;
    open my $fh, (uc($mode // '') eq 'APPEND' ? '>>' : '>'), $f or do { $self->out("SP2-0606: Cannot create SPOOL file \"$f\"\n"); return };
    $fh->autoflush(1);
    $self->{spool} = $fh;
    return;
}

sub spool_off { my ($self) = @_; if ($self->{spool}) { close $self->{spool}; $self->{spool} = undef } }

sub cmd_column {
    my ($self, $rest) = @_;
    my @t = $rest =~ /('[^']*'|"[^"]*"|\S+)/g;
    my $name = uc(shift(@t) // '');
    return unless $name ne '';
    my $c = $self->{columns}{$name} //= {};
    while (@t) {
        my $k = uc shift @t;
        if ($k =~ /^(NEW_VALUE|NEW_V|NEW_VAL)$/) { $c->{new_value} = shift @t }
        elsif ($k =~ /^NOPRI(NT)?$/) { $c->{noprint} = 1 }
        elsif ($k =~ /^PRI(NT)?$/) { $c->{noprint} = 0 }
        elsif ($k =~ /^FOR(MAT)?$/) { my $f = shift @t // ''; $c->{width} = $1 if $f =~ /^a(\d+)$/i }
        elsif ($k =~ /^HEA(DING)?$/) { ($c->{heading} = shift(@t) // '') =~ s/^'(.*)'$/$1/ }
        elsif ($k eq 'CLEAR') { delete $self->{columns}{$name} }
    }
    return;
}

sub cmd_variable {
    my ($self, $rest) = @_;
    my ($name) = $rest =~ /^:?(\w+)/ or return;
    return $self->out("SP2-0640: Not connected\n") unless $self->{db};
    $self->{db}{binds}{ uc $name } = undef unless exists $self->{db}{binds}{ uc $name };
    return;
}

sub cmd_print {
    my ($self, $rest) = @_;
    return unless $self->{db};
    for my $n (map { uc s/^://r } split ' ', $rest) {
        next unless exists $self->{db}{binds}{$n};
        my $v = $self->{db}{binds}{$n};
        $self->show_rows({ cols => [$n], types => [AuStub::Sql::is_num($v) ? 'N' : 'S'], rows => [[$v]] });
    }
    return;
}

sub cmd_define {
    my ($self, $rest) = @_;
    if ($rest =~ /^(\w+)\s*=\s*(.*)$/) {
        my ($n, $v) = (uc $1, $2);
        $v =~ s/^'(.*)'$/$1/ or $v =~ s/^"(.*)"$/$1/;
        $self->{defines}{$n} = $v;
        return;
    }
    if ($rest =~ /^(\w+)\s*$/) {
        my $n = uc $1;
        if (defined $self->{defines}{$n}) { $self->out("DEFINE $n = \"$self->{defines}{$n}\" (CHAR)\n") }
        else { $self->out("SP2-0135: symbol " . lc($n) . " is UNDEFINED\n") }
        return;
    }
    $self->out("DEFINE $_ = \"$self->{defines}{$_}\" (CHAR)\n") for sort keys %{ $self->{defines} };
    return;
}

sub cmd_whenever {
    my ($self, $rest) = @_;
    my ($kind, $action, $code) = split ' ', $rest;
    $kind = lc($kind // '');
    return unless $kind eq 'sqlerror' || $kind eq 'oserror';
    if (uc($action // '') eq 'EXIT') {
        $code = uc($code // 'FAILURE');
        $code = 'SQLCODE' if $code eq 'SQL.SQLCODE';
        $code = 'FAILURE' if $code =~ /^(COMMIT|ROLLBACK)$/;
        $self->{whenever}{$kind} = { exit => 1, code => $code };
    } else {
        $self->{whenever}{$kind} = undef;
    }
    return;
}

sub cmd_show {
    my ($self, $rest) = @_;
    my @w = split ' ', $rest;
    my $what = uc($w[0] // '');
    if ($what eq 'USER') { $self->out("USER is \"SYS\"\n"); return }
    if ($what =~ /^REL(EASE)?$/) { my @v = split /\./, $self->{home}{version_full}; $self->out('release ' . sprintf('%d%02d%02d%02d%02d', @v) . "\n"); return }
    return $self->out("SP2-0640: Not connected\n") unless $self->{db};
    if ($what eq 'CON_NAME' || $what eq 'CON_ID') {
        my $q = $what eq 'CON_NAME' ? "select sys_context('USERENV','CON_NAME') con_name from dual" : "select sys_context('USERENV','CON_ID') con_id from dual";
        return $self->run_query_shown($q);
    }
    if ($what eq 'PDBS') { return $self->run_query_shown("select con_id, name con_name, open_mode, restricted from v\$pdbs order by con_id") }
    if ($what =~ /^PARAM(ETER|ETERS)?$/) {
        my $like = defined $w[1] ? lc($w[1]) : '';
        return $self->run_query_shown("select name, decode(type,1,'boolean',2,'string',3,'integer',6,'big integer','string') type, display_value value from v\$parameter where name like '%$like%' order by name");
    }
    if ($what eq 'SGA') { $self->out("\n" . join("\n", (AuStub::Db::sga_lines())[2 .. 6]) . "\n"); return }
    if ($what =~ /^ERR(ORS)?$/) { $self->out("No errors.\n"); return }
    return;
}

sub run_query_shown {
    my ($self, $q) = @_;
    local $self->{set}{heading} = 1;
    local $self->{set}{pagesize} = 14 unless $self->{set}{pagesize};
    return $self->run_statement($q, 0);
}

sub cmd_describe {
    my ($self, $rest) = @_;
    return unless $self->{db};
    my $name = uc($rest =~ s/^\s+|\s+$//gr);
    my $r = eval { $self->{db}->run("select * from $name where 1 = 0") };
    if (!$r || !@{ $r->{cols} }) { $self->out("ERROR:\nORA-04043: object $name does not exist\n\n"); return }
    $self->out(sprintf(" %-40s %-8s %s\n %s %s %s\n", 'Name', 'Null?', 'Type', '-' x 40, '-' x 8, '-' x 28));
    for my $i (0 .. $#{ $r->{cols} }) { $self->out(sprintf(" %-40s %-8s %s\n", $r->{cols}[$i], '', $r->{types}[$i] eq 'N' ? 'NUMBER' : 'VARCHAR2(4000)')) }
    return;
}

1;
