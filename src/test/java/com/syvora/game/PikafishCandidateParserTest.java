package com.syvora.game;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

import java.io.IOException;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class PikafishCandidateParserTest {
	private static final String BOARD = "rnbakabnr/9/1c5c1/p1p1p1p1p/9/9/P1P1P1P1P/1C5C1/9/RNBAKABNR";

	private static PikafishCandidateParser.Request request(String position, int multiPv) {
		return new PikafishCandidateParser.Request(position, 1000, 1, multiPv, 5, 1L, false);
	}

	private static String candidates(List<PikafishCandidateParser.Candidate> list) {
		StringBuilder s = new StringBuilder();
		for (PikafishCandidateParser.Candidate c : list) s.append(c.json());
		return s.toString();
	}

	@Test public void goodPositionCommandsAreNormalised() {
		assertEquals("position startpos", PikafishCandidateParser.validatePosition("  position   startpos "));
		assertEquals("position startpos moves h2e2 h9g7",
			PikafishCandidateParser.validatePosition("position startpos  moves h2e2   h9g7"));
		assertEquals("position fen " + BOARD + " b - - 3 12 moves h9g7",
			PikafishCandidateParser.validatePosition("position fen " + BOARD + " b  - - 3 12 moves h9g7"));
	}

	@Test public void eachKindOfBadPositionCommandIsRefused() {
		String[][] bad = {
			{null, "局面命令为空或过长"},
			{"position startpos moves " + String.join(" ", Collections.nCopies(13_200, "h2e2")), "局面命令为空或过长"},
			{"position startpos\nmoves h2e2", "局面命令含非法字符"},
			{"position 起始", "局面命令含非法字符"},
			{"go startpos", "需要完整 position 命令"},
			{"position", "需要完整 position 命令"},
			{"position fen " + BOARD + " w - - 0", "只接受 position fen/startpos"},
			{"position fen " + BOARD + "/9 w - - 0 1", "FEN 必须有十行"},
			{"position fen " + BOARD.replace("RNBAKABNR", "RNBAKABNX") + " w - - 0 1", "FEN 棋子非法"},
			{"position fen " + BOARD.replace("/9/", "/8/") + " w - - 0 1", "FEN 每行必须有九列"},
			{"position fen " + BOARD.replace("RNBAKABNR", "RNBAKAKNR") + " w - - 0 1", "FEN 字段非法"},
			{"position fen " + BOARD + " r - - 0 1", "FEN 字段非法"},
			{"position fen " + BOARD + " w - - 0 0", "FEN 字段非法"},
			{"position fen " + BOARD + " w - - -1 1", "FEN 字段非法"},
			{"position fen " + BOARD + " w - - 0 99999999999", "FEN 字段非法"},
			{"position startpos moves", "moves 列表非法"},
			{"position startpos h2e2", "moves 列表非法"},
			{"position startpos moves h2e2 h2h2", "历史着法非法"},
			{"position startpos moves h2e2 j0j1", "历史着法非法"},
		};
		for (String[] c : bad) {
			IllegalArgumentException e = assertThrows(String.valueOf(c[0]), IllegalArgumentException.class,
				() -> PikafishCandidateParser.validatePosition(c[0]));
			assertEquals(String.valueOf(c[0]), c[1], e.getMessage());
		}
	}

	@Test public void requestRefusesBadSearchParametersAndCapsThreads() {
		assertEquals(2, new PikafishCandidateParser.Request("position startpos", 100, 8, 1, 1, 1L, false).threads);
		int[][] bad = {{0, 1, 1}, {100, 0, 1}, {100, 1, 0}, {100, 1, 9}};
		for (int[] b : bad) {
			assertThrows(IllegalArgumentException.class,
				() -> new PikafishCandidateParser.Request("position startpos", b[0], b[1], b[2], 1, 1L, false));
		}
	}

	@Test public void infoLinesBecomeRankedCandidatesOfTheDeepestCompleteDepth() {
		PikafishCandidateParser parser = new PikafishCandidateParser(3);
		String[] lines = {
			"info depth 1 multipv 1 score cp 20 pv h2e2 h9g7",
			"info depth 1 multipv 2 score cp 10 pv b0c2",
			"info depth 1 multipv 3 score mate -4 pv a3a4",
			"info depth 2 multipv 1 score cp 30 pv b2e2",
			"info depth 2 multipv 2 score cp 15 pv h2e2",
			"info depth 2 multipv 3 score cp 5 pv b0c2",
			"info depth 2 multipv 2 score cp 25 pv h0g2",
			"info depth 3 multipv 1 score cp 40 lowerbound pv b2e2",
			"info depth 3 multipv 2 score cp 20 pv h2e2 zz",
			"info depth 3 multipv 3 score cp 0 pv c3c4",
			"info depth 3 multipv 4 score cp 0 pv g3g4",
			"info string depth 9 multipv 1 score cp 1 pv a0a1",
			"info depth 9 multipv 1 score cp",
			"info depth x multipv 1 score cp 1 pv a0a1",
			"info depth 0 multipv 1 score cp 1 pv a0a1",
			"info depth 9 multipv 1 score wdl 1 pv a0a1",
			"bestmove b2e2",
		};
		for (String line : lines) parser.accept(line);
		assertEquals("{\"move\":\"b2e2\",\"cp\":30,\"depth\":2,\"rank\":1}"
				+ "{\"move\":\"h0g2\",\"cp\":25,\"depth\":2,\"rank\":2}"
				+ "{\"move\":\"b0c2\",\"cp\":5,\"depth\":2,\"rank\":3}",
			candidates(parser.snapshot("b2e2")));
		assertEquals("{\"move\":\"h2e2\",\"cp\":20,\"depth\":1,\"rank\":1}"
				+ "{\"move\":\"b0c2\",\"cp\":10,\"depth\":1,\"rank\":2}"
				+ "{\"move\":\"a3a4\",\"mate\":-4,\"depth\":1,\"rank\":3}",
			candidates(parser.snapshot("h2e2")));
		// The best move missing from every complete depth: only its deepest candidate.
		assertEquals("{\"move\":\"c3c4\",\"cp\":0,\"depth\":3,\"rank\":3}", candidates(parser.snapshot("c3c4")));
		assertEquals("", candidates(parser.snapshot(PikafishCandidateParser.NONE)));
		assertEquals("", candidates(parser.snapshot("i0i1")));

		PikafishCandidateParser repeated = new PikafishCandidateParser(2);
		repeated.accept("info depth 1 multipv 1 score cp 1 pv h2e2");
		repeated.accept("info depth 1 multipv 2 score cp 1 pv h2e2");
		repeated.accept("info depth 1 score cp 3 pv h2e2");
		assertEquals("", candidates(repeated.snapshot()));
		assertEquals("{\"move\":\"h2e2\",\"cp\":3,\"depth\":1,\"rank\":1}", candidates(repeated.snapshot("h2e2")));
	}

	@Test public void directOutputGivesALibraryResultOrFails() throws IOException {
		PikafishCandidateParser.Request request = request("position startpos", 1);
		PikafishCandidateParser.Result result = PikafishCandidateParser.parseDirectOutput(
			"info depth 1 score cp 5 pv h2e2\nbestmove b2e2\ninfo depth 2 score cp 9 pv h2e2\nbestmove h2e2 ponder h9g7\n",
			request);
		assertEquals("{\"request_id\":5,\"move\":\"h2e2\",\"candidates\":[{\"move\":\"h2e2\",\"cp\":9,\"depth\":2,\"rank\":1}],"
			+ "\"error\":\"\",\"backend\":\"library\"}", result.json());
		assertEquals("0000", PikafishCandidateParser.parseDirectOutput("bestmove 0000", request).move);
		assertEquals("引擎崩溃", assertThrows(IOException.class,
			() -> PikafishCandidateParser.parseDirectOutput("ERR:引擎崩溃", request)).getMessage());
		assertThrows(IOException.class, () -> PikafishCandidateParser.parseDirectOutput(null, request));
		assertThrows(IOException.class, () -> PikafishCandidateParser.parseDirectOutput("info depth 1", request));
		assertThrows(IOException.class, () -> PikafishCandidateParser.parseDirectOutput("bestmove e2e2", request));
		request.cancelled = true;
		assertEquals("{\"request_id\":5,\"move\":\"(none)\",\"candidates\":[],\"error\":\"请求已取消\",\"backend\":\"none\"}",
			PikafishCandidateParser.parseDirectOutput("bestmove h2e2", request).json());
	}

	@Test public void resultJsonEscapesText() {
		assertEquals("\"a\\\"b\\\\c\\u000ad\\ud83d\\ude00\"", PikafishCandidateParser.quote("a\"b\\c\nd\uD83D\uDE00"));
		assertEquals("{\"request_id\":-2,\"move\":\"(none)\",\"candidates\":[],\"error\":\"x\\\"\",\"backend\":\"none\"}",
			PikafishCandidateParser.Result.failure(-2, "x\"").json());
	}

	@Test public void permanentExecFailuresAreTold() {
		for (String permanent : new String[] {"java.io.IOException: error=13, Permission denied", "Cannot run: error=1, x",
			"ERROR=8, Exec format error", "引擎文件不存在: /lib/x.so", "UnsupportedOperationException"}) {
			assertTrue(permanent, PikafishCandidateParser.isPermanentExecFailure(permanent));
		}
		for (String passing : new String[] {"error=12, Out of memory", "Pikafish 已退出", "等待 readyok 超时"}) {
			assertFalse(passing, PikafishCandidateParser.isPermanentExecFailure(passing));
		}
	}

	/** An engine that answers each command from a script; what it was sent is kept. */
	private static final class ScriptedEngine implements PikafishCandidateParser.Transport {
		final List<String> sent = new ArrayList<>();
		final ArrayDeque<String> output = new ArrayDeque<>();
		final java.util.Map<String, String[]> answers = new java.util.HashMap<>();

		@Override public void send(String command) {
			sent.add(command);
			String[] answer = answers.get(command.split(" ")[0]);
			if (answer != null) Collections.addAll(output, answer);
		}

		@Override public String read(long timeoutMillis) {
			return output.poll();
		}
	}

	@Test public void searchSendsAdvertisedOptionsAndCollectsTheResult() throws IOException {
		ScriptedEngine engine = new ScriptedEngine();
		engine.answers.put("uci", new String[] {"id name x", "option name Skill Level type spin default 20", "uciok"});
		engine.answers.put("isready", new String[] {"readyok"});
		engine.answers.put("go", new String[] {"info depth 1 multipv 1 score cp 7 pv h2e2", "info depth 1 multipv 2 score cp 3 pv b2e2",
			"bestmove h2e2 ponder h9g7"});
		PikafishCandidateParser.Options options = new PikafishCandidateParser.Options();
		engine.send("uci");
		PikafishCandidateParser.await(engine, "uciok", 1000, options);
		PikafishCandidateParser.Result result =
			PikafishCandidateParser.search(engine, options, request("position startpos", 2), "service");
		assertEquals(List.of("uci", "setoption name Threads value 1", "setoption name Skill Level value 20",
			"setoption name MultiPV value 2", "isready", "position startpos", "go movetime 1000", "isready"), engine.sent);
		assertEquals("{\"request_id\":5,\"move\":\"h2e2\",\"candidates\":[{\"move\":\"h2e2\",\"cp\":7,\"depth\":1,\"rank\":1},"
			+ "{\"move\":\"b2e2\",\"cp\":3,\"depth\":1,\"rank\":2}],\"error\":\"\",\"backend\":\"service\"}", result.json());

		engine.answers.put("go", new String[] {"bestmove 0000"});
		assertEquals(PikafishCandidateParser.NONE,
			PikafishCandidateParser.search(engine, options, request("position startpos", 1), "service").move);
		engine.answers.put("go", new String[] {"bestmove"});
		assertThrows(IOException.class, () -> PikafishCandidateParser.search(engine, options, request("position startpos", 1), "service"));
		engine.answers.put("go", new String[] {"bestmove h2h2"});
		assertThrows(IOException.class, () -> PikafishCandidateParser.search(engine, options, request("position startpos", 1), "service"));
	}

	@Test public void searchStopsOnTimeoutOrCancelAndGivesUpOnASilentEngine() throws IOException {
		ScriptedEngine engine = new ScriptedEngine();
		engine.answers.put("isready", new String[] {"readyok"});
		engine.answers.put("stop", new String[] {"info depth 1 score cp 1 pv h2e2", "bestmove h2e2"});
		PikafishCandidateParser.Options options = new PikafishCandidateParser.Options();
		PikafishCandidateParser.Result result =
			PikafishCandidateParser.search(engine, options, request("position startpos", 1), "service", 0, 1000);
		assertEquals("h2e2", result.move);
		assertEquals("搜索超时，已停止并收齐结果", result.error);
		assertTrue(engine.sent.contains("stop"));

		PikafishCandidateParser.Request cancelled = request("position startpos", 1);
		cancelled.cancelled = true;
		engine.sent.clear();
		assertEquals("请求已取消", PikafishCandidateParser.search(engine, options, cancelled, "service").error);
		assertTrue(engine.sent.isEmpty());

		engine.answers.remove("stop");
		assertEquals("Pikafish stop 后未终止搜索", assertThrows(IOException.class,
			() -> PikafishCandidateParser.search(engine, options, request("position startpos", 1), "service", 0, 0)).getMessage());
		engine.answers.remove("isready");
		assertEquals("Pikafish 等待 readyok 超时", assertThrows(IOException.class,
			() -> PikafishCandidateParser.await(engine, "readyok", 0, null)).getMessage());
	}
}
