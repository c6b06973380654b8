/*
 * Static front for one EngineBridgePlugin shared by the whole process. attach creates it once with
 * double-checked locking on the volatile field, and attachContext tries the same from a Context
 * and swallows any failure. Until the plugin exists, each query returns a fixed default: false, an
 * empty string or a not-created message.
 */
package com.syvora.game;

import android.content.Context;

import org.godotengine.godot.Godot;

/**
 * EngineBridgePlugin 的统一静态入口；插件实例未创建时各方法返回默认值。
 */
public final class PikafishStaticBridge {
	private static volatile EngineBridgePlugin plugin;

	private PikafishStaticBridge() {}

	public static EngineBridgePlugin attach(Godot godot) {
		if (plugin == null) {
			synchronized (PikafishStaticBridge.class) {
				if (plugin == null) plugin = new EngineBridgePlugin(godot);
			}
		}
		return plugin;
	}

	/** 懒初始化插件实例 */
	public static void attachContext(Context context) {
		// Returns at once when there is no context or a plugin already exists; an error from
		// Godot.getInstance leaves the bridge unattached.
		if (context == null || plugin != null) return;
		try { attach(Godot.getInstance(context.getApplicationContext())); } catch (Throwable ignored) {}
	}

	public static boolean is_ready() { return plugin != null; }
	public static boolean request_move(String fen, int moveTime, int threads, int skill) { return plugin != null && plugin.request_move(fen, moveTime, skill, threads); }
	public static String poll_move_result() { return plugin == null ? "" : plugin.poll_move_result(); }
	public static String get_last_error() { return plugin == null ? "Pikafish 插件实例未创建" : plugin.get_last_error(); }
	public static String get_error_log() { return plugin == null ? "Pikafish 插件实例未创建" : plugin.get_error_log(); }
	public static String get_engine_backend() { return plugin == null ? "未启动" : plugin.get_engine_backend(); }
	public static boolean is_sandbox_environment() { return plugin != null && plugin.is_sandbox_environment(); }
}
