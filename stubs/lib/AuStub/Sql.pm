# Stand-in for the database server's SQL engine: tokenizes, parses and
# evaluates the plain queries that clients send (SELECT over the dictionary
# views that AuStub::Dict computes from the data file and the state), with
# joins, subqueries, grouping, set operators and the common SQL functions.
# Errors are thrown as { ora => "ORA-nnnnn: ..." }; what the engine cannot
# parse or evaluate is thrown as { unsupported => "why" }, and the caller then
# gives its default answer.
package AuStub::Sql;

use strict;
use warnings;
use POSIX qw(floor ceil);
use Time::Local qw(timegm);

our $NUMRE = qr/^\s*[-+]?(?:\d+(?:\.\d*)?|\.\d+)(?:[eE][-+]?\d+)?\s*$/;
our $DATERE = qr/^\d{4}-\d\d-\d\d \d\d:\d\d:\d\d$/;

sub ora         { die { ora => join("\n", @_) } }
sub unsupported { die { unsupported => $_[0] } }

# ---------------------------------------------------------------------------
# Tokenizer. Tokens: [TYPE, VALUE, QUOTED]; TYPE is ID, STR, NUM, BIND, OP,
# EOF. Unquoted identifiers are upper-cased.
# ---------------------------------------------------------------------------
sub tokenize {
    my ($s) = @_;
    my @t;
    my $len = length $s;
    pos($s) = 0;
    while (1) {
        $s =~ /\G(?:\s+|--[^\n]*|\/\*.*?\*\/)*/gcs;
        my $p = pos($s) // 0;
        last if $p >= $len;
        if ($s =~ /\G[nN]?'((?:[^']|'')*)'/gc) {
            (my $v = $1) =~ s/''/'/g;
            push @t, ['STR', $v];
        } elsif ($s =~ /\G[qQ]'(.)/gcs) {
            my $o = $1;
            my %close = ('[' => ']', '{' => '}', '(' => ')', '<' => '>');
            my $c = $close{$o} // $o;
            if ($s =~ /\G(.*?)\Q$c\E'/gcs) { push @t, ['STR', $1] }
            else { unsupported('unterminated quote') }
        } elsif ($s =~ /\G(\d+(?:\.(?!\.)\d*)?(?:[eE][-+]?\d+)?|\.\d+(?:[eE][-+]?\d+)?)/gc) {
            push @t, ['NUM', $1];
        } elsif ($s =~ /\G"([^"]*)"/gc) {
            push @t, ['ID', $1, 1];
        } elsif ($s =~ /\G([A-Za-z_][A-Za-z0-9_\$#]*)/gc) {
            push @t, ['ID', uc $1, 0];
        } elsif ($s =~ /\G:([A-Za-z0-9_\$#]+)/gc) {
            push @t, ['BIND', uc $1];
        } elsif ($s =~ /\G(\|\||<=|>=|<>|!=|\^=|=>|:=|\.\.|\(\+\)|[=<>(),.*+\-\/;@%&!\[\]])/gc) {
            push @t, ['OP', $1];
        } else {
            unsupported('character ' . substr($s, $p, 1));
        }
        $t[-1][3] = $p;
        $t[-1][4] = pos($s);
    }
    push @t, ['EOF', '', 0, $len, $len];
    return \@t;
}

# ---------------------------------------------------------------------------
# Parser
# ---------------------------------------------------------------------------
my %RESERVED = map { $_ => 1 } qw(
    FROM WHERE GROUP ORDER HAVING UNION MINUS INTERSECT EXCEPT JOIN LEFT RIGHT
    INNER FULL CROSS ON USING CONNECT START INTO AND OR NOT WHEN THEN ELSE END
    FETCH OFFSET FOR SELECT IS IN LIKE BETWEEN AS WITH LOOP BY NATURAL
);

sub parser {
    my ($text) = @_;
    return bless { t => tokenize($text), i => 0, src => $text }, 'AuStub::Sql::Parser';
}

# Parses a whole query (SELECT ... / WITH ...), optionally followed by INTO
# (PL/SQL) which the caller reads from {into} of the first select core.
sub parse_query_text {
    my ($text) = @_;
    my $p = parser($text);
    my $q = $p->query;
    $p->accept_op(';');
    unsupported('trailing text ' . $p->peek->[1]) unless $p->peek->[0] eq 'EOF';
    return $q;
}

package AuStub::Sql::Parser;

use strict;
use warnings;

sub unsupported { AuStub::Sql::unsupported(@_) }

sub peek { my ($p, $k) = @_; my $t = $p->{t}; my $i = $p->{i} + ($k // 0); return $i <= $#$t ? $t->[$i] : $t->[-1] }
sub take { my ($p) = @_; my $t = $p->peek; $p->{i}++ unless $t->[0] eq 'EOF'; return $t }
sub at_eof { $_[0]->peek->[0] eq 'EOF' }

sub is_kw {
    my ($p, @w) = @_;
    my $t = $p->peek;
    return 0 unless $t->[0] eq 'ID' && !$t->[2];
    for (@w) { return 1 if $t->[1] eq $_ }
    return 0;
}

sub accept_kw {
    my ($p, @seq) = @_;
    for my $k (0 .. $#seq) {
        my $t = $p->peek($k);
        return 0 unless $t->[0] eq 'ID' && !$t->[2] && $t->[1] eq $seq[$k];
    }
    $p->{i} += @seq;
    return 1;
}

sub expect_kw { my ($p, @seq) = @_; $p->accept_kw(@seq) or unsupported("expected @seq near " . $p->peek->[1]); }
sub is_op { my ($p, $o, $k) = @_; my $t = $p->peek($k); return $t->[0] eq 'OP' && $t->[1] eq $o }
sub accept_op { my ($p, $o) = @_; if ($p->is_op($o)) { $p->{i}++; return 1 } return 0 }
sub expect_op { my ($p, $o) = @_; $p->accept_op($o) or unsupported("expected $o near " . $p->peek->[1]); }

sub ident {
    my ($p) = @_;
    my $t = $p->peek;
    unsupported('expected a name near ' . $t->[1]) unless $t->[0] eq 'ID';
    $p->{i}++;
    return $t->[1];
}

# Source text of the tokens from index $a to $b - 1.
sub src_between {
    my ($p, $a, $b) = @_;
    return '' if $b <= $a;
    my $s = $p->{t}[$a][3];
    return substr($p->{src}, $s, $p->{t}[$b - 1][4] - $s);
}

# Text of the tokens from index $a to $b - 1 (column headings).
sub text_of {
    my ($p, $a, $b) = @_;
    my $s = '';
    my $prev = '';
    for my $i ($a .. $b - 1) {
        my $t = $p->{t}[$i];
        my $v = $t->[0] eq 'STR' ? "'$t->[1]'" : $t->[0] eq 'BIND' ? ":$t->[1]" : $t->[1];
        $s .= ' ' if $prev =~ /^(ID|NUM)$/ && $t->[0] =~ /^(ID|NUM)$/;
        $s .= $v;
        $prev = $t->[0];
    }
    return $s;
}

sub query {
    my ($p) = @_;
    my @ctes;
    if ($p->accept_kw('WITH')) {
        do {
            my $name = $p->ident;
            $p->expect_kw('AS');
            $p->expect_op('(');
            my $q = $p->query;
            $p->expect_op(')');
            push @ctes, [$name, $q];
        } while ($p->accept_op(','));
    }
    my $q = $p->set_expr;
    if ($p->accept_kw('ORDER', 'BY')) {
        $q = { t => 'ordered', q => $q } unless $q->{t} eq 'select' && !$q->{order};
        $q->{order} = $p->order_list;
    }
    if ($p->is_kw('FETCH')) {
        $p->expect_kw('FETCH');
        $p->accept_kw('FIRST') or $p->expect_kw('NEXT');
        my $n = $p->take->[1];
        $p->accept_kw('ROWS') or $p->accept_kw('ROW');
        $p->expect_kw('ONLY');
        $q = { t => 'ordered', q => $q } unless $q->{t} eq 'select' || $q->{t} eq 'ordered';
        $q->{fetch} = $n;
    }
    $q->{ctes} = \@ctes if @ctes;
    return $q;
}

sub set_expr {
    my ($p) = @_;
    my $l = $p->select_primary;
    while (1) {
        my $op;
        if ($p->accept_kw('UNION')) { $op = $p->accept_kw('ALL') ? 'UNION ALL' : 'UNION' }
        elsif ($p->accept_kw('MINUS') || $p->accept_kw('EXCEPT')) { $op = 'MINUS' }
        elsif ($p->accept_kw('INTERSECT')) { $op = 'INTERSECT' }
        else { last }
        my $r = $p->select_primary;
        $l = { t => 'setop', op => $op, l => $l, r => $r };
    }
    return $l;
}

sub select_primary {
    my ($p) = @_;
    if ($p->is_op('(')) {
        $p->take;
        my $q = $p->query;
        $p->expect_op(')');
        return $q;
    }
    return $p->select_core;
}

sub select_core {
    my ($p) = @_;
    $p->expect_kw('SELECT');
    my $q = { t => 'select', items => [] };
    if ($p->accept_kw('DISTINCT') || $p->accept_kw('UNIQUE')) { $q->{distinct} = 1 }
    else { $p->accept_kw('ALL') }
    do {
        my $start = $p->{i};
        if ($p->accept_op('*')) {
            push @{ $q->{items} }, { star => 1 };
        } elsif ($p->peek->[0] eq 'ID' && $p->is_op('.', 1) && $p->is_op('*', 2)) {
            my $qual = $p->ident;
            $p->take; $p->take;
            push @{ $q->{items} }, { star => 1, q => $qual };
        } else {
            my $e = $p->cond;
            my $text = $p->text_of($start, $p->{i});
            my $alias;
            if ($p->accept_kw('AS')) { $alias = $p->ident }
            elsif ($p->peek->[0] eq 'ID' && ($p->peek->[2] || !$RESERVED{ $p->peek->[1] })) { $alias = $p->ident }
            push @{ $q->{items} }, { e => $e, alias => $alias, text => uc $text };
        }
    } while ($p->accept_op(','));
    if ($p->accept_kw('BULK', 'COLLECT', 'INTO') || $p->accept_kw('INTO')) {
        my @into;
        do { push @into, $p->target } while ($p->accept_op(','));
        $q->{into} = \@into;
    }
    if ($p->accept_kw('FROM')) {
        $q->{from} = $p->from_list;
    } else {
        unsupported('select without from');
    }
    $q->{where} = $p->cond if $p->accept_kw('WHERE');
    if ($p->accept_kw('CONNECT', 'BY') || $p->accept_kw('START', 'WITH')) { unsupported('connect by') }
    if ($p->accept_kw('GROUP', 'BY')) {
        my @g;
        do { push @g, $p->expr } while ($p->accept_op(','));
        $q->{group} = \@g;
    }
    $q->{having} = $p->cond if $p->accept_kw('HAVING');
    return $q;
}

# INTO target: a PL/SQL variable, record field or bind variable.
sub target {
    my ($p) = @_;
    my $t = $p->peek;
    if ($t->[0] eq 'BIND') { $p->take; return { bind => $t->[1] } }
    my $n = $p->ident;
    $n .= '.' . $p->ident while $p->accept_op('.');
    return { var => $n };
}

sub order_list {
    my ($p) = @_;
    my @o;
    do {
        my $e = $p->expr;
        my $desc = 0;
        if ($p->accept_kw('DESC')) { $desc = 1 } else { $p->accept_kw('ASC') }
        my $nulls;
        if ($p->accept_kw('NULLS', 'FIRST')) { $nulls = 'F' } elsif ($p->accept_kw('NULLS', 'LAST')) { $nulls = 'L' }
        push @o, { e => $e, desc => $desc, nulls => $nulls };
    } while ($p->accept_op(','));
    return \@o;
}

sub from_list {
    my ($p) = @_;
    my @f = ({ %{ $p->table_ref }, join => 'first' });
    while (1) {
        if ($p->accept_op(',')) {
            push @f, { %{ $p->table_ref }, join => 'inner' };
            next;
        }
        my $jt;
        if ($p->accept_kw('JOIN') || $p->accept_kw('INNER', 'JOIN')) { $jt = 'inner' }
        elsif ($p->accept_kw('LEFT', 'OUTER', 'JOIN') || $p->accept_kw('LEFT', 'JOIN')) { $jt = 'left' }
        elsif ($p->accept_kw('RIGHT', 'OUTER', 'JOIN') || $p->accept_kw('RIGHT', 'JOIN')) { $jt = 'right' }
        elsif ($p->accept_kw('FULL', 'OUTER', 'JOIN') || $p->accept_kw('FULL', 'JOIN')) { $jt = 'full' }
        elsif ($p->accept_kw('CROSS', 'JOIN')) { $jt = 'inner' }
        else { last }
        my $src = $p->table_ref;
        $src->{join} = $jt;
        if ($p->accept_kw('ON')) {
            $src->{on} = $p->cond;
        } elsif ($p->accept_kw('USING')) {
            $p->expect_op('(');
            my @cols;
            do { push @cols, $p->ident } while ($p->accept_op(','));
            $p->expect_op(')');
            $src->{using} = \@cols;
        }
        push @f, $src;
    }
    return \@f;
}

sub table_ref {
    my ($p) = @_;
    my $src;
    if ($p->is_op('(')) {
        $p->take;
        my $q = $p->query;
        $p->expect_op(')');
        $src = { kind => 'sub', q => $q };
    } else {
        my @parts = ($p->ident);
        push @parts, $p->ident while $p->accept_op('.');
        if ($p->accept_op('@')) { $p->ident; $p->ident while $p->accept_op('.') }
        unsupported('table function') if $p->is_op('(');
        $src = { kind => 'table', name => $parts[-1], schema => (@parts > 1 ? $parts[-2] : undef) };
    }
    if ($p->peek->[0] eq 'ID' && ($p->peek->[2] || !$RESERVED{ $p->peek->[1] })
        && !$p->is_kw('WHERE', 'LEFT', 'RIGHT', 'INNER', 'FULL', 'CROSS', 'JOIN', 'ON', 'GROUP', 'ORDER', 'UNION', 'MINUS', 'INTERSECT', 'HAVING', 'CONNECT', 'START', 'FETCH')) {
        $src->{alias} = $p->ident;
    }
    return $src;
}

# --- conditions and expressions
sub cond {
    my ($p) = @_;
    my $l = $p->cond_and;
    while ($p->accept_kw('OR')) { $l = { t => 'or', l => $l, r => $p->cond_and } }
    return $l;
}

sub cond_and {
    my ($p) = @_;
    my $l = $p->cond_not;
    while ($p->accept_kw('AND')) { $l = { t => 'and', l => $l, r => $p->cond_not } }
    return $l;
}

sub cond_not {
    my ($p) = @_;
    return { t => 'not', e => $p->cond_not } if $p->accept_kw('NOT');
    return $p->predicate;
}

sub predicate {
    my ($p) = @_;
    if ($p->is_kw('EXISTS') && $p->is_op('(', 1)) {
        $p->take; $p->take;
        my $q = $p->query;
        $p->expect_op(')');
        return { t => 'exists', q => $q };
    }
    my $l = $p->expr;
    while (1) {
        my $t = $p->peek;
        if ($t->[0] eq 'OP' && $t->[1] =~ /^(=|<>|!=|\^=|<|>|<=|>=)$/) {
            $p->take;
            my $op = $t->[1];
            $op = '<>' if $op eq '!=' || $op eq '^=';
            my $quant;
            $quant = $p->take->[1] if $p->is_kw('ANY', 'SOME', 'ALL');
            my $r = $p->expr;
            $l = { t => 'cmp', op => $op, l => $l, r => $r, quant => $quant };
            next;
        }
        my $not = 0;
        if ($p->is_kw('NOT') && $p->peek(1)->[0] eq 'ID' && $p->peek(1)->[1] =~ /^(LIKE|IN|BETWEEN)$/) { $p->take; $not = 1 }
        if ($p->accept_kw('LIKE')) {
            my $r = $p->expr;
            my $esc;
            $esc = $p->expr if $p->accept_kw('ESCAPE');
            $l = { t => 'like', l => $l, r => $r, esc => $esc, not => $not };
        } elsif ($p->accept_kw('IN')) {
            $p->expect_op('(');
            if ($p->is_kw('SELECT', 'WITH')) {
                my $q = $p->query;
                $p->expect_op(')');
                $l = { t => 'in', l => $l, q => $q, not => $not };
            } else {
                my @list;
                do { push @list, $p->expr } while ($p->accept_op(','));
                $p->expect_op(')');
                $l = { t => 'in', l => $l, list => \@list, not => $not };
            }
        } elsif ($p->accept_kw('BETWEEN')) {
            my $a = $p->expr;
            $p->expect_kw('AND');
            my $b = $p->expr;
            $l = { t => 'between', l => $l, a => $a, b => $b, not => $not };
        } elsif ($p->accept_kw('IS')) {
            my $n = $p->accept_kw('NOT') ? 1 : 0;
            $p->expect_kw('NULL');
            $l = { t => 'isnull', e => $l, not => $n };
        } else {
            last;
        }
    }
    return $l;
}

sub expr {
    my ($p) = @_;
    my $l = $p->term;
    while (1) {
        if ($p->accept_op('||')) { $l = { t => 'concat', l => $l, r => $p->term } }
        elsif ($p->accept_op('+')) { $l = { t => 'arith', op => '+', l => $l, r => $p->term } }
        elsif ($p->accept_op('-')) { $l = { t => 'arith', op => '-', l => $l, r => $p->term } }
        else { last }
    }
    return $l;
}

sub term {
    my ($p) = @_;
    my $l = $p->unary;
    while (1) {
        if ($p->accept_op('*')) { $l = { t => 'arith', op => '*', l => $l, r => $p->unary } }
        elsif ($p->accept_op('/')) { $l = { t => 'arith', op => '/', l => $l, r => $p->unary } }
        else { last }
    }
    return $l;
}

sub unary {
    my ($p) = @_;
    return { t => 'neg', e => $p->unary } if $p->accept_op('-');
    return $p->unary if $p->accept_op('+');
    my $e = $p->primary;
    $p->accept_op('(+)');
    return $e;
}

my %NOPAREN = map { $_ => 1 } qw(SYSDATE SYSTIMESTAMP CURRENT_DATE CURRENT_TIMESTAMP LOCALTIMESTAMP USER UID ROWNUM SQLCODE SQLERRM);

sub primary {
    my ($p) = @_;
    my $t = $p->peek;
    if ($t->[0] eq 'NUM') { $p->take; return { t => 'lit', v => $t->[1] + 0, ty => 'N' } }
    if ($t->[0] eq 'STR') { $p->take; return { t => 'lit', v => ($t->[1] eq '' ? undef : $t->[1]), ty => 'S' } }
    if ($t->[0] eq 'BIND') { $p->take; return { t => 'bind', n => $t->[1] } }
    if ($t->[0] eq 'OP' && $t->[1] eq '(') {
        $p->take;
        if ($p->is_kw('SELECT', 'WITH')) {
            my $q = $p->query;
            $p->expect_op(')');
            return { t => 'subq', q => $q };
        }
        my $e = $p->cond;
        if ($p->is_op(',')) {
            my @l = ($e);
            push @l, $p->expr while $p->accept_op(',');
            $p->expect_op(')');
            return { t => 'tuple', l => \@l };
        }
        $p->expect_op(')');
        return $e;
    }
    unsupported('unexpected ' . $t->[1]) unless $t->[0] eq 'ID';
    my $u = $t->[1];
    if (!$t->[2]) {
        if ($u eq 'CASE') { return $p->case_expr }
        if ($u eq 'NULL') { $p->take; return { t => 'lit', v => undef } }
        if ($u eq 'TRUE' || $u eq 'FALSE') { $p->take; return { t => 'lit', v => ($u eq 'TRUE' ? 1 : 0), ty => 'B' } }
        if (($u eq 'DATE' || $u eq 'TIMESTAMP') && $p->peek(1)->[0] eq 'STR') {
            $p->take;
            my $v = $p->take->[1];
            return { t => 'lit', v => AuStub::Sql::norm_date($v), ty => 'D' };
        }
        if ($u eq 'INTERVAL' && $p->peek(1)->[0] eq 'STR') {
            $p->take;
            my $v = $p->take->[1];
            my $unit = $p->ident;
            if ($p->accept_op('(')) { $p->take; $p->expect_op(')') }
            if ($p->accept_kw('TO')) { $p->ident; if ($p->accept_op('(')) { $p->take; $p->expect_op(')') } }
            my %f = (DAY => 1, HOUR => 1 / 24, MINUTE => 1 / 1440, SECOND => 1 / 86400);
            unsupported("interval $unit") unless $f{$unit} && $v =~ $AuStub::Sql::NUMRE;
            return { t => 'lit', v => $v * $f{$unit}, ty => 'N' };
        }
        if ($u eq 'CAST' && $p->is_op('(', 1)) {
            $p->take; $p->take;
            my $e = $p->expr;
            $p->expect_kw('AS');
            my $type = $p->ident;
            if ($p->accept_op('(')) { $p->take; $p->accept_op(',') && $p->take; $p->expect_op(')') }
            $p->expect_op(')');
            return { t => 'cast', e => $e, type => $type };
        }
        if ($u eq 'EXTRACT' && $p->is_op('(', 1)) {
            $p->take; $p->take;
            my $field = $p->ident;
            $p->expect_kw('FROM');
            my $e = $p->expr;
            $p->expect_op(')');
            return { t => 'fn', n => 'EXTRACT', args => [{ t => 'lit', v => $field }, $e] };
        }
        if ($NOPAREN{$u} && !$p->is_op('(', 1)) { $p->take; return { t => 'fn', n => $u, args => [] } }
    }
    my @parts = ($p->ident);
    while ($p->is_op('.') && $p->peek(1)->[0] eq 'ID') { $p->take; push @parts, $p->ident }
    if ($p->is_op('%') && $p->peek(1)->[0] eq 'ID') {
        $p->take;
        return { t => 'attr', n => join('.', @parts), a => $p->ident };
    }
    if ($p->is_op('(')) {
        $p->take;
        shift @parts if @parts > 1 && ($parts[0] eq 'SYS' || $parts[0] eq 'PUBLIC');
        my $fn = { t => 'fn', n => join('.', @parts), args => [] };
        if ($p->accept_op('*')) {
            $fn->{star} = 1;
        } elsif (!$p->is_op(')')) {
            if ($p->accept_kw('DISTINCT')) { $fn->{distinct} = 1 } else { $p->accept_kw('ALL') }
            do {
                if ($p->peek->[0] eq 'ID' && $p->is_op('=>', 1)) {
                    my $name = $p->ident;
                    $p->take;
                    push @{ $fn->{args} }, $p->cond;
                    $fn->{named}{$name} = $fn->{args}[-1];
                } else {
                    push @{ $fn->{args} }, $p->cond;
                }
            } while ($p->accept_op(','));
        }
        $p->expect_op(')');
        if ($p->accept_kw('WITHIN', 'GROUP')) {
            $p->expect_op('(');
            $p->expect_kw('ORDER', 'BY');
            $fn->{order} = $p->order_list;
            $p->expect_op(')');
        }
        unsupported('analytic function') if $p->is_kw('OVER');
        return $fn;
    }
    return { t => 'col', n => $parts[-1], q => (@parts > 1 ? $parts[-2] : undef), parts => \@parts };
}

sub case_expr {
    my ($p) = @_;
    $p->expect_kw('CASE');
    my $c = { t => 'case', whens => [] };
    $c->{base} = $p->expr unless $p->is_kw('WHEN');
    while ($p->accept_kw('WHEN')) {
        my $w = $c->{base} ? $p->expr : $p->cond;
        $p->expect_kw('THEN');
        push @{ $c->{whens} }, [$w, $p->cond];
    }
    $c->{else} = $p->cond if $p->accept_kw('ELSE');
    $p->expect_kw('END');
    return $c;
}

# ---------------------------------------------------------------------------
# Evaluator
# ---------------------------------------------------------------------------
package AuStub::Sql;

# $cx: {
#   view    => sub ($name, $schema) -> {cols=>[..], types=>{COL=>'N'}, rows=>[{..}]} or undef
#   fn      => sub ($NAME, \@args, $cx) -> ([1, value, type]) or ()
#   binds   => {NAME => value}
#   vars    => sub ($NAME) -> (1, value) or ()   (PL/SQL variables)
#   now     => epoch
# }

sub is_num { defined $_[0] && !ref $_[0] && $_[0] =~ $NUMRE }

sub num {
    my ($v) = @_;
    return undef unless defined $v;
    return $v + 0 if $v =~ $NUMRE;
    ora('ORA-01722: invalid number');
}

# The database's text form of a number.
sub fmt_num {
    my ($v) = @_;
    return undef unless defined $v;
    return $v if $v =~ /^-?\d+$/;
    my $s = sprintf('%.15g', $v);
    if ($s =~ /e/i) {
        return $s;
    }
    $s =~ s/^(-?)0\./$1./;
    return $s;
}

sub str {
    my ($v) = @_;
    return undef unless defined $v;
    return $v;
}

sub norm_date {
    my ($s) = @_;
    return undef unless defined $s;
    return $s if $s =~ $DATERE;
    if ($s =~ /^(\d{4})-(\d\d)-(\d\d)(?:[ T](\d\d):(\d\d)(?::(\d\d))?(?:\.\d+)?)?/) {
        return sprintf('%04d-%02d-%02d %02d:%02d:%02d', $1, $2, $3, $4 // 0, $5 // 0, $6 // 0);
    }
    return $s;
}

sub date_to_epoch {
    my ($d) = @_;
    my ($y, $m, $dd, $h, $mi, $s) = $d =~ /^(\d{4})-(\d\d)-(\d\d) (\d\d):(\d\d):(\d\d)$/ or return undef;
    return timegm($s, $mi, $h, $dd, $m - 1, $y);
}

sub epoch_to_date {
    my ($e) = @_;
    my @t = gmtime(int($e));
    return sprintf('%04d-%02d-%02d %02d:%02d:%02d', $t[5] + 1900, $t[4] + 1, $t[3], $t[2], $t[1], $t[0]);
}

sub epoch_to_date_local {
    my ($e) = @_;
    my @t = localtime(int($e));
    return sprintf('%04d-%02d-%02d %02d:%02d:%02d', $t[5] + 1900, $t[4] + 1, $t[3], $t[2], $t[1], $t[0]);
}

sub now_date {
    my ($cx) = @_;
    my @t = localtime($cx->{now} // time);
    return sprintf('%04d-%02d-%02d %02d:%02d:%02d', $t[5] + 1900, $t[4] + 1, $t[3], $t[2], $t[1], $t[0]);
}

# Three-valued comparison: returns -1/0/1 or undef when a side is NULL.
sub cmpv {
    my ($a, $b) = @_;
    return undef unless defined $a && defined $b;
    if (is_num($a) && is_num($b)) { return $a <=> $b }
    return $a cmp $b;
}

my %AGG = map { $_ => 1 } qw(COUNT SUM AVG MIN MAX LISTAGG);

sub has_agg {
    my ($e) = @_;
    return 0 unless ref $e eq 'HASH';
    return 1 if $e->{t} && $e->{t} eq 'fn' && $AGG{ $e->{n} };
    return 0 if $e->{t} && ($e->{t} eq 'subq' || $e->{t} eq 'exists');
    for my $k (qw(l r e a b base else)) { return 1 if has_agg($e->{$k}) }
    for my $k (qw(args list)) { next unless ref $e->{$k} eq 'ARRAY'; for (@{ $e->{$k} }) { return 1 if has_agg($_) } }
    if ($e->{whens}) { for (@{ $e->{whens} }) { return 1 if has_agg($_->[0]) || has_agg($_->[1]) } }
    return 0;
}

sub truth { my ($v) = @_; return defined $v && $v eq '1' }

# Evaluates an expression. $env: {ALIAS => row}, with {'' => [aliases in order]};
# $grp: array of envs when aggregating.
sub ev {
    my ($cx, $e, $env, $grp) = @_;
    my $t = $e->{t};
    if ($t eq 'lit') { return $e->{v} }
    if ($t eq 'col') { return col_value($cx, $e, $env) }
    if ($t eq 'bind') {
        return $cx->{binds}{ $e->{n} } if exists $cx->{binds}{ $e->{n} };
        ora('SP2-0552: Bind variable "' . $e->{n} . '" not declared.');
    }
    if ($t eq 'concat') {
        my $l = ev($cx, $e->{l}, $env, $grp);
        my $r = ev($cx, $e->{r}, $env, $grp);
        my $s = as_text($l, $e->{l}, $cx) . as_text($r, $e->{r}, $cx);
        return $s eq '' ? undef : $s;
    }
    if ($t eq 'arith') {
        my $l = ev($cx, $e->{l}, $env, $grp);
        my $r = ev($cx, $e->{r}, $env, $grp);
        return undef unless defined $l && defined $r;
        if (!ref $l && $l =~ $DATERE && is_num($r) && ($e->{op} eq '+' || $e->{op} eq '-')) {
            my $d = date_to_epoch($l) + ($e->{op} eq '+' ? 1 : -1) * $r * 86400;
            return epoch_to_date($d);
        }
        if (!ref $l && $l =~ $DATERE && !ref $r && $r =~ $DATERE && $e->{op} eq '-') {
            return (date_to_epoch($l) - date_to_epoch($r)) / 86400;
        }
        $l = num($l); $r = num($r);
        return $l + $r if $e->{op} eq '+';
        return $l - $r if $e->{op} eq '-';
        return $l * $r if $e->{op} eq '*';
        ora('ORA-01476: divisor is equal to zero') if $r == 0;
        return $l / $r;
    }
    if ($t eq 'neg') { my $v = ev($cx, $e->{e}, $env, $grp); return defined $v ? -num($v) : undef }
    if ($t eq 'and') {
        my $l = ev($cx, $e->{l}, $env, $grp);
        return 0 if defined $l && $l eq '0';
        my $r = ev($cx, $e->{r}, $env, $grp);
        return 0 if defined $r && $r eq '0';
        return (defined $l && defined $r) ? 1 : undef;
    }
    if ($t eq 'or') {
        my $l = ev($cx, $e->{l}, $env, $grp);
        return 1 if truth($l);
        my $r = ev($cx, $e->{r}, $env, $grp);
        return 1 if truth($r);
        return (defined $l && defined $r) ? 0 : undef;
    }
    if ($t eq 'not') { my $v = ev($cx, $e->{e}, $env, $grp); return defined $v ? ($v eq '1' ? 0 : 1) : undef }
    if ($t eq 'cmp') {
        my $l = ev($cx, $e->{l}, $env, $grp);
        my @rs;
        if ($e->{quant}) {
            unsupported('ANY/ALL without a subquery') unless $e->{r}{t} eq 'subq';
            @rs = map { $_->[0] } @{ run_query($cx, $e->{r}{q}, $env)->{rows} };
        } else {
            @rs = (ev($cx, $e->{r}, $env, $grp));
        }
        my $any = (!$e->{quant} || $e->{quant} ne 'ALL');
        my $result = $any ? 0 : 1;
        my $unknown = 0;
        for my $r (@rs) {
            my $c = cmpv($l, $r);
            if (!defined $c) { $unknown = 1; next }
            my $ok = $e->{op} eq '=' ? $c == 0 : $e->{op} eq '<>' ? $c != 0 : $e->{op} eq '<' ? $c < 0
                   : $e->{op} eq '>' ? $c > 0 : $e->{op} eq '<=' ? $c <= 0 : $c >= 0;
            if ($any && $ok) { return 1 }
            if (!$any && !$ok) { return 0 }
        }
        return undef if $unknown;
        return $result;
    }
    if ($t eq 'like') {
        my $l = ev($cx, $e->{l}, $env, $grp);
        my $r = ev($cx, $e->{r}, $env, $grp);
        return undef unless defined $l && defined $r;
        my $esc = $e->{esc} ? ev($cx, $e->{esc}, $env, $grp) : undef;
        my $re = like_re($r, $esc);
        my $m = ($l =~ $re) ? 1 : 0;
        return $e->{not} ? 1 - $m : $m;
    }
    if ($t eq 'in') {
        my $l = ev($cx, $e->{l}, $env, $grp);
        my @vals;
        if ($e->{q}) { @vals = map { $_->[0] } @{ run_query($cx, $e->{q}, $env)->{rows} } }
        else { @vals = map { ev($cx, $_, $env, $grp) } @{ $e->{list} } }
        return undef unless defined $l;
        my $unknown = 0;
        for my $v (@vals) {
            my $c = cmpv($l, $v);
            if (!defined $c) { $unknown = 1; next }
            return $e->{not} ? 0 : 1 if $c == 0;
        }
        return undef if $unknown;
        return $e->{not} ? 1 : 0;
    }
    if ($t eq 'between') {
        my $l = ev($cx, $e->{l}, $env, $grp);
        my $c1 = cmpv($l, ev($cx, $e->{a}, $env, $grp));
        my $c2 = cmpv($l, ev($cx, $e->{b}, $env, $grp));
        return undef unless defined $c1 && defined $c2;
        my $m = ($c1 >= 0 && $c2 <= 0) ? 1 : 0;
        return $e->{not} ? 1 - $m : $m;
    }
    if ($t eq 'isnull') {
        my $v = ev($cx, $e->{e}, $env, $grp);
        my $m = defined $v ? 0 : 1;
        return $e->{not} ? 1 - $m : $m;
    }
    if ($t eq 'exists') { return @{ run_query($cx, $e->{q}, $env)->{rows} } ? 1 : 0 }
    if ($t eq 'subq') {
        my $r = run_query($cx, $e->{q}, $env);
        ora('ORA-01427: single-row subquery returns more than one row') if @{ $r->{rows} } > 1;
        return @{ $r->{rows} } ? $r->{rows}[0][0] : undef;
    }
    if ($t eq 'case') {
        if ($e->{base}) {
            my $b = ev($cx, $e->{base}, $env, $grp);
            for my $w (@{ $e->{whens} }) {
                my $c = cmpv($b, ev($cx, $w->[0], $env, $grp));
                return ev($cx, $w->[1], $env, $grp) if defined $c && $c == 0;
            }
        } else {
            for my $w (@{ $e->{whens} }) {
                return ev($cx, $w->[1], $env, $grp) if truth(ev($cx, $w->[0], $env, $grp));
            }
        }
        return $e->{else} ? ev($cx, $e->{else}, $env, $grp) : undef;
    }
    if ($t eq 'cast') {
        my $v = ev($cx, $e->{e}, $env, $grp);
        return undef unless defined $v;
        return num($v) if $e->{type} =~ /^(NUMBER|INTEGER|INT|FLOAT)$/;
        return norm_date($v) if $e->{type} =~ /^(DATE|TIMESTAMP)$/;
        return as_text($v, $e->{e}, $cx);
    }
    if ($t eq 'fn') { return call_fn($cx, $e, $env, $grp) }
    if ($t eq 'attr') {
        if ($cx->{attr}) { my @r = $cx->{attr}->($e->{n}, $e->{a}); return $r[1] if @r }
        unsupported("attribute $e->{n}%$e->{a}");
    }
    if ($t eq 'tuple') { unsupported('tuple') }
    unsupported("expression $t");
}

sub as_text {
    my ($v, $node, $cx) = @_;
    return '' unless defined $v;
    return fmt_num($v) if is_num($v) && $node && expr_type($node, $cx) eq 'N';
    return $v;
}

sub like_re {
    my ($pat, $esc) = @_;
    my $re = '';
    my @c = split //, $pat;
    for (my $i = 0; $i < @c; $i++) {
        my $ch = $c[$i];
        if (defined $esc && $ch eq $esc && $i < $#c) { $re .= quotemeta($c[++$i]); next }
        $re .= $ch eq '%' ? '.*' : $ch eq '_' ? '.' : quotemeta($ch);
    }
    return qr/^$re$/s;
}

sub col_value {
    my ($cx, $e, $env) = @_;
    my $n = $e->{n};
    my $q = $e->{q};
    for (my $en = $env; $en; $en = $en->{'^'}) {
        if (defined $q) {
            return $en->{$q}{$n} if $en->{$q} && ref $en->{$q} eq 'HASH';
            next;
        }
        for my $a (@{ $en->{''} || [] }) {
            return $en->{$a}{$n} if exists $en->{$a}{$n};
        }
    }
    if ($cx->{vars}) {
        my @r = $cx->{vars}->(join('.', @{ $e->{parts} }));
        return $r[1] if @r;
    }
    return $cx->{rownum} if !defined $q && $n eq 'ROWNUM';
    return undef;
}

# 'N' when the expression yields a number, 'D' a date, 'S' otherwise.
my %NUMFN = map { $_ => 1 } qw(COUNT SUM AVG LENGTH LENGTHB INSTR TO_NUMBER ROUND TRUNC FLOOR CEIL ABS MOD POWER SQRT SIGN
    ROWNUM UID SQLCODE EXTRACT REGEXP_INSTR REGEXP_COUNT BITAND DBMS_REGISTRY.IS_LOADED VSIZE);
my %STRFN = map { $_ => 1 } qw(UPPER LOWER INITCAP TRIM LTRIM RTRIM SUBSTR REPLACE LPAD RPAD CHR CONCAT TO_CHAR
    REGEXP_SUBSTR REGEXP_REPLACE LISTAGG SYS_CONTEXT USERENV USER SQLERRM RAWTOHEX DUMP TRANSLATE);
my %DATEFN = map { $_ => 1 } qw(SYSDATE SYSTIMESTAMP CURRENT_DATE CURRENT_TIMESTAMP LOCALTIMESTAMP TO_DATE TO_TIMESTAMP ADD_MONTHS);

sub expr_type {
    my ($e, $cx) = @_;
    my $t = $e->{t};
    return $e->{ty} // 'S' if $t eq 'lit';
    return 'N' if $t eq 'arith' || $t eq 'neg';
    return 'S' if $t eq 'concat';
    if ($t eq 'col') {
        my $ty = $cx->{coltype} ? $cx->{coltype}->($e) : undef;
        return $ty // '?';
    }
    if ($t eq 'fn') {
        my $n = $e->{n};
        return 'N' if $NUMFN{$n};
        return 'S' if $STRFN{$n};
        return 'D' if $DATEFN{$n};
        if ($n eq 'NVL' || $n eq 'NVL2' || $n eq 'COALESCE' || $n eq 'MAX' || $n eq 'MIN' || $n eq 'GREATEST' || $n eq 'LEAST') {
            my $a = $n eq 'NVL2' ? $e->{args}[1] : $e->{args}[0];
            return $a ? expr_type($a, $cx) : '?';
        }
        if ($n eq 'DECODE' && @{ $e->{args} } >= 3) { return expr_type($e->{args}[2], $cx) }
        return '?';
    }
    if ($t eq 'case') { return @{ $e->{whens} } ? expr_type($e->{whens}[0][1], $cx) : '?' }
    if ($t eq 'cast') { return $e->{type} =~ /^(NUMBER|INTEGER|INT|FLOAT)$/ ? 'N' : $e->{type} =~ /^(DATE|TIMESTAMP)$/ ? 'D' : 'S' }
    if ($t eq 'subq') {
        my $q = $e->{q};
        $q = $q->{l} while $q->{t} eq 'setop';
        $q = $q->{q} while $q->{t} eq 'ordered';
        return '?' unless $q->{items} && $q->{items}[0]{e};
        return expr_type($q->{items}[0]{e}, $cx);
    }
    return '?';
}

sub arg { my ($cx, $e, $i, $env, $grp) = @_; my $a = $e->{args}[$i]; return defined $a ? ev($cx, $a, $env, $grp) : undef }

sub call_fn {
    my ($cx, $e, $env, $grp) = @_;
    my $n = $e->{n};
    if ($AGG{$n} && $grp) {
        my @vals;
        for my $g (@$grp) {
            if ($e->{star}) { push @vals, 1; next }
            my $v = ev($cx, $e->{args}[0], $g);
            push @vals, $v if defined $v;
        }
        if ($e->{distinct}) { my %s; @vals = grep { !$s{$_}++ } @vals }
        return scalar @vals if $n eq 'COUNT';
        return undef unless @vals;
        if ($n eq 'SUM') { my $s = 0; $s += num($_) for @vals; return $s }
        if ($n eq 'AVG') { my $s = 0; $s += num($_) for @vals; return $s / @vals }
        if ($n eq 'MAX' || $n eq 'MIN') {
            my $best = $vals[0];
            for (@vals[1 .. $#vals]) { my $c = cmpv($_, $best); $best = $_ if ($n eq 'MAX' ? $c > 0 : $c < 0) }
            return $best;
        }
        if ($n eq 'LISTAGG') {
            my $sep = defined $e->{args}[1] ? ev($cx, $e->{args}[1], $grp->[0] // {}) // '' : '';
            my @pairs;
            for my $g (@$grp) {
                my $v = ev($cx, $e->{args}[0], $g);
                next unless defined $v;
                push @pairs, [$v, $g];
            }
            if ($e->{order}) { @pairs = sort { order_cmp($cx, $e->{order}, $a->[1], $b->[1]) } @pairs }
            my $s = join($sep, map { as_text($_->[0], $e->{args}[0], $cx) } @pairs);
            return $s eq '' ? undef : $s;
        }
    }
    if ($AGG{$n} && !$grp) { ora('ORA-00934: group function is not allowed here') }

    if ($cx->{fn}) {
        my @r = $cx->{fn}->($n, $e, $env, $grp, $cx);
        return $r[0] if @r;
    }
    my @a = map { ev($cx, $_, $env, $grp) } @{ $e->{args} };
    my $a0 = $a[0];
    if ($n eq 'UPPER')  { return defined $a0 ? uc $a0 : undef }
    if ($n eq 'LOWER')  { return defined $a0 ? lc $a0 : undef }
    if ($n eq 'INITCAP') { return defined $a0 ? join('', map { ucfirst lc } split /(\W+)/, $a0) : undef }
    if ($n eq 'TRIM' || $n eq 'LTRIM' || $n eq 'RTRIM') {
        return undef unless defined $a0;
        my $v = as_text($a0, $e->{args}[0], $cx);
        my $set = defined $a[1] ? quotemeta($a[1]) : ' ';
        $v =~ s/^[$set]+// if $n ne 'RTRIM';
        $v =~ s/[$set]+$// if $n ne 'LTRIM';
        return $v eq '' ? undef : $v;
    }
    if ($n eq 'NVL')  { return defined $a0 ? $a0 : $a[1] }
    if ($n eq 'NVL2') { return defined $a0 ? $a[1] : $a[2] }
    if ($n eq 'COALESCE') { for (@a) { return $_ if defined } return undef }
    if ($n eq 'NULLIF') { my $c = cmpv($a0, $a[1]); return (defined $c && $c == 0) ? undef : $a0 }
    if ($n eq 'DECODE') {
        my $i = 1;
        while ($i + 1 <= $#a) {
            my ($s, $r) = @a[$i, $i + 1];
            return $r if (!defined $a0 && !defined $s) || (defined $a0 && defined $s && cmpv($a0, $s) == 0);
            $i += 2;
        }
        return $i <= $#a ? $a[$i] : undef;
    }
    if ($n eq 'CONCAT') { my $s = (defined $a0 ? $a0 : '') . (defined $a[1] ? $a[1] : ''); return $s eq '' ? undef : $s }
    if ($n eq 'LENGTH' || $n eq 'LENGTHB' || $n eq 'VSIZE') { return defined $a0 ? length(as_text($a0, $e->{args}[0], $cx)) : undef }
    if ($n eq 'SUBSTR') {
        return undef unless defined $a0 && defined $a[1];
        my $s = as_text($a0, $e->{args}[0], $cx);
        my $p = num($a[1]);
        $p = 1 if $p == 0;
        $p = length($s) + $p + 1 if $p < 0;
        return undef if $p < 1 || $p > length $s;
        my $r = defined $a[2] ? substr($s, $p - 1, num($a[2])) : substr($s, $p - 1);
        return $r eq '' ? undef : $r;
    }
    if ($n eq 'INSTR') {
        return undef unless defined $a0 && defined $a[1];
        my $start = defined $a[2] ? num($a[2]) : 1;
        my $occ = defined $a[3] ? num($a[3]) : 1;
        my $pos = $start - 2;
        for (1 .. $occ) { $pos = index($a0, $a[1], $pos + 1); return 0 if $pos < 0 }
        return $pos + 1;
    }
    if ($n eq 'REPLACE') {
        return undef unless defined $a0;
        return $a0 unless defined $a[1];
        my $r = defined $a[2] ? $a[2] : '';
        (my $v = $a0) =~ s/\Q$a[1]\E/$r/g;
        return $v eq '' ? undef : $v;
    }
    if ($n eq 'TRANSLATE') {
        return undef unless defined $a0 && defined $a[1];
        my %m; my @f = split //, $a[1]; my @t = split //, ($a[2] // '');
        for my $i (0 .. $#f) { $m{ $f[$i] } = $i <= $#t ? $t[$i] : '' unless exists $m{ $f[$i] } }
        my $v = join '', map { exists $m{$_} ? $m{$_} : $_ } split //, $a0;
        return $v eq '' ? undef : $v;
    }
    if ($n eq 'LPAD' || $n eq 'RPAD') {
        return undef unless defined $a0;
        my $w = num($a[1]);
        my $pad = defined $a[2] ? $a[2] : ' ';
        my $s = as_text($a0, $e->{args}[0], $cx);
        return substr($s, 0, $w) if length $s >= $w;
        my $fill = substr($pad x ($w + 1), 0, $w - length $s);
        return $n eq 'LPAD' ? $fill . $s : $s . $fill;
    }
    if ($n eq 'CHR') { return defined $a0 ? chr(num($a0)) : undef }
    if ($n eq 'ASCII') { return defined $a0 ? ord($a0) : undef }
    if ($n eq 'ABS') { return defined $a0 ? abs(num($a0)) : undef }
    if ($n eq 'SIGN') { return defined $a0 ? (num($a0) <=> 0) : undef }
    if ($n eq 'SQRT') { return defined $a0 ? sqrt(num($a0)) : undef }
    if ($n eq 'POWER') { return defined $a0 && defined $a[1] ? num($a0)**num($a[1]) : undef }
    if ($n eq 'MOD') { return undef unless defined $a0 && defined $a[1]; my $d = num($a[1]); return $d == 0 ? num($a0) : num($a0) - $d * int(num($a0) / $d) }
    if ($n eq 'BITAND') { return defined $a0 && defined $a[1] ? (int(num($a0)) & int(num($a[1]))) : undef }
    if ($n eq 'FLOOR') { return defined $a0 ? floor(num($a0)) : undef }
    if ($n eq 'CEIL') { return defined $a0 ? ceil(num($a0)) : undef }
    if ($n eq 'ROUND' || $n eq 'TRUNC') {
        return undef unless defined $a0;
        if (!is_num($a0) && $a0 =~ $DATERE) { return substr($a0, 0, 10) . ' 00:00:00' }
        my $d = defined $a[1] ? num($a[1]) : 0;
        my $f = 10**$d;
        my $v = num($a0) * $f;
        $v = $n eq 'ROUND' ? ($v < 0 ? -floor(-$v + 0.5) : floor($v + 0.5)) : int($v);
        return $v / $f;
    }
    if ($n eq 'GREATEST' || $n eq 'LEAST') {
        return undef if grep { !defined } @a;
        my $b = $a0;
        for (@a) { my $c = cmpv($_, $b); $b = $_ if ($n eq 'GREATEST' ? $c > 0 : $c < 0) }
        return $b;
    }
    if ($n eq 'TO_NUMBER') { return undef unless defined $a0; (my $v = $a0) =~ s/,//g; return num($v) }
    if ($n eq 'TO_CHAR') {
        return undef unless defined $a0;
        if (!is_num($a0) && $a0 =~ $DATERE) { return fmt_date($a0, $a[1] // 'DD-MON-RR') }
        return as_text($a0, $e->{args}[0], $cx) unless is_num($a0);
        return fmt_num(num($a0));
    }
    if ($n eq 'TO_DATE' || $n eq 'TO_TIMESTAMP') { return defined $a0 ? parse_date($a0, $a[1]) : undef }
    if ($n eq 'ADD_MONTHS') {
        my ($y, $m, $rest) = $a0 =~ /^(\d{4})-(\d\d)(.*)$/ or return undef;
        my $t = $y * 12 + $m - 1 + num($a[1]);
        return sprintf('%04d-%02d%s', int($t / 12), $t % 12 + 1, $rest);
    }
    if ($n eq 'SYSDATE' || $n eq 'SYSTIMESTAMP' || $n eq 'CURRENT_DATE' || $n eq 'CURRENT_TIMESTAMP' || $n eq 'LOCALTIMESTAMP') { return now_date($cx) }
    if ($n eq 'EXTRACT') {
        my ($f, $d) = @a;
        return undef unless defined $d;
        my %i = (YEAR => 0, MONTH => 1, DAY => 2, HOUR => 3, MINUTE => 4, SECOND => 5);
        my @p = $d =~ /^(\d{4})-(\d\d)-(\d\d) (\d\d):(\d\d):(\d\d)$/ or return undef;
        return $p[ $i{ uc $f } ] + 0;
    }
    if ($n eq 'REGEXP_LIKE') {
        return undef unless defined $a0 && defined $a[1];
        my $re = ora_re($a[1], $a[2]);
        return $a0 =~ $re ? 1 : 0;
    }
    if ($n eq 'REGEXP_SUBSTR') {
        return undef unless defined $a0 && defined $a[1];
        my $re = ora_re($a[1], $a[4]);
        my $pos = defined $a[2] ? num($a[2]) : 1;
        my $occ = defined $a[3] ? num($a[3]) : 1;
        my $s = substr($a0, $pos - 1);
        my $k = 0;
        while ($s =~ /$re/g) {
            $k++;
            if ($k == $occ) {
                my $sub = defined $a[5] && num($a[5]) > 0 ? substr($s, $-[num($a[5])], $+[num($a[5])] - $-[num($a[5])]) : substr($s, $-[0], $+[0] - $-[0]);
                return $sub eq '' ? undef : $sub;
            }
            pos($s) = $+[0] + 1 if $+[0] == $-[0];
        }
        return undef;
    }
    if ($n eq 'REGEXP_REPLACE') {
        return undef unless defined $a0;
        my $re = ora_re($a[1] // '', $a[5]);
        my $rep = $a[2] // '';
        (my $v = $a0) =~ s/$re/my @g = ($1, $2, $3, $4, $5, $6, $7, $8, $9); (my $x = $rep) =~ s!\\(\d)!$g[$1-1] \/\/ ''!ge; $x/ge;
        return $v eq '' ? undef : $v;
    }
    if ($n eq 'REGEXP_INSTR') {
        return undef unless defined $a0 && defined $a[1];
        my $re = ora_re($a[1]);
        return $a0 =~ $re ? $-[0] + 1 : 0;
    }
    if ($n eq 'REGEXP_COUNT') {
        return undef unless defined $a0 && defined $a[1];
        my $re = ora_re($a[1], $a[3]);
        my $c = () = $a0 =~ /$re/g;
        return $c;
    }
    if ($n eq 'TO_CLOB' || $n eq 'TO_NCHAR' || $n eq 'TO_NCLOB' || $n eq 'RAWTOHEX' || $n eq 'TO_MULTI_BYTE') { return $a0 }
    if ($n eq 'DBMS_ASSERT.ENQUOTE_LITERAL') { return defined $a0 ? "'$a0'" : undef }
    if ($n eq 'DBMS_ASSERT.ENQUOTE_NAME') { return defined $a0 ? "\"" . uc($a0) . "\"" : undef }
    if ($n eq 'DBMS_ASSERT.SIMPLE_SQL_NAME' || $n eq 'DBMS_ASSERT.NOOP' || $n eq 'DBMS_ASSERT.SQL_OBJECT_NAME') { return $a0 }
    if ($n eq 'USER') { return 'SYS' }
    if ($n eq 'UID') { return 0 }
    if ($n eq 'ROWNUM') { return $cx->{rownum} }
    unsupported("function $n");
}

# A regular expression of the database (POSIX classes, match parameter) as a Perl regex.
sub ora_re {
    my ($pat, $flags) = @_;
    $flags //= '';
    my $mod = '';
    $mod .= 'i' if $flags =~ /i/ && $flags !~ /c/;
    $mod .= 's' if $flags =~ /n/;
    $mod .= 'm' if $flags =~ /m/;
    $mod .= 'x' if $flags =~ /x/;
    my $re = eval { $mod ? qr/(?$mod)$pat/ : qr/$pat/ };
    unsupported("regular expression $pat") unless $re;
    return $re;
}

my @MON = qw(JAN FEB MAR APR MAY JUN JUL AUG SEP OCT NOV DEC);

sub fmt_date {
    my ($d, $fmt) = @_;
    my ($y, $m, $dd, $h, $mi, $s) = $d =~ /^(\d{4})-(\d\d)-(\d\d) (\d\d):(\d\d):(\d\d)$/ or return $d;
    my %v = (YYYY => $y, RRRR => $y, YY => substr($y, 2), RR => substr($y, 2), MM => $m, MON => $MON[ $m - 1 ], DD => $dd,
             HH24 => $h, HH => sprintf('%02d', ($h % 12) || 12), MI => $mi, SS => $s, AM => ($h < 12 ? 'AM' : 'PM'), PM => ($h < 12 ? 'AM' : 'PM'));
    my $out = $fmt;
    $out =~ s/(YYYY|RRRR|HH24|MON|YY|RR|MM|DD|HH|MI|SS|AM|PM)/$v{uc $1}/gie;
    return $out;
}

sub parse_date {
    my ($s, $fmt) = @_;
    return norm_date($s) unless defined $fmt;
    my @keys;
    my $re = '';
    my $f = uc $fmt;
    while ($f =~ /\G(YYYY|RRRR|HH24|MON|YY|RR|MM|DD|HH12|HH|MI|SS|FF\d?|AM|PM|.)/gc) {
        my $k = $1;
        if ($k =~ /^(YYYY|RRRR)$/) { $re .= '(\d{4})'; push @keys, 'Y' }
        elsif ($k =~ /^(YY|RR)$/) { $re .= '(\d\d)'; push @keys, 'y' }
        elsif ($k eq 'MON') { $re .= '([A-Za-z]{3})'; push @keys, 'MON' }
        elsif ($k =~ /^(MM|DD|HH24|HH12|HH|MI|SS)$/) { $re .= '(\d{1,2})'; push @keys, $k }
        elsif ($k =~ /^FF/) { $re .= '(\d*)'; push @keys, 'FF' }
        elsif ($k eq 'AM' || $k eq 'PM') { $re .= '([AaPp][Mm])'; push @keys, 'AMPM' }
        else { $re .= quotemeta($k) }
    }
    my @v = $s =~ /^\s*$re/ or ora('ORA-01861: literal does not match format string');
    my %d = (Y => 1900, MM => 1, DD => 1, HH => 0, MI => 0, SS => 0);
    for my $i (0 .. $#keys) {
        my $k = $keys[$i];
        if ($k eq 'y') { $d{Y} = 2000 + $v[$i] }
        elsif ($k eq 'MON') { my ($ix) = grep { $MON[$_] eq uc $v[$i] } 0 .. 11; $d{MM} = ($ix // 0) + 1 }
        elsif ($k =~ /^HH/) { $d{HH} = $v[$i] }
        elsif ($k eq 'AMPM') { $d{PM} = uc($v[$i]) eq 'PM' }
        elsif ($k ne 'FF') { $d{$k} = $v[$i] }
    }
    $d{HH} = ($d{HH} % 12) + 12 if $d{PM};
    return sprintf('%04d-%02d-%02d %02d:%02d:%02d', $d{Y}, $d{MM}, $d{DD}, $d{HH}, $d{MI}, $d{SS});
}

# ---------------------------------------------------------------------------
# Query execution. Returns {cols => [names], types => [N|S|D], rows => [[values]]}.
# ---------------------------------------------------------------------------
sub run_query {
    my ($cx, $q, $outer) = @_;
    local $cx->{ctes} = { %{ $cx->{ctes} || {} } } if $q->{ctes};
    if ($q->{ctes}) {
        for my $c (@{ $q->{ctes} }) {
            my $r = run_query($cx, $c->[1], $outer);
            $cx->{ctes}{ $c->[0] } = result_to_table($r);
        }
    }
    my $res;
    if ($q->{t} eq 'select') { $res = run_select($cx, $q, $outer) }
    elsif ($q->{t} eq 'setop') {
        my $l = run_query($cx, $q->{l}, $outer);
        my $r = run_query($cx, $q->{r}, $outer);
        my $key = sub { join "\x1f", map { defined $_ ? $_ : "\x1e" } @{ $_[0] } };
        my @rows;
        if ($q->{op} eq 'UNION ALL') { @rows = (@{ $l->{rows} }, @{ $r->{rows} }) }
        elsif ($q->{op} eq 'UNION') { my %s; @rows = sort { rowcmp($a, $b) } grep { !$s{ $key->($_) }++ } @{ $l->{rows} }, @{ $r->{rows} } }
        elsif ($q->{op} eq 'MINUS') { my %rr = map { $key->($_) => 1 } @{ $r->{rows} }; my %s; @rows = sort { rowcmp($a, $b) } grep { !$rr{ $key->($_) } && !$s{ $key->($_) }++ } @{ $l->{rows} } }
        else { my %rr = map { $key->($_) => 1 } @{ $r->{rows} }; my %s; @rows = sort { rowcmp($a, $b) } grep { $rr{ $key->($_) } && !$s{ $key->($_) }++ } @{ $l->{rows} } }
        $res = { cols => $l->{cols}, types => $l->{types}, rows => \@rows };
    } elsif ($q->{t} eq 'ordered') {
        $res = run_query($cx, $q->{q}, $outer);
    }
    if ($q->{order} && $q->{t} ne 'select') {
        my @o = @{ $q->{order} };
        my @rows = sort {
            my $r = 0;
            for my $o (@o) {
                my $i = order_index($o->{e}, $res->{cols});
                unsupported('order by expression on a set') unless defined $i;
                $r = val_order($a->[$i], $b->[$i], $o);
                last if $r;
            }
            $r;
        } @{ $res->{rows} };
        $res->{rows} = \@rows;
    }
    if (defined $q->{fetch}) { splice(@{ $res->{rows} }, $q->{fetch}) if @{ $res->{rows} } > $q->{fetch} }
    return $res;
}

sub rowcmp {
    my ($a, $b) = @_;
    for my $i (0 .. $#$a) {
        my $c = val_order($a->[$i], $b->[$i], { desc => 0 });
        return $c if $c;
    }
    return 0;
}

sub order_index {
    my ($e, $cols) = @_;
    if ($e->{t} eq 'lit' && is_num($e->{v})) { return $e->{v} - 1 }
    if ($e->{t} eq 'col' && !defined $e->{q}) {
        for my $i (0 .. $#$cols) { return $i if uc($cols->[$i]) eq $e->{n} }
    }
    return undef;
}

sub val_order {
    my ($x, $y, $o) = @_;
    my $nf = defined $o->{nulls} ? $o->{nulls} eq 'F' : $o->{desc};
    if (!defined $x || !defined $y) {
        return 0 if !defined $x && !defined $y;
        my $r = !defined $x ? 1 : -1;
        return $nf ? -$r : $r;
    }
    my $c = cmpv($x, $y);
    return $o->{desc} ? -$c : $c;
}

sub result_to_table {
    my ($r) = @_;
    my @cols = map { uc } @{ $r->{cols} };
    my %types;
    @types{@cols} = @{ $r->{types} };
    my @rows;
    for my $row (@{ $r->{rows} }) { my %h; @h{@cols} = @$row; push @rows, \%h }
    return { cols => \@cols, types => \%types, rows => \@rows };
}

sub source_table {
    my ($cx, $src, $outer) = @_;
    if ($src->{kind} eq 'sub') { return result_to_table(run_query($cx, $src->{q}, $outer)) }
    if (!defined $src->{schema} && $cx->{ctes} && $cx->{ctes}{ $src->{name} }) { return $cx->{ctes}{ $src->{name} } }
    if (!defined $src->{schema} && $src->{name} eq 'DUAL') { return { cols => ['DUMMY'], types => {}, rows => [{ DUMMY => 'X' }] } }
    my $t = $cx->{view}->($src->{name}, $src->{schema});
    return $t // { cols => [], types => {}, rows => [], unknown => 1 };
}

sub run_select {
    my ($cx, $q, $outer) = @_;
    # FROM
    my @envs = ({ '' => [], ($outer ? ('^' => $outer) : ()) });
    my %tables;
    my @order;
    for my $src (@{ $q->{from} }) {
        my $tab = source_table($cx, $src, $outer);
        my $alias = $src->{alias} // $src->{name} // 'SUBQ' . scalar(@order);
        $tables{$alias} = $tab;
        push @order, $alias;
        my @next;
        my $jt = $src->{join};
        my $on = $src->{on};
        if ($src->{using}) {
            my @c;
            for my $col (@{ $src->{using} }) {
                push @c, { t => 'cmp', op => '=', l => { t => 'col', n => $col, q => $order[-2], parts => [$col] }, r => { t => 'col', n => $col, q => $alias, parts => [$col] } };
            }
            $on = shift @c;
            $on = { t => 'and', l => $on, r => $_ } for @c;
        }
        my %used_right;
        for my $env (@envs) {
            my $matched = 0;
            for my $ri (0 .. $#{ $tab->{rows} }) {
                my %ne = (%$env, $alias => $tab->{rows}[$ri], '' => [@{ $env->{''} }, $alias]);
                local $cx->{coltype} = coltyper(\%tables);
                if ($on && !truth(ev($cx, $on, \%ne))) { next }
                push @next, \%ne;
                $matched = 1;
                $used_right{$ri} = 1;
            }
            if (!$matched && ($jt eq 'left' || $jt eq 'full')) {
                my %null = map { $_ => undef } @{ $tab->{cols} };
                push @next, { %$env, $alias => \%null, '' => [@{ $env->{''} }, $alias] };
            }
        }
        if ($jt eq 'right' || $jt eq 'full') {
            for my $ri (0 .. $#{ $tab->{rows} }) {
                next if $used_right{$ri};
                my %ne = ('' => [@order], ($outer ? ('^' => $outer) : ()));
                for my $a (@order[0 .. $#order - 1]) { $ne{$a} = { map { $_ => undef } @{ $tables{$a}{cols} } } }
                $ne{$alias} = $tab->{rows}[$ri];
                push @next, \%ne;
            }
        }
        @envs = @next;
    }
    local $cx->{coltype} = coltyper(\%tables);
    # WHERE (with ROWNUM)
    if ($q->{where}) {
        my @kept;
        for my $env (@envs) {
            local $cx->{rownum} = @kept + 1;
            push @kept, $env if truth(ev($cx, $q->{where}, $env));
        }
        @envs = @kept;
    }
    # items
    my @items;
    for my $it (@{ $q->{items} }) {
        if ($it->{star}) {
            for my $a ($it->{q} ? ($it->{q}) : @order) {
                my $tab = $tables{$a} or unsupported("unknown alias $a");
                for my $c (@{ $tab->{cols} }) {
                    push @items, { e => { t => 'col', n => $c, q => $a, parts => [$a, $c] }, text => $c };
                }
            }
        } else {
            push @items, $it;
        }
    }
    my @cols = map { defined $_->{alias} ? $_->{alias} : $_->{text} } @items;
    my $agg = $q->{group} || grep { has_agg($_->{e}) } @items;
    $agg ||= $q->{having} ? 1 : 0;
    my @out;    # [values, env, grp]
    if ($agg) {
        my @groups;
        if ($q->{group}) {
            my %ix;
            for my $env (@envs) {
                my $k = join "\x1f", map { my $v = ev($cx, $_, $env); defined $v ? $v : "\x1e" } @{ $q->{group} };
                if (!exists $ix{$k}) { $ix{$k} = scalar @groups; push @groups, [] }
                push @{ $groups[ $ix{$k} ] }, $env;
            }
        } else {
            @groups = (\@envs);
        }
        for my $g (@groups) {
            my $env = $g->[0] // { '' => [], ($outer ? ('^' => $outer) : ()) };
            next if $q->{having} && !truth(ev($cx, $q->{having}, $env, $g));
            push @out, [[map { ev($cx, $_->{e}, $env, $g) } @items], $env, $g];
        }
    } else {
        for my $env (@envs) {
            push @out, [[map { ev($cx, $_->{e}, $env) } @items], $env, undef];
        }
    }
    if ($q->{distinct}) {
        my %s;
        @out = grep { !$s{ join "\x1f", map { defined $_ ? $_ : "\x1e" } @{ $_->[0] } }++ } @out;
    }
    if ($q->{order}) {
        my @o = @{ $q->{order} };
        my @keys;
        for my $r (@out) {
            my @k;
            for my $o (@o) {
                my $i = order_index($o->{e}, \@cols);
                if (!defined $i && $o->{e}{t} eq 'col' && !defined $o->{e}{q}) {
                    for my $j (0 .. $#items) { $i = $j if $items[$j]{text} eq $o->{e}{n} }
                }
                push @k, defined $i ? $r->[0][$i] : ev($cx, $o->{e}, $r->[1], $r->[2]);
            }
            push @keys, \@k;
        }
        my @idx = sort {
            my $c = 0;
            for my $j (0 .. $#o) { $c = val_order($keys[$a][$j], $keys[$b][$j], $o[$j]); last if $c }
            $c || $a <=> $b;
        } 0 .. $#out;
        @out = @out[@idx];
    }
    my @types;
    for my $i (0 .. $#items) {
        my $ty = expr_type($items[$i]{e}, $cx);
        if ($ty eq '?') {
            my @v = grep { defined } map { $_->[0][$i] } @out;
            $ty = (@v && !grep { !is_num($_) } @v) ? 'N' : 'S';
        }
        push @types, $ty;
    }
    return { cols => \@cols, types => \@types, rows => [map { $_->[0] } @out], into => $q->{into} };
}

sub coltyper {
    my ($tables) = @_;
    return sub {
        my ($e) = @_;
        my @t = defined $e->{q} ? ($tables->{ $e->{q} } // ()) : values %$tables;
        for my $t (@t) {
            next unless $t->{types};
            return $t->{types}{ $e->{n} } if $t->{types}{ $e->{n} };
        }
        return undef;
    };
}

# Sort comparison of two envs on an ORDER BY list (LISTAGG WITHIN GROUP).
sub order_cmp {
    my ($cx, $o, $ea, $eb) = @_;
    for my $x (@$o) {
        my $c = val_order(ev($cx, $x->{e}, $ea), ev($cx, $x->{e}, $eb), $x);
        return $c if $c;
    }
    return 0;
}

1;
