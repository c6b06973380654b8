/*
 * Runs the engine plugin against the engine service hosted in the test, whose executable comes
 * from the folder named by the engine.dir system property. Requests are asynchronous: each request
 * call only returns whether it was accepted. The test then pumps the main looper until the
 * matching poll call returns non-empty text. Moves are checked against the legal set that the same
 * executable lists by perft. After every test the service is destroyed, so each test builds a
 * fresh one.
 */
package com.syvora.game;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.os.Messenger;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ServiceController;

import java.util.HashSet;
import java.util.Set;

@RunWith(RobolectricTestRunner.class)
public class EngineBridgePluginTest {
	/** Red takes the free chariot: the best move stays first at every depth, so a search stopped
	 *  mid-depth still leaves a complete depth that holds it. */
	private static final String POSITION = "position fen 3akab2/9/4b4/9/9/r8/9/9/9/R3K4 w - - 0 1 moves a0b0 a4b4";

	private GodotApp game;
	private ServiceController<PikafishEngineService> service;
	private EngineBridgePlugin engine;

	@Before public void startGame() {
		game = AppHost.startGame();
		service = AppHost.hostEngine();
		engine = AppHost.plugin("PikafishEngine");
	}

	@After public void stopEngine() {
		service.destroy();
	}

	@Test public void analysisComesFromTheIsolatedServiceWithRankedCandidates() throws Exception {
		// The arguments are the position, 300 ms of move time, 1 thread, 3 candidates and request
		// id 7. The id must come back unchanged in the JSON result.
		assertTrue(engine.request_analysis(POSITION, 300, 1, 3, 7));
		JSONObject result = new JSONObject(AppHost.pumpUntil(engine::poll_analysis_result, 30_000));
		assertEquals(7, result.getInt("request_id"));
		// A "service" backend means the direct connection failed and the isolated service
		// answered. The error log holds both the direct-connection failure and the name of the
		// current backend.
		assertEquals("service", result.getString("backend"));
		Set<String> legal = AppHost.legalMoves(POSITION);
		assertTrue(legal.contains(result.getString("move")));
		JSONArray candidates = result.getJSONArray("candidates");
		assertEquals(3, candidates.length());
		Set<String> moves = new HashSet<>();
		for (int i = 0; i < 3; i++) {
			JSONObject candidate = candidates.getJSONObject(i);
			assertEquals(i + 1, candidate.getInt("rank"));
			assertTrue(legal.contains(candidate.getString("move")));
			moves.add(candidate.getString("move"));
		}
		// Three ranks in order 1, 2, 3 with three distinct legal moves show that the candidates
		// are not repeats of the best move.
		assertEquals(3, moves.size());
		assertEquals("Pikafish 独立进程", engine.get_engine_backend());
		String log = engine.get_error_log();
		assertTrue(log, log.contains("Pikafish 直连失败") && log.contains("当前后端: Pikafish 独立进程"));
		assertFalse(engine.is_busy());
	}

	@Test public void moveRequestGivesALegalMoveAndRefusesASecondOneMeanwhile() throws Exception {
		assertTrue(engine.request_move(AppHost.START_FEN, 300, 0, 1));
		// While the first request runs, a second one is refused with false rather than queued.
		assertFalse(engine.request_move(AppHost.START_FEN, 300, 0, 1));
		String move = AppHost.pumpUntil(engine::poll_move_result, 30_000);
		assertTrue(move, AppHost.legalMoves("position fen " + AppHost.START_FEN).contains(move));
	}

	@Test public void badPositionCommandIsRefusedWithTheReason() {
		// This FEN has only two rows, so it fails the row-count check first. get_last_error gives
		// the validator's message, and since no search starts, is_busy stays false.
		assertFalse(engine.request_analysis("position fen 9/9 w - - 0 1 a b", 300, 1, 1, 1));
		assertEquals("FEN 必须有十行", engine.get_last_error());
		assertFalse(engine.request_analysis("position startpos moves h2h2", 300, 1, 1, 2));
		assertEquals("历史着法非法", engine.get_last_error());
		assertFalse(engine.is_busy());
	}

	@Test public void cancellingARunningAnalysisStopsItAndLeavesNoResult() throws Exception {
		// A 10 s move time, plus a 1 s pump whose poll never answers, leaves the search running
		// when id 3 is cancelled.
		assertTrue(engine.request_analysis(POSITION, 10_000, 1, 1, 3));
		AppHost.pumpUntil(() -> "", 1_000);
		engine.cancel_analysis(3);
		long cancelled = System.currentTimeMillis();
		AppHost.pumpUntil(() -> engine.is_busy() ? "" : "done", 8_000);
		assertFalse(engine.is_busy());
		// The engine must go idle within 5 s of the cancel, well inside the 10 s move time, and
		// the cancelled search must leave no result to poll.
		assertTrue(System.currentTimeMillis() - cancelled < 5_000);
		assertEquals("", engine.poll_analysis_result());
		// A new request that reuses id 3 still delivers its result, so the cancel did not stay
		// attached to that id.
		assertTrue(engine.request_analysis(POSITION, 200, 1, 1, 3));
		assertEquals(3, new JSONObject(AppHost.pumpUntil(engine::poll_analysis_result, 30_000)).getInt("request_id"));
	}

	@Test public void sandboxIsToldByTheNativeLibraryFolder() {
		// The test host's native library folder does not count as a sandbox. Repointing
		// nativeLibraryDir to a path under another package's app folder flips the answer, which
		// shows the folder is read on each call.
		assertFalse(engine.is_sandbox_environment());
		game.getApplicationInfo().nativeLibraryDir = "/data/app/com.taptap.box/lib/arm64";
		assertTrue(engine.is_sandbox_environment());
	}

	@Test public void serviceAlsoAnswersTheSingleMoveForm() throws Exception {
		// This talks to the service without the plugin. A MSG_CALCULATE message carries fen,
		// movetime and skill in a Bundle, and the reply goes to a handler on the main looper. That
		// is why the main looper must be pumped before reply[0] is filled.
		Bundle[] reply = new Bundle[1];
		Message request = Message.obtain(null, PikafishEngineService.MSG_CALCULATE);
		Bundle args = new Bundle();
		args.putString("fen", AppHost.START_FEN);
		args.putInt("movetime", 200);
		args.putInt("skill", 10);
		request.setData(args);
		request.replyTo = new Messenger(new Handler(Looper.getMainLooper()) {
			@Override public void handleMessage(Message message) {
				reply[0] = message.getData();
			}
		});
		new Messenger(service.get().onBind(null)).send(request);
		AppHost.pumpUntil(() -> reply[0] == null ? "" : "done", 30_000);
		assertEquals("", reply[0].getString("error"));
		assertTrue(AppHost.legalMoves("position fen " + AppHost.START_FEN).contains(reply[0].getString("move")));
	}
}
