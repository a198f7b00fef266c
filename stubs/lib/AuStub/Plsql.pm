# Stand-in for the database's PL/SQL engine: runs plain anonymous blocks
# (declarations, assignments, IF, loops over queries and ranges, SELECT INTO,
# EXECUTE IMMEDIATE, nested blocks, exception handlers, DBMS_OUTPUT and the
# built-in procedures of AuStub::Db). Whatever it cannot run is thrown as
# { unsupported => why }; the caller then treats the block as run.
package AuStub::Plsql;

use strict;
use warnings;
use AuStub::Sql;

sub unsupported { AuStub::Sql::unsupported(@_) }
sub ora { AuStub::Sql::ora(@_) }

my %EXC_CODE = (NO_DATA_FOUND => -1403, TOO_MANY_ROWS => -1422, ZERO_DIVIDE => -1476, VALUE_ERROR => -6502,
                INVALID_NUMBER => -1722, DUP_VAL_ON_INDEX => -1, CURSOR_ALREADY_OPEN => -6511, INVALID_CURSOR => -1001);

# ---------------------------------------------------------------------------
# parsing
# ---------------------------------------------------------------------------
sub parse_block {
    my ($p) = @_;
    my @decls;
    if ($p->accept_kw('DECLARE')) {
        push @decls, parse_decl($p) until $p->is_kw('BEGIN') || $p->at_eof;
    }
    $p->expect_kw('BEGIN');
    my $body = parse_stmts($p, 'EXCEPTION', 'END');
    my @handlers;
    if ($p->accept_kw('EXCEPTION')) {
        while ($p->accept_kw('WHEN')) {
            my @names = ($p->ident);
            push @names, $p->ident while $p->accept_kw('OR');
            $p->expect_kw('THEN');
            push @handlers, { names => \@names, body => parse_stmts($p, 'WHEN', 'END') };
        }
    }
    $p->expect_kw('END');
    $p->take if $p->peek->[0] eq 'ID' && !$p->is_op(';');
    $p->accept_op(';');
    return { t => 'block', decls => \@decls, body => $body, handlers => \@handlers };
}

sub parse_type {
    my ($p) = @_;
    my $t = $p->ident;
    $t .= '.' . $p->ident while $p->accept_op('.');
    if ($p->accept_op('%')) { $p->ident }
    if ($p->accept_op('(')) {
        $p->take;
        $p->take if $p->accept_op(',');
        $p->accept_kw('BYTE') || $p->accept_kw('CHAR');
        $p->expect_op(')');
    }
    return $t;
}

sub parse_decl {
    my ($p) = @_;
    if ($p->accept_kw('PRAGMA')) {
        if ($p->accept_kw('EXCEPTION_INIT')) {
            $p->expect_op('(');
            my $name = $p->ident;
            $p->expect_op(',');
            my $neg = $p->accept_op('-') ? -1 : 1;
            my $code = $p->take->[1] * $neg;
            $p->expect_op(')');
            $p->expect_op(';');
            return { t => 'pragma', name => $name, code => $code };
        }
        $p->take until $p->is_op(';') || $p->at_eof;
        $p->expect_op(';');
        return { t => 'nop' };
    }
    if ($p->accept_kw('CURSOR')) {
        my $name = $p->ident;
        unsupported('cursor parameters') if $p->is_op('(');
        $p->expect_kw('IS');
        my $q = $p->query;
        $p->expect_op(';');
        return { t => 'cursor', name => $name, q => $q };
    }
    unsupported('declaration ' . $p->peek->[1]) if $p->is_kw('TYPE', 'PROCEDURE', 'FUNCTION', 'SUBTYPE');
    my $name = $p->ident;
    if ($p->accept_kw('EXCEPTION')) { $p->expect_op(';'); return { t => 'exception', name => $name } }
    $p->accept_kw('CONSTANT');
    my $type = parse_type($p);
    $p->accept_kw('NOT', 'NULL');
    my $init;
    $init = $p->cond if $p->accept_op(':=') || $p->accept_kw('DEFAULT');
    $p->expect_op(';');
    return { t => 'var', name => $name, type => $type, init => $init };
}

sub parse_stmts {
    my ($p, @stop) = @_;
    my @s;
    until ($p->at_eof || $p->is_kw(@stop)) { push @s, parse_stmt($p) }
    return \@s;
}

# Source text up to the ';' that ends the statement (outside parentheses).
sub raw_statement {
    my ($p) = @_;
    my $start = $p->{i};
    my $depth = 0;
    until ($p->at_eof || ($depth == 0 && $p->is_op(';'))) {
        $depth++ if $p->is_op('(');
        $depth-- if $p->is_op(')');
        $p->take;
    }
    my $text = $p->src_between($start, $p->{i});
    $p->expect_op(';');
    return $text;
}

sub parse_stmt {
    my ($p) = @_;
    while ($p->is_op('<') && $p->is_op('<', 1)) { $p->take; $p->take; $p->ident; $p->expect_op('>'); $p->expect_op('>') }
    if ($p->accept_kw('NULL')) { $p->expect_op(';'); return { t => 'nop' } }
    if ($p->is_kw('DECLARE', 'BEGIN')) { return parse_block($p) }
    if ($p->accept_kw('IF')) {
        my @arms;
        my $c = $p->cond;
        $p->expect_kw('THEN');
        push @arms, [$c, parse_stmts($p, 'ELSIF', 'ELSE', 'END')];
        while ($p->accept_kw('ELSIF')) {
            my $c2 = $p->cond;
            $p->expect_kw('THEN');
            push @arms, [$c2, parse_stmts($p, 'ELSIF', 'ELSE', 'END')];
        }
        my $else = $p->accept_kw('ELSE') ? parse_stmts($p, 'END') : [];
        $p->expect_kw('END', 'IF');
        $p->expect_op(';');
        return { t => 'if', arms => \@arms, else => $else };
    }
    if ($p->accept_kw('FOR')) {
        my $var = $p->ident;
        $p->expect_kw('IN');
        my $st;
        if ($p->is_op('(') && $p->peek(1)->[0] eq 'ID' && $p->peek(1)->[1] =~ /^(SELECT|WITH)$/) {
            $p->take;
            my $q = $p->query;
            $p->expect_op(')');
            $st = { t => 'forq', var => $var, q => $q };
        } else {
            my $rev = $p->accept_kw('REVERSE');
            my $a = $p->expr;
            if ($p->accept_op('..')) {
                my $b = $p->expr;
                $st = { t => 'forr', var => $var, a => $a, b => $b, rev => $rev };
            } elsif ($a->{t} eq 'col') {
                $st = { t => 'forc', var => $var, cursor => $a->{n} };
            } else {
                unsupported('for loop');
            }
        }
        $p->expect_kw('LOOP');
        $st->{body} = parse_stmts($p, 'END');
        $p->expect_kw('END', 'LOOP');
        $p->take if $p->peek->[0] eq 'ID';
        $p->expect_op(';');
        return $st;
    }
    if ($p->accept_kw('WHILE')) {
        my $c = $p->cond;
        $p->expect_kw('LOOP');
        my $body = parse_stmts($p, 'END');
        $p->expect_kw('END', 'LOOP');
        $p->take if $p->peek->[0] eq 'ID';
        $p->expect_op(';');
        return { t => 'while', c => $c, body => $body };
    }
    if ($p->accept_kw('LOOP')) {
        my $body = parse_stmts($p, 'END');
        $p->expect_kw('END', 'LOOP');
        $p->take if $p->peek->[0] eq 'ID';
        $p->expect_op(';');
        return { t => 'while', c => { t => 'lit', v => 1 }, body => $body };
    }
    if ($p->is_kw('EXIT', 'CONTINUE')) {
        my $k = $p->take->[1];
        $p->take if $p->peek->[0] eq 'ID' && !$p->is_kw('WHEN');
        my $c = $p->accept_kw('WHEN') ? $p->cond : undef;
        $p->expect_op(';');
        return { t => lc $k, c => $c };
    }
    if ($p->accept_kw('RETURN')) { $p->cond unless $p->is_op(';'); $p->expect_op(';'); return { t => 'return' } }
    if ($p->accept_kw('RAISE')) {
        my $n = $p->is_op(';') ? undef : $p->ident;
        $p->expect_op(';');
        return { t => 'raise', name => $n };
    }
    if ($p->accept_kw('EXECUTE', 'IMMEDIATE')) {
        my $e = $p->expr;
        my (@into, @using);
        if ($p->accept_kw('BULK', 'COLLECT', 'INTO') || $p->accept_kw('INTO')) {
            do { push @into, $p->target } while ($p->accept_op(','));
        }
        if ($p->accept_kw('USING')) {
            do { $p->accept_kw('IN') || $p->accept_kw('OUT'); push @using, $p->expr } while ($p->accept_op(','));
        }
        $p->expect_op(';');
        return { t => 'execimm', e => $e, into => \@into, using => \@using };
    }
    if ($p->is_kw('SELECT', 'WITH')) {
        my $q = $p->query;
        $p->expect_op(';');
        unsupported('select without into') unless first_core($q)->{into};
        return { t => 'selinto', q => $q };
    }
    if ($p->is_kw('INSERT', 'UPDATE', 'DELETE', 'MERGE', 'COMMIT', 'ROLLBACK', 'SAVEPOINT', 'LOCK')
        || ($p->is_kw('SET') && $p->peek(1)->[0] eq 'ID' && $p->peek(1)->[1] eq 'TRANSACTION')) {
        return { t => 'sql', text => raw_statement($p) };
    }
    if ($p->is_kw('OPEN', 'FETCH', 'CLOSE', 'GOTO', 'FORALL', 'PIPE', 'CASE')) { unsupported('statement ' . $p->peek->[1]) }
    # assignment or procedure call
    my $t = $p->peek;
    my $target;
    if ($t->[0] eq 'BIND') { $p->take; $target = { bind => $t->[1] } }
    else {
        my $n = $p->ident;
        $n .= '.' . $p->ident while $p->accept_op('.');
        $target = { var => $n };
    }
    if ($p->accept_op(':=')) {
        my $e = $p->cond;
        $p->expect_op(';');
        return { t => 'assign', target => $target, e => $e };
    }
    unsupported('call of a bind variable') if $target->{bind};
    my (@args, %named);
    if ($p->accept_op('(')) {
        if (!$p->is_op(')')) {
            do {
                if ($p->peek->[0] eq 'ID' && $p->is_op('=>', 1)) {
                    my $k = $p->ident;
                    $p->take;
                    push @args, $p->cond;
                    $named{$k} = $#args;
                } else {
                    push @args, $p->cond;
                }
            } while ($p->accept_op(','));
        }
        $p->expect_op(')');
    }
    $p->expect_op(';');
    my $name = $target->{var};
    $name =~ s/^(SYS|PUBLIC)\.//;
    return { t => 'call', name => $name, args => \@args, named => \%named };
}

sub first_core {
    my ($q) = @_;
    $q = $q->{l} while $q->{t} eq 'setop';
    $q = $q->{q} while $q->{t} eq 'ordered';
    return $q;
}

# ---------------------------------------------------------------------------
# execution
# ---------------------------------------------------------------------------
sub run_block {
    my ($s, $st, $text, $out) = @_;
    my $p = AuStub::Sql::parser($text);
    my $blk = parse_block($p);
    $p->accept_op('/');
    unsupported('text after the block') unless $p->at_eof;
    my $r = { s => $s, st => $st, out => $out, scopes => [], exc => {}, partial => '' };
    my $cx = $s->sql_context($st);
    $r->{cx} = $cx;
    $cx->{vars} = sub { return lookup($r, $_[0]) };
    my $fn = $cx->{fn};
    $cx->{fn} = sub {
        my ($n) = @_;
        if ($n eq 'SQLCODE') { return ($r->{sqlcode} // 0) }
        if ($n eq 'SQLERRM') { return ($r->{sqlerrm} // 'ORA-0000: normal, successful completion') }
        return $fn->(@_);
    };
    $cx->{attr} = sub { my ($n, $a) = @_; return (1, $r->{rowcount} // 0) if uc($n) eq 'SQL' && uc($a) eq 'ROWCOUNT'; return () };
    local $s->{plvars} = $cx->{vars};
    my $ok = eval { exec_block($r, $blk); 1 };
    push @$out, $r->{partial} if $r->{partial} ne '';
    if (!$ok) {
        my $e = $@;
        if (ref $e eq 'HASH' && $e->{ctl}) { return }
        if (ref $e eq 'HASH' && $e->{user_exc}) { ora('ORA-06510: PL/SQL: unhandled user-defined exception', 'ORA-06512: at line 1') }
        if (ref $e eq 'HASH' && $e->{ora} && $e->{ora} !~ /ORA-06512/) { $e->{ora} .= "\nORA-06512: at line 1" }
        die $e;
    }
}

sub lookup {
    my ($r, $name) = @_;
    my ($first, @rest) = split /\./, uc $name;
    for my $sc (reverse @{ $r->{scopes} }) {
        next unless exists $sc->{$first};
        my $v = $sc->{$first};
        if (@rest) {
            return () unless ref $v eq 'HASH';
            return (1, $v->{ $rest[0] });
        }
        return (1, ref $v eq 'HASH' ? undef : $v);
    }
    if (@rest) {
        my @f = $r->{cx}{fn}->(uc $name, { t => 'fn', n => uc $name, args => [] }, {}, undef, $r->{cx});
        return (1, $f[0]) if @f;
    }
    return ();
}

sub set_target {
    my ($r, $t, $v) = @_;
    if ($t->{bind}) { $r->{s}{binds}{ $t->{bind} } = $v; return }
    my ($first, @rest) = split /\./, uc $t->{var};
    for my $sc (reverse @{ $r->{scopes} }) {
        next unless exists $sc->{$first};
        if (@rest) { $sc->{$first} = {} unless ref $sc->{$first} eq 'HASH'; $sc->{$first}{ $rest[0] } = $v }
        else { $sc->{$first} = $v }
        return;
    }
    unsupported("assignment to $t->{var}");
}

sub ev { my ($r, $e) = @_; return AuStub::Sql::ev($r->{cx}, $e, { '' => [] }) }

sub text_of {
    my ($r, $e, $v) = @_;
    return '' unless defined $v;
    return AuStub::Sql::as_text($v, $e, $r->{cx});
}

sub exec_block {
    my ($r, $b) = @_;
    my %scope;
    push @{ $r->{scopes} }, \%scope;
    my $ok = eval {
        for my $d (@{ $b->{decls} }) {
            if ($d->{t} eq 'var') { $scope{ $d->{name} } = defined $d->{init} ? ev($r, $d->{init}) : undef }
            elsif ($d->{t} eq 'exception') { $r->{exc}{ $d->{name} } //= undef }
            elsif ($d->{t} eq 'pragma') { $r->{exc}{ $d->{name} } = $d->{code} }
            elsif ($d->{t} eq 'cursor') { $r->{cursors}{ $d->{name} } = $d->{q} }
        }
        exec_stmts($r, $b->{body});
        1;
    };
    my $err = $@;
    if (!$ok) {
        if (ref $err eq 'HASH' && ($err->{ctl} || $err->{unsupported})) { pop @{ $r->{scopes} }; die $err }
        my $code = error_code($err);
        my ($h) = grep { handler_matches($r, $_, $err, $code) } @{ $b->{handlers} };
        if (!$h) { pop @{ $r->{scopes} }; die $err }
        local $r->{sqlcode} = $code;
        local $r->{sqlerrm} = ref $err eq 'HASH' && $err->{ora} ? (split /\n/, $err->{ora})[0] : $err->{user_exc} ? 'User-Defined Exception' : "$err";
        local $r->{current_err} = $err;
        my $ok2 = eval { exec_stmts($r, $h->{body}); 1 };
        my $e2 = $@;
        pop @{ $r->{scopes} };
        die $e2 unless $ok2;
        return;
    }
    pop @{ $r->{scopes} };
}

sub error_code {
    my ($e) = @_;
    return 1 if ref $e eq 'HASH' && $e->{user_exc};
    if (ref $e eq 'HASH' && $e->{ora} && $e->{ora} =~ /^(?:ORA|SP2)-0*(\d+)/) { return -$1 }
    die $e unless ref $e eq 'HASH';
    return -6502;
}

sub handler_matches {
    my ($r, $h, $err, $code) = @_;
    for my $n (@{ $h->{names} }) {
        return 1 if $n eq 'OTHERS';
        return 1 if defined $EXC_CODE{$n} && $EXC_CODE{$n} == $code;
        if (exists $r->{exc}{$n}) {
            return 1 if ref $err eq 'HASH' && $err->{user_exc} && $err->{user_exc} eq $n;
            return 1 if defined $r->{exc}{$n} && $r->{exc}{$n} == $code;
        }
    }
    return 0;
}

sub exec_stmts {
    my ($r, $list) = @_;
    exec_stmt($r, $_) for @$list;
}

sub loop_body {
    my ($r, $body) = @_;
    my $ok = eval { exec_stmts($r, $body); 1 };
    return 1 if $ok;
    my $e = $@;
    if (ref $e eq 'HASH' && $e->{ctl}) {
        return 0 if $e->{ctl} eq 'exit';
        return 1 if $e->{ctl} eq 'continue';
    }
    die $e;
}

sub exec_stmt {
    my ($r, $x) = @_;
    my $t = $x->{t};
    my $s = $r->{s};
    my $st = $r->{st};
    if ($t eq 'nop') { return }
    if ($t eq 'block') { return exec_block($r, $x) }
    if ($t eq 'assign') { return set_target($r, $x->{target}, ev($r, $x->{e})) }
    if ($t eq 'if') {
        for my $arm (@{ $x->{arms} }) {
            if (AuStub::Sql::truth(ev($r, $arm->[0]))) { return exec_stmts($r, $arm->[1]) }
        }
        return exec_stmts($r, $x->{else});
    }
    if ($t eq 'forq' || $t eq 'forc') {
        my $q = $t eq 'forq' ? $x->{q} : ($r->{cursors}{ $x->{cursor} } // unsupported("cursor $x->{cursor}"));
        my $res = AuStub::Sql::run_query($r->{cx}, $q);
        my %scope;
        push @{ $r->{scopes} }, \%scope;
        for my $row (@{ $res->{rows} }) {
            my %rec;
            @rec{ map { uc } @{ $res->{cols} } } = @$row;
            $scope{ $x->{var} } = \%rec;
            last unless loop_body($r, $x->{body});
        }
        pop @{ $r->{scopes} };
        return;
    }
    if ($t eq 'forr') {
        my ($a, $b) = (AuStub::Sql::num(ev($r, $x->{a})), AuStub::Sql::num(ev($r, $x->{b})));
        unsupported('loop too long') if $b - $a > 100000;
        my %scope;
        push @{ $r->{scopes} }, \%scope;
        for my $i ($x->{rev} ? reverse($a .. $b) : ($a .. $b)) {
            $scope{ $x->{var} } = $i;
            last unless loop_body($r, $x->{body});
        }
        pop @{ $r->{scopes} };
        return;
    }
    if ($t eq 'while') {
        my $n = 0;
        while (AuStub::Sql::truth(ev($r, $x->{c}))) {
            unsupported('loop too long') if ++$n > 100000;
            last unless loop_body($r, $x->{body});
        }
        return;
    }
    if ($t eq 'exit' || $t eq 'continue') {
        die { ctl => $t } if !$x->{c} || AuStub::Sql::truth(ev($r, $x->{c}));
        return;
    }
    if ($t eq 'return') { die { ctl => 'return' } }
    if ($t eq 'raise') {
        if (!defined $x->{name}) { die($r->{current_err} // { ora => 'ORA-06510: PL/SQL: unhandled user-defined exception' }) }
        my $n = $x->{name};
        if (defined $EXC_CODE{$n}) {
            my %msg = (NO_DATA_FOUND => 'ORA-01403: no data found', TOO_MANY_ROWS => 'ORA-01422: exact fetch returns more than requested number of rows',
                       ZERO_DIVIDE => 'ORA-01476: divisor is equal to zero', VALUE_ERROR => 'ORA-06502: PL/SQL: numeric or value error',
                       INVALID_NUMBER => 'ORA-01722: invalid number', DUP_VAL_ON_INDEX => 'ORA-00001: unique constraint violated');
            die { ora => $msg{$n} // "ORA-06510: PL/SQL: unhandled user-defined exception" };
        }
        if (exists $r->{exc}{$n}) {
            my $c = $r->{exc}{$n};
            die { ora => sprintf('ORA-%05d: ', -$c) } if defined $c;
            die { user_exc => $n };
        }
        unsupported("raise $n");
    }
    if ($t eq 'selinto') {
        my $q = first_core($x->{q});
        my $res = AuStub::Sql::run_query($r->{cx}, $x->{q});
        into($r, $q->{into}, $res);
        return;
    }
    if ($t eq 'execimm') {
        my $text = ev($r, $x->{e});
        ora('ORA-06535: statement string in EXECUTE IMMEDIATE is NULL or 0 length') unless defined $text && $text =~ /\S/;
        unsupported('execute immediate using') if @{ $x->{using} };
        $text =~ s/^\s+|\s+$//g;
        if ($text =~ /^(SELECT|WITH)\b/i) {
            my $q = AuStub::Sql::parse_query_text($text);
            my $res = AuStub::Sql::run_query($r->{cx}, $q);
            into($r, $x->{into}, $res) if @{ $x->{into} };
            return;
        }
        my $plsql = $text =~ /^(DECLARE|BEGIN)\b/i;
        ora('ORA-00911: invalid character') if !$plsql && $text =~ /;$/;
        my $res = $s->exec_stmt($st, $text, plsql => $plsql);
        die { ora => join("\n", @{ $res->{lines} }) } if $res->{error};
        push @{ $r->{out} }, @{ $res->{output} || [] };
        return;
    }
    if ($t eq 'sql') {
        my $res = $s->exec_stmt($st, $x->{text});
        $r->{rowcount} = ($res->{msg} // '') =~ /^(\d+) row/ ? $1 : 0;
        return;
    }
    if ($t eq 'call') {
        my $n = uc $x->{name};
        my @vals = map { ev($r, $_) } @{ $x->{args} };
        my %named = map { $_ => $vals[ $x->{named}{$_} ] } keys %{ $x->{named} };
        if ($n eq 'DBMS_OUTPUT.PUT_LINE') { push @{ $r->{out} }, $r->{partial} . text_of($r, $x->{args}[0], $vals[0]); $r->{partial} = ''; return }
        if ($n eq 'DBMS_OUTPUT.PUT') { $r->{partial} .= text_of($r, $x->{args}[0], $vals[0]); return }
        if ($n eq 'DBMS_OUTPUT.NEW_LINE') { push @{ $r->{out} }, $r->{partial}; $r->{partial} = ''; return }
        if ($n =~ /^DBMS_OUTPUT\.(ENABLE|DISABLE)$/) { return }
        my $set_out = sub {
            my ($i, $v) = @_;
            my $a = $x->{args}[$i] or return;
            set_target($r, { var => join('.', @{ $a->{parts} }) }, $v) if $a->{t} eq 'col';
            set_target($r, { bind => $a->{n} }, $v) if $a->{t} eq 'bind';
        };
        return if $s->call_procedure($st, $n, \@vals, \%named, $set_out);
        unsupported("procedure $n");
    }
    unsupported("statement $t");
}

sub into {
    my ($r, $targets, $res) = @_;
    ora('ORA-01403: no data found') unless @{ $res->{rows} };
    ora('ORA-01422: exact fetch returns more than requested number of rows') if @{ $res->{rows} } > 1;
    my $row = $res->{rows}[0];
    for my $i (0 .. $#$targets) { set_target($r, $targets->[$i], $row->[$i]) }
}

1;
