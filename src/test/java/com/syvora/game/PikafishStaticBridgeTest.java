/*
 * Checks the static entry point before and after attachContext. Before it, each call refuses or
 * returns an empty or default answer, and the last error says no plugin instance exists. After it,
 * the service is reached through a Messenger that records the threads value of each request and
 * forwards a copy to the real service's binder. This shows the caller's thread count, 2 here,
 * reaches the service unchanged.
 */
package com.syvora.game;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.os.Messenger;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class PikafishStaticBridgeTest {
	@Test public void staticEntryMakesAMoveOnTheCallersThreadCount() throws Exception {
		assertFalse(PikafishStaticBridge.is_ready());
		assertFalse(PikafishStaticBridge.request_move(AppHost.START_FEN, 200, 2, 0));
		assertEquals("", PikafishStaticBridge.poll_move_result());
		assertEquals("Pikafish 插件实例未创建", PikafishStaticBridge.get_last_error());
		assertEquals("未启动", PikafishStaticBridge.get_engine_backend());
		assertFalse(PikafishStaticBridge.is_sandbox_environment());

		GodotApp game = AppHost.startGame();
		// The service is reached through a binder that notes the thread count each request asks for.
		List<Integer> threads = new ArrayList<>();
		// An array, so that the handler, which is created before the service, can still refer to
		// the service once hostEngine returns.
		ServiceController<PikafishEngineService>[] service = new ServiceController[1];
		Messenger spy = new Messenger(new Handler(Looper.getMainLooper()) {
			@Override public void handleMessage(Message message) {
				threads.add(message.getData().getInt("threads"));
				try {
					// A copy is forwarded because the message being handled is still in use and
					// cannot be sent again.
					new Messenger(service[0].get().onBind(null)).send(Message.obtain(message));
				} catch (Exception e) {
					throw new AssertionError(e);
				}
			}
		});
		service[0] = AppHost.hostEngine(spy.getBinder());
		try {
			PikafishStaticBridge.attachContext(game);
			assertTrue(PikafishStaticBridge.is_ready());
			assertTrue(PikafishStaticBridge.request_move(AppHost.START_FEN, 200, 2, 0));
			String move = AppHost.pumpUntil(PikafishStaticBridge::poll_move_result, 30_000);
			assertTrue(move, AppHost.legalMoves("position fen " + AppHost.START_FEN).contains(move));
			// Exactly one request reached the service, and it asked for 2 threads.
			assertEquals(List.of(2), threads);
			assertEquals("Pikafish 独立进程", PikafishStaticBridge.get_engine_backend());
		} finally {
			// Destroying the service in finally also runs when an assertion above fails.
			service[0].destroy();
		}
	}
}
