#!/usr/bin/perl
# Stand-in for the Pikafish engine binary (libpikafish.so / libpikafish_dotprod.so), which is not
# available here: it runs Debian's fairy-stockfish as a Xiangqi UCI engine and passes UCI through,
# dropping the NNUE EvalFile option and translating move ranks (Pikafish counts ranks 0-9,
# fairy-stockfish 1-10: h2e2 <-> h3e3) in the position's moves and in the engine's moves.
use strict;
use warnings;
use IPC::Open2;

my $engine = -x '/usr/games/fairy-stockfish' ? '/usr/games/fairy-stockfish' : 'fairy-stockfish';
my $pid = open2(my $from_engine, my $to_engine, $engine);
$to_engine->autoflush(1);
# "uci" resets the variant, so it is chosen again after each one.
my $variant = "setoption name UCI_Variant value xiangqi\n";
print $to_engine $variant;

my $reader = fork();
die "fork failed: $!" unless defined $reader;
if ($reader == 0) {
    # Engine to caller: in search output, every move-shaped token gets ranks 1-10 turned into 0-9.
    $| = 1;
    close $to_engine;
    while (my $line = <$from_engine>) {
        $line =~ s/\b([a-i])(10|[1-9])([a-i])(10|[1-9])\b/$1.($2-1).$3.($4-1)/ge if $line =~ /^(info|bestmove)\b/;
        print $line;
    }
    exit 0;
}

close $from_engine;
while (my $line = <STDIN>) {
    next if $line =~ /^\s*setoption\s+name\s+EvalFile\b/;
    if ($line =~ /^\s*position\b/ && $line =~ /^(.*?\bmoves\b)(.*)$/s) {
        my ($head, $moves) = ($1, $2);
        $moves =~ s/\b([a-i])([0-9])([a-i])([0-9])\b/$1.($2+1).$3.($4+1)/ge;
        $line = $head . $moves;
    }
    print $to_engine $line;
    print $to_engine $variant if $line =~ /^\s*uci\s*$/;
    last if $line =~ /^\s*quit\s*$/;
}
close $to_engine;
waitpid($pid, 0);
waitpid($reader, 0);
