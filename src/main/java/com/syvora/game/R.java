package com.syvora.game;

public final class R {
	/** 资源 ID */
	public static final class drawable {
		public static int splash_icon = 2131165298; // 启动画面图标
		private drawable() {}
	}

	public static final class mipmap {
		public static int icon = 2131427328; // 应用图标
		public static int icon_foreground = 2131427330; // 图标前景
		private mipmap() {}
	}

	public static final class string {
		public static int godot_project_name_string = 2131558455; // 项目名称字符串
		private string() {}
	}

	public static final class style {
		public static int GodotAppMainTheme = 2131624118; // 主界面主题
		public static int GodotAppSplashTheme = 2131624119; // 启动画面主题
		private style() {}
	}

	private R() {}
}
