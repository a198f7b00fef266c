# Stand-in for the perl module of the upgrade driver of a database home. The
# program calls catctlInsertSummaryRpt from it to add the total upgrade time to
# the summary report that the stand-in catctl.pl wrote (upg_summary.log).
package catctl;

use strict;
use warnings;
use Exporter qw(import);

our @EXPORT_OK = qw(catctlInsertSummaryRpt);

# catctlInsertSummaryRpt(first catctl log, summary report, line tag, CDB flag,
#                        total label, seconds, grand total label)
sub catctlInsertSummaryRpt {
    my ($log, $report, $linetag, $cdb, $totalLabel, $secs, $displayTag) = @_;
    my $hms = sprintf('%02d:%02d:%02d', int($secs / 3600), int($secs / 60) % 60, $secs % 60);
    my @lines;
    if (open my $in, '<', $report) {
        @lines = <$in>;
        close $in;
    }
    open my $out, '>', $report or return 0;
    print $out @lines;
    print $out "\n$totalLabel$hms\n" unless $cdb;
    print $out "$linetag\n$displayTag$hms]\n$linetag\n";
    close $out;
    print "Summary report $report updated from $log\n";
    return 1;
}

1;
