#!/usr/bin/env perl
# Stand-in for the upgrade driver (catctl.pl) of a database home: counts the
# phases of the upgrade, plays the upgrade or a run of a compile script against
# the stand-in database and writes the logs (see stubs/lib/AuStub/Catctl.pm).
use strict;
use warnings;
use FindBin;
use lib "$FindBin::RealBin/../../../../lib";
use AuStub::Catctl;

exit AuStub::Catctl::main(@ARGV);
