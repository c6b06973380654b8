package com.syvora.game;

import org.godotengine.godot.GodotActivity;

/**
 * Godot 游戏主界面：隐私授权后由 PrivacyActivity 启动，引擎按清单注册创建插件。
 */
public class GodotApp extends GodotActivity {
}
