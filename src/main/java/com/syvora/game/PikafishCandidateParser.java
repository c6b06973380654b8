/*
 * Validates engine position commands, drives a line-based search over a Transport, and turns
 * "info" lines into candidates keyed by depth and rank. search sends options, waits for readyok,
 * sends the position and "go", then feeds each line other than bestmove to a fresh parser until
 * bestmove arrives. parseDirectOutput applies the same parsing to a complete output string from
 * the in-process library. snapshot chooses the deepest depth with a full set of distinct ranked
 * moves, and Result.json serializes the outcome using quote for escaping. Options records which
 * settings the engine advertised during await, so search sends only those.
 */
package com.syvora.game;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TreeMap;

public final class PikafishCandidateParser {
    /**
     * The move used by failure results; search also substitutes it for a "0000" bestmove.
     */
    public static final String NONE = "(none)";
    private final int multiPv;
    /**
     * Depth maps to rank, which maps to candidate. Both levels are TreeMaps, so snapshot can walk
     * depths deepest first and ranks in order.
     */
    private final TreeMap<Integer, Map<Integer, Candidate>> candidatesByDepth = new TreeMap<>();
    /**
     * Raised even by lines later rejected for a bound score or a bad pv, so snapshot expects that
     * many ranks.
     */
    private int maxObservedRank;

    public PikafishCandidateParser(int multiPv) {
        this.multiPv = multiPv;
    }

    /**
     * Two squares, each a file a–i plus a digit, and the squares must differ: "h2e2" passes,
     * "h2h2" and "a10b" fail.
     */
    public static boolean isMove(String move) {
        return move != null
            && move.matches("[a-i][0-9][a-i][0-9]")
            && !move.substring(0, 2).equals(move.substring(2));
    }

    /**
     * Returns the tokens rejoined by single spaces, e.g. "position  startpos   moves h2e2" becomes
     * "position startpos moves h2e2". Every violation throws IllegalArgumentException.
     */
    public static String validatePosition(String command) {
        if (command == null || command.length() > 65_536) {
            throw new IllegalArgumentException("局面命令为空或过长");
        }
        for (int i = 0; i < command.length(); i++) {
            char ch = command.charAt(i);
            // Rejects tabs and every non-ASCII character, so after trimming, spaces are the only
            // separators left.
            if (ch < 32 || ch > 126) {
                throw new IllegalArgumentException("局面命令含非法字符");
            }
        }
        String[] tokens = command.trim().split(" +");
        int next;
        if (tokens.length < 2 || !"position".equals(tokens[0])) {
            throw new IllegalArgumentException("需要完整 position 命令");
        }
        if ("startpos".equals(tokens[1])) {
            next = 2;
        } else if (tokens.length >= 8 && "fen".equals(tokens[1])) {
            // A limit of -1 keeps trailing empty rows, so a board ending in "/" fails the
            // nine-file check instead of losing a row.
            String[] rows = tokens[2].split("/", -1);
            if (rows.length != 10) {
                throw new IllegalArgumentException("FEN 必须有十行");
            }
            int red = 0;
            int black = 0;
            for (String row : rows) {
                int files = 0;
                for (int i = 0; i < row.length(); i++) {
                    char ch = row.charAt(i);
                    if (ch >= '1' && ch <= '9') {
                        // A digit stands for that many empty files; "4k4" totals 9, as does
                        // "rnbakabnr".
                        files += ch - '0';
                    } else if ("rnbakcpRNBAKCP".indexOf(ch) >= 0) {
                        files++;
                        if (ch == 'K') red++;
                        if (ch == 'k') black++;
                    } else {
                        throw new IllegalArgumentException("FEN 棋子非法");
                    }
                }
                if (files != 9) {
                    throw new IllegalArgumentException("FEN 每行必须有九列");
                }
            }
            // Requires exactly one king per side, a side of "w" or "b", two "-" fields, a first
            // counter of 0 or more and a second of 1 or more.
            if (red != 1
                || black != 1
                || (!"w".equals(tokens[3]) && !"b".equals(tokens[3]))
                || !"-".equals(tokens[4])
                || !"-".equals(tokens[5])
                || !unsigned(tokens[6], false)
                || !unsigned(tokens[7], true)) {
                throw new IllegalArgumentException("FEN 字段非法");
            }
            next = 8;
        } else {
            throw new IllegalArgumentException("只接受 position fen/startpos");
        }
        if (next < tokens.length) {
            // Only "moves" followed by at least one move may come after the header, so a bare
            // "moves" or any other trailing token is rejected.
            if (!"moves".equals(tokens[next++]) || next == tokens.length) {
                throw new IllegalArgumentException("moves 列表非法");
            }
            while (next < tokens.length) {
                if (!isMove(tokens[next])) {
                    throw new IllegalArgumentException("历史着法非法");
                }
                next++;
            }
        }
        StringBuilder normalized = new StringBuilder();
        for (String token : tokens) {
            if (normalized.length() != 0) normalized.append(' ');
            normalized.append(token);
        }
        return normalized.toString();
    }

    private static boolean unsigned(String value, boolean positive) {
        try {
            // The regex rules out signs, and values beyond int range make parseInt throw, which
            // becomes false. "0" passes only when positive is false.
            return value.matches("[0-9]+") && Integer.parseInt(value) >= (positive ? 1 : 0);
        } catch (NumberFormatException e) {
            return false;
        }
    }

    /**
     * Case-insensitive substring match over the failure text, which must not be null. "error=1,"
     * includes the comma so it does not also match codes such as "error=13".
     */
    public static boolean isPermanentExecFailure(String detail) {
        String text = detail.toLowerCase(Locale.ROOT);
        return text.contains("unsupportedoperationexception")
            || text.contains("permission denied")
            || text.contains("operation not permitted")
            || text.contains("exec format error")
            || text.contains("error=13")
            || text.contains("error=1,")
            || text.contains("error=8")
            || text.contains("e1-p")
            || text.contains("当前环境永久不支持 exec")
            || text.contains("引擎文件不存在");
    }

    /**
     * Reads one info line: depth, multipv rank (default 1), the bound flags, the score kind and
     * value, and the first pv move. The pv counts as valid only if every pv token is a move.
     */
    public void accept(String line) {
        if (line == null) return;
        String[] tokens = line.trim().split("\\s+");
        if (tokens.length < 2 || !"info".equals(tokens[0])) return;
        if ("string".equals(tokens[1])) return;

        Integer depth = null;
        int rank = 1;
        boolean bound = false;
        String kind = null;
        Integer score = null;
        String move = null;
        boolean pvValid = false;
        try {
            for (int i = 1; i < tokens.length; i++) {
                switch (tokens[i]) {
                    case "string":
                        // "string" introduces free text, so the rest of the line is not parsed.
                        return;
                    case "depth":
                        // A missing or non-numeric value throws; the catch below then drops the
                        // whole line.
                        depth = Integer.parseInt(tokens[++i]);
                        break;
                    case "multipv":
                        rank = Integer.parseInt(tokens[++i]);
                        break;
                    case "lowerbound":
                    case "upperbound":
                        bound = true;
                        break;
                    case "score":
                        kind = tokens[++i];
                        score = Integer.parseInt(tokens[++i]);
                        break;
                    case "pv":
                        // pv consumes the rest of the line, so no keyword after it is examined.
                        move = i + 1 < tokens.length ? tokens[++i] : null;
                        pvValid = isMove(move);
                        while (i + 1 < tokens.length) {
                            i++;
                            if (!isMove(tokens[i])) pvValid = false;
                        }
                        break;
                    default:
                        break;
                }
            }
        } catch (NumberFormatException | IndexOutOfBoundsException e) {
            return;
        }
        // Out-of-range ranks are dropped before maxObservedRank is updated: with multiPv 3, a
        // "multipv 4" line is ignored entirely.
        if (depth == null || depth < 1 || rank < 1 || rank > multiPv) return;
        maxObservedRank = Math.max(maxObservedRank, rank);
        // Bound scores and lines with a bad pv still counted toward maxObservedRank above but
        // never become candidates.
        if (bound || !pvValid || score == null) return;
        if (!"cp".equals(kind) && !"mate".equals(kind)) return;

        Map<Integer, Candidate> depthMap = candidatesByDepth.get(depth);
        if (depthMap == null) {
            depthMap = new TreeMap<>();
            candidatesByDepth.put(depth, depthMap);
        }
        // A later line for the same depth and rank replaces the earlier one.
        depthMap.put(rank, new Candidate(move, kind, score, depth, rank));
    }

    public List<Candidate> snapshot() {
        return snapshot(null);
    }

    /**
     * Example: multiPv 3 and ranks 1–3 seen. If depth 12 holds only ranks 1 and 2 while depth 11
     * holds three distinct moves, depth 11's list is returned. With requiredBestMove set, the list
     * must also contain that move. If no depth qualifies, the deepest candidate for the required
     * move is returned alone. "(none)" is not a move, so it yields an empty list.
     */
    public List<Candidate> snapshot(String requiredBestMove) {
        List<Candidate> empty = new ArrayList<>();
        if (requiredBestMove != null && !isMove(requiredBestMove)) return empty;
        // Capped by what the engine actually emitted, so an engine that sends fewer lines than
        // requested can still yield a complete list.
        int expectedRanks = Math.min(multiPv, maxObservedRank);
        if (expectedRanks < 1) return empty;

        for (Map<Integer, Candidate> byRank : candidatesByDepth.descendingMap().values()) {
            List<Candidate> pv = new ArrayList<>();
            HashSet<String> moves = new HashSet<>();
            boolean containsRequired = requiredBestMove == null;
            for (int rank = 1; rank <= expectedRanks; rank++) {
                Candidate candidate = byRank.get(rank);
                // A missing rank or a repeated move stops the walk, and the size check then
                // rejects this depth.
                if (candidate == null || !moves.add(candidate.move)) break;
                pv.add(candidate);
                if (candidate.move.equals(requiredBestMove)) containsRequired = true;
            }
            if (pv.size() == expectedRanks && containsRequired) return pv;
        }
        if (requiredBestMove != null) {
            for (Map<Integer, Candidate> byRank : candidatesByDepth.descendingMap().values()) {
                for (Candidate candidate : byRank.values()) {
                    if (candidate.move.equals(requiredBestMove)) {
                        empty.add(candidate);
                        return empty;
                    }
                }
            }
        }
        return empty;
    }

    /**
     * Feeds every line to a fresh parser, and the last bestmove line wins. Cancellation is checked
     * after parsing, so it produces a failure Result rather than an exception. "0000" and "(none)"
     * are accepted and kept as-is; snapshot then returns an empty list for them.
     */
    public static Result parseDirectOutput(String output, Request request) throws IOException {
        if (output == null || output.startsWith("ERR:")) {
            throw new IOException(output == null ? "直连输出为空" : output.substring(4));
        }
        PikafishCandidateParser parser = new PikafishCandidateParser(request.multiPv);
        String bestMove = null;
        for (String raw : output.split("\n")) {
            String line = raw.trim();
            parser.accept(line);
            if (line.startsWith("bestmove ")) {
                String[] tokens = line.split("\\s+");
                if (tokens.length >= 2) bestMove = tokens[1];
            }
        }
        if (request.cancelled) {
            return Result.failure(request.id, "请求已取消");
        }
        if (bestMove == null || (!isMove(bestMove) && !NONE.equals(bestMove) && !"0000".equals(bestMove))) {
            throw new IOException("直连引擎没有返回有效 bestmove");
        }
        return new Result(request.id, bestMove, parser.snapshot(bestMove), "", "library");
    }

    public static String quote(String value) {
        StringBuilder sb = new StringBuilder("\"");
        for (int i = 0; i < value.length(); i++) {
            char ch = value.charAt(i);
            if (ch == '"' || ch == '\\') {
                sb.append('\\').append(ch);
            } else if (ch < 32 || Character.isSurrogate(ch)) {
                sb.append(String.format("\\u%04x", (int) ch));
            } else {
                sb.append(ch);
            }
        }
        return sb.append('"').toString();
    }

    /**
     * Polls in 50 ms reads until a trimmed line equals the marker. A null read means no line yet
     * and does not end the wait. Every line read, including the marker, goes to options when it is
     * given.
     */
    public static void await(Transport transport, String marker, long timeoutMs, Options options)
            throws IOException {
        long deadline = System.nanoTime() + timeoutMs * 1_000_000L;
        while (System.nanoTime() < deadline) {
            String line = transport.read(50);
            if (line == null) continue;
            if (options != null) options.accept(line);
            if (marker.equals(line.trim())) return;
        }
        throw new IOException("Pikafish 等待 " + marker + " 超时");
    }

    public static Result search(Transport transport, Options options, Request request, String backend)
            throws IOException {
        // Search budget is the larger of 15 s and movetime plus 10 s: movetime 3000 gives 15000,
        // and 8000 gives 18000. The grace period after "stop" is 5 s.
        return search(
            transport,
            options,
            request,
            backend,
            Math.max(15_000L, request.movetime + 10_000L),
            5_000L);
    }

    static Result search(
        Transport transport,
        Options options,
        Request request,
        String backend,
        long maxSearchMs,
        long stopTimeoutMs) throws IOException {
        if (request.cancelled) return Result.failure(request.id, "请求已取消");
        transport.send("setoption name Threads value " + request.threads);
        // Sends only the settings the engine advertised, as recorded by Options during an earlier
        // await, so an engine lacking them never receives them.
        if (options.skill) transport.send("setoption name Skill Level value 20");
        if (options.limit) transport.send("setoption name UCI_LimitStrength value false");
        transport.send("setoption name MultiPV value " + request.multiPv);
        transport.send("isready");
        // Waiting for readyok makes sure the options are applied before the position is sent.
        // Lines read meanwhile are discarded.
        await(transport, "readyok", 15_000, null);
        if (request.cancelled) return Result.failure(request.id, "请求已取消");

        transport.send(request.position);
        transport.send("go movetime " + request.movetime);
        PikafishCandidateParser parser = new PikafishCandidateParser(request.multiPv);
        long deadline = System.nanoTime() + maxSearchMs * 1_000_000L;
        boolean timedOut = false;
        boolean stopping = false;
        while (true) {
            // Sends "stop" once, either on cancellation or when the deadline passes, then restarts
            // the clock with the stop grace period. timedOut is true only when the deadline caused
            // the stop.
            if (!stopping && (request.cancelled || System.nanoTime() >= deadline)) {
                transport.send("stop");
                stopping = true;
                timedOut = !request.cancelled;
                deadline = System.nanoTime() + stopTimeoutMs * 1_000_000L;
            }
            if (stopping && System.nanoTime() >= deadline) {
                throw new IOException("Pikafish stop 后未终止搜索");
            }
            String line = transport.read(50);
            if (line == null) continue;
            String[] tokens = line.trim().split("\\s+");
            // The bestmove line ends the search and is not fed to the parser.
            if (tokens.length > 0 && "bestmove".equals(tokens[0])) {
                if (tokens.length < 2) {
                    throw new IOException("Pikafish bestmove 不完整");
                }
                String best = tokens[1];
                if ("0000".equals(best)) best = NONE;
                if (!isMove(best) && !NONE.equals(best)) {
                    throw new IOException("Pikafish bestmove 非法");
                }
                // The second readyok round-trip consumes any remaining output, so the next search
                // starts from an idle engine.
                transport.send("isready");
                await(transport, "readyok", 5_000, null);
                return new Result(
                    request.id,
                    best,
                    parser.snapshot(best),
                    timedOut ? "搜索超时，已停止并收齐结果" : "",
                    backend);
            }
            // Every line other than bestmove, including non-info output, is offered to the parser,
            // which ignores what it cannot use.
            parser.accept(line);
        }
    }

    /**
     * The constructor stores the normalized position and rejects a movetime or threads value below
     * 1 and a multiPv outside 1–8. Threads are capped at 2, so 8 becomes 2.
     */
    public static final class Request {
        public final int id;
        public final String position;
        public final int movetime;
        public final int threads;
        public final int multiPv;
        public final long token;
        public final boolean legacy;
        /**
         * Volatile because another thread sets it while the search loop, analyze and
         * parseDirectOutput read it.
         */
        public volatile boolean cancelled;
        boolean completed;

        public Request(
            String position, int movetime, int threads, int multiPv,
            int id, long token, boolean legacy) {
            this.position = validatePosition(position);
            if (movetime < 1 || threads < 1 || multiPv < 1 || multiPv > 8) {
                throw new IllegalArgumentException("搜索参数非法");
            }
            this.movetime = movetime;
            this.threads = Math.min(2, threads);
            this.multiPv = multiPv;
            this.id = id;
            this.token = token;
            this.legacy = legacy;
        }
    }

    public static final class Candidate {
        public final String move;
        public final String kind;
        public final int score;
        public final int depth;
        public final int rank;

        Candidate(String move, String kind, int score, int depth, int rank) {
            this.move = move;
            this.kind = kind;
            this.score = score;
            this.depth = depth;
            this.rank = rank;
        }

        /**
         * The score kind becomes the key, e.g. {"move":"h2e2","cp":35,"depth":12,"rank":1}. accept
         * only lets "cp" or "mate" through.
         */
        String json() {
            return "{\"move\":" + quote(move)
                + ",\"" + kind + "\":" + score
                + ",\"depth\":" + depth
                + ",\"rank\":" + rank + "}";
        }
    }

    public static final class Result {
        public final int requestId;
        public final String move;
        public final List<Candidate> candidates;
        public final String error;
        public final String backend;

        public Result(
            int requestId, String move, List<Candidate> candidates, String error,
            String backend) {
            this.requestId = requestId;
            this.move = move;
            // Copies the list, so later changes to the caller's list do not alter the result.
            this.candidates = new ArrayList<>(candidates);
            this.error = error;
            this.backend = backend;
        }

        public static Result failure(int requestId, String error) {
            // A failure result has the NONE move, no candidates and backend "none".
            return new Result(requestId, NONE, new ArrayList<>(), error, "none");
        }

        /**
         * Example: {"request_id":7,"move":"h2e2","candidates":[…],"error":"","backend":"library"}.
         */
        public String json() {
            StringBuilder sb = new StringBuilder();
            sb.append("{\"request_id\":").append(requestId)
                .append(",\"move\":").append(quote(move))
                .append(",\"candidates\":[");
            for (int i = 0; i < candidates.size(); i++) {
                if (i != 0) sb.append(',');
                sb.append(candidates.get(i).json());
            }
            return sb.append("],\"error\":").append(quote(error))
                .append(",\"backend\":").append(quote(backend))
                .append('}').toString();
        }
    }

    public interface Transport {
        void send(String command) throws IOException;
        /**
         * Must return null when no line arrives within the timeout; search and await treat null as
         * "try again".
         */
        String read(long timeoutMillis) throws IOException;
    }

    public static final class Options {
        public boolean skill;
        public boolean limit;

        void accept(String line) {
            // Flags only ever turn on, so once set they stay set for every later search that uses
            // this Options instance.
            if (line.startsWith("option name Skill Level type ")) skill = true;
            if (line.startsWith("option name UCI_LimitStrength type ")) limit = true;
        }
    }
}
